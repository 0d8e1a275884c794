/*
 * Encodes and decodes the stdin/stdout wire format: integers are eight bytes, least significant
 * first, and byte arrays and strings are an eight-byte length followed by raw bytes. The
 * no-argument readers use System.in, and end of input during a read is signalled by
 * InterruptedException.
 */
package com.alnetro.utils;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;

public class StdHelper {
  /**
   * 258 becomes 02 01 00 00 00 00 00 00.
   */
  public static byte[] intToBytes(long val) {
    byte[] result = new byte[8];
    for (int i = 0; i < 8; ++i) {
      result[i] = (byte)(val >> (8 * i));
    }
    return result;
  }

  public static long bytesToInt(byte[] val) {
    assert val.length == 8;
    long result = 0;
    for (int i = 0; i < 8; ++i) {
      long v = val[i];
      // We pretend unsigned bytes here
      if (v < 0) {
        v = 256 + v;
      }
      assert v >= 0;
      result += (v << (8 * i));
    }
    return result;
  }

  public static void outputInt(long i, OutputStream out) throws Exception {
    out.write(intToBytes(i));
  }

  public static void outputString(String s, OutputStream out) throws Exception {
    // Encodes with the platform default charset, the same one the readString methods decode with.
    outputBytes(s.getBytes(), out);
  }

  public static void outputBytes(byte[] b, OutputStream out) throws Exception {
    outputInt(b.length, out);
    out.write(b);
  }

  public static long readInt() throws Exception {
    return readInt(System.in);
  }

  public static long readInt(InputStream in) throws Exception {
    byte[] bytes = new byte[8];
    // Any count other than eight, including -1 at end of stream, throws instead of returning.
    long bytesRead = in.read(bytes);
    if (bytesRead == 8) {
      assert bytesRead == 8;
      return bytesToInt(bytes);
    } else {
      throw new InterruptedException();
    }
  }

  public static String readString(InputStream in) throws Exception {
    return new String(readBytes(in));
  }

  public static String readString() throws Exception {
    return new String(readBytes(System.in));
  }

  public static byte[] readBytes() throws Exception {
    return readBytes(System.in);
  }

  public static byte[] readBytes(InputStream in) throws Exception {
    long readSize = readInt(in);
    // The length prefix decides the array size, and the loop below fills it completely.
    byte[] resultBytes = new byte[(int)readSize];

    int bytesRead = 0;
    // Loops because read may return fewer bytes than requested. End of stream before the announced
    // size throws InterruptedException, as in readInt.
    while (bytesRead < readSize) {
      int n = in.read(resultBytes, bytesRead, (int)(readSize - bytesRead));
      if (n < 0) {
        throw new InterruptedException();
      }
      bytesRead += n;
    }

    return resultBytes;
  }

  public static void discard(final int size) throws Exception {
    byte[] dummy = new byte[size];
    // Reads into a throwaway buffer to skip a fixed-size field.
    int bytesRead = System.in.read(dummy);
    assert bytesRead == size;
  }

  public static void discardLong() throws Exception {
    discard(8);
  }

  public static void discardString() throws Exception {
    readString();
  }

  public static boolean isStdInOpen() {
    return FileDescriptor.in.valid();
  }
}
