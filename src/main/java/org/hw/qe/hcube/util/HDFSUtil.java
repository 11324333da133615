/*
 * Reads a whole file, from the file system that a Hadoop configuration names, into one string.
 * Each call opens its own FileSystem and closes it and the reader in a finally block, even when
 * reading fails. Lines are rejoined with the platform separator, so the original line endings are
 * replaced and any trailing newline is dropped.
 */
package org.hw.qe.hcube.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSUtil {

    public static String getFile(Configuration configuration, String fileLocation)
            throws IOException {
        // newInstance gives an uncached instance, so closing it later leaves any shared FileSystem
        // open.
        FileSystem fs = FileSystem.newInstance(configuration);
        BufferedReader bufferedReader = null;
        List<String> lineList = new ArrayList<>();
        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(fs.open(new Path(fileLocation))));
            String line = bufferedReader.readLine();
            while (line != null) {
                lineList.add(line);
                line = bufferedReader.readLine();
            }
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            fs.close();
        }
        return String.join(System.lineSeparator(), lineList);
    }

}
