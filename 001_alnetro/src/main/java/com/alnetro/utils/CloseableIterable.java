/*
 * Lets any Iterable be used in try-with-resources: wrap returns the argument unchanged when it is
 * already closeable, otherwise an adapter that delegates iteration and closes nothing.
 */
package com.alnetro.utils;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterable<E> extends Iterable<E>, Closeable {
  static <T> CloseableIterable<T> wrap(Iterable<T> iterable) {
    if (iterable instanceof CloseableIterable) {
      return (CloseableIterable)iterable;
    }

    return new CloseableIterable<T>() {
      @Override
      public void close() {
        assert !(iterable instanceof Closeable);
      }
      @Override
      public Iterator<T> iterator() {
        return iterable.iterator();
      }
    };
  }
}
