/*
 * Spark input step: a Hive input step that differs only in setting the SPARK_INPUT step type.
 */
package org.apache.sqoop.steps.sparktrans;

import org.apache.sqoop.step.SqoopStep;
import org.apache.sqoop.steps.hivetrans.HiveInput;

public class SparkInput extends HiveInput {

  public SparkInput() {
    this.setStepType(SqoopStep.StepType.SPARK_INPUT);
  }

}
