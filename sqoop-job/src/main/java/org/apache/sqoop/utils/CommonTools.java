package org.apache.sqoop.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.common.FilterType;

/**
 * File name helpers. Filters are ','-separated wildcard patterns ('*' any text, '?' one
 * character); a blank filter keeps everything.
 */
public final class CommonTools {

  /** Uses '/' only, with no repeated or trailing '/' (a scheme's "//" is kept). */
  public static String normalizeFileName(String fileName) {
    String name = fileName.replace('\\', '/').replaceAll("(?<!:)/{2,}", "/");
    while (name.length() > 1 && name.endsWith("/")) {
      name = name.substring(0, name.length() - 1);
    }
    return name;
  }

  /** True when the file's name matches the filter. */
  public static boolean filterFile(String path, String fileFilter) {
    return matches(StringUtils.substringAfterLast("/" + path, "/"), fileFilter);
  }

  /** True when the path below rootPath matches the filter. */
  public static boolean filterPath(String path, String rootPath, String pathFilter, FilterType filterType) {
    String subPath = StringUtils.removeStart(StringUtils.substringAfter(path, rootPath), "/");
    return matches(subPath, pathFilter);
  }

  private static boolean matches(String text, String filter) {
    if (StringUtils.isBlank(filter)) {
      return true;
    }
    for (String wildcard : StringUtils.split(filter, ',')) {
      StringBuilder regex = new StringBuilder();
      for (char c : wildcard.trim().toCharArray()) {
        regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
      }
      if (Pattern.matches(regex.toString(), text)) {
        return true;
      }
    }
    return false;
  }

  private CommonTools() {
  }
}
