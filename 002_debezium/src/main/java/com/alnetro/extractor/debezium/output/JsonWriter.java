/*
 * Serializes Kafka Connect values, with or without a schema, into JSON bytes on an output stream.
 * Each public entry point puts a path tracker in the pathIterator field and then calls writeValue.
 * writeValue resolves nulls and defaults, hands named logical types to the converter table, and
 * otherwise switches on the Connect type, recursing through writeArray, writeMap and writeStruct.
 * writeStruct moves the tracker in and out of each field. STRING and BYTES values consult the
 * tracker: once the configured path has been fully entered, they are written raw instead of
 * quoted, escaped or Base64-encoded.
 */
package com.alnetro.extractor.debezium.output;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.data.ConnectSchema;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.DataException;

/**
 * Writes Kafka Connect values as JSON.
 *
 * When serializing with a path, the value found at the end of the path is written
 * raw (unquoted and unescaped) instead of as a JSON string.
 */
public class JsonWriter {

    /**
     * The JSON literals are kept as ASCII byte arrays so they can go straight to the stream with
     * no string-encoding step.
     */
    private static final byte[] NULL_BYTES = new byte[]{ 'n', 'u', 'l', 'l' };
    private static final byte[] TRUE_BYTES = new byte[]{ 't', 'r', 'u', 'e' };
    private static final byte[] FALSE_BYTES = new byte[]{ 'f', 'a', 'l', 's', 'e' };

    /**
     * Writes a value whose schema carries a logical name; writeValue looks the writer up by
     * Schema.name() before the ordinary type switch.
     */
    private interface LogicalTypeWriter {
        void write(Schema schema, Object value, OutputStream output) throws IOException;
    }

    /**
     * Keyed by the library's logical-type names. It is consulted before the type switch because
     * these logical types sit on ordinary base types: Decimal on BYTES, Date and Time on INT32,
     * Timestamp on INT64. Without this lookup a BigDecimal would fall into the BYTES case and fail
     * in asBytes.
     */
    private static final HashMap<String, LogicalTypeWriter> LOGICAL_CONVERTERS = new HashMap<>();
    static {
        // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written as the
        // unquoted number 1000.
        LOGICAL_CONVERTERS.put(Decimal.LOGICAL_NAME, (schema, value, output) -> {
            if (!(value instanceof BigDecimal))
                throw new DataException("Invalid type for Decimal, expected BigDecimal but was " + value.getClass());
            writeString(((BigDecimal) value).toPlainString(), output);
        });

        // Written as the unquoted integer count of days since the epoch that Date.fromLogical
        // returns.
        LOGICAL_CONVERTERS.put(org.apache.kafka.connect.data.Date.LOGICAL_NAME, (schema, value, output) -> {
            if (!(value instanceof java.util.Date))
                throw new DataException("Invalid type for Date, expected Date but was " + value.getClass());
            int number = org.apache.kafka.connect.data.Date.fromLogical(schema, (java.util.Date)value);
            writeString(String.valueOf(number), output);
        });

        // Written as the unquoted integer count of milliseconds since midnight that
        // Time.fromLogical returns.
        LOGICAL_CONVERTERS.put(Time.LOGICAL_NAME, (schema, value, output) -> {
            if (!(value instanceof java.util.Date))
                throw new DataException("Invalid type for Time, expected Date but was " + value.getClass());
            int number = Time.fromLogical(schema, (java.util.Date)value);
            writeString(String.valueOf(number), output);
        });

        // Written as unquoted epoch milliseconds, held in a long because that count does not fit
        // an int.
        LOGICAL_CONVERTERS.put(Timestamp.LOGICAL_NAME, (schema, value, output) -> {
            if (!(value instanceof java.util.Date))
                throw new DataException("Invalid type for Timestamp, expected Date but was " + value.getClass());
            java.util.Date date = (java.util.Date)value;
            long number = Timestamp.fromLogical(schema, date);
            writeString(String.valueOf(number), output);
        });
    }

    /**
     * The default tracker never reports a path end, so every string is quoted and escaped and
     * every byte array is Base64-encoded.
     */
    public void serialize(Schema schema, Object o, OutputStream output) throws IOException {
        pathIterator = new PathIteratorDefault();
        writeValue(schema, o, output);
    }

    /**
     * The path is checked against the value before the tracker is installed, so an invalid path
     * throws before anything is written to the stream.
     */
    public void serializeWithPath(Schema schema, Object o, String[] path, OutputStream output)
            throws DataException, IOException {
        if (path == null) {
            throw new DataException("Provided path is null");
        }

        if (!verifyPath(o, path)) {
            throw new DataException("Provided path " + pathPrefix(path, 0) + " is not valid");
        }

        pathIterator = new PathIterator(path);
        writeValue(schema, o, output);
    }

    /**
     * Joins path[0] through path[inclusiveEndIdx] with "::"; for {"after","id"} and index 1 it
     * returns "after::id".
     */
    private static String pathPrefix(String[] path, int inclusiveEndIdx) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= inclusiveEndIdx; i++) {
            if (i > 0) {
                sb.append("::");
            }
            sb.append(path[i]);
        }
        return sb.toString();
    }

    // path must be non-null
    private boolean verifyPath(Object o, String[] path) {
        // Walks the value one path element at a time. A null reached while elements remain fails
        // the check, as does a Struct whose schema lacks the named field. Fields are read with
        // getWithoutDefault, so a stored null fails any further element even if the field schema
        // has a default.
        Object curr = o;
        for (String s : path) {
            if (curr == null) {
                return false;
            } else if (curr instanceof Struct) {
                Struct struct = (Struct) curr;
                Field field = struct.schema().field(s);
                if (field == null) {
                    return false;
                }
                curr = struct.getWithoutDefault(s);
            }
        }
        return true;
    }

    private void writeValue(Schema schema, Object value, OutputStream output) throws IOException {
        // Nulls are resolved in this order: schemaless writes null, then a schema default is
        // written in the value's place, then an optional schema writes null. Only a required field
        // with no default throws.
        if (value == null) {
            if (schema == null) {
                // Schemaless mode, simply write the string version of a null-value
                output.write(NULL_BYTES);
                return;
            }

            Object schemaDefault = schema.defaultValue();
            if (schemaDefault != null) {
                // The recursion is one level deep: the default is non-null, so the second call
                // skips this branch.
                writeValue(schema, schemaDefault, output);
                return;
            }

            if (schema.isOptional()) {
                output.write(NULL_BYTES);
                return;
            }

            throw new DataException("Conversion error: null value for field that is required and has no default value");
        }

        if (schema != null && schema.name() != null) {
            LogicalTypeWriter logicalTypeWriter = LOGICAL_CONVERTERS.get(schema.name());
            if (logicalTypeWriter != null) {
                logicalTypeWriter.write(schema, value, output);
                return;
            }
        }

        final Schema.Type schemaType;
        if (schema == null) {
            // Without a schema the type comes from the Java class, e.g. Integer maps to INT32 and
            // String to STRING; a class with no mapping throws.
            schemaType = ConnectSchema.schemaType(value.getClass());
            if (schemaType == null) {
                throw new DataException("Java class " + value.getClass() + " does not have corresponding schema type.");
            }
        } else {
            schemaType = schema.type();
        }

        // Integer and floating types are written as unquoted numbers; a value whose Java class
        // does not match the schema type fails with a ClassCastException at the cast.
        switch (schemaType) {
            case INT8:
                writeString(String.valueOf((Byte) value), output);
                break;
            case INT16:
                writeString(String.valueOf((Short)value), output);
                break;
            case INT32:
                writeString(String.valueOf((Integer)value), output);
                break;
            case INT64:
                writeString(String.valueOf((Long)value), output);
                break;
            case FLOAT32:
                writeFloat((Float) value, output);
                break;
            case FLOAT64:
                writeDouble((Double) value, output);
                break;
            case BOOLEAN:
                writeBoolean((Boolean) value, output);
                break;
            case STRING:
                // At the path end the string is written with neither quotes nor escaping, so its
                // text goes to the stream as-is in UTF-8.
                writeString(value.toString(), !pathIterator.isEnd(), !pathIterator.isEnd(), output);
                break;
            case BYTES:
                // At the path end the bytes are copied unchanged; everywhere else they become a
                // quoted Base64 string.
                writeBytes(asBytes(value), output, !pathIterator.isEnd());
                break;
            case ARRAY:
                writeArray(schema, (Collection<?>) value, output);
                break;
            case MAP:
                writeMap(schema, (Map<?, ?>) value, output);
                break;
            case STRUCT:
                writeStruct((Struct)value, output);
                break;
            default:
                throw new DataException("Unsupported Connect type: " + schemaType);
        }
    }

    /**
     * Every element uses the same element schema; without a schema, each element is typed from its
     * own Java class. An empty collection writes [].
     */
    private void writeArray(Schema schema, Collection<?> values, OutputStream output) throws IOException {
        final Schema elementSchema = schema != null ? schema.valueSchema() : null;
        output.write('[');
        boolean first = true;
        for (Object element : values) {
            if (!first) {
                output.write(',');
            }
            first = false;
            writeValue(elementSchema, element, output);
        }
        output.write(']');
    }

    private void writeMap(Schema schema, Map<?, ?> map, OutputStream output) throws IOException {
        Schema keySchema = schema != null ? schema.keySchema() : null;
        Schema valueSchema = schema != null ? schema.valueSchema() : null;
        // A JSON object needs string keys. With a key schema, that schema must be STRING; without
        // one, every key must be a String instance. An empty schemaless map counts as all-string
        // and writes {}.
        final boolean objectMode = keySchema == null ? allStringKeys(map) : keySchema.type() == Schema.Type.STRING;

        if (objectMode) {
            output.write('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    output.write(',');
                }
                first = false;
                // Keys are always quoted and escaped, even at a path end, because JSON object keys
                // must be strings.
                writeString(String.valueOf(entry.getKey()), true, true, output);
                output.write(':');
                writeValue(valueSchema, entry.getValue(), output);
            }
            output.write('}');
        } else {
            // Non-string keys give an array of two-element [key,value] arrays, e.g. {1:"a"} with
            // INT32 keys becomes [[1,"a"]].
            writeMapAsKeyValueArray(schema, map, output);
        }
    }

    private void writeMapAsKeyValueArray(Schema schema, Map<?, ?> map, OutputStream output) throws IOException {
        output.write('[');
        boolean first = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!first) {
                output.write(',');
            }
            first = false;
            output.write('[');
            // Without a schema, keys and values are written schemaless.
            writeValue(schema != null ? schema.keySchema() : null, entry.getKey(), output);
            output.write(',');
            writeValue(schema != null ? schema.valueSchema() : null, entry.getValue(), output);
            output.write(']');
        }
        output.write(']');
    }

    private void writeStruct(Struct value, OutputStream output) throws IOException {
        final Schema schema = value.schema();
        output.write('{');
        boolean first = true;
        for (Field field : schema.fields()) {
            // getWithoutDefault keeps a stored null as null. For a required field with a default,
            // the default is substituted here; any other null goes through writeValue's null
            // handling with the field schema.
            Object fieldValue = value.getWithoutDefault(field.name());

            if (fieldValue == null
                    && !field.schema().isOptional()
                    && field.schema().defaultValue() != null) {
                fieldValue = field.schema().defaultValue();
            }

            if (!first) {
                output.write(',');
            }
            first = false;
            String name = field.name();
            writeString(name, true, true, output);
            output.write(':');
            // next and previous bracket the field's value so the tracker's depth follows struct
            // nesting; arrays and maps never move it, so a path can only name struct fields.
            pathIterator.next(name);
            writeValue(field.schema(), fieldValue, output);
            pathIterator.previous(name);
        }
        output.write('}');
    }

    /**
     * Tracks how far serialization has descended along the configured path; isEnd tells the STRING
     * and BYTES cases to write raw.
     */
    private interface PathIteratorInterface {
        // Call when entering a subfield.
        void next(String subfield);

        // Call when leaving a subfield.
        void previous(String subfield);

        boolean isEnd();
    }

    /**
     * Used for plain serialization: it ignores movement and never reaches the end.
     */
    private static class PathIteratorDefault implements PathIteratorInterface {
        @Override
        public void next(String subfield) {}
        @Override
        public void previous(String subfield) {}
        @Override
        public boolean isEnd() {return false;}
    }

    /**
     * currentIdx is the index of the last path element entered, or -1 before any. For the path
     * {"after","id"}, entering after gives 0, entering id gives 1 and sets isEnd, and leaving id
     * returns to 0. An empty path is at its end from the start, so a top-level string or byte
     * array is written raw.
     */
    private static class PathIterator implements PathIteratorInterface {
        private final String[] path;
        int currentIdx = -1;
        private boolean isEnd = false;

        public PathIterator(String[] path) {
            this.path = path;
            isEnd = path.length == 0;
        }

        @Override
        public void next(String subfield) {
            // Advances only when the entered field is the next path element; entering any other
            // field leaves the index where it is.
            if (currentIdx < path.length - 1 && path[currentIdx + 1].equals(subfield)) {
                currentIdx++;
                isEnd = currentIdx == path.length - 1;
            }
        }

        @Override
        public void previous(String subfield) {
            // Steps back only when leaving the element currently matched, so leaving an unmatched
            // sibling keeps the position.
            if (currentIdx >= 0 && path[currentIdx].equals(subfield)) {
                currentIdx--;
                isEnd = currentIdx == path.length - 1;
            }
        }

        @Override
        public boolean isEnd() {return isEnd;}
    }

    /**
     * Each public serialize call sets this before writing, and the whole recursion reads it, so
     * one instance serializes one value at a time.
     */
    PathIteratorInterface pathIterator = null;

    private static void writeBoolean(Boolean v, OutputStream output) throws IOException {
        output.write(v ? TRUE_BYTES : FALSE_BYTES);
    }

    /**
     * Writes the text unquoted and unescaped; used for numbers, which therefore appear as bare
     * JSON numbers.
     */
    private static void writeString(String v, OutputStream output) throws IOException {
        writeString(v, false, false, output);
    }

    private static void writeString(String v, boolean escape, boolean addQuotes, OutputStream output)
            throws IOException {
        if (addQuotes) {
            output.write('"');
        }

        if (escape) {
            writeEscapedString(v, output);
        } else {
            // Used for numbers and raw path-end text, which is written as UTF-8.
            output.write(v.getBytes(StandardCharsets.UTF_8));
        }

        if (addQuotes) {
            output.write('"');
        }
    }

    /**
     * String.valueOf gives Java's float text, e.g. 1.5f is written as 1.5.
     */
    private void writeFloat(float v, OutputStream output) throws IOException {
        if (!Float.isNaN(v) && !Float.isInfinite(v)) {
            writeString(String.valueOf(v), output);
        } else {
            // NaN and infinities have no JSON form
            output.write(NULL_BYTES);
        }
    }

    private void writeDouble(double v, OutputStream output) throws IOException {
        if (!Double.isNaN(v) && !Double.isInfinite(v)) {
            writeString(String.valueOf(v), output);
        } else {
            // NaN and infinities have no JSON form
            output.write(NULL_BYTES);
        }
    }

    /**
     * Raw mode writes the bytes verbatim; quoted mode Base64-encodes them, and that encoding is
     * plain ASCII.
     */
    private static void writeBytes(byte[] v, OutputStream output, boolean addQuotes) throws IOException {
        if (addQuotes) {
            output.write('"');
            output.write(Base64.getEncoder().encodeToString(v).getBytes());
            output.write('"');
        } else {
            output.write(v);
        }
    }

    // JSON string escaping

    private static final byte[] HEX = new byte[]{
            '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
    };

    private static final byte[] ESC_QUOTE       = new byte[]{'\\', '"'};
    private static final byte[] ESC_BACKSLASH   = new byte[]{'\\', '\\'};
    private static final byte[] ESC_BACKSPACE   = new byte[]{'\\', 'b'};
    private static final byte[] ESC_FORMFEED    = new byte[]{'\\', 'f'};
    private static final byte[] ESC_NEWLINE     = new byte[]{'\\', 'n'};
    private static final byte[] ESC_RETURN      = new byte[]{'\\', 'r'};
    private static final byte[] ESC_TAB         = new byte[]{'\\', 't'};

    /**
     * Escapes over the UTF-8 bytes rather than over chars. runStart marks the first byte not yet
     * written, and each unescaped run is copied with one write. So a, tab, b is written as a, then
     * the two bytes backslash and t, then b.
     */
    private static void writeEscapedString(String s, OutputStream output) throws IOException {
        byte[] utf8Str = s.getBytes(StandardCharsets.UTF_8);
        int runStart = 0;
        for (int idx = 0; idx < utf8Str.length; ++idx) {
            byte b = utf8Str[idx];
            // Bytes of 0x80 and above are negative as Java bytes, so they also pass the b < 0x20
            // test; escapeFor returns null for them and they stay in the current run.
            if ((b < 0x20) || b == 0x22 || b == 0x5C) {
                byte[] escape = escapeFor(b);
                if (escape != null) {
                    if (idx > runStart) {
                        output.write(utf8Str, runStart, idx - runStart);
                    }
                    output.write(escape);
                    runStart = idx + 1;
                }
            }
        }
        if (runStart < utf8Str.length) {
            output.write(utf8Str, runStart, utf8Str.length - runStart);
        }
    }

    /**
     * Quote, backslash and the five named control bytes get their two-byte short escapes.
     */
    private static byte[] escapeFor(byte b) {
        switch (b) {
            case 0x22: return ESC_QUOTE;
            case 0x5C: return ESC_BACKSLASH;
            case 0x08: return ESC_BACKSPACE;
            case 0x0C: return ESC_FORMFEED;
            case 0x0A: return ESC_NEWLINE;
            case 0x0D: return ESC_RETURN;
            case 0x09: return ESC_TAB;
        }

        // Not all control characters can be encoded using a predefined escape sequence:
        // we need to use generic escaping up to 0x1F
        if (b >= 0x00 && b < 0x20) {
            // Each remaining control byte becomes backslash, u, 0, 0 and its two hex digits, e.g.
            // 0x1F gives the digits 1 and f, and 0x01 gives 0 and 1.
            return new byte[]{
                '\\', 'u', '0', '0',
                HEX[(b >> 4) & 0x0F],
                HEX[b & 0x0F],
            };
        }

        // Bytes of multi-byte UTF-8 sequences are written unchanged
        return null;
    }

    /**
     * A ByteBuffer is read through a duplicate so the caller's position does not move; only the
     * bytes between position and limit are copied.
     */
    private static byte[] asBytes(Object o) {
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        if (o instanceof java.nio.ByteBuffer) {
            java.nio.ByteBuffer bb = ((java.nio.ByteBuffer) o).duplicate();
            byte[] out = new byte[bb.remaining()];
            bb.get(out);
            return out;
        }
        throw new DataException("Expected byte[] or ByteBuffer for BYTES, got " + o.getClass().getName());
    }

    private static boolean allStringKeys(Map<?, ?> map) {
        for (Object k : map.keySet()) {
            if (!(k instanceof String)) return false;
        }
        return true;
    }

}
