/*
 * Stand-in for the HDFS server these machines lack: a real in-process HDFS (MiniDFSCluster from
 * hadoop-client-minicluster, one DataNode) with its NameNode on localhost. Test code only, kept
 * out of the application jar. Started by hand (see README) or by the HDFS tests.
 */
package org.hw.qe.hcube.stubs;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class HdfsStandIn {

    /**
     * Starts HDFS with its storage under storageDir; port 0 picks a free port. The folder upload,
     * if given, is copied in as /<its name>, so its files can be read as query files.
     */
    public static MiniDFSCluster start(int port, File storageDir, File upload) throws IOException {
        Configuration configuration = new Configuration();
        configuration.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, storageDir.getAbsolutePath());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(configuration)
                .nameNodePort(port)
                .numDataNodes(1)
                .build();
        cluster.waitActive();
        if (upload != null) {
            cluster.getFileSystem().copyFromLocalFile(new Path(upload.getAbsolutePath()), new Path("/"));
        }
        return cluster;
    }

    /**
     * Arguments: PORT STORAGE_DIR [LOCAL_FOLDER]. Runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        MiniDFSCluster cluster = start(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? new File(args[2]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::shutdown));
        System.out.println("HDFS stand-in serving " + cluster.getURI());
        Thread.currentThread().join();
    }
}
