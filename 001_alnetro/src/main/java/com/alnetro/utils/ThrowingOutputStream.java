/*
 * Writing end of a ThrowingInputStream pipe; setException stores the cause on the reader before
 * closing, so a reader woken by the close already sees the failure instead of a clean end.
 */
package com.alnetro.utils;

import java.io.IOException;
import java.io.PipedOutputStream;

/**
 * The writing end of a ThrowingInputStream pipe.
 */
public class ThrowingOutputStream extends PipedOutputStream {
  private final ThrowingInputStream sink;

  public ThrowingOutputStream(ThrowingInputStream sink) throws IOException {
    super(sink);
    this.sink = sink;
  }

  /**
   * Makes the reader fail with an IOException caused by e, then closes this end so a waiting
   * reader wakes up.
   */
  public void setException(Throwable e) {
    sink.setException(e);
    closeNoThrow();
  }

  public void closeNoThrow() {
    try {
      close();
    } catch (IOException e) {
      // nothing more can be told to the reader
    }
  }
}
