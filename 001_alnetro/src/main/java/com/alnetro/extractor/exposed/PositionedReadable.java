package com.alnetro.extractor.exposed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that also serves random reads. When extractFile returns one, the reader asks for the
 * size and for chunks at any offset instead of taking the whole stream.
 */
public abstract class PositionedReadable extends InputStream
{
    /**
     * The total number of bytes the stream holds.
     */
    public abstract long size() throws IOException;

    /**
     * Fills the whole buffer with the bytes that start at the given offset.
     */
    public abstract void readAt(long offset, byte[] buffer) throws IOException;
}
