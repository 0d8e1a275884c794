/*
 * Runs ExtractorDriver as a child java process through EngineStandIn and checks exit codes, stderr
 * and the printed exchange for argument errors, folder listing and extraction, seekable reads,
 * expanded config, the example extractor, batch limits, logging and saved streams. Each test
 * starts engines through engine() and reads everything they print through printed(); input files
 * come from folderWithFiles under the temporary directory.
 */
package com.alnetro.extractor.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.config.PartitionInfo;
import com.alnetro.engine.EngineStandIn;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs D1-D7: the driver runs in a child JVM, driven by the engine stand-in.
 */
public class DriverJobsTest
{
    @TempDir
    Path tmp;

    /**
     * Shared by every engine a test starts, so later contains checks also match text printed by
     * earlier engines in the same test.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** A seekable extractor: one file, the connection string, served through readAt. */
    public static class SeekableExtractor implements Extractor
    {
        /**
         * Lists exactly one file, whose name is the connection string itself.
         */
        public Iterable<String> makeListFilesIterator(PartitionInfo pi)
        {
            return List.of(pi.getConnectionString());
        }

        /**
         * Fills in fixed config and credentials and marks both expanded;
         * seekableExtractionAndExpandedConfig expects exactly these strings echoed back.
         */
        public void expandCredentials(PartitionInfo pi, boolean allowMissingCredentials)
        {
            pi.setConfig("{\"expanded\":true}");
            pi.setHasExpandedConfig(true);
            pi.setCredentials("{\"secret\":\"s\"}");
            pi.setHasExpandedCredentials(true);
        }

        public InputStream extractFile(PartitionInfo pi) throws IOException
        {
            // All four overrides share this one handle, so a seek in readAt also moves the
            // position read() continues from.
            RandomAccessFile file = new RandomAccessFile(pi.getFileName(), "r");
            return new PositionedReadable() {
                public long size() throws IOException { return file.length(); }
                public void readAt(long offset, byte[] buffer) throws IOException { file.seek(offset); file.readFully(buffer); }
                public int read() throws IOException { return file.read(); }
                public void close() throws IOException { file.close(); }
            };
        }
    }

    /**
     * The child gets this JVM's classpath so it can load test classes such as SeekableExtractor by
     * name; driverArgs follow the main class unchanged.
     */
    EngineStandIn engine(String... driverArgs) throws IOException
    {
        EngineStandIn engine = new EngineStandIn(new PrintStream(printed, true));
        engine.outDir = tmp.resolve("out").toFile();
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
            ExtractorDriver.class.getName()));
        command.addAll(List.of(driverArgs));
        engine.start(command);
        return engine;
    }

    String printed()
    {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Seed 1 makes big.bin the same 20000 bytes on every run.
     */
    Path folderWithFiles() throws IOException
    {
        Path dir = Files.createDirectories(tmp.resolve("in"));
        Files.writeString(dir.resolve("a.txt"), "alpha\nbeta\n");
        byte[] big = new byte[20000];
        new Random(1).nextBytes(big);
        Files.write(dir.resolve("big.bin"), big);
        return dir;
    }

    @Test
    void argumentMistakesExitWithAMessage() throws Exception
    {
        // Each case pairs with the message at the same index, which is both the expected stderr
        // text and the assertion's failure message.
        String[][] cases = {
            {},
            {"--get-data", "--get-source-metadata"},
            {"--get-data", "--no-such-flag"},
            {"--get-data", "--force-iceberg-v2"},
            {"--get-data", "--extractor-interface-class", "com.example.Missing"},
        };
        String[] messages = {"parsing mode flag", "parsing mode flag", "unexpected parameter --no-such-flag",
            "Test params are not enabled", "Error while loading extractor com.example.Missing"};
        for (int i = 0; i < cases.length; i++) {
            EngineStandIn engine = engine(cases[i]);
            assertEquals(1, engine.finish(), messages[i]);
            assertTrue(engine.stderr().contains(messages[i]), engine.stderr());
        }
        // The flag rejected in the fourth case passes once --enable-test-params is added, and the
        // run is expected to end with exit code 0.
        EngineStandIn allowed = engine("--get-data", "--force-iceberg-v2", "--enable-test-params");
        assertEquals(0, allowed.finish());
    }

    @Test
    void listsAndExtractsTheFilesOfAFolder() throws Exception
    {
        Path dir = folderWithFiles();
        EngineStandIn engine = engine("--get-data");
        engine.connectionString = dir.toString();
        engine.metadata(0);
        assertTrue(printed().contains("partition " + dir + "/a.txt 0 1 1"), printed());
        assertTrue(printed().contains("partition " + dir + "/big.bin 0 1 1"), printed());
        assertTrue(printed().contains("stream-end batches-left 255"), printed());

        File big = engine.data(dir + "/big.bin", 0, 1);
        assertArrayEquals(Files.readAllBytes(dir.resolve("big.bin")), Files.readAllBytes(big.toPath()));
        // The reported frames add up to the file size: 8192 + 8192 + 3616 = 20000.
        assertTrue(printed().contains("(20000 bytes in frames 8192,8192,3616)"), printed());
        // The batches-left count is expected to drop by one, from 255 after metadata to 254 after
        // this data batch.
        assertTrue(printed().contains("end-of-batch batches-left 254"), printed());
        assertEquals("alpha\nbeta\n", Files.readString(engine.data(dir + "/a.txt", 0, 1).toPath()));
        assertEquals(0, engine.finish());
    }

    @Test
    void seekableExtractionAndExpandedConfig() throws Exception
    {
        Path dir = folderWithFiles();
        EngineStandIn engine = engine("--get-data", "--extractor-interface-class", SeekableExtractor.class.getName());
        // Pointing the connection string at big.bin makes SeekableExtractor list just that one
        // file.
        engine.connectionString = dir + "/big.bin";
        engine.metadata(0);
        File big = engine.data(dir + "/big.bin", 0, 1);
        // The seekable size line reflects the PositionedReadable returned by extractFile, and the
        // bytes must still match the file exactly.
        assertTrue(printed().contains("seekable size 20000"), printed());
        assertArrayEquals(Files.readAllBytes(dir.resolve("big.bin")), Files.readAllBytes(big.toPath()));

        // The second metadata request, with argument 5, is expected to print the values set by
        // expandCredentials, config before credentials, directly ahead of stream-end.
        engine.metadata(5);
        assertTrue(printed().contains("expanded-config {\"expanded\":true}\nexpanded-credentials {\"secret\":\"s\"}\n"
            + "stream-end"), printed());
        assertEquals(0, engine.finish());
    }

    @Test
    void dumbExtractorListsHundredFilesOfHundredRows() throws Exception
    {
        EngineStandIn engine = engine("--get-data", "--extractor-interface-class",
            "com.alnetro.extractor.example.ExampleDumbExtractor");
        engine.metadata(0);
        assertTrue(printed().contains("partition file_0 0 1 1") && printed().contains("partition file_99 0 1 1"));
        assertEquals(100, printed().lines().filter(l -> l.startsWith("partition ")).count());
        // Each of file_42's 100 rows is expected as a row number and JoYo separated by a tab, from
        // 0 to 99.
        List<String> rows = Files.readAllLines(engine.data("file_42", 0, 1).toPath());
        assertEquals(100, rows.size());
        assertEquals("0\tJoYo", rows.get(0));
        assertEquals("99\tJoYo", rows.get(99));
        assertEquals(0, engine.finish());
    }

    @Test
    void endingOnEofMaxBatchesAndExtractorError() throws Exception
    {
        Path dir = folderWithFiles();
        // With --max-batches 2 each metadata request counts down, 1 then 0, and the driver then
        // exits on its own with code 0.
        EngineStandIn bounded = engine("--get-source-metadata", "--max-batches", "2");
        bounded.connectionString = dir.toString();
        bounded.metadata(0);
        bounded.metadata(0);
        assertTrue(printed().contains("batches-left 1") && printed().contains("batches-left 0"), printed());
        assertEquals(0, bounded.finish());
        assertTrue(bounded.stderr().contains("Exiting without error."));

        // The driver is expected to hit end of input and exit with 0 when no request is sent.
        EngineStandIn eof = engine("--get-source-metadata");
        assertEquals(0, eof.finish());
        assertTrue(eof.stderr().contains("Hit EOF. Exiting."));

        EngineStandIn failing = engine("--get-source-metadata");
        // A directory that does not exist makes listing fail; the driver exits without replying,
        // so metadata throws and is caught.
        failing.connectionString = tmp.resolve("missing").toString();
        try {
            failing.metadata(0);
        } catch (IOException expected) {
            // the driver ends without a reply
        }
        assertEquals(1, failing.finish());
        assertTrue(failing.stderr().contains(ExtractorDriver.ERROR_PREFIX + "java.io.IOException: Cannot list directory "
            + failing.connectionString), failing.stderr());
    }

    @Test
    void logDirAndSavedStreams() throws Exception
    {
        String instance = "test" + ProcessHandle.current().pid();
        EngineStandIn engine = engine("--get-data", "--log-dir", tmp.toString(), "--instance", instance,
            "--save-streams", "--extractor-interface-class", "com.example.Missing");
        assertEquals(1, engine.finish());
        String log = Files.readString(tmp.resolve("extractor." + instance + ".log"));
        assertTrue(log.contains("Exiting with error: Error while loading extractor com.example.Missing"), log);
        // --save-streams is expected to leave both files under /tmp; delete returning true proves
        // each existed and removes it.
        assertTrue(new File("/tmp/extractor." + instance + ".in").delete());
        assertTrue(new File("/tmp/extractor." + instance + ".out").delete());

        // A read into the middle of a buffer is copied from where it landed.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        InputStream in = new ExtractorDriver.TeeInputStream(new ByteArrayInputStream("abcdef".getBytes()), copy);
        byte[] buffer = new byte[6];
        assertEquals(2, in.read(buffer, 0, 2));
        // The second read lands at offset 2, so the tee must copy buffer[2..5]; copying from
        // offset 0 would give ababcd instead of abcdef.
        assertEquals(4, in.read(buffer, 2, 4));
        assertEquals("abcdef", copy.toString());
    }
}
