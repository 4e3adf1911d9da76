/*
 * Lists ZooKeeper client errors as enum constants, each pairing a fixed message with a code, and
 * exposes both through the ErrorCode interface.
 */
package org.apache.sqoop.job.mr.hbase;

import org.apache.sqoop.common.ErrorCode;

public enum ZKError implements ErrorCode {

  ZK_ERROR_0000("An error has occurred"),
  ZK_ERROR_0001("Paramater is blank"),
  ZK_ERROR_0002("Failed to initialize zookeeper client"),
  ZK_ERROR_0003("Failed to initialize the working directory"),
  ZK_ERROR_0004("Failed to create or update node"),
  ZK_ERROR_0005("Failed to close zookeeper client"),
  ZK_ERROR_0006("No permission in Zookeeper ACL"),
  ZK_ERROR_0007("Failed to check Zookeeper ACL");

  private final String message;

  private ZKError(String message) {
    this.message = message;
  }

  @Override
  public String getCode() {
    // The code is the constant's own name, such as ZK_ERROR_0004, so renaming a constant changes
    // the reported code.
    return name();
  }

  @Override
  public String getMessage() {
    return message;
  }
}
