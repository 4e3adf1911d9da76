/*
 * Base for fixed-length splitters: it holds the required line length and a logger named after the
 * subclass; callers load a line with setLineAndCheck, then cut fields out of it with substring.
 */
package org.apache.sqoop.steps.csvtrans.fixedSplit;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FixedSplit {

  protected final Logger LOG;
  protected final int totalLength;

  public FixedSplit(int totalLength, Class<? extends FixedSplit> klazz) {
    this.totalLength = totalLength;
    this.LOG = LoggerFactory.getLogger(klazz);
  }

  /**
   * A no-op here; only the byte splitter overrides it to use a charset.
   */
  public void setCharSet(Charset charset) {

  }

  public abstract String substring(int beginIndex, int length);

  public abstract boolean setLineAndCheck(String splitLine);

}
