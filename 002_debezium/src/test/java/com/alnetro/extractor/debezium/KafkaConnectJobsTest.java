/*
 * Runs the driver with KafkaConnectExtractor in a child java process through EngineStandIn and
 * checks partitions, configuration errors, JSON, Avro and single-value output, offset commits and
 * restarts, and the sample object for inference; a few cases call JsonOutputter and
 * SingleValueOutputter directly through output(). Each engine() call starts a fresh child with its
 * own connector name and JSON config, and printed collects what every engine in the test prints.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.engine.EngineStandIn;
import com.alnetro.extractor.debezium.output.JsonOutputter;
import com.alnetro.extractor.debezium.output.Outputter;
import com.alnetro.extractor.debezium.output.SingleValueOutputter;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs K1-K5: the driver runs KafkaConnectExtractor in a child JVM with Kafka's real
 * FileStreamSourceConnector, driven by the engine stand-in.
 */
public class KafkaConnectJobsTest {
    @TempDir
    Path tmp;

    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    EngineStandIn engine(String connection, String config) throws IOException {
        EngineStandIn engine = new EngineStandIn(new PrintStream(printed, true));
        engine.outDir = tmp.resolve("out").toFile();
        engine.connectionString = connection;
        engine.config = config;
        engine.handle = "h1";
        engine.start(List.of("java", "-cp", System.getProperty("java.class.path"), ExtractorDriver.class.getName(),
                "--get-data", "--extractor-interface-class", KafkaConnectExtractor.class.getName()));
        return engine;
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    Path lines(String text) throws IOException {
        return Files.writeString(tmp.resolve("lines.txt"), text);
    }

    /**
     * extra is pasted in before the closing brace, so a non-empty value must start with a comma;
     * the path goes in as is.
     */
    String fileConfig(Path file, String extra) {
        return "{\"file\":\"" + file + "\",\"topic\":\"lines\"" + extra + "}";
    }

    /** Writes the records as one batch of the outputter. */
    static String output(Outputter outputter, SourceRecord... records) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Outputter.Batch batch = outputter.startBatch(out)) {
            for (SourceRecord record : records) {
                batch.outputRecord(record);
            }
            batch.end();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void metadataGivesOnePartitionPerTaskAndRefusesMistakes() throws Exception {
        Path file = lines("one\n");
        // The connector is named by its full class name here; later tests also use
        // FileStreamSource and FileStreamSourceConnector, and the mistakes table shows an unknown
        // name is refused.
        EngineStandIn engine = engine("org.apache.kafka.connect.file.FileStreamSourceConnector", fileConfig(file, ""));
        engine.metadata(0);
        assertEquals(1, printed().lines().filter(l -> l.startsWith("partition ")).count());
        // One partition line named 0, so the data requests below all ask for partition 0.
        assertTrue(printed().contains("partition 0 0 1 1"), printed());
        assertEquals(0, engine.finish());

        // Each row holds the connector name, config, the integer passed to metadata, and the text
        // stderr must contain.
        String[][] mistakes = {
            {"NoSuchConnector", fileConfig(file, ""), "0", "No SourceConnector service found for: NoSuchConnector"},
            {"FileStreamSource", "{\"file\":\"" + file + "\"}", "0", "Configuration is not valid. Missing required configuration \"topic\""},
            {"FileStreamSource", fileConfig(file, ""), "4", "Received unknown protocol command: 4"},
        };
        for (String[] mistake : mistakes) {
            EngineStandIn failing = engine(mistake[0], mistake[1]);
            // The child exits before replying, so metadata throws IOException.
            assertThrows(IOException.class, () -> failing.metadata(Integer.parseInt(mistake[2])));
            assertEquals(1, failing.finish());
            assertTrue(failing.stderr().contains(ExtractorDriver.ERROR_PREFIX) && failing.stderr().contains(mistake[3]),
                    failing.stderr());
        }
    }

    @Test
    void jsonOutputCommitsBatchesAndRestartsFromOtherOffsets() throws Exception {
        Path file = lines("one\ntwo\n");
        EngineStandIn engine = engine("FileStreamSource", fileConfig(file, ",\"output.key\":\"true\","
                + "\"output.headers\":\"true\",\"output.source.partition\":\"true\",\"output.source.offset\":\"true\""));
        engine.metadata(0);
        String first = Files.readString(engine.data("0", 0, 1).toPath());
        // With output.key, headers, source partition and source offset on, each record is one JSON
        // object written back to back with no separator.
        assertTrue(first.startsWith("{\"key\":null,\"value\":\"one\",\"timestamp\":"), first);
        // The first line and its newline are 4 bytes, so its offset is position 4; after two it
        // reaches 8, the value later reported as file metadata.
        assertTrue(first.contains(",\"topic\":\"lines\",\"headers\":{},\"sourcePartition\":{\"filename\":\"" + file
                + "\"},\"sourceOffset\":{\"position\":4}}{\"key\":null,\"value\":\"two\""), first);
        assertTrue(printed().contains("file-metadata {\"filename\":\"" + file + "\"} = {\"position\":8}"), printed());

        // Data continues from the offset the previous batch left at 8, so only the appended line
        // comes back.
        Files.writeString(file, "three\n", StandardOpenOption.APPEND);
        String second = Files.readString(engine.data("0", 0, 1).toPath());
        assertTrue(second.contains("\"value\":\"three\"") && !second.contains("\"value\":\"one\""), second);

        // Passing an offset of position 0 through sourceOffsets makes the connector read the file
        // from the start, giving one and three again.
        engine.sourceOffsets = "[[{\"filename\":\"" + file + "\"},{\"position\":0}]]";
        String again = Files.readString(engine.data("0", 0, 1).toPath());
        assertTrue(again.contains("\"value\":\"one\"") && again.contains("\"value\":\"three\""), again);
        assertEquals(0, engine.finish());

        // An empty output.value.merge writes the value without JSON quoting, and the non-ASCII
        // text must survive as UTF-8.
        EngineStandIn merged = engine("FileStreamSource", fileConfig(lines("grüß\n"), ",\"output.value.merge\":\"\""));
        merged.metadata(0);
        String raw = Files.readString(merged.data("0", 0, 1).toPath());
        assertTrue(raw.startsWith("{\"value\":grüß,\"timestamp\":"), raw);
        assertEquals(0, merged.finish());

        // a schemaless map with number keys, and a header with neither value nor schema
        SourceRecord record = new SourceRecord(Map.of(), Map.of(), "t", null, Map.of(1, "a"));
        record.headers().add("h", null, null);
        // A null value schema makes the value schemaless; the map with an Integer key is expected
        // as a list of key-value pairs, the header with no schema as null, and timestamp and topic
        // are switched off so no run-dependent time appears.
        assertEquals("{\"value\":[[1,\"a\"]],\"headers\":{\"h\":null}}", output(new JsonOutputter(
                Map.of("output.headers", "true", "output.timestamp", "false", "output.topic", "false")), record));
    }

    @Test
    void avroOutputHoldsTheLinesAndRefusesAnotherSchema() throws Exception {
        Path file = lines("one\ntwo\n");
        EngineStandIn engine = engine("FileStreamSource", fileConfig(file, ",\"output.value.schema\":\"STRING\""));
        // data_format avro in the pipeline makes data return an Avro container file, read back
        // below with a generic reader.
        engine.pipeline = "{\"data_format\":\"avro\"}";
        engine.metadata(0);
        File avro = engine.data("0", 0, 1);
        List<String> values = new ArrayList<>();
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(avro, new GenericDatumReader<>())) {
            // Each record's value and topic fields are joined as value@topic to check both in one
            // list.
            reader.forEach(r -> values.add(r.get("value") + "@" + r.get("topic")));
        }
        assertEquals(List.of("one@lines", "two@lines"), values);
        assertEquals(0, engine.finish());

        // Declaring INT32 while the lines are strings is only caught on the data request, which
        // fails and ends the child with 1.
        EngineStandIn failing = engine("FileStreamSource", fileConfig(file, ",\"output.value.schema\":\"INT32\""));
        failing.pipeline = "{\"data_format\":\"avro\"}";
        failing.metadata(0);
        assertThrows(IOException.class, () -> failing.data("0", 0, 1));
        assertEquals(1, failing.finish());
        assertTrue(failing.stderr().contains("Got record with unexpected schema (null,STRING), expected (null,INT32)"),
                failing.stderr());
    }

    @Test
    void singleValueOutputGivesTheRawLines() throws Exception {
        Path file = lines("one\ntwo\n");
        // An empty output.value.field writes each raw value with nothing between them, so one and
        // two become onetwo.
        EngineStandIn engine = engine("FileStreamSourceConnector", fileConfig(file, ",\"output.value.field\":\"\""));
        engine.metadata(0);
        assertEquals("onetwo", Files.readString(engine.data("0", 0, 1).toPath()));
        assertEquals(0, engine.finish());

        // a null field and a tombstone after the first record write nothing
        Schema schema = SchemaBuilder.struct().field("line", Schema.OPTIONAL_STRING_SCHEMA).build();
        // Only the first record has line set; the second leaves it null and the third has no value
        // at all, so the output is just one.
        assertEquals("one", output(new SingleValueOutputter(Map.of("output.value.field", "line")),
                new SourceRecord(Map.of(), Map.of(), "t", schema, new Struct(schema).put("line", "one")),
                new SourceRecord(Map.of(), Map.of(), "t", schema, new Struct(schema)),
                new SourceRecord(Map.of(), Map.of(), "t", null, null)));
    }

    @Test
    void inferWithNoDataGivesTheSampleObject() throws Exception {
        // An empty file gives no records, so after metadata(2) the data file holds the fixed
        // sample object.
        EngineStandIn engine = engine("FileStreamSource", fileConfig(lines(""), ""));
        engine.metadata(2);
        assertEquals("{\"topic\":\"sample\",\"timestamp\":123456789,\"value\":{}}",
                Files.readString(engine.data("0", 0, 1).toPath()));
        assertEquals(0, engine.finish());
    }
}
