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
        // The length comes first, so records of any size can follow each other in one stream.
        out.writeInt(data.length);
        out.write(data);
    }

    @Override
    public void read(DataInput in) throws IOException {
        // Reads the length that write puts before the record, then the record.
        data = new byte[in.readInt()];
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
