package org.apache.sqoop.job.etl.ClickHouse;

import org.apache.sqoop.job.etl.Loader;
import org.apache.sqoop.job.etl.LoaderContext;

/**
 * Loader for the ClickHouse engine; reads a record from the data reader.
 */
public class ClickHouseImportLoader extends Loader {

    /**
     * Reads a single array record from the data reader and does not use the returned value.
     */
    @Override
    public void load(LoaderContext context, Object connectionConfiguration, Object jobConfiguration)
            throws Exception {
        context.getDataReader().readArrayRecord();
    }

}
