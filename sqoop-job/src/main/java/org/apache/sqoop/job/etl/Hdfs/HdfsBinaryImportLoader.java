/*
 * Loader whose load step makes a single readCsvRecord call on the context's data reader and
 * returns nothing from it.
 */
package org.apache.sqoop.job.etl.Hdfs;

import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;

public class HdfsBinaryImportLoader extends Loader {

  @Override
  public void load(LoaderContext context, Object connectionConfiguration, Object jobConfiguration) throws Exception {


    context.getDataReader().readCsvRecord();

  }

}
