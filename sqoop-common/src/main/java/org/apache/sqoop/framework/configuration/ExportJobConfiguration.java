package org.apache.sqoop.framework.configuration;

/**
 * The framework's side of an EXPORT job: what is read and from where.
 */
public class ExportJobConfiguration {

  public InputForm input = new InputForm();

  public ThrottlingForm throttling = new ThrottlingForm();
}
