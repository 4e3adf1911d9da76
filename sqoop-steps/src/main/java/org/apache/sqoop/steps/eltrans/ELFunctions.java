/*
 * Provides functions callable from EL expressions: trimming and hex digests (MD5, SHA-1, SHA-256,
 * SHA-512) of a field value. Each public function returns null for a null wrapper. Otherwise it
 * converts the wrapped value to varchar text through ELOperation, maps null text to an empty
 * string, and wraps the result in a new FieldValue. The digest functions share encode, which
 * hashes the text and hands the digest bytes to getFormattedText to become lowercase or uppercase
 * hex.
 */
package org.apache.sqoop.steps.eltrans;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.el.ELError;
import org.apache.sqoop.step.SqoopField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELFunctions {

  private static final Logger LOG = LoggerFactory.getLogger(ELFunctions.class);

  /**
   * Indexed by a 4-bit nibble, 0 to 15, giving its hex digit.
   */
  private static final char[] HEX_DIGITS_LOWER =
    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  private static final char[] HEX_DIGITS_UPPER =
    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


  /**
   * A present wrapper always yields a non-null FieldValue; only surrounding whitespace is removed.
   */
  public static FieldValue trim(FieldValue input) {
    if (input == null) {
      return null;
    }
    String value = (String) ELOperation.convertToObject(SqoopField.FieldType.FT_VARCHAR, input.getValue());
    if (value == null) {
      return new FieldValue("");
    }
    return new FieldValue(value.trim());
  }

  /**
   * isLower picks between the lowercase and uppercase digit tables; the digest bytes are the same
   * either way.
   */
  public static FieldValue md5sum(FieldValue input, boolean isLower) {
    if (input == null) {
      return null;
    }
    String value = (String) ELOperation.convertToObject(SqoopField.FieldType.FT_VARCHAR, input.getValue());
    if (value == null) {
      return new FieldValue("");
    }
    return new FieldValue(encode(value, "MD5", isLower));
  }

  public static FieldValue sha1sum(FieldValue input, boolean isLower) {
    if (input == null) {
      return null;
    }
    String value = (String) ELOperation.convertToObject(SqoopField.FieldType.FT_VARCHAR, input.getValue());
    if (value == null) {
      return new FieldValue("");
    }
    return new FieldValue(encode(value, "SHA1", isLower));
  }

  public static FieldValue sha256sum(FieldValue input, boolean isLower) {
    if (input == null) {
      return null;
    }
    String value = (String) ELOperation.convertToObject(SqoopField.FieldType.FT_VARCHAR, input.getValue());
    if (value == null) {
      return new FieldValue("");
    }
    return new FieldValue(encode(value, "SHA-256", isLower));
  }

  public static FieldValue sha512sum(FieldValue input, boolean isLower) {
    if (input == null) {
      return null;
    }
    String value = (String) ELOperation.convertToObject(SqoopField.FieldType.FT_VARCHAR, input.getValue());
    if (value == null) {
      return new FieldValue("");
    }
    return new FieldValue(encode(value, "SHA-512", isLower));
  }

  /**
   * A missing algorithm is logged and rethrown as EXECUTE_FUNCTION_FAILED, so callers get either
   * the hex string or an exception.
   */
  private static String encode(String input, String algorithm, boolean isLower) {
    String result = "";
    try {
      MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
      // UTF-8 on every JVM, so the same text gives the same digest whatever the default charset.
      messageDigest.update(input.getBytes(StandardCharsets.UTF_8));
      result = getFormattedText(messageDigest.digest(), isLower);
    } catch (NoSuchAlgorithmException e) {
      LOG.error("No such algorithm:{}", algorithm, e);
      throw new SqoopException(ELError.EXECUTE_FUNCTION_FAILED);
    }
    return result;
  }

  /**
   * Emits two digits per byte, high nibble first, so a 16-byte MD5 digest gives 32 characters. The
   * mask is needed because >> keeps the sign: for byte 0xA5 (-91), -91 >> 4 is -6, and -6 & 0x0f
   * is 10, giving 'a'; then -91 & 0x0f is 5, giving '5', so the pair is "a5".
   */
  private static String getFormattedText(byte[] bytes, boolean isLower) {
    int len = bytes.length;
    StringBuilder buf = new StringBuilder(len * 2);
    if (isLower) {
      // 把摘要转换成十六进制的字符串形式
      for (int j = 0; j < len; j++) {
        buf.append(HEX_DIGITS_LOWER[(bytes[j] >> 4) & 0x0f]);
        buf.append(HEX_DIGITS_LOWER[bytes[j] & 0x0f]);
      }
    } else {
      for (int j = 0; j < len; j++) {
        buf.append(HEX_DIGITS_UPPER[(bytes[j] >> 4) & 0x0f]);
        buf.append(HEX_DIGITS_UPPER[bytes[j] & 0x0f]);
      }
    }
    return buf.toString();
  }
}
