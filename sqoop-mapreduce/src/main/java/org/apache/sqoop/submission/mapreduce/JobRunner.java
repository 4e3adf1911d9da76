package org.apache.sqoop.submission.mapreduce;

import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.hadoop.mapred.LocalJobRunner;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.sqoop.core.SqoopConfiguration;
import org.apache.sqoop.model.MSubmission;
import org.apache.sqoop.repository.Repository;
import org.apache.sqoop.submission.SubmissionStatus;
import org.apache.sqoop.submission.counter.Counter;
import org.apache.sqoop.submission.counter.CounterGroup;
import org.apache.sqoop.submission.counter.Counters;

/**
 * The job start: runs one job of the repository by name (bin/run-job NAME), prints its source and
 * target, then its status and progress until it ends, then its counters (and why it failed).
 * The exit code is 0 when the job succeeded. The local job runner keeps no failure text: for it,
 * the exception that it logs for the job is reported.
 */
public class JobRunner {

  private static final long POLL_MS = 1000;

  public static void main(String[] args) throws InterruptedException {
    if (args.length != 1) {
      System.err.println("Usage: bin/run-job JOB_NAME");
      System.exit(2);
    }
    SqoopConfiguration configuration = SqoopConfiguration.getInstance();
    MapreduceSubmissionEngine engine = new MapreduceSubmissionEngine(new Repository(configuration.getRepositoryDir()),
        configuration.getContext());
    System.exit(run(engine, args[0], System.out) == SubmissionStatus.SUCCEEDED ? 0 : 1);
  }

  public static SubmissionStatus run(MapreduceSubmissionEngine engine, String jobName, PrintStream out)
      throws InterruptedException {
    String[] description = engine.describe(jobName);
    out.println("Job: " + jobName);
    out.println("Source: " + description[0]);
    out.println("Target: " + description[1]);

    MSubmission submission = new MSubmission();
    LocalFailures localFailures = new LocalFailures();
    Logger.getLogger(LocalJobRunner.class).addAppender(localFailures);
    MapreduceJobProvider provider;
    SubmissionStatus status = SubmissionStatus.BOOTING;
    try {
      provider = engine.submit(jobName, submission);
      while (true) {
        status = provider.status(status);
        out.println(String.format("Status: %s, progress: %.2f", status, provider.progress(submission)));
        if (status.isRunning()) {
          Thread.sleep(POLL_MS);
        } else {
          break;
        }
      }
    } finally {
      Logger.getLogger(LocalJobRunner.class).removeAppender(localFailures);
    }
    Counters counters = provider.counters();
    if (counters != null) {
      out.println("Counters:");
      for (CounterGroup group : counters) {
        out.println("  " + group.getName());
        for (Counter counter : group) {
          out.println("    " + counter.getName() + ": " + counter.getValue());
        }
      }
    }
    if (status.isFailure()) {
      String exception = provider.exception();
      Throwable local = localFailures.failure;
      if ((StringUtils.isBlank(exception) || "NA".equals(exception)) && local != null) {
        exception = local + " (" + ExceptionUtils.getRootCauseMessage(local) + ")";
      }
      out.println("Exception: " + exception);
    }
    return status;
  }

  /** Keeps the exception that the local job runner logs while the job runs. */
  private static class LocalFailures extends AppenderSkeleton {

    private volatile Throwable failure;

    @Override
    protected void append(LoggingEvent event) {
      if (event.getThrowableInformation() != null) {
        failure = event.getThrowableInformation().getThrowable();
      }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }
  }
}
