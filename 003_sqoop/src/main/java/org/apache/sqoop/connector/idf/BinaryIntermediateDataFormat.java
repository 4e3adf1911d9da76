package org.apache.sqoop.connector.idf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.sqoop.classification.InterfaceAudience;
import org.apache.sqoop.classification.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Unstable
public class BinaryIntermediateDataFormat extends IntermediateDataFormat<byte[]>  {
    public static final Logger LOG = Logger.getLogger(BinaryIntermediateDataFormat.class);

    @Override
    public String getCSVTextData() {
        // Uses the platform default charset in both directions.
        return new String(this.data);
    }

    @Override
    public void setCSVTextData(String csvText) {
        this.data=csvText.getBytes();
    }

    @Override
    public Object[] getObjectData() {
        // Always null, and setObjectData discards its input.
        return null;
    }

    @Override
    public void setObjectData(Object[] data) {
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // No length prefix is written, so the reader must know the record size in advance.
        out.write(data);
    }

    @Override
    public void read(DataInput in) throws IOException {
        // Fills the existing array, so data must already be allocated at the exact record length.
        in.readFully(data);
    }

    @Override
    public Set<String> getJars() {
        return super.getJars();
    }

    @Override
    public String toString() {
        return this.getClass().toString();
    }
}
