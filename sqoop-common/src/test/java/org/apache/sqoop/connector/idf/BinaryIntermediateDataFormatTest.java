/*
 * Checks that BinaryIntermediateDataFormat records written one after another into a single stream
 * read back in the same order.
 */
package org.apache.sqoop.connector.idf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class BinaryIntermediateDataFormatTest {

  @Test
  public void recordsOfDifferentSizesRoundTripInOneStream() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The records differ in length and the first holds a non-ASCII character, so reading back
    // needs each record's end to be found from the stream itself.
    String[] records = {"1,abc,\u00e9", "22,a much longer record,x"};
    for (String record : records) {
      BinaryIntermediateDataFormat written = new BinaryIntermediateDataFormat();
      written.setCSVTextData(record);
      written.write(out);
    }

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // One instance is reused for both reads, so each read must replace the earlier content.
    BinaryIntermediateDataFormat read = new BinaryIntermediateDataFormat();
    for (String record : records) {
      read.read(in);
      assertEquals(record, read.getCSVTextData());
    }
    // No bytes may remain, so the reads consume exactly what the writes produced.
    assertEquals(0, in.available());
  }
}
