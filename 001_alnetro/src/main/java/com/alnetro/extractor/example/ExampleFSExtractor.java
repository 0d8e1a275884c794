/*
 * Reads a local directory named by the connection string. Listing returns "<dir>/<entry name>" for
 * each entry, and extractFile opens whatever path the PartitionInfo's file name holds.
 */
package com.alnetro.extractor.example;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ExampleFSExtractor implements Extractor
{
    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) throws Exception
    {
        File files[] = new File(bpi.getConnectionString()).listFiles();
        // A missing path or a regular file lists nothing.
        if (files == null) {
            throw new IOException("Cannot list directory " + bpi.getConnectionString());
        }

        Vector<String> result = new Vector<String>();
        for (int i = 0; i < files.length; ++i) {
            // Subdirectories are listed along with files, and the order follows File.listFiles,
            // which is unspecified.
            result.add(bpi.getConnectionString() + "/" + files[i].getName());
        }

        return result;
    }

    public InputStream extractFile(PartitionInfo bpi) throws Exception
    {
        File file = new File(bpi.getFileName());
        // The caller must close the returned stream; a missing path makes FileInputStream throw
        // FileNotFoundException.
        return new FileInputStream(file);
    }
}
