package org.apache.sqoop.framework.configuration;

/**
 * The compressions of written files, each with its Hadoop codec class.
 */
public enum OutputCompression {
  DEFAULT("org.apache.hadoop.io.compress.DefaultCodec"),
  DEFLATE("org.apache.hadoop.io.compress.DeflateCodec"),
  GZIP("org.apache.hadoop.io.compress.GzipCodec"),
  BZIP2("org.apache.hadoop.io.compress.BZip2Codec"),
  LZ4("org.apache.hadoop.io.compress.Lz4Codec"),
  SNAPPY("org.apache.hadoop.io.compress.SnappyCodec");

  private final String codecClass;

  private OutputCompression(String codecClass) {
    this.codecClass = codecClass;
  }

  /** The codec class of the compression named. */
  public String getValue(String name) {
    return valueOf(name).codecClass;
  }
}
