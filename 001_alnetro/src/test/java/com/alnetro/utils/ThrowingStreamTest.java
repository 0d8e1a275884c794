/*
 * Checks both ways a ThrowingInputStream pipe can end: a writer that calls setException makes the
 * reader throw with that exact cause, and closeNoThrow gives a normal end after the bytes written.
 */
package com.alnetro.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

public class ThrowingStreamTest {
  @Test
  void writerFailureReachesTheReaderAndCleanCloseEnds() throws Exception {
    ThrowingInputStream failing = new ThrowingInputStream();
    ThrowingOutputStream failingWriter = new ThrowingOutputStream(failing);
    RuntimeException cause = new RuntimeException("boom");
    Thread writer = new Thread(() -> {
      try {
        failingWriter.write(new byte[] {1, 2, 3});
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      failingWriter.setException(cause);
    });
    writer.start();
    // The 3 bytes fit in the pipe's buffer, so the writer finishes without a reader and join
    // returns.
    writer.join();
    // The failure is already set, so the very first read throws before the 3 buffered bytes come
    // out.
    IOException e = assertThrows(IOException.class, () -> failing.readAllBytes());
    assertSame(cause, e.getCause());

    ThrowingInputStream clean = new ThrowingInputStream();
    ThrowingOutputStream cleanWriter = new ThrowingOutputStream(clean);
    Thread writer2 = new Thread(() -> {
      try {
        cleanWriter.write(new byte[] {1, 2, 3});
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
      cleanWriter.closeNoThrow();
    });
    writer2.start();
    writer2.join();
    assertEquals(3, clean.readAllBytes().length);
  }
}
