package org.apache.sqoop.framework.configuration;

/**
 * How many map tasks a job runs (extractors); one when not given.
 */
public class ThrottlingForm {

  public Integer extractors;
}
