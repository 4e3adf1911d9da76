package org.apache.sqoop.submission.mapreduce;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sqoop.common.ImmutableContext;
import org.apache.sqoop.repository.Repository;
import org.apache.sqoop.submission.SubmissionStatus;

/**
 * What the job tests share: the files of their settings folder, and a job of its repository run by
 * name as bin/run-job runs it.
 */
final class JobTests {

  /** Writes text, each ' as ", to the file of that name below the folder (made with its parents). */
  static void write(File folder, String name, String text) throws IOException {
    File file = new File(folder, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
  }

  /** Runs the job of conf/repository with these settings, checks how it ended and gives what it printed. */
  static String run(File conf, ImmutableContext settings, String name, SubmissionStatus expected) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    MapreduceSubmissionEngine engine = new MapreduceSubmissionEngine(new Repository(new File(conf, "repository")), settings);
    SubmissionStatus status = JobRunner.run(engine, name, new PrintStream(bytes, true, "UTF-8"));
    String printed = bytes.toString("UTF-8");
    assertEquals(printed, expected, status);
    return printed;
  }

  /** The value of the counter in what a run printed, -1 when it is not there. */
  static long counter(String printed, String name) {
    Matcher m = Pattern.compile(name + ": (\\d+)").matcher(printed);
    return m.find() ? Long.parseLong(m.group(1)) : -1;
  }

  private JobTests() {
  }
}
