/*
 * Lets a pipe's reader see its writer's failure: ThrowingOutputStream stores the cause here, and
 * reads check it before reading and again at end of stream.
 */
package com.alnetro.utils;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * The reading end of a pipe whose writer can hand it a failure. Once the writer has set one, reads
 * throw an IOException caused by it instead of ending cleanly.
 */
public class ThrowingInputStream extends PipedInputStream {
  private static final int PIPE_SIZE = 64 * 1024;

  /**
   * volatile since the writer thread sets it without taking this stream's lock.
   */
  private volatile Throwable writerException = null;

  public ThrowingInputStream() {
    super(PIPE_SIZE);
  }

  void setException(Throwable e) {
    writerException = e;
  }

  private void throwIfFailed() throws IOException {
    if (writerException != null) {
      throw new IOException("Writer failed", writerException);
    }
  }

  @Override
  public synchronized int read() throws IOException {
    throwIfFailed();
    int b = super.read();
    // A failed writer also closes its end, so -1 alone can't tell a failure from a clean finish.
    if (b == -1) {
      throwIfFailed();
    }
    return b;
  }

  @Override
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    throwIfFailed();
    int n = super.read(b, off, len);
    if (n == -1) {
      throwIfFailed();
    }
    return n;
  }
}
