/*
 * Builds an output folder whose a.txt holds "old" next to a task attempt folder holding a.txt with
 * "new" and b.txt with "other". It then commits the attempt folder with FileCommitUtils under each
 * FileOprType and checks the files that end up in the output folder. The append cases run on local
 * file system variants chosen through fs.file.impl. A failed append must end in
 * COMMIT_JOB_FAILURE, and restoreSameNameFile must then bring back the old content.
 */
package org.apache.sqoop.job.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.util.Progressable;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.framework.configuration.FileOprType;
import org.apache.sqoop.job.MapreduceExecutionError;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commit of a task's files into the output folder when a file of the same name is there, as
 * SqoopBinaryOutputFormat's job commit runs it, for each FileOprType.
 */
public class FileCommitUtilsTest {

  /**
   * Fed to the commit as the job id; RENAME's new name, a_local42_0001.txt, is derived from it.
   */
  private static final String MR_JOB_ID = "local42_0001";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File out;

  private File attempt;

  private HDFSClient hdfsClient;

  @Before
  public void setUp() throws IOException {
    out = folder.newFolder("out");
    // The attempt folder lives inside the output folder, so outFiles must leave it out.
    attempt = new File(out, "attempt_" + MR_JOB_ID + "_m_000000_0");
    attempt.mkdir();
    write(new File(out, "a.txt"), "old");
    write(new File(attempt, "a.txt"), "new");
    write(new File(attempt, "b.txt"), "other");
    hdfsClient = new HDFSClient(new Configuration());
  }

  private static void write(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(out, name).toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Skips dot files, such as the .crc side files of the checksummed local file system, and the
   * attempt folder; names are sorted so the comparisons do not depend on listing order.
   */
  private List<String> outFiles() {
    List<String> names = new ArrayList<String>();
    for (String name : out.list()) {
      if (!name.startsWith(".") && !name.startsWith("attempt_")) {
        names.add(name);
      }
    }
    java.util.Collections.sort(names);
    return names;
  }

  private void move(FileOprType type) {
    FileCommitUtils.moveFile(hdfsClient, new Path(attempt.toURI()), new Path(out.toURI()), type, MR_JOB_ID);
  }

  @Test
  public void overrideReplacesTheFileAndDropsItsBackup() throws IOException {
    move(FileOprType.OVERRIDE);
    assertEquals("new", read("a.txt"));
    assertEquals(Arrays.asList("a.txt", "b.txt"), outFiles());
  }

  @Test
  public void renameWritesTheNewFileUnderTheJobId() throws IOException {
    move(FileOprType.RENAME);
    assertEquals("old", read("a.txt"));
    // The job id goes before the extension: a.txt becomes a_local42_0001.txt.
    assertEquals("new", read("a_" + MR_JOB_ID + ".txt"));
    assertEquals(Arrays.asList("a.txt", "a_" + MR_JOB_ID + ".txt", "b.txt"), outFiles());
  }

  @Test
  public void ignoreKeepsTheFile() throws IOException {
    move(FileOprType.IGNORE);
    assertEquals("old", read("a.txt"));
    assertEquals(Arrays.asList("a.txt", "b.txt"), outFiles());
  }

  @Test
  public void errorFailsTheCommit() throws IOException {
    try {
      move(FileOprType.ERROR);
      fail();
    } catch (SqoopException e) {
      assertEquals(MapreduceExecutionError.MAPRED_EXEC_0028, e.getErrorCode());
    }
    // The clash must leave the existing file untouched.
    assertEquals("old", read("a.txt"));
  }

  private void append(HDFSClient client) {
    List<String> appendFiles = new ArrayList<String>();
    // The first call fills appendFiles with the clashing names and the second appends them, so the
    // two must run in this order.
    FileCommitUtils.moveFileForAppend(client, new Path(attempt.toURI()), new Path(out.toURI()), appendFiles);
    FileCommitUtils.dealFileWithAppend(client, new Path(out.toURI()), appendFiles, MR_JOB_ID);
  }

  @Test
  public void appendAddsTheNewFileToTheOldOne() throws IOException {
    // The raw local file system appends, as HDFS does; the checksummed one can't.
    Configuration conf = new Configuration();
    conf.set("fs.file.impl", RawLocalFileSystem.class.getName());
    // Without this, a cached FileSystem built from another configuration could be reused and the
    // raw implementation ignored.
    conf.setBoolean("fs.file.impl.disable.cache", true);
    append(new HDFSClient(conf));
    assertEquals("oldnew", read("a.txt"));
    assertEquals(Arrays.asList("a.txt", "b.txt"), outFiles());
    // No _APPEND folder may remain in the output folder after a successful append.
    assertFalse(new File(out, "_APPEND").exists());
  }

  private void assertAppendFailsAndTheOldFileIsRestored(HDFSClient client) throws IOException {
    try {
      append(client);
      fail();
    } catch (SqoopException e) {
      assertEquals(MapreduceExecutionError.COMMIT_JOB_FAILURE, e.getErrorCode());
    }
    // Called by the test itself after the failure, so the restore is checked on its own.
    FileCommitUtils.restoreSameNameFile(client, new Path(out.toURI()), FileOprType.APPEND, MR_JOB_ID);
    assertEquals("old", read("a.txt"));
  }

  @Test
  public void failedAppendFailsTheCommitAndTheOldFileIsRestored() throws IOException {
    // The default checksummed local file system cannot append, so the commit fails.
    assertAppendFailsAndTheOldFileIsRestored(hdfsClient);
  }

  /** The raw local file system, whose appended files fail to close, as when the last block can't be completed. */
  public static class UnclosableAppendFileSystem extends RawLocalFileSystem {
    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
      // The data is written and closed first, then the close still reports failure.
      return new FSDataOutputStream(super.append(f, bufferSize, progress), null) {
        @Override
        public void close() throws IOException {
          super.close();
          throw new IOException("The last block could not be completed.");
        }
      };
    }
  }

  @Test
  public void appendWhoseFileFailsToCloseFailsTheCommit() throws IOException {
    Configuration conf = new Configuration();
    conf.set("fs.file.impl", UnclosableAppendFileSystem.class.getName());
    conf.setBoolean("fs.file.impl.disable.cache", true);
    assertAppendFailsAndTheOldFileIsRestored(new HDFSClient(conf));
  }
}
