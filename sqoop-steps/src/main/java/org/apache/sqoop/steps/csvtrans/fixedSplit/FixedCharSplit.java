/*
 * Splits a line by character counts, copying the first totalLength characters into one reused
 * buffer; each successful setLineAndCheck overwrites the previous line.
 */
package org.apache.sqoop.steps.csvtrans.fixedSplit;

/**
 * split input line by fixed number of characters
 */
public class FixedCharSplit extends FixedSplit {

  private final char[] charBuffer;

  public FixedCharSplit(int totalLength) {
    super(totalLength, FixedCharSplit.class);
    charBuffer = new char[totalLength];
  }

  @Override
  public String substring(int beginIndex, int length) {
    return new String(charBuffer, beginIndex, length);
  }

  @Override
  public boolean setLineAndCheck(String splitLine) {
    if (splitLine.length() < totalLength) {
      LOG.error("Input have no enough length. Need length:{}, input length:{}.",
          totalLength, splitLine.length());
      return false;
    }
    // Characters past totalLength are dropped, so any substring range must end within totalLength.
    splitLine.getChars(0, totalLength, charBuffer, 0);
    return true;
  }
}
