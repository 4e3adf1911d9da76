/*
 * Spark output step: a Hive output step that differs only in setting the SPARK_OUTPUT step type.
 */
package org.apache.sqoop.steps.sparktrans;

import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.steps.hivetrans.HiveOutput;

public class SparkOutput extends HiveOutput {

  public SparkOutput() {
    this.setStepType(SqoopStep.StepType.SPARK_OUTPUT);
  }

}
