package org.apache.sqoop.job.etl.HBase;

import org.apache.sqoop.common.ErrorCode;

/**
 * getCode returns the constant's name, so renaming a constant changes the code that callers and
 * logs see.
 */
public enum ZKError implements ErrorCode {
  //A error has occured.
  ZK_ERROR_0000("An error has occurred"),
  //Paramater is blank.
  ZK_ERROR_0001("Paramater is blank"),
  //Failed to initialize zookeeper client.
  ZK_ERROR_0002("Failed to initialize zookeeper client"),
  //Failed to initialize the working directory.
  ZK_ERROR_0003("Failed to initialize the working directory"),
  //Failed to create or update node.
  ZK_ERROR_0004("Failed to create or update node"),
  //Failed to close zookeeper client.
  ZK_ERROR_0005("Failed to close zookeeper client"),
  //No permission in Zookeeper ACL.
  ZK_ERROR_0006("No permission in Zookeeper ACL"),
  //Failed to check Zookeeper ACL.
  ZK_ERROR_0007("Failed to check Zookeeper ACL");

  private final String message;

  private ZKError(String message) {
    this.message = message;
  }

  public String getCode() {
    return name();
  }

  public String getMessage() {
    return message;
  }
}
