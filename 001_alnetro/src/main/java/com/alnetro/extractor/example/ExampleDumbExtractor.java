/*
 * Test extractor that needs no real source. It lists the fixed names file_0 to file_99, and for a
 * name with an integer after the first underscore it returns the same in-memory 100-line body.
 */
package com.alnetro.extractor.example;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public class ExampleDumbExtractor implements Extractor
{
    public Iterable<String> makeListFilesIterator(PartitionInfo ebpi)
    {
        Vector<String> result = new Vector<String>();
        for (int i = 0; i < 100; ++i) {
            result.add("file_" + i);
        }
        return result;
    }

    public InputStream extractFile(PartitionInfo ebpi)
    {
        String fileName = ebpi.getFileName();
        // Validates that the file name has the "file_<number>" form
        Integer.parseInt(fileName.split("_")[1]);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 100; ++i)
        {
            // Each line is the index, a tab and fixed text, for example "7\tJoYo\n".
            builder.append("" + i + "\tJoYo\n");
        }
        return new ByteArrayInputStream(builder.toString().getBytes());
    }
}
