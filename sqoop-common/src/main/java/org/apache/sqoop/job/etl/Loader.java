package org.apache.sqoop.job.etl;

/**
 * Takes the records of a map task from the context's DataReader and writes them to the target.
 */
public abstract class Loader {

  public abstract void load(LoaderContext context, Object connectionConfiguration,
      Object jobConfiguration) throws Exception;
}
