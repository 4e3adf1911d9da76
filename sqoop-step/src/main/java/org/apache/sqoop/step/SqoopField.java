/*
 * Describes a row field and dispatches value handling by its type. Each static conversion first
 * turns bytes of a non-binary field into UTF-8 text, then passes the value to the one codec
 * registered for the type in CODECS. FT_UNKNOWN has no codec, so any conversion of an unknown type
 * ends in a SqoopException with INVALID_FIELD_TYPE. The type's length kind and byte length tell
 * how much of a Phoenix rowkey a value takes.
 */
package org.apache.sqoop.step;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import org.apache.sqoop.common.SqoopException;
import org.apache.sqoop.step.codec.BigIntCodec;
import org.apache.sqoop.step.codec.BooleanCodec;
import org.apache.sqoop.step.codec.CharCodec;
import org.apache.sqoop.step.codec.DataCodecBase;
import org.apache.sqoop.step.codec.DateCodec;
import org.apache.sqoop.step.codec.DecimalCodec;
import org.apache.sqoop.step.codec.DoubleCodec;
import org.apache.sqoop.step.codec.FloatCodec;
import org.apache.sqoop.step.codec.IntegerCodec;
import org.apache.sqoop.step.codec.SmallIntCodec;
import org.apache.sqoop.step.codec.StringCodec;
import org.apache.sqoop.step.codec.TimeCodec;
import org.apache.sqoop.step.codec.TimestampCodec;
import org.apache.sqoop.step.codec.TinyIntCodec;
import org.apache.sqoop.step.codec.VarBinaryCodec;
import org.apache.sqoop.step.codec.VcharCodec;
import org.json.simple.JSONObject;

/**
 * One field of the row that the steps pass on: its name, its 1-based position in the row, its
 * type and type settings. The static methods convert, encode and decode a value by the field's
 * type, each through the codec of that type.
 */
public class SqoopField implements Cloneable {

  /**
   * How a value of the type is laid out in a Phoenix rowkey: CUSTOMIZED takes the field length,
   * VOLATILE ends at a PAD_CHAR, FIXED takes getByteLen() bytes.
   */
  public enum FieldLenType {
    CUSTOMIZED,
    VOLATILE,
    FIXED
  }

  /**
   * code is the type name that getFieldTypeByCode matches; byteLen counts bytes only for FIXED
   * types and is 0 for the others.
   */
  public enum FieldType {
    /**
     * VOLATILE but left out of CODECS, so a field of this type cannot be converted.
     */
    FT_UNKNOWN("UNKNOWN", FieldLenType.VOLATILE, 0),
    /**
     * CHAR takes its byte count from the field's length, hence a byteLen of 0.
     */
    FT_CHAR("CHAR", FieldLenType.CUSTOMIZED, 0),
    FT_VARCHAR("VARCHAR", FieldLenType.VOLATILE, 0),
    FT_STRING("STRING", FieldLenType.VOLATILE, 0),
    FT_INTEGER("INTEGER", FieldLenType.FIXED, 4),
    FT_BIGINT("BIGINT", FieldLenType.FIXED, 8),
    FT_SMALLINT("SMALLINT", FieldLenType.FIXED, 2),
    FT_TINYINT("TINYINT", FieldLenType.FIXED, 1),
    FT_FLOAT("FLOAT", FieldLenType.FIXED, 4),
    FT_DOUBLE("DOUBLE", FieldLenType.FIXED, 8),
    FT_DECIMAL("DECIMAL", FieldLenType.VOLATILE, 0),
    FT_BOOLEAN("BOOLEAN", FieldLenType.FIXED, 1),
    FT_DATE("DATE", FieldLenType.FIXED, 8),
    FT_TIME("TIME", FieldLenType.FIXED, 8),
    FT_TIMESTAMP("TIMESTAMP", FieldLenType.FIXED, 12),
    FT_VARBINARY("VARBINARY", FieldLenType.VOLATILE, 0);

    /** The separator that ends a VOLATILE part of a Phoenix rowkey. */
    public static final byte[] PAD_CHAR = {0};

    private final String code;
    private final FieldLenType lenType;
    private final int byteLen;

    private FieldType(String code, FieldLenType lenType, int byteLen) {
      this.code = code;
      this.lenType = lenType;
      this.byteLen = byteLen;
    }

    public String getCode() {
      return code;
    }

    public FieldLenType getLenghtType() {
      return lenType;
    }

    public int getByteLen() {
      return byteLen;
    }

    /**
     * The separator bytes a value adds after it in a rowkey: 1 for VARCHAR or DECIMAL, 0 for
     * INTEGER or CHAR.
     */
    public int getPadCharLen() {
      return lenType == FieldLenType.VOLATILE ? PAD_CHAR.length : 0;
    }

    /**
     * The match ignores case and surrounding spaces; a null or unknown code gives FT_UNKNOWN.
     */
    public static FieldType getFieldTypeByCode(String code) {
      // Linear search over all constants, e.g. " varchar " trims to VARCHAR and gives FT_VARCHAR;
      // "unknown" matches FT_UNKNOWN itself.
      if (code != null) {
        for (FieldType type : values()) {
          if (type.code.equalsIgnoreCase(code.trim())) {
            return type;
          }
        }
      }
      return FT_UNKNOWN;
    }
  }

  /**
   * One shared codec instance per type, used by all fields of that type; every constant except
   * FT_UNKNOWN is registered below.
   */
  private static final Map<FieldType, DataCodecBase> CODECS = new EnumMap<FieldType, DataCodecBase>(FieldType.class);

  static {
    CODECS.put(FieldType.FT_CHAR, new CharCodec());
    CODECS.put(FieldType.FT_VARCHAR, new VcharCodec());
    CODECS.put(FieldType.FT_STRING, new StringCodec());
    CODECS.put(FieldType.FT_INTEGER, new IntegerCodec());
    CODECS.put(FieldType.FT_BIGINT, new BigIntCodec());
    CODECS.put(FieldType.FT_SMALLINT, new SmallIntCodec());
    CODECS.put(FieldType.FT_TINYINT, new TinyIntCodec());
    CODECS.put(FieldType.FT_FLOAT, new FloatCodec());
    CODECS.put(FieldType.FT_DOUBLE, new DoubleCodec());
    CODECS.put(FieldType.FT_DECIMAL, new DecimalCodec());
    CODECS.put(FieldType.FT_BOOLEAN, new BooleanCodec());
    CODECS.put(FieldType.FT_DATE, new DateCodec());
    CODECS.put(FieldType.FT_TIME, new TimeCodec());
    CODECS.put(FieldType.FT_TIMESTAMP, new TimestampCodec());
    CODECS.put(FieldType.FT_VARBINARY, new VarBinaryCodec());
  }

  private String name;
  private Long position;
  /**
   * Until a type is set, the field is FT_UNKNOWN and the conversion methods throw.
   */
  private FieldType type = FieldType.FT_UNKNOWN;
  /** -1 means no limit. */
  private Long length = -1L;
  private String dateFormat;
  private String timezone;
  private String columnName;
  private String decimalFormat;
  /**
   * A Boolean, so the setter can store null, and getIsRowkey then returns null.
   */
  private Boolean isRowkey = Boolean.FALSE;
  private boolean isPartitionkey = false;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getPosition() {
    return position;
  }

  public void setPosition(Long position) {
    this.position = position;
  }

  public FieldType getType() {
    return type;
  }

  public void setType(FieldType type) {
    this.type = type;
  }

  /**
   * An unrecognised code sets FT_UNKNOWN and does not fail here; the failure comes at the first
   * conversion.
   */
  public void setType(String code) {
    this.type = FieldType.getFieldTypeByCode(code);
  }

  public Long getLength() {
    return length;
  }

  public void setLength(Long length) {
    this.length = length;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public String getDecimalFormat() {
    return decimalFormat;
  }

  public void setDecimalFormat(String decimalFormat) {
    this.decimalFormat = decimalFormat;
  }

  public Boolean getIsRowkey() {
    return isRowkey;
  }

  public void setIsRowkey(Boolean isRowkey) {
    this.isRowkey = isRowkey;
  }

  public boolean getIsPartitionkey() {
    return isPartitionkey;
  }

  public void setIsPartitionkey(boolean isPartitionkey) {
    this.isPartitionkey = isPartitionkey;
  }

  /**
   * Every field is an immutable String, Long, Boolean, boolean or enum, so the shallow copy from
   * Object.clone is independent of the original.
   */
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Unreachable while the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    // dateFormat and columnName are left out when null; the other fields are always printed,
    // including null name or position.
    return "SqoopField[" + name + ", position " + position + ", " + type + ", length " + length
        + (dateFormat == null ? "" : ", format " + dateFormat)
        + (columnName == null ? "" : ", column " + columnName) + "]";
  }

  private static DataCodecBase getCodec(FieldType type) {
    DataCodecBase codec = CODECS.get(type);
    // Reached only for FT_UNKNOWN or a null type, since all other types are in CODECS.
    if (codec == null) {
      throw new SqoopException(StepError.INVALID_FIELD_TYPE, String.valueOf(type));
    }
    return codec;
  }

  /**
   * Bytes of a non-binary field are read as UTF-8 text (a normal HBase cell).
   */
  private static Object textOf(SqoopField field, Object value) {
    // E.g. the bytes of "42" for an INTEGER field become the text "42"; VARBINARY keeps its bytes.
    if (value instanceof byte[] && field.getType() != FieldType.FT_VARBINARY) {
      return new String((byte[]) value, StandardCharsets.UTF_8);
    }
    return value;
  }

  /**
   * Turns a text, JDBC or byte value into the Java value of the field's type. Null stays null.
   */
  public static Object convertToObject(SqoopField field, Object value) {
    if (value == null) {
      return null;
    }
    // The null check comes first, so a codec never receives null through this method.
    return getCodec(field.getType()).convertToObject(field, textOf(field, value));
  }

  /**
   * The text of a value by the field's type. Null stays null.
   */
  public static String convertToString(SqoopField field, Object value) {
    if (value == null) {
      return null;
    }
    return getCodec(field.getType()).convertToString(field, textOf(field, value));
  }

  /**
   * Checks a text against the field's type and length: the text of its converted value.
   */
  public static Object convertCharField(SqoopField field, String value) {
    // Converting and then printing back runs the text through the codec both ways, so the result
    // is the codec's own text form of the value.
    return convertToString(field, convertToObject(field, value));
  }

  /**
   * The Phoenix bytes of a value; null gives an empty array (Phoenix's null).
   */
  public static byte[] encodePhoenixField(SqoopField field, Object value, boolean rowkeySortDesc) {
    if (value == null) {
      // The empty array is returned before any codec lookup, so even an FT_UNKNOWN field encodes
      // null without failing.
      return new byte[0];
    }
    return getCodec(field.getType()).encodePhoenixField(field, textOf(field, value), rowkeySortDesc);
  }

  public static Object decodePhoenixField(SqoopField field, byte[] value, boolean rowkeySortDesc) {
    if (value == null) {
      return null;
    }
    // The raw bytes go to the codec unchanged; textOf is not applied when decoding.
    return getCodec(field.getType()).decodePhoenixField(field, value, rowkeySortDesc);
  }

  public static Object decodePhoenixFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    // The type comes from a code string, so an unknown code resolves to FT_UNKNOWN and getCodec
    // throws.
    return getCodec(FieldType.getFieldTypeByCode(fieldType)).decodePhoenixFieldForHiveOrc(value, fieldType,
        dataTypeParamJson);
  }

  public static Object decodePhoenixFieldForHiveCsv(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    return getCodec(FieldType.getFieldTypeByCode(fieldType)).decodePhoenixFieldForHiveCsv(value, fieldType,
        dataTypeParamJson);
  }

  public static Object decodeStringFieldForHiveOrc(byte[] value, String fieldType, JSONObject dataTypeParamJson) {
    return getCodec(FieldType.getFieldTypeByCode(fieldType)).decodeStringFieldForHiveOrc(value, fieldType,
        dataTypeParamJson);
  }

  public static Object updateFieldValue(SqoopField field, Object value, UpdateOperator updateOperator,
      Object updateValue) {
    // Unlike the other field methods, neither null value nor bytes are handled here; the value
    // goes to the codec as given.
    return getCodec(field.getType()).updateFieldValue(field, value, updateOperator, updateValue);
  }

  /**
   * Text and number fields can be updated.
   */
  public static boolean allowUpdateFields(FieldType type) {
    // The seven number types are listed here; every other type falls through to isStringType.
    switch (type) {
    case FT_INTEGER:
    case FT_BIGINT:
    case FT_SMALLINT:
    case FT_TINYINT:
    case FT_FLOAT:
    case FT_DOUBLE:
    case FT_DECIMAL:
      return true;
    default:
      return isStringType(type);
    }
  }

  public static boolean isStringType(FieldType type) {
    // CHAR, VARCHAR and STRING only; VARBINARY and the date and time types count as non-text.
    return type == FieldType.FT_CHAR || type == FieldType.FT_VARCHAR || type == FieldType.FT_STRING;
  }
}
