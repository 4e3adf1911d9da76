package org.apache.sqoop.common;

/**
 * The server's unchecked exception. The message reads "CODE:MESSAGE[ - extra]"; the text given by
 * the thrower is kept as the original message.
 */
public class SqoopException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final ErrorCode code;

  private final String originalMessage;

  public SqoopException(ErrorCode code) {
    this(code, null, null);
  }

  public SqoopException(ErrorCode code, String extraInfo) {
    this(code, extraInfo, null);
  }

  public SqoopException(ErrorCode code, Throwable cause) {
    this(code, null, cause);
  }

  public SqoopException(ErrorCode code, String extraInfo, Throwable cause) {
    super(code.getCode() + ":" + code.getMessage() + (extraInfo == null ? "" : " - " + extraInfo), cause);
    this.code = code;
    this.originalMessage = extraInfo;
  }

  public ErrorCode getErrorCode() {
    return code;
  }

  public String getOriginalMessage() {
    return originalMessage;
  }
}
