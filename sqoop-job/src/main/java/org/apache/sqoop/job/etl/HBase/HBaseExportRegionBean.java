package org.apache.sqoop.job.etl.HBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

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
     * Keys are held as Strings decoded as ISO-8859-1, one char per byte, so that any binary key
     * comes back unchanged from the getters.
     */
    public HBaseExportRegionBean(String tableName, byte[] startRowKey, byte[] endRowKey) {
        this.tableName = tableName;
        this.startRowKey = new String(startRowKey, StandardCharsets.ISO_8859_1);
        this.endRowKey = new String(endRowKey, StandardCharsets.ISO_8859_1);
    }

    public byte[] getStartKey() {
        return startRowKey.getBytes(StandardCharsets.ISO_8859_1);
    }

    public byte[] getEndKey() {
        return endRowKey.getBytes(StandardCharsets.ISO_8859_1);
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
     * Reads an int byte length followed by that many UTF-8 bytes, as written by writeString.
     */
    public static String readFieldsString(DataInput in) throws IOException {
        int byteLength = in.readInt();
        byte[] bytes = new byte[byteLength];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The field order must match readFields: table name, start key, end key.
        writeString(out, tableName);
        writeString(out, startRowKey);
        writeString(out,endRowKey);
    }

    public static void writeString(DataOutput out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public String toString() {
        StringBuilder strB = new StringBuilder();
        strB.append("Region[").append(startRowKey).append(" to ").append(endRowKey).append("]");
        return strB.toString();
    }
}
