/*
 * Checks how FileProcessUtil derives relative paths, tagged original names and timestamped output
 * names from input paths.
 */
package org.apache.sqoop.connector.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileProcessUtilTest {

  @Test
  public void pathIsTakenRelativeToTheInput() {
    assertEquals("a/b.txt", FileProcessUtil.dropPrefixPath("hdfs://nn:8020/in/a/b.txt", "/in/"));
    // When the input path is the file itself, only its file name remains.
    assertEquals("b.txt", FileProcessUtil.dropPrefixPath("/in/b.txt", "/in/b.txt"));
    // A path outside the input prefix comes back unchanged.
    assertEquals("/other/c.txt", FileProcessUtil.dropPrefixPath("/other/c.txt", "/in/"));
  }

  @Test
  public void originalFileNameIsTaggedAndRestored() {
    String tagged = FileProcessUtil.createOriginalFileName("hdfs://nn:8020/in/a/b.txt", "/in/");
    assertEquals("originalFileName:a/b.txt", tagged);
    assertEquals("a/b.txt", FileProcessUtil.getOriginalFileName(tagged));
    // A trailing slash on the output folder doesn't double the separator, and a suffix is appended
    // exactly as given.
    assertEquals("/out/a/b.txt.seq", FileProcessUtil.createFileNameWithOrgName("/out", tagged, ".seq"));
    assertEquals("/out/a/b.txt", FileProcessUtil.createFileNameWithOrgName("/out/", tagged));
  }

  @Test
  public void fileNamesAreTimeStamped() {
    String name = FileProcessUtil.createFileName("/out", "job1");
    // Names are prefix, hyphen and a timestamp with milliseconds, ending in .csv by default; an
    // empty prefix drops the hyphen.
    assertTrue(name, name.matches("/out/job1-\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3}\\.csv"));
    name = FileProcessUtil.createFileName("/out/", "", ".txt");
    assertTrue(name, name.matches("/out/\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3}\\.txt"));
  }
}
