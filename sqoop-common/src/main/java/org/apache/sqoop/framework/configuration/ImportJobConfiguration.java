package org.apache.sqoop.framework.configuration;

/**
 * The framework's side of an IMPORT job: where and how the records are stored.
 */
public class ImportJobConfiguration {

  public OutputForm output = new OutputForm();

  public ThrottlingForm throttling = new ThrottlingForm();
}
