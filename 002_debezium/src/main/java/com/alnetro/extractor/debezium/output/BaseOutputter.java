/*
 * Holds the output switches shared by the concrete outputters, read once from the config map, and
 * a JSON converter used to render header values, source partitions and offsets as plain JSON. Each
 * flag goes through Boolean.parseBoolean, so only "true" in any letter case turns it on; any other
 * text turns it off. By default value, timestamp and topic are output, while key, headers, source
 * partition and source offset are not.
 */
package com.alnetro.extractor.debezium.output;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.json.JsonConverter;

public abstract class BaseOutputter implements Outputter {
    public static final String CONFIG_OUTPUT_KEY = "output.key";
    public static final String CONFIG_OUTPUT_VALUE = "output.value";
    public static final String CONFIG_OUTPUT_TIMESTAMP = "output.timestamp";
    public static final String CONFIG_OUTPUT_HEADERS = "output.headers";
    public static final String CONFIG_OUTPUT_TOPIC = "output.topic";
    public static final String CONFIG_OUTPUT_SOURCE_PARTITION = "output.source.partition";
    public static final String CONFIG_OUTPUT_SOURCE_OFFSET = "output.source.offset";

    protected final boolean outputKey;
    protected final boolean outputValue;
    protected final boolean outputTimestamp;
    protected final boolean outputHeaders;
    protected final boolean outputTopic;
    protected final boolean outputSourcePartition;
    protected final boolean outputSourceOffset;
    protected final JsonConverter jsonConverter;
    /**
     * With schemas.enable set to false, the converter emits bare JSON without a schema and payload
     * envelope.
     */
    protected final Map<String, String> converterConfig;

    BaseOutputter(Map<String, String> config) {
        this.outputKey = Boolean.parseBoolean(config.getOrDefault(CONFIG_OUTPUT_KEY, "false"));
        this.outputValue = Boolean.parseBoolean(config.getOrDefault(CONFIG_OUTPUT_VALUE, "true"));
        this.outputTimestamp = Boolean.parseBoolean(config.getOrDefault(CONFIG_OUTPUT_TIMESTAMP, "true"));
        this.outputHeaders = Boolean.parseBoolean(config.getOrDefault(CONFIG_OUTPUT_HEADERS, "false"));
        this.outputTopic = Boolean.parseBoolean(config.getOrDefault(CONFIG_OUTPUT_TOPIC, "true"));
        this.outputSourceOffset = Boolean.parseBoolean(config.getOrDefault(CONFIG_OUTPUT_SOURCE_OFFSET, "false"));
        this.outputSourcePartition = Boolean.parseBoolean(config.getOrDefault(CONFIG_OUTPUT_SOURCE_PARTITION, "false"));

        this.jsonConverter = new JsonConverter();
        this.converterConfig = Collections.singletonMap("schemas.enable", "false");
        // The second argument, false, configures it as a value converter rather than a key
        // converter.
        jsonConverter.configure(converterConfig, false);
    }

    /**
     * Writes the headers as one JSON object in iteration order, for example {"a":1,"b":"x"}; an
     * empty header set gives {}. Repeated header keys are each written, not merged.
     */
    protected void printHeaders(Headers headers, OutputStream output) throws IOException {
        boolean firstPrinted = false;
        output.write('{');
        for (Header header : headers) {
            if (firstPrinted) {
                output.write(',');
            }
            // The key goes through the converter too, so it is quoted and escaped.
            output.write(jsonConverter.fromConnectData("", Schema.STRING_SCHEMA, header.key()));
            output.write(':');
            // A null value without a schema converts to no bytes at all.
            byte[] value = jsonConverter.fromConnectData("", header.schema(), header.value());
            output.write(value != null ? value : "null".getBytes());
            firstPrinted = true;
        }
        output.write('}');
    }
}
