/*
 * These tests check the MySQL extractor end to end against a live database. Each test first builds
 * tables over JDBC, then starts the extractor driver as a child JVM through EngineStandIn. It
 * sends framed metadata and data requests and checks three things: the Avro files written under
 * the temporary directory, the reply lines gathered in printed, and the child's exit status and
 * stderr. A test's engines share the temporary directory and the printed buffer. An engine's
 * handle picks its cookie file, so a later engine with the same handle resumes from what an
 * earlier one left. Calls must run in this order: engine(), then metadata before data, since
 * data() only asks for partitions of the last metadata reply, and finish() last.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.engine.EngineStandIn;
import com.alnetro.extractor.impl.ExtractorDriver;

import io.debezium.config.Configuration;
import io.debezium.relational.history.HistoryRecordComparator;
import io.debezium.relational.history.SchemaHistoryListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs M1-M7: the driver runs MySqlExtractor in a child JVM against the private MariaDB server that
 * run-tests.sh starts (MARIADB_HOST, MARIADB_PORT, MARIADB_USER, MARIADB_PASSWORD).
 */
public class MySqlJobsTest {
    /**
     * Read once when the class loads; an unset variable gives null, which then appears as the text
     * "null" in the JDBC URL and in the JSON config.
     */
    static final String HOST = System.getenv("MARIADB_HOST");
    static final String PORT = System.getenv("MARIADB_PORT");
    static final String USER = System.getenv("MARIADB_USER");
    static final String PASSWORD = System.getenv("MARIADB_PASSWORD");

    /**
     * JUnit gives each test a fresh directory, so cookie files and output never carry over between
     * tests, only between engines of one test.
     */
    @TempDir
    Path tmp;

    /**
     * Every engine a test starts prints into this one buffer, so text from an earlier engine stays
     * in it and later searches also see it.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Opens a new connection to database test for each call and runs the statements in order on
     * one Statement; with JDBC's default autocommit each one commits on its own, and the first
     * failing statement stops the rest.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/test", USER, PASSWORD);
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Two rows with fixed values that the expected strings below depend on: row 1 has a fractional
     * ts, and row 2 has a null dt.
     */
    static void table(String name) throws Exception {
        sql("DROP TABLE IF EXISTS " + name,
            "CREATE TABLE " + name + " (id INT PRIMARY KEY, name VARCHAR(50), ts TIMESTAMP(6) NULL, dt DATETIME, amount DECIMAL(10,2))",
            "INSERT INTO " + name + " VALUES (1, 'alpha', '2024-05-01 12:30:00.123456', '2024-05-01 12:30:00', 10.50),"
                + " (2, 'beta', '2024-06-01 08:00:00', NULL, 20.25)");
    }

    /**
     * A heartbeat after each change keeps the offsets past the last transaction: Debezium's MySQL
     * connector does not see MariaDB's transaction starts, and resumes exactly only from there.
     */
    static String config(String extra) {
        // extra is appended after the last entry, so it must be empty or begin with a comma; for
        // example ",\"snapshot.mode\":\"incremental\"" adds one key.
        return "{\"database.hostname\":\"" + HOST + "\",\"database.port\":\"" + PORT + "\",\"database.user\":\"" + USER
            + "\",\"database.password\":\"" + PASSWORD + "\",\"heartbeat.interval.ms\":\"200\","
            + "\"connect.keep.alive.interval.ms\":\"1000\"" + extra + "}";
    }

    /**
     * Only starts the child; no request has been sent when this returns. All engines write to
     * tmp/out, and each engine's file counter starts again at 1. A later engine for the same table
     * therefore overwrites the files of an earlier one, which is harmless because collect reads
     * each file as soon as it is returned.
     */
    EngineStandIn engine(String connection, String handle, String extraConfig) throws IOException {
        EngineStandIn engine = new EngineStandIn(new PrintStream(printed, true));
        engine.outDir = tmp.resolve("out").toFile();
        engine.connectionString = connection;
        engine.config = config(extraConfig);
        engine.handle = handle;
        engine.cookieFile = tmp.resolve("cookie-" + handle).toFile();
        // The child gets the test's own class path so that it can load MySqlExtractor, and it runs
        // in the Europe/Berlin time zone.
        engine.start(List.of("java", "-Duser.timezone=Europe/Berlin", "-cp", System.getProperty("java.class.path"),
            ExtractorDriver.class.getName(), "--get-data", "--extractor-interface-class", MySqlExtractor.class.getName()));
        return engine;
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads every record of one Avro container file; a file that holds only a schema gives an
     * empty list.
     */
    static List<GenericRecord> read(File avro) throws IOException {
        List<GenericRecord> records = new ArrayList<>();
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(avro, new GenericDatumReader<>())) {
            reader.forEach(records::add);
        }
        return records;
    }

    /** Runs metadata 0 and data, as the engine does, until count records came or 60 s passed. */
    static List<GenericRecord> collect(EngineStandIn engine, int count) throws Exception {
        List<GenericRecord> records = new ArrayList<>();
        // Each round sends metadata(0) to refresh the partitions and then fetches every partition
        // whose end is above its start. A whole file is added at once, so the result can hold more
        // than count records. After 60 s it returns whatever came, and the caller's assertion then
        // fails.
        long deadline = System.currentTimeMillis() + 60000;
        while (records.size() < count && System.currentTimeMillis() < deadline) {
            engine.metadata(0);
            for (File file : engine.data()) {
                records.addAll(read(file));
            }
        }
        return records;
    }

    /** Keeps committing for a while, so a heartbeat follows the last change and its cookie is taken. */
    static void settle(EngineStandIn engine) throws Exception {
        // 8 rounds of 250 ms give about 2 s, many times the 200 ms heartbeat interval; no data may
        // arrive, because nothing changed.
        for (int i = 0; i < 8; i++) {
            engine.metadata(0);
            assertTrue(engine.data().isEmpty());
            Thread.sleep(250);
        }
        // This last request carries the cookie from the previous reply back to the driver; every
        // cookie frame also rewrote the handle's cookie file.
        engine.metadata(0);
    }

    /** The request ends the driver with status 1 and the message on stderr. */
    static void assertEnds(EngineStandIn engine, Executable request, String message) throws Exception {
        // The driver stops answering, and reading its reply then fails with an IOException. The
        // prefix and the message are checked separately, so they need not be next to each other in
        // stderr.
        assertThrows(IOException.class, request);
        assertEquals(1, engine.finish());
        assertTrue(engine.stderr().contains(ExtractorDriver.ERROR_PREFIX) && engine.stderr().contains(message),
            engine.stderr());
    }

    static List<String> rows(List<GenericRecord> records) {
        List<String> rows = new ArrayList<>();
        for (GenericRecord r : records) {
            GenericRecord payload = (GenericRecord) r.get("payload");
            // Turns each record into operation:id:name:ts; a null ts becomes the text "null", as
            // in "0:4:delta:null".
            rows.add(r.get("__operation") + ":" + payload.get("id") + ":" + payload.get("name") + ":" + payload.get("ts"));
        }
        return rows;
    }

    @Test
    void snapshotThenStreamingGivesChangeRecordsAndACookie() throws Exception {
        table("test.m1");
        EngineStandIn engine = engine("test.m1", "a1", "");
        List<GenericRecord> snapshot = collect(engine, 2);
        // ts '2024-05-01 12:30:00.123456' is expected back as 14:30:00.123456, two hours later,
        // the Europe/Berlin summer offset the child JVM runs with.
        assertEquals(List.of("0:1:alpha:2024-05-01 14:30:00.123456", "0:2:beta:2024-06-01 10:00:00.000000"), rows(snapshot));

        Schema schema = snapshot.get(0).getSchema();
        assertEquals("change", schema.getName());
        assertEquals("`id` INT(11) NOT NULL,`name` VARCHAR(50) CHARACTER SET latin1,`ts` TIMESTAMP(6),`dt` DATETIME,"
            + "`amount` DECIMAL(10, 2)", schema.getProp("singlestore_column_types"));
        assertEquals(List.of("id"), schema.getObjectProp("singlestore_primary_key"));
        assertEquals(" CHARACTER SET latin1 COLLATE `latin1_swedish_ci`", schema.getProp("singlestore_table_options"));
        assertEquals("unicode_codepoint", schema.getProp("fieldname_encoder"));

        // A later metadata reply must carry a cookie frame; engine.cookie stays an empty array
        // until one arrives.
        engine.metadata(0);
        assertTrue(engine.cookie.length > 0);

        sql("INSERT INTO test.m1 VALUES (3, 'gamma', '2024-07-01 00:00:01', NULL, 1.00)",
            "UPDATE test.m1 SET name = 'ALPHA' WHERE id = 1", "DELETE FROM test.m1 WHERE id = 2");
        // One record per statement, in statement order. The update gives operation 0 with the new
        // name. The delete gives operation 1 with the deleted row's old values.
        assertEquals(List.of("0:3:gamma:2024-07-01 02:00:01.000000", "0:1:ALPHA:2024-05-01 14:30:00.123456",
            "1:2:beta:2024-06-01 10:00:00.000000"), rows(collect(engine, 3)));
        assertEquals(0, engine.finish());
    }

    @Test
    void syncIdIsAnsweredThroughTheSignalTable() throws Exception {
        table("test.sync1");
        EngineStandIn engine = engine("test.sync1", "a2", "");
        // From now on this id is sent in the header of every request.
        engine.syncId = 77;
        engine.metadata(0);
        assertTrue(printed().contains("has-more-metadata 2"), printed());
        String reply = "";
        long deadline = System.currentTimeMillis() + 60000;
        // Keeps fetching data and asking again until the reply says no more metadata remains; from
        // marks where the newest reply starts, so only that reply is searched.
        while (!reply.contains("has-more-metadata 0") && System.currentTimeMillis() < deadline) {
            engine.data();
            int from = printed().length();
            engine.metadata(0);
            reply = printed().substring(from);
        }
        assertTrue(reply.contains("has-more-metadata 0"), printed());
        assertEquals(0, engine.finish());
    }

    @Test
    void inferGivesTheSchemaOnlyFile() throws Exception {
        table("test.infer1");
        EngineStandIn engine = engine("test.infer1", "a3", "");
        // Command 2 is expected to give one partition whose file holds a schema and no records.
        engine.metadata(2);
        File file = engine.data().get(0);
        assertTrue(read(file).isEmpty());
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, new GenericDatumReader<>())) {
            Schema payload = reader.getSchema().getField("payload").schema();
            assertEquals(List.of("id", "name", "ts", "dt", "amount"), payload.getFields().stream().map(Schema.Field::name).toList());
            // Every payload field is typed NULL, so the file gives column names and key but no
            // value types.
            assertTrue(payload.getFields().stream().allMatch(f -> f.schema().getType() == Schema.Type.NULL));
            assertEquals(List.of("id"), reader.getSchema().getObjectProp("singlestore_primary_key"));
        }
        assertEquals(0, engine.finish());
    }

    @Test
    void simulateWaitsForTheFirstBatchAndStarListsTables() throws Exception {
        table("test.sim1");
        EngineStandIn engine = engine("test.sim1", "a4", "");
        engine.metadata(3);
        assertTrue(printed().contains("partition test.sim1 "), printed());
        assertEquals(0, engine.finish());

        EngineStandIn star = engine("*", "a5", "");
        // With connection "*" every table is listed. The expected line reads name test.sim1, then
        // the numbers 0, 1 and 1; no table of a database named singlestore may appear.
        star.metadata(0);
        assertTrue(printed().contains("partition test.sim1 0 1 1"), printed());
        assertFalse(printed().contains("partition singlestore."), printed());
        assertEquals(0, star.finish());
    }

    @Test
    void newProcessResumesFromTheCookieAndRefusesMistakes() throws Exception {
        table("test.m6");
        EngineStandIn first = engine("test.m6", "a6", "");
        assertEquals(2, collect(first, 2).size());
        // Lets a heartbeat follow the snapshot so that the saved cookie, and the file cookie-a6,
        // point past it.
        settle(first);
        byte[] oldCookie = first.cookie;
        assertEquals(0, first.finish());

        // These changes happen while no extractor runs. The second engine, with the same handle,
        // loads cookie-a6 at start and so must yield just these two changes and no snapshot rows.
        sql("INSERT INTO test.m6 VALUES (4, 'delta', NULL, NULL, 2.00)", "UPDATE test.m6 SET name = 'BETA' WHERE id = 2");
        EngineStandIn second = engine("test.m6", "a6", "");
        assertEquals(List.of("0:4:delta:null", "0:2:BETA:2024-06-01 10:00:00.000000"), rows(collect(second, 2)));
        // Offsets 1000 to 1001 were never advertised, so the request ends the driver.
        assertEnds(second, () -> second.data("test.m6", 1000, 1001), "Requested wrong offsets");

        EngineStandIn third = engine("test.m6", "a6", "");
        third.metadata(0);
        // The next header carries the cookie from before the changes, not the one the driver last
        // handed out.
        third.cookie = oldCookie;
        assertEnds(third, () -> third.metadata(0), "Request cookie doesn't match last advertised state");

        // Handle a6 loads the cookie kept for test.m6 while the connection names test.other.
        EngineStandIn otherTable = engine("test.other", "a6", "");
        assertEnds(otherTable, () -> otherTable.metadata(0), "Request for wrong table: test.other");

        // Handle a7 has no cookie file, so the cookie is empty, and the first request is for data
        // without any metadata first.
        EngineStandIn noCookie = engine("test.m6", "a7", "");
        assertEnds(noCookie, () -> noCookie.data("test.m6", 0, 1), "Possible data inconsistency due to uncommited pipeline cookie");

        // a restart in the same process restores the cookie's schema history once
        SerializableMemoryDatabaseHistory history = new SerializableMemoryDatabaseHistory();
        history.configure(Configuration.empty(), HistoryRecordComparator.INSTANCE, SchemaHistoryListener.NOOP, false);
        history.record(Map.of("server", "s"), Map.of("pos", 1), "test", "CREATE TABLE t (id INT)");
        ByteArrayOutputStream cookie = new ByteArrayOutputStream();
        history.serialize(cookie);
        // This static is set in the test JVM, not in any child. The second configure below is
        // expected to rebuild the history from these bytes, so that its serialization matches the
        // first byte for byte.
        DebeziumExtractor.initialRestartLSNStream = new ByteArrayInputStream(cookie.toByteArray());
        history.configure(Configuration.empty(), HistoryRecordComparator.INSTANCE, SchemaHistoryListener.NOOP, false);
        ByteArrayOutputStream restored = new ByteArrayOutputStream();
        history.serialize(restored);
        assertArrayEquals(cookie.toByteArray(), restored.toByteArray());
    }

    @Test
    void configRulesAndIncrementalSnapshot() throws Exception {
        // Each pair gives a config fragment and the message it must cause. The driver rejects the
        // config before it uses the table, which is still absent at this point.
        String[][] mistakes = {
            {",\"no.such.key\":\"1\"", "Config entries not allowed: no.such.key"},
            {",\"topic.prefix\":\"other\"", "Config entry not allowed: topic.prefix"},
        };
        for (String[] mistake : mistakes) {
            EngineStandIn failing = engine("test.m7", "a8", mistake[0]);
            // Here the prefix and the message are joined, so they must appear next to each other
            // in stderr.
            assertEnds(failing, () -> failing.metadata(0), ExtractorDriver.ERROR_PREFIX + mistake[1]);
        }

        table("test.m7");
        // With incremental snapshots the same two rows must still arrive, both as operation 0.
        EngineStandIn engine = engine("test.m7", "a9", ",\"snapshot.mode\":\"incremental\"");
        assertEquals(List.of("0:1:alpha:2024-05-01 14:30:00.123456", "0:2:beta:2024-06-01 10:00:00.000000"),
            rows(collect(engine, 2)));
        assertEquals(0, engine.finish());
    }
}
