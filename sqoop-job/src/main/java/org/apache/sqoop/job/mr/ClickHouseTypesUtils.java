/*
 * Maps JDBC type codes from java.sql.Types onto Sqoop schema column types and builds one converter
 * ("codec") per column that turns loosely typed values into the JDBC objects a column expects. A
 * caller first builds Columns with sqlTypeToSchemaType, which records byte sizes. getCodecBySchema
 * and columnTypeToSqlType then branch on those sizes to pick a codec or a FieldType. Each codec's
 * coverToDBObject maps null to null and otherwise calls the subclass's toDBObject, which passes
 * already-typed values through and parses everything else from trimmed text. The date, time and
 * timestamp codecs keep their SimpleDateFormat instances in static fields, so every instance of a
 * codec class shares the same formatter objects.
 */
package org.apache.sqoop.job.mr;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.sqoop.schema.Schema;
import org.apache.sqoop.schema.type.Binary;
import org.apache.sqoop.schema.type.Bit;
import org.apache.sqoop.schema.type.Column;
import org.apache.sqoop.schema.type.Date;
import org.apache.sqoop.schema.type.DateTime;
import org.apache.sqoop.schema.type.Decimal;
import org.apache.sqoop.schema.type.FixedPoint;
import org.apache.sqoop.schema.type.FloatingPoint;
import org.apache.sqoop.schema.type.Text;
import org.apache.sqoop.schema.type.Time;
import org.apache.sqoop.schema.type.Unsupported;
import org.apache.sqoop.step.SqoopField.FieldType;

/**
 * Static helper holder; the private constructor below keeps it from being instantiated.
 */
public class ClickHouseTypesUtils {
    private static final Logger LOG = Logger.getLogger(ClickHouseTypesUtils.class);

    private ClickHouseTypesUtils() {
    }

    /**
     * Returns an unnamed, unsized Column that carries only the kind of type. Here BIGINT maps to
     * Decimal, while sqlTypeToSchemaType maps it to an 8-byte FixedPoint. Any code not listed
     * becomes Unsupported, which keeps the numeric code, for example Types.ARRAY.
     */
    public static Column sqlTypeToAbstractType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return new FixedPoint();
            case Types.BIGINT:
                return new Decimal();
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return new FloatingPoint();

            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return new Binary();

            case Types.CLOB:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return new Text();

            case Types.NUMERIC:
            case Types.DECIMAL:
                return new Decimal();

            case Types.BIT:
            case Types.BOOLEAN:
                return new Bit();

            case Types.DATE:
                return new Date();

            case Types.TIME:
                return new Time();

            case Types.TIMESTAMP:
                return new DateTime();

            // These explicit cases fall through to default and give the same result as any
            // unlisted code.
            case Types.NULL:
            case Types.REF:
            case Types.DATALINK:
            case Types.OTHER:
            case Types.ROWID:
            case Types.SQLXML:
            case Types.ARRAY:
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
            case Types.DISTINCT:
            default:
                return new Unsupported(Long.valueOf(sqlType));
        }
    }

    /**
     * Builds a named Column and sets the byte size on numeric types, because getCodecBySchema and
     * columnTypeToSqlType choose their results from that size. TINYINT and SMALLINT both get size
     * 2, so both later receive a ShortCodec. Precision and scale are used only for NUMERIC and
     * DECIMAL; every other case ignores them.
     */
    public static Column sqlTypeToSchemaType(int sqlType, String columnName, int precision, int scale) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return new Bit(columnName);
            case Types.TINYINT:
            case Types.SMALLINT:
                return new FixedPoint(columnName, Long.valueOf(2), Boolean.valueOf(true));

            case Types.INTEGER:
                return new FixedPoint(columnName, Long.valueOf(4), Boolean.valueOf(true));

            case Types.BIGINT:
                return new FixedPoint(columnName, Long.valueOf(8), Boolean.valueOf(true));
            case Types.REAL:
            case Types.FLOAT:
                return new FloatingPoint(columnName, Long.valueOf(4));
            case Types.DOUBLE:
                return new FloatingPoint(columnName, Long.valueOf(8));

            case Types.BINARY:
            case Types.BLOB:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return new Binary(columnName);

            case Types.CLOB: // Clob
            case Types.NCHAR: // nchar
            case Types.NVARCHAR: // nvarchar
            case Types.LONGNVARCHAR: // longnvarchar
            case Types.LONGVARCHAR: // varchar
            case Types.CHAR:
            case Types.VARCHAR:
                return new Text(columnName);

            case Types.NUMERIC:
            case Types.DECIMAL:
                return new Decimal(columnName, Long.valueOf(precision), Long.valueOf(scale));

            case Types.DATE:
                return new Date(columnName);

            case Types.TIME:
                return new Time(columnName, Boolean.valueOf(true));

            case Types.TIMESTAMP:
                return new DateTime(columnName, Boolean.valueOf(true), Boolean.valueOf(false));

            case Types.NULL:
            case Types.REF:
            case Types.DATALINK:
            case Types.OTHER:
            case Types.ROWID:
            case Types.SQLXML:
            case Types.ARRAY:
            case Types.JAVA_OBJECT:
            case Types.STRUCT:
            case Types.DISTINCT:
            default:
                return new Unsupported(columnName, Long.valueOf(sqlType));
        }
    }

    /**
     * Returns one codec per schema column, in column order, so codec i converts values for column
     * i. If any column has a type with no case below (Unsupported, for example), the whole method
     * returns null instead of a partial list, so callers must check for null.
     */
    public static ArrayList<BaseCodec> getCodecBySchema(Schema schema) {
        ArrayList<BaseCodec> codecs = new ArrayList<>();
        BaseCodec codec;

        Iterator<Column> columnItr = schema.getColumns().iterator();
        while (columnItr.hasNext()) {
            Column column = columnItr.next();
            switch (column.getType()) {
                case TEXT:
                    codec = new VarCharCodec(column);
                    break;
                case BIT:
                    codec = new BooleanCodec(column);
                    break;
                case BINARY:
                    codec = new VarBinaryCodec(column);
                    break;
                case DECIMAL:
                    codec = new DecimalCodec(column);
                    break;
                case DATE:
                    codec = new DateCodec(column);
                    break;
                case TIME:
                    codec = new TimeCodec(column);
                    break;
                case DATE_TIME:
                    codec = new TimestampCodec(column);
                    break;
                case FIXED_POINT:
                    // getByteSize is unboxed straight into a long here, so a FixedPoint with a
                    // null size throws NullPointerException. Columns must therefore carry a size,
                    // as sqlTypeToSchemaType's do. Size 2 gives Short, size 8 gives Long, and any
                    // other size, including 4, gives Integer.
                    long iSize = ((FixedPoint) column).getByteSize();
                    if (iSize == 2L) {
                        codec = new ShortCodec(column);
                        break;
                    } else if (iSize == 8L) {
                        codec = new BigIntCodec(column);
                        break;
                    } else {
                        codec = new IntegerCodec(column);
                        break;
                    }
                case FLOATING_POINT:
                    // A size of 8 selects DoubleCodec; any other non-null size, such as the 4 used
                    // for REAL and FLOAT, selects FloatCodec.
                    long fSize = ((FloatingPoint) column).getByteSize();
                    if (fSize == 8L) {
                        codec = new DoubleCodec(column);
                    } else {
                        codec = new FloatCodec(column);
                    }
                    break;
                default:
                    return null;
            }
            // Appending inside the loop keeps the list index aligned with the column position.
            codecs.add(codec);

        }
        return codecs;
    }

    /**
     * Gives the FieldType for a Column, with FT_UNKNOWN for any type not handled. Unlike
     * getCodecBySchema, it checks for null byte sizes and falls back to FT_INTEGER or FT_DOUBLE
     * after logging.
     */
    public static FieldType columnTypeToSqlType(Column column) {
        FieldType retrunType = FieldType.FT_UNKNOWN;
        switch (column.getType()) {
            case TEXT:
                retrunType = FieldType.FT_VARCHAR;
                break;
            case BIT:
                retrunType = FieldType.FT_BOOLEAN;
                break;
            case BINARY:
                retrunType = FieldType.FT_VARBINARY;
                break;
            case DECIMAL:
                retrunType = FieldType.FT_DECIMAL;
                break;
            case DATE:
                retrunType = FieldType.FT_DATE;
                break;
            case TIME:
                retrunType = FieldType.FT_TIME;
                break;
            case DATE_TIME:
                retrunType = FieldType.FT_TIMESTAMP;
                break;
            case FIXED_POINT:
                Long sizeObject = ((FixedPoint) column).getByteSize();
                if (null == sizeObject) {
                    LOG.error("FixedPoint getByteSize return null.");
                    retrunType = FieldType.FT_INTEGER;
                    break;
                }
                long iSize = sizeObject.longValue();
                LOG.info("FixedPoint size: " + iSize);
                // The same size rules as getCodecBySchema: 2 gives SMALLINT, 8 gives BIGINT, and
                // anything else gives INTEGER.
                if (iSize == 2L) {
                    retrunType = FieldType.FT_SMALLINT;
                    break;
                } else if (iSize == 8L) {
                    retrunType = FieldType.FT_BIGINT;
                    break;
                } else {
                    retrunType = FieldType.FT_INTEGER;
                    break;
                }
            case FLOATING_POINT:
                Long sizeObj = ((FloatingPoint) column).getByteSize();
                if (null == sizeObj) {
                    LOG.error("FloatingPoint getByteSize return null.");
                    retrunType = FieldType.FT_DOUBLE;
                    break;
                }
                long fSize = sizeObj.longValue();
                LOG.error("FloatingPoint size: " + fSize);
                if (fSize == 8L) {
                    retrunType = FieldType.FT_DOUBLE;
                } else {
                    retrunType = FieldType.FT_FLOAT;
                }
                break;
            default:
                retrunType = FieldType.FT_UNKNOWN;
                break;
        }
        return retrunType;
    }

    /**
     * Shared base for all codecs. It keeps the Column it was built for and routes every conversion
     * through coverToDBObject, so subclasses only handle non-null input.
     */
    public static abstract class BaseCodec implements JdbcColumnCodec {
        protected final Column column;

        BaseCodec(Column column) {
            this.column = column;
        }

        public Column getColumnType() {
            return this.column;
        }

        /**
         * Null short-circuits here before any subclass parsing. Subclasses can still return null
         * on their own when the input's text is blank.
         */
        public Object coverToDBObject(Object obj) throws ParseException, IllegalArgumentException {
            if (obj == null) {
                return null;
            } else {
                return this.toDBObject(obj);
            }
        }

        /**
         * Conversion in this direction reuses the to-database path unchanged, so both directions
         * give the same result.
         */
        public Object coverToObject(Object obj) throws ParseException {
            return this.coverToDBObject(obj);
        }

        abstract Object toDBObject(Object obj) throws ParseException;

        /**
         * Null becomes "", which the numeric and date codecs then treat as blank. Byte arrays are
         * decoded with the platform default charset, and every other object uses its toString.
         */
        String objectToString(Object obj) {
            if (obj == null) {
                return "";
            } else {
                return obj instanceof byte[] ? new String((byte[]) obj) : obj.toString();
            }
        }

        /**
         * Returns the column name, so logging a codec shows which column it serves.
         */
        public String toString() {
            return this.getColumnType().getName();
        }
    }

    private static class BooleanCodec extends BaseCodec {
        BooleanCodec(Column column) {
            super(column);
        }

        /**
         * Boolean.parseBoolean yields true only for "true", ignoring case; "1", "yes" or " true"
         * with a leading space all give false, because this path does not trim.
         */
        Object toDBObject(Object obj) {
            if (obj instanceof Boolean) {
                return obj;
            } else {
                return Boolean.parseBoolean(this.objectToString(obj));
            }
        }
    }

    private static class VarCharCodec extends BaseCodec {
        VarCharCodec(Column column) {
            super(column);
        }

        /**
         * Non-strings are converted through objectToString, so a byte[] is decoded as text and a
         * number such as 42 becomes "42".
         */
        Object toDBObject(Object obj) {
            if (obj instanceof String) {
                return obj;
            } else {
                return this.objectToString(obj);
            }
        }

    }

    private static class VarBinaryCodec extends BaseCodec {
        VarBinaryCodec(Column column) {
            super(column);
        }

        /**
         * Text is encoded with the platform default charset; for example, the Integer 7 becomes
         * the single byte of "7".
         */
        Object toDBObject(Object obj) {
            if (obj instanceof byte[]) {
                return obj;
            } else {
                return this.objectToString(obj).getBytes();
            }
        }
    }


    private static class ShortCodec extends BaseCodec {
        private static final String TRUE = "true";
        private static final String FALSE = "false";

        ShortCodec(Column column) {
            super(column);
        }

        /**
         * After trimming, blank text gives null. Exact lowercase "true" and "false" give Integer 1
         * and 0, which are Integers, not Shorts. Other text must parse as a short, so "40000" or
         * "1.5" throws NumberFormatException.
         */
        Object toDBObject(Object obj) throws NumberFormatException {
            if (obj instanceof Short) {
                return obj;
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                if (StringUtils.isBlank(strObj)) {
                    return null;
                } else if (strObj.equals(TRUE)) {
                    return Integer.valueOf(1);
                } else if (strObj.equals(FALSE)) {
                    return Integer.valueOf(0);
                } else {
                    return Short.valueOf(Short.parseShort(strObj));
                }
            }
        }
    }

    private static class IntegerCodec extends BaseCodec {
        IntegerCodec(Column column) {
            super(column);
        }

        /**
         * Non-Integer inputs go through their text form: the Long 5 becomes "5" and then 5, while
         * " 42 " is trimmed to 42. A value beyond int range, such as 3000000000, throws
         * NumberFormatException.
         */
        Object toDBObject(Object obj) throws NumberFormatException {
            if (obj instanceof Integer) {
                return obj;
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                return StringUtils.isBlank(strObj) ? null : Integer.valueOf(Integer.parseInt(strObj));
            }
        }
    }

    private static class BigIntCodec extends BaseCodec {
        BigIntCodec(Column column) {
            super(column);
        }

        /**
         * An Integer 7 is converted via "7" to 7L. Blank or whitespace-only text gives null.
         */
        Object toDBObject(Object obj) throws NumberFormatException {
            if (obj instanceof Long) {
                return obj;
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                return StringUtils.isBlank(strObj) ? null : Long.valueOf(Long.parseLong(strObj));
            }
        }
    }

    private static class FloatCodec extends BaseCodec {
        FloatCodec(Column column) {
            super(column);
        }

        /**
         * A Double is re-parsed from its text, so 0.1 becomes 0.1f, narrowed to float precision.
         */
        Object toDBObject(Object obj) throws NumberFormatException {
            if (obj instanceof Float) {
                return obj;
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                return StringUtils.isBlank(strObj) ? null : Float.valueOf(Float.parseFloat(strObj));
            }
        }
    }

    private static class DoubleCodec extends BaseCodec {
        DoubleCodec(Column column) {
            super(column);
        }

        /**
         * A Float 0.1f passes through its text "0.1", giving the double 0.1 rather than the
         * float's exact binary widening.
         */
        Object toDBObject(Object obj) throws NumberFormatException {
            if (obj instanceof Double) {
                return obj;
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                return StringUtils.isBlank(strObj) ? null : Double.valueOf(Double.parseDouble(strObj));
            }
        }
    }

    /**
     * Keeps java.sql.Date as is and copies the millisecond value of any other java.util.Date,
     * including Timestamp. Text is parsed as yyyy-MM-dd in the default time zone. DateFormat.parse
     * may stop before the end of the text, so "2020-01-05 10:00:00" yields midnight of 2020-01-05.
     */
    static class DateCodec extends BaseCodec {
        private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
        /**
         * One formatter is shared by every DateCodec instance, and through inheritance by
         * TimeCodec's class as well.
         */
        private static final SimpleDateFormat dateFmt = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

        DateCodec(Column column) {
            super(column);
        }

        Object toDBObject(Object obj) throws ParseException {
            if (obj instanceof java.sql.Date) {
                return obj;
            } else if (obj instanceof java.util.Date) {
                return new java.sql.Date(((java.util.Date) obj).getTime());
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                return StringUtils.isBlank(strObj) ? null : new java.sql.Date(dateFmt.parse(strObj).getTime());
            }
        }

    }

    /**
     * Overrides toDBObject completely, so DateCodec's java.util.Date branch never runs here.
     * Anything other than java.sql.Time, including a plain java.util.Date, is handled as text.
     */
    private static class TimeCodec extends DateCodec {
        private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
        private static final String TIME_FORMAT_WITH_MILLS = "HH:mm:ss.SSS";
        private static final SimpleDateFormat timeFmt = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
        private static final SimpleDateFormat millsTimeFmt = new SimpleDateFormat(TIME_FORMAT_WITH_MILLS);

        TimeCodec(Column column) {
            super(column);
        }

        Object toDBObject(Object obj) throws ParseException {
            if (obj instanceof java.sql.Time) {
                return obj;
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                if (StringUtils.isBlank(strObj)) {
                    return null;
                } else {
                    SimpleDateFormat fmt = timeFmt;
                    // The format is chosen by trimmed length against the 8-character HH:mm:ss
                    // pattern. "10:15:30" (8 characters) uses timeFmt, while "10:15:30.250" (12
                    // characters) uses the millisecond format. The resulting Time falls on the
                    // epoch date in the default time zone.
                    if (strObj.length() > DEFAULT_TIME_FORMAT.length()) {
                        fmt = millsTimeFmt;
                    }
                    return new java.sql.Time(fmt.parse(strObj).getTime());
                }
            }
        }

    }

    /**
     * Keeps Timestamp as is, copies the millisecond value of any other java.util.Date, and picks a
     * text parser by trimmed length. Up to 8 characters is read as a time, 9 to 10 as a date, 11
     * to 19 as a full date-time, and anything longer goes to Timestamp.valueOf. So "2021-3-4" (8
     * characters) is parsed as a time and fails.
     */
    private static class TimestampCodec extends BaseCodec {
        private static final String DEFAULT_DATE_FORMAT_DATE = "yyyy-MM-dd";
        private static final String DEFAULT_DATE_FORMAT_TIME = "HH:mm:ss";
        private static final String DEFAULT_DATE_FORMAT_TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

        private static final SimpleDateFormat dateFmt_date = new SimpleDateFormat(DEFAULT_DATE_FORMAT_DATE);
        private static final SimpleDateFormat dateFmt_time = new SimpleDateFormat(DEFAULT_DATE_FORMAT_TIME);
        private static final SimpleDateFormat dateFmt_timestamp = new SimpleDateFormat(DEFAULT_DATE_FORMAT_TIMESTAMP);

        TimestampCodec(Column column) {
            super(column);
        }

        Object toDBObject(Object obj) throws ParseException {
            if (obj instanceof Timestamp) {
                return obj;
            } else if (obj instanceof java.util.Date) {
                java.util.Date dateVal = (java.util.Date) obj;
                return new Timestamp(dateVal.getTime());
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                if (StringUtils.isBlank(strObj)) {
                    return null;
                } else {
                    if (strObj.length() <= DEFAULT_DATE_FORMAT_TIME.length()) {
                        try {
                            return new Timestamp(dateFmt_time.parse(strObj).getTime());
                        } catch (IllegalArgumentException e) {
                            // An IllegalArgumentException from parsing is rewrapped with offset 0,
                            // so callers catch only the checked ParseException declared by
                            // toDBObject.
                            throw new ParseException("strObj:" + strObj + ", exception:" + e.getMessage(), 0);
                        }
                    } else if (strObj.length() > DEFAULT_DATE_FORMAT_TIME.length()
                            && strObj.length() <= DEFAULT_DATE_FORMAT_DATE.length()) {
                        try {
                            return new Timestamp(dateFmt_date.parse(strObj).getTime());
                        } catch (IllegalArgumentException e) {
                            throw new ParseException("strObj:" + strObj + ", exception:" + e.getMessage(), 0);
                        }
                    } else if (strObj.length() > DEFAULT_DATE_FORMAT_DATE.length()
                            && strObj.length() <= DEFAULT_DATE_FORMAT_TIMESTAMP.length()) {
                        try {
                            return new Timestamp(dateFmt_timestamp.parse(strObj).getTime());
                        } catch (IllegalArgumentException e) {
                            throw new ParseException("strObj:" + strObj + ", exception:" + e.getMessage(), 0);
                        }
                    }
                    // Reached only for text longer than 19 characters, because each branch above
                    // returns or throws. For example, "2021-03-04 05:06:07.123" keeps its
                    // fractional seconds, which the yyyy-MM-dd HH:mm:ss formatter would not.
                    try {
                        return Timestamp.valueOf(strObj);
                    } catch (IllegalArgumentException e) {
                        throw new ParseException(e.getMessage(), 0);
                    }
                }
            }
        }

    }

    private static class DecimalCodec extends BaseCodec {
        DecimalCodec(Column column) {
            super(column);
        }

        /**
         * Keeps BigDecimal as is and converts Long exactly. Other values go through their text
         * form, so the Double 0.1 becomes BigDecimal "0.1" rather than its binary expansion.
         * Unparseable text throws the unchecked NumberFormatException, and blank text gives null.
         */
        Object toDBObject(Object obj) {
            if (obj instanceof BigDecimal) {
                return obj;
            } else if (obj instanceof Long) {
                return new BigDecimal(((Long) obj).longValue());
            } else {
                String strObj = StringUtils.trim(this.objectToString(obj));
                return StringUtils.isBlank(strObj) ? null : new BigDecimal(strObj);
            }
        }
    }

    /**
     * The only contract that codecs expose outside this class is access to the Column they convert
     * for.
     */
    interface JdbcColumnCodec {
        Column getColumnType();
    }
}
