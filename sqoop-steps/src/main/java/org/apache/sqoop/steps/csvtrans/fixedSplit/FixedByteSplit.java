/*
 * Splits a line by byte counts rather than characters. setLineAndCheck encodes the line with the
 * set charset and keeps the whole byte array. substring then decodes a byte range back to text, so
 * setLineAndCheck must come before any substring call.
 */
package org.apache.sqoop.steps.csvtrans.fixedSplit;

import java.nio.charset.Charset;

public class FixedByteSplit extends FixedSplit {

  private Charset charset;
  private byte[] splitByte;

  public FixedByteSplit(int totalLength, Charset charset) {
    super(totalLength, FixedByteSplit.class);
    this.charset = charset;
  }

  public FixedByteSplit(int totalLength) {
    super(totalLength, FixedByteSplit.class);
  }

  @Override
  public void setCharSet(Charset charset) {
    this.charset = charset;
  }

  @Override
  public String substring(int beginIndex, int length) {
    return new String(splitByte, beginIndex, length, charset);
  }

  @Override
  public boolean setLineAndCheck(String splitLine) {
    byte[] buffer = splitLine.getBytes(charset);
    // Only a short line is rejected; a longer one is kept whole, and bytes past totalLength stay
    // reachable by substring.
    if (buffer.length < totalLength) {
      LOG.error("Input have no enough length. Need length:{}, input length:{}, charset: {}.",
          totalLength, buffer.length, charset);
      return false;
    }
    splitByte = buffer;
    return true;
  }

}
