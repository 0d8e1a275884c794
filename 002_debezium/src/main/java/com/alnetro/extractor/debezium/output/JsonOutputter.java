/*
 * Writes Kafka Connect source records as JSON objects, one object per outputRecord call, straight
 * to the batch's stream with nothing written between records. The BaseOutputter flags decide which
 * members appear. Keys, values, partitions and offsets go through JsonWriter, and headers go
 * through printHeaders. An optional output.value.merge setting, split on "::", makes the value go
 * through serializeWithPath instead of being serialized whole. writeSampleBatch emits one fixed
 * placeholder object containing the same enabled members.
 */
package com.alnetro.extractor.debezium.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.kafka.connect.source.SourceRecord;

public class JsonOutputter extends BaseOutputter {
    public static final String CONFIG_OUTPUT_VALUE_MERGE = "output.value.merge";

    class JsonBatch implements Batch {
        private final OutputStream output;

        JsonBatch(OutputStream output) {
            this.output = output;
        }

        @Override
        public void outputRecord(SourceRecord record) throws IOException {
            // A single-element array lets the lambda flip the flag; the first run only sets it,
            // and each later run writes a comma.
            boolean[] firstPrinted = new boolean[]{false};
            Runnable printComma = () -> {
                if (firstPrinted[0]) {
                    try {
                        output.write(",".getBytes());
                    } catch (IOException e) {
                        // Runnable cannot throw IOException, so the write error is wrapped and
                        // leaves outputRecord unchecked.
                        throw new RuntimeException(e);
                    }
                } else {
                    firstPrinted[0] = true;
                }
            };

            // Member order is key, value, timestamp, topic, headers, sourcePartition,
            // sourceOffset; with every flag off the record is written as {}.
            output.write('{');
            if (outputKey) {
                printComma.run();
                output.write("\"key\":".getBytes());
                jsonWriter.serialize(record.keySchema(), record.key(), output);
            }
            if (outputValue) {
                printComma.run();
                output.write("\"value\":".getBytes());
                // accessPath is null only when output.value.merge is absent; an empty setting
                // gives an empty path, which still goes through serializeWithPath.
                if (accessPath == null) {
                    jsonWriter.serialize(record.valueSchema(), record.value(), output);
                } else {
                    jsonWriter.serializeWithPath(record.valueSchema(), record.value(), accessPath, output);
                }
            }

            if (outputTimestamp) {
                printComma.run();
                output.write("\"timestamp\":".getBytes());
                // Written unquoted; a record without a timestamp prints null, since String.valueOf
                // of a null Long returns "null".
                output.write(String.valueOf(record.timestamp()).getBytes());
            }

            if (outputTopic) {
                printComma.run();
                output.write("\"topic\":\"".getBytes());
                output.write(record.topic().getBytes());
                output.write("\"".getBytes());
            }

            if (outputHeaders) {
                printComma.run();
                output.write("\"headers\":".getBytes());
                printHeaders(record.headers(), output);
            }
            if (outputSourcePartition) {
                printComma.run();
                output.write("\"sourcePartition\":".getBytes());
                jsonWriter.serialize(null, record.sourcePartition(), output);
            }
            if (outputSourceOffset) {
                printComma.run();
                output.write("\"sourceOffset\":".getBytes());
                jsonWriter.serialize(null, record.sourceOffset(), output);
            }
            output.write('}');
        }

        @Override
        public void end() throws IOException {
            // Only flushes; the stream stays open until close().
            output.flush();
        }

        @Override
        public void close() throws IOException {
            output.close();
        }
    }

    /**
     * Package-private and non-final; every batch of this outputter uses this same instance.
     */
    JsonWriter jsonWriter;
    private final String valueMerge;
    private String[] accessPath = null;

    public JsonOutputter(Map<String, String> config) {
        super(config);
        this.jsonWriter = new JsonWriter();

        this.valueMerge = config.getOrDefault(CONFIG_OUTPUT_VALUE_MERGE, null);
        if (this.valueMerge != null) {
            // Example: "after::id" gives the path ["after","id"], and "" gives an empty path.
            accessPath = valueMerge.isEmpty() ? new String[]{} : this.valueMerge.split("::");
        }
    }

    @Override
    public boolean requiresSampleForInfer() {
        return true;
    }

    @Override
    public boolean supportsSampleGeneration() {
        return true;
    }

    @Override
    public Batch startBatch(OutputStream output) {
        return new JsonBatch(output);
    }

    /**
     * Builds the placeholder in memory and writes it in one call. Members follow the order topic,
     * timestamp, value, key, headers, sourcePartition, sourceOffset, using fixed values such as
     * "sample" and an empty object for structured parts. The stream is flushed but not closed.
     */
    @Override
    public void writeSampleBatch(OutputStream output) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean printComma = false;

        sb.append("{");
        if (outputTopic) {
            sb.append("\"topic\":\"sample\"");
            printComma = true;
        }
        if (outputTimestamp) {
            if (printComma) {
                sb.append(",");
            }
            sb.append("\"timestamp\":123456789");
            printComma = true;
        }
        if (outputValue) {
            if (printComma) {
                sb.append(",");
            }
            sb.append("\"value\":{}");
            printComma = true;
        }
        if (outputKey) {
            if (printComma) {
                sb.append(",");
            }
            sb.append("\"key\":{}");
            printComma = true;
        }
        if (outputHeaders) {
            if (printComma) {
                sb.append(",");
            }
            sb.append("\"headers\":{}");
            printComma = true;
        }
        if (outputSourcePartition) {
            if (printComma) {
                sb.append(",");
            }
            sb.append("\"sourcePartition\":{}");
            printComma = true;
        }
        if (outputSourceOffset) {
            if (printComma) {
                sb.append(",");
            }
            // This is the last member, so printComma is not set afterwards.
            sb.append("\"sourceOffset\":{}");
        }
        sb.append("}");

        output.write(sb.toString().getBytes());
        output.flush();
    }
}
