package org.apache.sqoop.utils;

/**
 * Helpers for values taken from requests and contexts.
 */
public class ContextUtils {

  /**
   * Turns the escapes of a separator as typed (\t, \n, \r, \b, \f, \\, \\uXXXX, octal \\001) into
   * the characters; anything else is kept as it is.
   */
  public static String unescapeSeparator(String value) {
    if (value == null || value.indexOf('\\') < 0) {
      return value;
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < value.length()) {
      char c = value.charAt(i++);
      if (c != '\\' || i == value.length()) {
        sb.append(c);
        continue;
      }
      char e = value.charAt(i++);
      switch (e) {
        case 't': sb.append('\t'); break;
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case '\\': sb.append('\\'); break;
        case 'u':
          if (i + 4 <= value.length() && value.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
            sb.append((char) Integer.parseInt(value.substring(i, i + 4), 16));
            i += 4;
          } else {
            sb.append('\\').append(e);
          }
          break;
        default:
          if (e >= '0' && e <= '7') {
            int end = i;
            while (end < value.length() && end < i + 2 && value.charAt(end) >= '0' && value.charAt(end) <= '7') {
              end++;
            }
            sb.append((char) Integer.parseInt(value.substring(i - 1, end), 8));
            i = end;
          } else {
            sb.append('\\').append(e);
          }
      }
    }
    return sb.toString();
  }

  private ContextUtils() {
  }
}
