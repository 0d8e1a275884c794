package com.alnetro.extractor.exposed;

import com.alnetro.config.PartitionInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Extends Closeable so callers can release extractor resources. By default close does nothing.
 */
public interface Extractor extends Closeable
{

    /**
     * Describes one source partition by name and offset range. All fields are final.
     */
    public static class Partition
    {
        /**
         * Partition without a real offset range. It gets the fixed range 0 to 1, with future
         * offset 1.
         */
        public Partition(String name, String extraArgs) {
            this(name, 0L, 1L, 1L, extraArgs);
        }

        /**
         * The future offset defaults to the current highest offset.
         */
        public Partition(String name, long lowestOffset, long highestOffset) {
            this(name, lowestOffset, highestOffset, highestOffset);
        }

        public Partition(String name, long lowestOffset, long highestOffset, long futureHighestOffset) {
            // Extra args default to an empty string, not null.
            this(name, lowestOffset, highestOffset, futureHighestOffset, "");
        }

        public Partition(String name, long lowestOffset, long highestOffset, long futureHighestOffset, String extraArgs) {
            this.name = name;
            this.lowestAvailableOffset = lowestOffset;
            this.highestAvailableOffset = highestOffset;
            this.futureAvailableOffset = futureHighestOffset;
            this.extraArgs = extraArgs;
        }

        /**
         * Compares every field. name is dereferenced on the other object, so a null name there
         * throws. extraArgs is compared null-safely.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Requires an exact class match, so a subclass instance never equals a plain
            // Partition.
            if (obj.getClass() != this.getClass()) {
                return false;
            }
            Partition partition = (Partition) obj;
            return partition.name.equals(this.name)
                && partition.lowestAvailableOffset == this.lowestAvailableOffset
                && partition.highestAvailableOffset == this.highestAvailableOffset
                && partition.futureAvailableOffset == this.futureAvailableOffset
                && Objects.equals(partition.extraArgs, this.extraArgs);
        }

        public final String name;
        public final long lowestAvailableOffset;
        public final long highestAvailableOffset;
        public final long futureAvailableOffset; // this is the offset where this partition might be in the future
        public final String extraArgs;
    }

    /**
     * Return the list of files to extract as an iterable.
     *
     * @param   extractorConfig   used for connecting to the source system to extract from
     *
     * @return the names of the files to extract
     */
    public Iterable<String> makeListFilesIterator(PartitionInfo extractorConfig) throws Exception;

    /**
     * Return the list of known partitions as an iterable.
     *
     * @param extractorConfig   used for connecting to the source system to extract from
     *
     * @return the partitions, or null by default
     */
    default public Iterable<Partition> makeListPartitionsIterator(PartitionInfo extractorConfig) throws Exception
    {
        return null;
    }

    /**
     * Expand credentials for the pipeline, writing into the given PartitionInfo in-place.
     */
    default public void expandCredentials(PartitionInfo extractorConfig, boolean allowMissingCredentials) throws Exception
    {

    }

    /**
     * Extract data from a single file into a InputStream.
     *
     * @param extractorConfig   used for connecting to the source system to extract from
     * @return a stream with the contents of the file
     */
    public InputStream extractFile(PartitionInfo extractorConfig) throws Exception;

    /**
     * Extract an opaque "cookie" kept as state between extractions.
     * @return cookie value, or null by default
     */
    default public byte[] getCookie() throws Exception
    {
        return null;
    }

    /**
     * Extract extra metadata found out in the get-data task.
     */
    default public Optional<Long> getExtraMetadata() throws Exception
    {
        return Optional.empty();
    }

    /**
     * Get the frame metadata for each frame.
     */
    default public Map<String, String> getFrameMetadata(PartitionInfo frame) throws Exception
    {
        // Returns null, not an empty map, unless overridden.
        return null;
    }

    default public void close() throws IOException
    {
    }
}
