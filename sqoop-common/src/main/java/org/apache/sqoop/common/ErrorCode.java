package org.apache.sqoop.common;

/**
 * An error that the server reports: a code and a message (or the key of one).
 */
public interface ErrorCode {

  String getCode();

  String getMessage();
}
