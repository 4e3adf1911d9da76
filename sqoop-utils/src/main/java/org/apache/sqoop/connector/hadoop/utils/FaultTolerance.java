/*
 * Counts rows a task rejects and aborts the task with a SqoopException once their number passes
 * the limit in the context key JOB_ETL_MAX_ERROR_RECORD_NUM. Each tolerated row goes to a
 * DirtyDataUtil, which exists only when the limit is positive and a dirty-data directory and task
 * attempt are configured. The constructor reads the limit and sets up the dirty file, and each
 * processException counts, checks and then records. close writes out the queued dirty lines;
 * without it, lines below DirtyDataUtil's flush threshold may stay unwritten.
 */
package org.apache.sqoop.connector.hadoop.utils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.error.code.GenericJdbcConnectorError;
import org.apache.sqoop.job.etl.TransferableContext;

public class FaultTolerance {
  private int configMaxErrorRecord = 0;
  private int skippedRows = 0;
  private DirtyDataUtil dirtyDataUtil = null;
  private final static Logger LOG = Logger.getLogger(FaultTolerance.class);


  public FaultTolerance(TransferableContext context, String dirtyFile, boolean needDoAs){
    // With no input directory, dirtyFile is used as the relative file name just as given.
    this(context, null, dirtyFile, needDoAs);
  }

  public FaultTolerance(TransferableContext context, String inputDirectory, String dirtyFile, boolean needDoAs) {

    String strMaxErrorRecord = context.getString(DirtyDataUtil.JOB_ETL_MAX_ERROR_RECORD_NUM);
    if (StringUtils.isNotEmpty(strMaxErrorRecord)) {
      try {
        this.configMaxErrorRecord = Integer.parseInt(strMaxErrorRecord.trim());
      } catch (Exception e) {
        LOG.error("max error record is invalid:" + strMaxErrorRecord, e);
      }
    }
    // A missing, unparsable or non-positive limit leaves no DirtyDataUtil, and since
    // isReachMaxErrorCount is then true, the first processException throws.
    if (this.configMaxErrorRecord <= 0) {
      return;
    }

    String taskAttempt = context.getString(DirtyDataUtil.JOB_ETL_TASK_ATTEMPT);
    String dirtyDataStoredHome = context.getString(DirtyDataUtil.JOB_ETL_DIRTY_DATA_DIR);
    if (StringUtils.isNotEmpty(dirtyDataStoredHome) && StringUtils.isNotEmpty(taskAttempt)) {
      dirtyDataUtil = new DirtyDataUtil(context, needDoAs);
      if (StringUtils.isNotEmpty(inputDirectory)) {
        dirtyDataUtil.initDirtyPath(inputDirectory, dirtyFile);
      } else {
        dirtyDataUtil.initDirtyPath(dirtyFile);
      }
    }
  }

  public void processException(Object[] rowData) {
    // The count rises before the check, so with a limit of 3 the first three rows are written to
    // the dirty file and the fourth throws without being written.
    this.skippedRows++;

    if (this.isReachMaxErrorCount()) {
      LOG.error("skippedRows reach configMaxErrorRecord:" + this.configMaxErrorRecord);
      throw new SqoopException(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0026);
    }

    if (null != dirtyDataUtil) {
      dirtyDataUtil.writeDirtyData(rowData);
    }

  }

  public void processException(List<Object[]> rowDatas) {
    // When the exception is thrown, the rows before the one that passed the limit have already
    // been counted and written.
    for (Object[] rowData : rowDatas) {
      this.skippedRows++;

      if (this.isReachMaxErrorCount()) {
        LOG.error("skippedRows reach configMaxErrorRecord:" + this.configMaxErrorRecord);
        throw new SqoopException(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0026);
      }

      if (null != dirtyDataUtil) {
        dirtyDataUtil.writeDirtyData(rowData);
      }
    }
  }

  public void processException(String rowData) {
    this.skippedRows++;

    if (this.isReachMaxErrorCount()) {
      LOG.error("skippedRows reach configMaxErrorRecord:" + this.configMaxErrorRecord);
      throw new SqoopException(GenericJdbcConnectorError.GENERIC_JDBC_CONNECTOR_0026);
    }

    if (null != dirtyDataUtil) {
      dirtyDataUtil.writeDirtyData(rowData);
    }
  }

  public boolean isReachMaxErrorCount() {
    // Applies the same rule as DirtyDataUtil.isReachMaxErrorCount to this instance's counters.
    return this.configMaxErrorRecord <= 0 || (this.configMaxErrorRecord > 0 && this.skippedRows > this.configMaxErrorRecord);
  }

  public void close() {
    if (null != dirtyDataUtil) {
      dirtyDataUtil.writeDirtyToFS(true);
    }
  }

  /**
   * The count includes the row that caused the exception.
   */
  public int getSkippedRows() {
    return this.skippedRows;
  }
}
