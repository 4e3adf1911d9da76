/*
 * Lists the export connector's error codes, each with a fixed message. The code reported is the
 * constant's name, so renaming a constant changes the code users see.
 */
package org.apache.sqoop.job.etl;

import org.apache.sqoop.common.ErrorCode;

public enum ExportConnectorError implements ErrorCode {
    INPUT_PARAM_NUM("input param is null."),

    HBASE_OPEN_ERROR("open HBase handle failure"),

    /**
     * Filters are given as family:column:value triples separated by semicolons.
     */
    FILTER_FORMAT_ERROR("input filter' format error, must be f:c:v[;f2:c2:v2...] "),

    FAILED_TO_OPEN_HTABLE("Failed to open HBase table"),

    GET_DIRTY_PATH_FAILURE("Failed to get the dirty data stored home directory"),

    ERROR_BUFF("Export Connector error buff");

    private final String message;

    private ExportConnectorError(String message) {
        this.message = message;
    }

    public String getCode() {
        return name();
    }

    public String getMessage() {
        return message;
    }
}
