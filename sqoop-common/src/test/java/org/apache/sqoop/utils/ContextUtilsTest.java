package org.apache.sqoop.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContextUtilsTest {

  @Test
  public void separatorEscapesBecomeCharacters() {
    assertEquals("\t", ContextUtils.unescapeSeparator("\\t"));
    assertEquals("\u0001", ContextUtils.unescapeSeparator("\\u0001"));
    assertEquals("\u0001|", ContextUtils.unescapeSeparator("\\001|"));
    assertEquals("\\", ContextUtils.unescapeSeparator("\\\\"));
    // unknown or cut escapes stay as typed
    assertEquals("\\x,\\u12", ContextUtils.unescapeSeparator("\\x,\\u12"));
    assertEquals("a\\", ContextUtils.unescapeSeparator("a\\"));
    assertNull(ContextUtils.unescapeSeparator(null));
  }
}
