package org.apache.sqoop.connector.idf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class BinaryIntermediateDataFormatTest {

  @Test
  public void textAndBytesRoundTrip() throws Exception {
    BinaryIntermediateDataFormat written = new BinaryIntermediateDataFormat();
    written.setCSVTextData("1,abc,\u00e9");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    written.write(new DataOutputStream(bytes));
    assertArrayEquals("1,abc,\u00e9".getBytes(), bytes.toByteArray());

    // The reader fills an array of the record's length.
    BinaryIntermediateDataFormat read = new BinaryIntermediateDataFormat();
    read.setData(new byte[bytes.size()]);
    read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals("1,abc,\u00e9", read.getCSVTextData());
  }
}
