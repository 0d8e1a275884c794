/*
 * Runs a binary request/response protocol with a pipeline over stdin and stdout, where every
 * number is an eight-byte little-endian value and every string is a length followed by its bytes.
 * runExtractFileProtocol handles up to maxBatches commands. A command other than CMD_GET_DATA goes
 * to runListPartitionsIteration, which reads a header into a PartitionInfo and writes file or
 * partition frames plus a trailer. CMD_GET_DATA reads a longer header, opens the file through the
 * extractor and either streams it whole or answers chunk requests. During each command System.out
 * points at stderr so extractor output cannot mix with protocol frames, and the real stdout is
 * restored in finally.
 */
package com.alnetro.extractor.impl;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.io.LittleEndianDataOutputStream;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.Extractor.Partition;
import com.alnetro.extractor.exposed.PositionedReadable;
import com.alnetro.utils.CloseableIterable;
import com.alnetro.utils.StdHelper;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

public class Protocol {

  /**
   * Writes nothing for a null or empty map; otherwise writes the FileMetadataFrame tag, the pair
   * count, then each key and value as length-prefixed strings.
   */
  private static void writeFileMetadata(Map<String, String> metadata, PrintStream out) throws Exception {
    if (metadata == null || metadata.isEmpty()) {
      return;
    }

    StdHelper.outputInt(FileMetadataFrame, out);

    int size = metadata.size();
    StdHelper.outputInt(size, out);

    for (Map.Entry<String, String> stringStringEntry : metadata.entrySet()) {
      String k = stringStringEntry.getKey();
      String v = stringStringEntry.getValue();

      // Nulls become zero-length strings so outputString gets a non-null value and the number of
      // pairs written matches the announced count.
      k = (k == null ? "" : k);
      v = (v == null ? "" : v);

      StdHelper.outputString(k, out);
      StdHelper.outputString(v, out);
    }
  }

  /**
   * CMD_EXPAND_CONFIG only expands credentials; any other command lists files, and falls back to
   * partitions only when makeListFilesIterator returns null.
   */
  private static void runListPartitionsIteration(Extractor extractor, int cmd, long batchesLeft) throws Exception {
    PartitionInfo bpi = new PartitionInfo();
    // The header must be consumed first, because stdin is positioned right after the command id
    // read by the caller.
    readListFilesHeader(bpi);
    bpi.commandId = cmd;

    // We expect the extractor and the pipeline to be written against stdstreams,
    // so to prevent it from polluting our stdout (which we're using to communicate with
    // the pipeline), we redirect all messages from the extractor/pipeline to stderr
    PrintStream realOut = System.out;

    try {
      System.setOut(System.err);
      if (cmd == CMD_EXPAND_CONFIG) {
        extractor.expandCredentials(bpi, true);
      } else {
        Iterable<String> files = extractor.makeListFilesIterator(bpi);
        if (files != null ) {
          // Wrapping lets try-with-resources close iterators that hold resources, and any failure
          // while listing goes to exitOnException.
          try (CloseableIterable<String> closeableFiles = CloseableIterable.wrap(files)) {
            for (String file : closeableFiles) {
              outputFile(file, realOut);
            }
          } catch (Exception e) {
            ExtractorDriver.exitOnException("listing files", e);
          }
        } else {
          Iterable<Partition> partitions = extractor.makeListPartitionsIterator(bpi);
          try (CloseableIterable<Partition> closeablePartitions = CloseableIterable.wrap(partitions)) {
            for (Partition partition : closeablePartitions) {
              outputPartition(partition, realOut);
            }
          } catch (Exception e) {
            ExtractorDriver.exitOnException("listing partitions", e);
          }
        }
      }

      // Optional trailer frames go out in this fixed order: cookie, expanded config, expanded
      // credentials, extra metadata; each is a tag followed by its payload.
      byte[] cookie = extractor.getCookie();
      if (cookie != null) {
        StdHelper.outputInt(Cookie, realOut);
        StdHelper.outputBytes(cookie, realOut);
      }
      if (bpi.getHasExpandedConfig()) {
        StdHelper.outputInt(ExpandedConfig, realOut);
        StdHelper.outputBytes(bpi.getConfig().getBytes(StandardCharsets.UTF_8), realOut);
      }
      if (bpi.getHasExpandedCredentials()) {
        StdHelper.outputInt(ExpandedCredentials, realOut);
        StdHelper.outputBytes(bpi.getCredentials().getBytes(StandardCharsets.UTF_8), realOut);
      }
      Optional<Long> more = extractor.getExtraMetadata();
      if (more.isPresent()) {
        StdHelper.outputInt(HasMoreMetadata, realOut);
        StdHelper.outputInt(more.get(), realOut);
      }
      // StreamEnd plus the remaining batch count ends the reply; with maxBatches 3 the first
      // command reports 2.
      StdHelper.outputInt(StreamEnd, realOut);
      StdHelper.outputInt(batchesLeft, realOut);
      // Flushed so the reply is fully sent before the loop blocks reading the next command.
      realOut.flush();
    } finally {
      System.setOut(realOut);
    }
  }

  /**
   * Copies the stream in reads of up to 8192 bytes, each sent as BeginFrame, byte count and raw
   * bytes, then metadata and EndOfBatchPartition with batchesLeft.
   */
  private static void streamWholeFile(
    InputStream stream,
    Map<String, String> metadata,
    PrintStream realOut,
    int batchesLeft
  ) throws Exception {
    byte[] buffer = new byte[8192];
    while (true) {
      int size = stream.read(buffer);
      if (size == -1) {
        break;
      }
      StdHelper.outputInt(BeginFrame, realOut);
      StdHelper.outputInt(size, realOut);
      realOut.write(buffer, 0, size);
    }
    // The stream is closed here, which is why both callers null their reference afterwards.
    stream.close();

    writeFileMetadata(metadata, realOut);

    StdHelper.outputInt(EndOfBatchPartition, realOut);
    StdHelper.outputInt(batchesLeft, realOut);
    realOut.flush();
  }

  /**
   * Timestamped log line on stderr, since stdout carries protocol frames.
   */
  public static void logMessage(String message) {
    System.err.printf(
      "%s %s%n",
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()),
      message
    );
  }

  public static void runExtractFileProtocol(Extractor extractor, CommandLineArgs cla) throws Exception {
    LittleEndianDataInputStream din = new LittleEndianDataInputStream(System.in);

    ChunkCommand command = new ChunkCommand();

    // Counts down from maxBatches-1 to 0, so at most maxBatches commands run; maxBatches 2 gives
    // batchesLeft 1, then 0.
    for (int batchesLeft = cla.getMaxBatches() - 1; batchesLeft >= 0; batchesLeft--) {
      if (cla.getDebugLogging()) {
        logMessage("New batch starting. Remaining:" + batchesLeft);
      }

      // Extract next command to run
      long cmd;
      try {
        // readInt throws InterruptedException when fewer than eight bytes arrive, which is treated
        // as the pipeline closing stdin.
        cmd = StdHelper.readInt();
      } catch (InterruptedException e) {
        System.err.println("Hit EOF. Exiting.");
        break;
      }

      if (cmd != CMD_GET_DATA) {
        runListPartitionsIteration(extractor, (int)cmd, batchesLeft);
      } else {
        PartitionInfo bpi = new PartitionInfo();
        readExtractFileHeader(bpi);

        // We expect the extractor and the pipeline to be written against stdstreams,
        // so to prevent it from polluting our stdout (which we're using to communicate with
        // the pipeline), we redirect all messages from the extractor/pipeline to stderr
        PrintStream realOut = System.out;
        InputStream fileStream = null;
        try {
          System.setOut(System.err);
          LittleEndianDataOutputStream dout = new LittleEndianDataOutputStream(realOut);

          fileStream = extractor.extractFile(bpi);
          assert fileStream != null;

          // Only PositionedReadable streams can serve random-access chunk requests; others must be
          // sent whole.
          boolean isSeekable = fileStream instanceof PositionedReadable;

          // The reply header is BeginFrame, SourcePartitionFrame and one boolean byte; it is
          // flushed before any chunk command is awaited.
          dout.writeLong(BeginFrame);
          dout.writeLong(SourcePartitionFrame);
          dout.writeBoolean(isSeekable);
          dout.flush();

          // Non-seekable streams are forwarded whole.
          if (!isSeekable) {
            streamWholeFile(fileStream, extractor.getFrameMetadata(bpi), realOut, batchesLeft);
            // Null this so finally doesn't close it again
            fileStream = null;
            // continue still runs finally, so stdout is restored before the next batch.
            continue;
          }

          PositionedReadable stream = (PositionedReadable)fileStream;
          while (true) {
            // The command object is reused; chunk_offset and chunk_size only change for chunk
            // requests.
            command.read(din);

            switch (command.type) {
            case ChunkCommand.SizeCommand:
              // A size reply is framed like a data chunk with length eight, holding the stream
              // size.
              dout.writeLong(BeginFrame);
              dout.writeLong(Long.BYTES);
              dout.writeLong(stream.size());
              break;
            case ChunkCommand.ChunkCommand:
              {
                // A request with offset 100 and size 50 fills a fresh 50-byte buffer with bytes
                // 100 to 149.
                byte[] buffer = new byte[command.chunk_size];
                stream.readAt(command.chunk_offset, buffer);

                dout.writeLong(BeginFrame);
                dout.writeLong(command.chunk_size);
                dout.write(buffer, 0, command.chunk_size);
              }
              break;
            case ChunkCommand.GetAllCommand:
              // Switches to whole-file streaming, which itself ends with EndOfBatchPartition and
              // batchesLeft.
              streamWholeFile(stream, extractor.getFrameMetadata(bpi), realOut, batchesLeft);
              // Null this so finally doesn't close it again
              fileStream = null;
              break;
            case ChunkCommand.ExitCommand:
              dout.writeLong(EndOfBatchPartition);
              dout.writeLong(batchesLeft);
              break;
            }

            dout.flush();

            // Size and chunk requests keep the loop waiting for more commands; only exit and
            // get-all end this file.
            if (command.type == ChunkCommand.ExitCommand ||
                command.type == ChunkCommand.GetAllCommand) {
              break;
            }
          }
        }
        finally {
          // Closes the stream unless streamWholeFile already did.
          if (fileStream != null) {
            fileStream.close();
          }
          System.setOut(realOut);
        }
      }
    }
  }

  private static void outputPartition(Partition partition, PrintStream out) throws Exception {
    StdHelper.outputInt(SourcePartitionFrame, out);
    StdHelper.outputString(partition.name, out);
    StdHelper.outputInt(partition.lowestAvailableOffset, out);
    StdHelper.outputInt(partition.highestAvailableOffset, out);
    StdHelper.outputInt(partition.futureAvailableOffset, out);
    StdHelper.outputString(partition.extraArgs, out);
  }

  /**
   * Lists a file as a Partition built from its name and the values 0 and 1, so files share the
   * partition frame format.
   */
  private static void outputFile(String fileName, PrintStream out) throws Exception {
    outputPartition(new Partition(fileName, 0, 1), out);
  }

  /**
   * Fields are read in the sender's order; one eight-byte field is skipped and the commit flag is
   * true for any nonzero value.
   */
  private static void readListFilesHeader(PartitionInfo bpi) throws Exception {
    bpi.setConnectionString(StdHelper.readString());
    bpi.setConfig(StdHelper.readString());
    bpi.setCredentials(StdHelper.readString());
    bpi.setSourceOffsets(StdHelper.readString());
    bpi.setCookie(StdHelper.readBytes());
    StdHelper.discardLong(); // Ignored field
    bpi.setHandle(StdHelper.readString());
    bpi.setSyncId(StdHelper.readInt());
    bpi.m_willCommitMetadata = StdHelper.readInt() != 0;
    bpi.setPipelineJson(StdHelper.readString());
  }

  /**
   * The extract header is the list header followed by the file name, offsets, a skipped string and
   * extra args.
   */
  private static void readExtractFileHeader(PartitionInfo bpi) throws Exception {
    readListFilesHeader(bpi);
    bpi.setFileName(StdHelper.readString());
    bpi.startOffset = StdHelper.readInt();
    bpi.endOffset = StdHelper.readInt();
    StdHelper.discardString(); // Ignored field
    bpi.setExtraArgs(StdHelper.readString());
  }

  /**
   * Each command is one type byte; only ChunkCommand carries two eight-byte values, offset then
   * size, narrowed to int after range checks.
   */
  private static class ChunkCommand {
    // Valid commands
    private static final byte SizeCommand = 0;
    private static final byte ChunkCommand = 1;
    private static final byte GetAllCommand = 2;
    private static final byte ExitCommand = 3;

    byte type;
    int chunk_offset;
    int chunk_size;

    void read(LittleEndianDataInputStream in) throws Exception {
      type = in.readByte();
      assert type == SizeCommand || type == ChunkCommand || type == GetAllCommand || type == ExitCommand;

      if (type == ChunkCommand) {
        long chunk_offset_long = in.readLong();
        assert chunk_offset_long >= 0 && chunk_offset_long <= Integer.MAX_VALUE;
        long chunk_size_long = in.readLong();
        assert chunk_size_long >= 0 && chunk_size_long <= Integer.MAX_VALUE;
        chunk_offset = (int)chunk_offset_long;
        chunk_size = (int)chunk_size_long;
      }
    }
  }

  /**
   * Frame tags are written as eight-byte values; the CMD_ values are command ids read at the start
   * of each batch.
   */
  private static final long SourcePartitionFrame = 1;
  private static final long StreamEnd = 2;
  private static final long Cookie = 3;
  private static final long BeginFrame = 6;
  private static final long EndOfBatchPartition = 7;
  private static final long HasMoreMetadata = 8;
  private static final long ExpandedConfig = 9;
  private static final long ExpandedCredentials = 10;
  private static final long FileMetadataFrame = 11;
  public static final int CMD_METADATA_NORMAL = 0;
  public static final int CMD_GET_DATA = 1;
  public static final int CMD_METADATA_INFER = 2;
  public static final int CMD_METADATA_SIMULATE = 3;
  public static final int CMD_METADATA_RESCAN = 4;
  public static final int CMD_EXPAND_CONFIG = 5;
}
