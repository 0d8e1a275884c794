// Stand-in for the pipeline engine, which is not available here. It starts the extractor driver as
// a child process and plays the engine's side of the framed protocol over the child's stdin and
// stdout, printing each reply in a readable form. It is not part of the product.
package com.alnetro.engine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Usage: EngineStandIn [options] steps... -- driver command...
 *
 * Options: --connection S, --config JSON, --credentials JSON, --pipeline JSON, --handle S,
 * --sync-id N, --offsets JSON, --cookie-file F (read at start if it exists, the last cookie seen is
 * written back to it), --out DIR (extracted files, default engine-out).
 *
 * Steps, run in order against the same child: "metadata N", "data" (every partition of the last
 * metadata reply whose highest offset is above its lowest), "data NAME START END", "offsets JSON"
 * (the source offsets sent from then on) and "pause" (waits for a line on this program's stdin).
 */
public class EngineStandIn {
    private static final int CHUNK_SIZE = 4096;

    public String connectionString = "";
    public String config = "";
    public String credentials = "";
    public String pipeline = "";
    public String handle = "";
    public long syncId = 0;
    public String sourceOffsets = "";
    public byte[] cookie = new byte[0];
    public File cookieFile = null;
    public File outDir = new File("engine-out");

    private final PrintStream out;
    private final List<String[]> partitions = new ArrayList<>();
    private Process child;
    private OutputStream toChild;
    private DataInputStream fromChild;
    private final ByteArrayOutputStream childErr = new ByteArrayOutputStream();
    private Thread errReader;
    private int filesWritten = 0;

    public EngineStandIn(PrintStream out) {
        this.out = out;
    }

    public void start(List<String> driverCommand) throws IOException {
        if (cookieFile != null && cookieFile.exists()) {
            cookie = Files.readAllBytes(cookieFile.toPath());
        }
        outDir.mkdirs();
        child = new ProcessBuilder(driverCommand).start();
        toChild = child.getOutputStream();
        fromChild = new DataInputStream(child.getInputStream());
        InputStream err = child.getErrorStream();
        errReader = new Thread(() -> {
            try {
                err.transferTo(childErr);
            } catch (IOException e) {
                // the child is gone
            }
        });
        errReader.start();
    }

    /** Sends command N (anything but 1) and prints the reply. */
    public void metadata(int command) throws IOException {
        writeHeader(command);
        toChild.flush();
        partitions.clear();
        while (true) {
            long tag = readNumber();
            if (tag == 1) {
                String[] p = {readString(), String.valueOf(readNumber()), String.valueOf(readNumber()),
                    String.valueOf(readNumber()), readString()};
                partitions.add(p);
                out.println("partition " + String.join(" ", p));
            } else if (tag == 3) {
                cookie = readBytes();
                out.println("cookie " + cookie.length + " bytes");
                if (cookieFile != null) {
                    Files.write(cookieFile.toPath(), cookie);
                }
            } else if (tag == 9) {
                out.println("expanded-config " + new String(readBytes(), StandardCharsets.UTF_8));
            } else if (tag == 10) {
                out.println("expanded-credentials " + new String(readBytes(), StandardCharsets.UTF_8));
            } else if (tag == 8) {
                out.println("has-more-metadata " + readNumber());
            } else if (tag == 2) {
                out.println("stream-end batches-left " + readNumber());
                return;
            } else {
                throw new IOException("Unexpected frame " + tag + " in a metadata reply");
            }
        }
    }

    /** Requests every partition of the last metadata reply that has data. */
    public List<File> data() throws IOException {
        List<File> files = new ArrayList<>();
        for (String[] p : new ArrayList<>(partitions)) {
            if (Long.parseLong(p[2]) > Long.parseLong(p[1])) {
                files.add(data(p[0], Long.parseLong(p[1]), Long.parseLong(p[2]), p[4]));
            }
        }
        return files;
    }

    public File data(String name, long start, long end) throws IOException {
        return data(name, start, end, "");
    }

    private File data(String name, long start, long end, String extraArgs) throws IOException {
        writeHeader(1);
        writeString(name);
        writeNumber(start);
        writeNumber(end);
        writeString("");
        writeString(extraArgs);
        toChild.flush();

        if (readNumber() != 6 || readNumber() != 1) {
            throw new IOException("Unexpected start of a data reply");
        }
        boolean seekable = fromChild.readByte() == 1;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        List<String> metadataPairs = new ArrayList<>();
        List<String> frames = new ArrayList<>();
        if (seekable) {
            toChild.write(0);
            toChild.flush();
            readNumber();
            readNumber();
            long size = readNumber();
            out.println("seekable size " + size);
            for (long offset = 0; offset < size; offset += CHUNK_SIZE) {
                toChild.write(1);
                writeNumber(offset);
                writeNumber(Math.min(CHUNK_SIZE, size - offset));
                toChild.flush();
                readNumber();
                content.write(readFixed((int) readNumber()));
            }
            toChild.write(3);
            toChild.flush();
        }
        while (true) {
            long tag = readNumber();
            if (tag == 6) {
                byte[] frame = readBytes();
                frames.add(String.valueOf(frame.length));
                content.write(frame);
            } else if (tag == 11) {
                long count = readNumber();
                for (long i = 0; i < count; i++) {
                    String key = readString();
                    String value = readString();
                    out.println("file-metadata " + key + " = " + value);
                    metadataPairs.add("[" + key + "," + value + "]");
                }
            } else if (tag == 7) {
                break;
            } else {
                throw new IOException("Unexpected frame " + tag + " in a data reply");
            }
        }
        long batchesLeft = readNumber();
        if (!metadataPairs.isEmpty()) {
            sourceOffsets = "[" + String.join(",", metadataPairs) + "]";
        }
        File file = new File(outDir, (++filesWritten) + "-" + new File(name).getName());
        Files.write(file.toPath(), content.toByteArray());
        out.println("file " + name + " " + start + " " + end + " -> " + file + " (" + content.size() + " bytes"
            + (frames.isEmpty() ? "" : " in frames " + String.join(",", frames)) + ")");
        out.println("end-of-batch batches-left " + batchesLeft);
        return file;
    }

    /** Closes the child's stdin, waits for it and prints its stderr and exit status. */
    public int finish() throws InterruptedException {
        try {
            toChild.close();
        } catch (IOException e) {
            // already gone
        }
        int status = child.waitFor();
        errReader.join();
        out.println("stderr:");
        out.println(childErr.toString(StandardCharsets.UTF_8));
        out.println("exit status " + status);
        return status;
    }

    public String stderr() {
        return childErr.toString(StandardCharsets.UTF_8);
    }

    private void writeHeader(int command) throws IOException {
        writeNumber(command);
        writeString(connectionString);
        writeString(config);
        writeString(credentials);
        writeString(sourceOffsets);
        writeBytes(cookie);
        writeNumber(0);
        writeString(handle);
        writeNumber(syncId);
        writeNumber(1);
        writeString(pipeline);
    }

    private void writeNumber(long value) throws IOException {
        toChild.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }

    private void writeBytes(byte[] value) throws IOException {
        writeNumber(value.length);
        toChild.write(value);
    }

    private void writeString(String value) throws IOException {
        writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    private long readNumber() throws IOException {
        return ByteBuffer.wrap(readFixed(8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private byte[] readFixed(int size) throws IOException {
        byte[] bytes = new byte[size];
        fromChild.readFully(bytes);
        return bytes;
    }

    private byte[] readBytes() throws IOException {
        return readFixed((int) readNumber());
    }

    private String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        EngineStandIn engine = new EngineStandIn(System.out);
        int split = Arrays.asList(args).indexOf("--");
        if (split < 0) {
            System.err.println("Usage: EngineStandIn [options] steps... -- driver command...");
            System.exit(2);
        }
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < split; i++) {
            switch (args[i]) {
                case "--connection": engine.connectionString = args[++i]; break;
                case "--config": engine.config = args[++i]; break;
                case "--credentials": engine.credentials = args[++i]; break;
                case "--pipeline": engine.pipeline = args[++i]; break;
                case "--handle": engine.handle = args[++i]; break;
                case "--sync-id": engine.syncId = Long.parseLong(args[++i]); break;
                case "--offsets": engine.sourceOffsets = args[++i]; break;
                case "--cookie-file": engine.cookieFile = new File(args[++i]); break;
                case "--out": engine.outDir = new File(args[++i]); break;
                default: steps.add(args[i]);
            }
        }
        engine.start(Arrays.asList(args).subList(split + 1, args.length));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (int i = 0; i < steps.size(); i++) {
                String step = steps.get(i);
                System.out.println("> " + step);
                if (step.equals("metadata")) {
                    engine.metadata(Integer.parseInt(steps.get(++i)));
                } else if (step.equals("data") && i + 3 < steps.size() && steps.get(i + 2).matches("-?\\d+") && steps.get(i + 3).matches("-?\\d+")) {
                    engine.data(steps.get(i + 1), Long.parseLong(steps.get(i + 2)), Long.parseLong(steps.get(i + 3)));
                    i += 3;
                } else if (step.equals("data")) {
                    engine.data();
                } else if (step.equals("offsets")) {
                    engine.sourceOffsets = steps.get(++i);
                } else if (step.equals("pause")) {
                    console.readLine();
                } else {
                    throw new IllegalArgumentException("Unknown step " + step);
                }
            }
        } catch (IOException e) {
            System.out.println("driver stopped answering: " + e);
        }
        System.exit(engine.finish());
    }
}
