package org.apache.sqoop.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encodes text in UTF-8, so that it can sit in a ';' or ','-separated list.
 */
public final class UrlSafeUtils {

  public static String urlEncode(String text) {
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private UrlSafeUtils() {
  }
}
