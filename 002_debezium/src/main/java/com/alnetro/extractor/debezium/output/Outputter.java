package com.alnetro.extractor.debezium.output;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.kafka.connect.source.SourceRecord;

/**
 * Turns source records into a byte stream. One outputter can start several batches.
 */
public interface Outputter {
    /**
     * close is inherited from Closeable, and end is called before it once every record has been
     * written.
     */
    interface Batch extends Closeable {
        /** Called once per record. Outputs the correct data format onto the stream. */
        void outputRecord(SourceRecord record) throws IOException;

        /** Called after every record has been streamed to flush any buffers that can be flushed. */
        void end() throws IOException;
    }

    /** True iff the outputter needs a sample record for inference. */
    boolean requiresSampleForInfer();

    /** True iff the outputter supports writing sample records. */
    boolean supportsSampleGeneration();

    /**
     * Starts a batch that writes records to the given stream.
     *
     * @param output the raw stream that Debezium content will be written to
     * @return A batch handler writing to the stream.
     */
    Outputter.Batch startBatch(OutputStream output) throws IOException;

    /** Writes a generated sample record to output stream, if supported. */
    default void writeSampleBatch(OutputStream output) throws IOException {
        // Outputters that return false from supportsSampleGeneration keep this default.
        throw new UnsupportedOperationException(
            "Selected output configuration does not support auto-generated samples");
    }
}
