package org.apache.sqoop.job.etl.HBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.sqoop.job.etl.Partition;

/**
 * Table name and start/end row keys of one region.
 */

public class HBaseExportRegionBean extends Partition {

    /**
     * Also used as a Partition, so it can be serialized on its own or inside HBaseExportPartition.
     */
    private String tableName;

    private String startRowKey;

    private String endRowKey;

    public HBaseExportRegionBean() {

    }

    /**
     * Keys are held as Strings decoded with the platform default charset. The getters re-encode
     * them the same way.
     */
    public HBaseExportRegionBean(String tableName, byte[] startRowKey, byte[] endRowKey) {
        this.tableName = tableName;
        this.startRowKey = new String(startRowKey);
        this.endRowKey = new String(endRowKey);
    }

    public byte[] getStartKey() {
        return startRowKey.getBytes();
    }

    public byte[] getEndKey() {
        return endRowKey.getBytes();
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        tableName = readFieldsString(in);
        startRowKey = readFieldsString(in);
        endRowKey = readFieldsString(in);
    }

    /**
     * Reads an int byte length followed by that many bytes, as written by writeString.
     */
    public static String readFieldsString(DataInput in) throws IOException {
        int byteLength = in.readInt();
        byte[] colNameByte = new byte[byteLength];
        in.readFully(colNameByte);
        return new String(colNameByte);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The field order must match readFields: table name, start key, end key.
        writeString(out, tableName);
        writeString(out, startRowKey);
        writeString(out,endRowKey);
    }

    public static void writeString(DataOutput out, String colName) throws IOException {
        byte[] colNameByte = colName.getBytes();
        out.writeInt(colNameByte.length);
        out.write(colNameByte);
    }

    @Override
    public String toString() {
        StringBuilder strB = new StringBuilder();
        strB.append("Region[").append(startRowKey).append(" to ").append(endRowKey).append("]");
        return strB.toString();
    }
}
