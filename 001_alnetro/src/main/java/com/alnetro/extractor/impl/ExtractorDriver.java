/*
 * Entry point of the extractor process. It parses arguments, can mirror stdin and stdout into
 * files under /tmp, configures log4j, loads the extractor class named on the command line and runs
 * Protocol.runExtractFileProtocol with it. A failure ends the process with one stderr message
 * prefixed by ERROR_PREFIX and exit status 1, and success exits with 0. The two tee streams copy
 * every byte that passes through a stream to a second stream.
 */
package com.alnetro.extractor.impl;

import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.utils.GlobalConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.slf4j.LoggerFactory;

public class ExtractorDriver
{
    /**
     * Written before every fatal message from exitOnError and exitOnException(Throwable), so
     * whatever reads stderr can pick out the error text.
     */
    public static final String ERROR_PREFIX = "_$_SERVER_ERROR: ";

    /**
     * Each write goes to the primary stream first, so if that write throws, the copy never
     * receives those bytes.
     */
    public static class TeeOutputStream extends OutputStream
    {
        private final OutputStream out;
        private final OutputStream tee;

        public TeeOutputStream(OutputStream out, OutputStream copyTo)
        {
            this.out = out;
            this.tee = copyTo;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            tee.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            out.write(b);
            tee.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            tee.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
            tee.flush();
        }

        @Override
        public void close() throws IOException {
            // The finally block closes the copy even when closing the primary stream throws.
            try {
                out.close();
            } finally {
                tee.close();
            }
        }
    }

    /**
     * Copies only bytes actually returned by read and flushes after each read so the copy stays
     * current. mark, reset and skip pass through uncopied: skipped bytes never reach the copy, and
     * bytes reread after reset are copied a second time.
     */
    public static class TeeInputStream extends InputStream
    {
        private final InputStream in;
        private final OutputStream out;

        public TeeInputStream(InputStream in, OutputStream copyTo)
        {
            this.in = in;
            this.out = copyTo;
        }

        @Override
        public int available() throws IOException {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            try {
                in.close();
            } finally {
                out.close();
            }
        }

        @Override
        public void mark(int readLimit) {
            in.mark(readLimit);
        }

        @Override
        public boolean markSupported() {
            return in.markSupported();
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            // End of stream (-1) is not written to the copy.
            if (b != -1) {
                out.write(b);
                out.flush();
            }
            return b;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int n = in.read(b);
            // n is -1 at end of stream and can be 0 for an empty buffer, and only positive counts
            // are copied.
            if (n > 0)
            {
                out.write(b, 0, n);
                out.flush();
            }
            return n;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if (n > 0)
            {
                // The copy starts at off because that is where in.read placed the bytes.
                out.write(b, off, n);
                out.flush();
            }
            return n;
        }

        @Override
        public void reset() throws IOException {
            in.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return in.skip(n);
        }
    }

    /**
     * Logs the throwable with its context, then exits with the message "Error while <what>:
     * <exception message>".
     */
    public static void exitOnException(String what, Throwable e)
    {
        LoggerFactory.getLogger(ExtractorDriver.class).error("Exit called with exception: {}, {}", what, e);
        exitOnError("Error while " + what + ": " + e.getMessage());
    }

    /**
     * Prints the whole cause chain on one line. An IOException("disk") caused by a
     * RuntimeException("x") prints "_$_SERVER_ERROR: java.io.IOException: disk, caused by: [x]",
     * with one closing bracket per nesting level.
     */
    public static void exitOnException(Throwable e)
    {
        PrintStream output = System.err;
        int nestingLevel = 0;
        Throwable currException = e;

        output.print(ERROR_PREFIX);

        while (currException != null) {
            if (nestingLevel > 0) {
                output.print(", caused by: [");
            }

            // For the generic RuntimeException, Exception and Throwable classes only the message
            // is printed, since their class name adds nothing.
            boolean printName = currException.getClass() != RuntimeException.class && currException.getClass() != Exception.class && currException.getClass() != Throwable.class;
            if (printName) {
                output.print(currException.getClass().getName());
                output.print(": ");
            }
            output.print(currException.getMessage());

            currException = currException.getCause();
            if (currException != null) {
                nestingLevel++;
            }
        }
        for (; nestingLevel > 0; nestingLevel--) {
            output.print("]");
        }

        // Closing stderr flushes the message before the process exits.
        output.close();
        System.exit(1);
    }

    public static void exitOnError(String format, Object... args)
    {
        // The message is logged first, then the root logger is switched off so no later log output
        // follows the error.
        final String msg = String.format(format, args);
        LoggerFactory.getLogger(ExtractorDriver.class).error("Exiting with error: {}", msg);
        Logger.getRootLogger().setLevel(Level.OFF);
        // Written with print, not println, so the error text has no trailing newline.
        System.err.print(ERROR_PREFIX + msg);
        System.err.close();
        System.exit(1);
    }

    /**
     * Sets the root level and repository threshold to DEBUG or INFO. A file appender is added only
     * when cla is non-null and log saving is on, writing to "<logDir>/extractor.<instance>.log",
     * for example "/tmp/extractor.noid.log".
     */
    public static void setupLogging(boolean debugLogging, CommandLineArgs cla) throws IOException
    {
        GlobalConfig.setDebugLogging(debugLogging);
        Logger.getRootLogger().setLevel(debugLogging ? Level.DEBUG : Level.INFO);
        LogManager.getLoggerRepository().setThreshold(debugLogging ? Level.DEBUG : Level.INFO);
        if (cla != null && cla.getSaveLogs()) {
            FileAppender dbgAppender = new FileAppender(new PatternLayout("%d %p [%t] %c %x: %m%n"), cla.getLogDir() + "/extractor." + cla.getInstanceId() + ".log");
            dbgAppender.setThreshold(cla.getDebugLogging() ? Level.DEBUG : Level.INFO);
            dbgAppender.activateOptions();
            Logger.getRootLogger().addAppender(dbgAppender);
        }
    }

    public static void main (String args[])
        throws Exception
    {
        CommandLineArgs cla = new CommandLineArgs(args);
        String filePrefix = "extractor." + cla.getInstanceId();
        if (cla.getSaveStreams()) {
            // The stdout copy is opened in append mode and the stdin copy is truncated on each
            // run. Both are swapped in before logging setup and before the extractor runs, so all
            // protocol traffic is captured.
            System.setOut(new PrintStream(new TeeOutputStream(System.out, new FileOutputStream("/tmp/" + filePrefix + ".out", true))));
            System.setIn(new TeeInputStream(System.in, new FileOutputStream("/tmp/" + filePrefix + ".in")));
        }

        setupLogging(cla.getDebugLogging(), cla);

        // The extractor is loaded outside the try block, so an exception here leaves main as an
        // uncaught exception and does not produce the prefixed error line.
        Extractor extractor = new ExtractorClassLoader().getExtractor(cla.getInterfaceName());
        try {
            Protocol.runExtractFileProtocol(extractor, cla);
            System.err.println("Exiting without error.");
        } catch(Throwable e) {
            System.err.println("Hit exception in main().");
            e.printStackTrace();
            exitOnException(e);
        }
        // The explicit exit ends the JVM even if the extractor left non-daemon threads running.
        System.exit(0);
    }
}
