/*
 * Writes one configured field from each record's value as raw bytes, with records concatenated and
 * nothing between them. The constructor splits the configured path on "::". The first record with
 * a non-null value checks that path against its value schema and builds the accessor, which every
 * later record in any batch from this instance reuses. An empty path means the whole value must
 * itself be a string or bytes. Strings are turned into bytes with the platform default charset.
 */
package com.alnetro.extractor.debezium.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Schema.Type;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

public class SingleValueOutputter implements Outputter {
    /**
     * The config value is a "::"-separated list of nested struct field names, e.g.
     * "after::payload".
     */
    public static final String CONFIG_VALUE_FIELD = "output.value.field";
    private final String[] accessPath;
    /**
     * Shared by every batch from this outputter, so the path check and accessor are built once per
     * instance, on the first record that has a value.
     */
    private boolean initialized = false;
    Function<Object, byte[]> accessor;

    /*
     * Verify that the path in our config is accessible to the given sample,
     * and then build a function that accesses its output.
     */
    private void initFromSample(SourceRecord firstRecord) {
        // Walks the schema, not the value: each step needs the current schema to be a STRUCT
        // containing the field. pathPrefix collects the names walked so far for error messages,
        // e.g. "after::payload", and is empty when the first step fails.
        Schema schema = firstRecord.valueSchema();
        StringBuilder pathPrefix = new StringBuilder();
        for (String fieldName : this.accessPath) {
            if (schema.type() != Type.STRUCT) {
                throw new RuntimeException(String.format(
                        "Invalid '%s' configuration: cannot traverse through '%s' because it is not a STRUCT",
                        CONFIG_VALUE_FIELD,
                        pathPrefix
                ));
            }
            Field foundField = schema.field(fieldName);
            if (foundField == null) {
                throw new RuntimeException(String.format("Invalid '%s' configuration: field '%s' is missing under %s.",
                        CONFIG_VALUE_FIELD, fieldName, pathPrefix));
            }
            schema = foundField.schema();
            if (!pathPrefix.isEmpty()) {
                pathPrefix.append("::");
            }
            pathPrefix.append(fieldName);
        }
        // The final schema must be STRING or BYTES; for an empty path this is the value schema
        // itself.
        Type fieldType = schema.type();
        if (fieldType != Type.STRING && fieldType != Type.BYTES) {
            throw new RuntimeException(String.format(
                    "Invalid '%s' configuration: field '%s' must be of type string or bytes.",
                    CONFIG_VALUE_FIELD, pathPrefix
            ));
        }

        // The accessor is built once and reused for every later record, which is why the record
        // shape must stay the same. A null struct or field on the path gives null.
        accessor = value -> {
            // With an empty path, the record value itself is cast to String or byte[].
            if (accessPath.length == 0) {
                if (fieldType == Type.STRING) {
                    return ((String) value).getBytes();
                } else {
                    return (byte[]) value;
                }
            } else {
                Struct currStruct = (Struct) value;
                // Follows every path element except the last through getStruct; a null struct
                // anywhere stops the loop and yields null.
                for (int i = 0; currStruct != null && i < accessPath.length - 1; i++) {
                    currStruct = currStruct.getStruct(accessPath[i]);
                }
                if (currStruct == null) {
                    return null;
                }
                String fieldName = accessPath[accessPath.length - 1];
                if (fieldType == Type.STRING) {
                    String field = currStruct.getString(fieldName);
                    return field == null ? null : field.getBytes();
                } else {
                    return currStruct.getBytes(fieldName);
                }
            }
        };
        this.initialized = true;
    }

    public SingleValueOutputter(Map<String, String> config) {
        if (!config.containsKey(CONFIG_VALUE_FIELD)) {
            throw new RuntimeException("Config must contain field " + CONFIG_VALUE_FIELD);
        }
        String configPath = config.get(CONFIG_VALUE_FIELD);
        if (configPath.isEmpty()) {
            accessPath = new String[0];
        } else {
            // String.split drops trailing empty strings, so "a::b" gives {"a","b"} and "a::" gives
            // {"a"}.
            accessPath = configPath.split("::");
        }
    }

    class RawBatch implements Outputter.Batch {
        private final OutputStream output;

        public RawBatch(OutputStream out) {
            this.output = out;
        }

        @Override
        public void outputRecord(SourceRecord record) throws IOException {
            // A tombstone has no value and writes nothing.
            if (record.value() == null) {
                // Returning before initialization means the schema check runs on the first record
                // that carries a value.
                return;
            }
            if (!initialized) {
                initFromSample(record);
            }

            // A null field writes nothing.
            byte[] bytes = accessor.apply(record.value());
            if (bytes != null) {
                output.write(bytes);
            }
        }

        @Override
        public void end() throws IOException {
            // Only flushes; the stream stays open until close.
            output.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the batch also closes the stream it was given.
            output.close();
        }
    }

    @Override
    public boolean requiresSampleForInfer() {
        // The accessor and the path check are built from a record's value schema, so a sample
        // record is needed.
        return true;
    }

    @Override
    public boolean supportsSampleGeneration() {
        return false;
    }

    /**
     * Creates a batch that writes the raw configured field of each record.
     */
    @Override
    public Outputter.Batch startBatch(OutputStream output) {
        return new RawBatch(output);
    }

}
