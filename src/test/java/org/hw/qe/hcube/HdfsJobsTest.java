/*
 * Starts one in-process HDFS for the whole class, with the local queries folder uploaded so that
 * q1.sql is readable as /queries/q1.sql. The tests then read that file through HDFSUtil and run
 * SparkSQLExecutor.main, which takes its query from HDFS and writes both the result and the
 * metrics there. The cluster and its FileSystem are static and shared by every test; they are
 * started in @BeforeAll and shut down in @AfterAll.
 */
package org.hw.qe.hcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.hw.qe.hcube.stubs.HdfsStandIn;
import org.hw.qe.hcube.util.HDFSUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Query files, results and metrics on HDFS, served by the stand-in under stubs/.
 */
class HdfsJobsTest {
    @TempDir
    static Path dir;
    static MiniDFSCluster cluster;
    static FileSystem fs;

    @BeforeAll
    static void startHdfs() throws Exception {
        File queries = dir.resolve("queries").toFile();
        queries.mkdirs();
        Files.writeString(queries.toPath().resolve("q1.sql"), "select id, name\nfrom values (1, 'a') as t(id, name)\n");
        // Port 0 lets the NameNode pick a free port, so tests read it back from getURI.
        cluster = HdfsStandIn.start(0, dir.resolve("hdfs").toFile(), queries);
        fs = cluster.getFileSystem();
    }

    @AfterAll
    static void stopHdfs() {
        cluster.shutdown();
    }

    @Test
    void getFileJoinsTheLinesOfAFile() throws Exception {
        Configuration configuration = new Configuration();
        configuration.set("fs.defaultFS", cluster.getURI().toString());
        // getFile rejoins the lines with the platform separator and drops the final newline of the
        // file.
        assertEquals("select id, name" + System.lineSeparator() + "from values (1, 'a') as t(id, name)",
                HDFSUtil.getFile(configuration, "/queries/q1.sql"));
    }

    @Test
    void queryFromHdfsWritesResultsAndMetricsToHdfs() throws Exception {
        String uri = cluster.getURI().toString();
        SparkSQLExecutor.main(new String[]{"--hdfs", uri, "--database", "default", "--input", "/queries/q1.sql",
                "--queryName", "q1", "--metricsPath", "/metrics/", "--metricsFs", "HDFS", "--output", uri + "/out"});

        List<String> metrics = new ArrayList<>();
        for (FileStatus status : fs.listStatus(new org.apache.hadoop.fs.Path("/metrics"))) {
            // Metrics files carry a numeric suffix, so "q1-123.json" is reduced to "q1" before
            // comparing; sorting removes any dependence on listing order.
            metrics.add(status.getPath().getName().replaceAll("-\\d+\\.json", ""));
        }
        metrics.sort(null);
        assertEquals(List.of("configMetrics", "q1"), metrics);
        String q1 = read(fs.globStatus(new org.apache.hadoop.fs.Path("/metrics/q1-*.json"))[0]);
        assertTrue(q1.contains("\"result\":\"PASS\""), q1);
        // The single result row comes back with its fields joined by the \001 control character
        // and ended by a newline.
        assertEquals("1\001a\n", read(fs.globStatus(new org.apache.hadoop.fs.Path("/out/part-*"))[0]));
    }

    private static String read(FileStatus status) throws Exception {
        try (var in = fs.open(status.getPath())) {
            return new String(in.readAllBytes());
        }
    }
}
