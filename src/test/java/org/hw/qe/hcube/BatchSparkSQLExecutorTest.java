/*
 * Runs the batch executor's main on local query files and checks the order in which it ran them.
 * Each of a.sql and b.sql creates a CSV-backed table if it is absent, then inserts its own name
 * with the table's current row count. Sorting rows by that count therefore recovers the run order.
 * bad.sql selects from a table that does not exist. run writes the files and calls main, and order
 * reads the CSV part files back into a string such as "abab".
 */
package org.hw.qe.hcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each query appends its name and the number of rows already in a CSV table, so the table tells
 * the order in which the batch ran the queries.
 */
class BatchSparkSQLExecutorTest {
    @TempDir
    Path dir;

    @Test
    void iterationsInterleaveQueriesAndGoOnPastAFailedOne() throws Exception {
        run("--iterations", "2", "--query", "a", "--query", "bad", "--query", "b");
        // Two iterations each run a, bad and b in the given order, so the failing bad.sql must not
        // stop b or the second iteration.
        assertEquals("abab", order());
    }

    @Test
    void sequentialRunsEachQueryAfterItsWarmUp() throws Exception {
        run("--iterations", "2", "--sequential", "--warmupIterations", "1", "--query", "a", "--query", "b");
        // With --sequential, each query runs its one warm-up plus two iterations, three times in
        // all, before the next query starts.
        assertEquals("aaabbb", order());
    }

    @Test
    @Timeout(120)
    void durationRunEnds() throws Exception {
        // A duration replaces the iteration count, and the timeout fails the test if the run does
        // not end on its own.
        run("--timeUnit", "SECONDS=10", "--query", "a");
        assertTrue(order().matches("a+"), order());
    }

    private void run(String... options) throws IOException {
        // A fresh table name per run keeps "if not exists" from reusing a table that an earlier
        // test defined at another location.
        String table = "batch_" + System.nanoTime();
        for (String name : List.of("a", "b")) {
            Files.writeString(dir.resolve(name + ".sql"), "create table if not exists " + table
                    + " (name string, seen bigint) using csv location '" + dir.resolve("log").toUri() + "';\n"
                    + "insert into " + table + " select '" + name + "', count(*) from " + table + ";\n");
        }
        Files.writeString(dir.resolve("bad.sql"), "select * from missing_" + table + ";\n");
        BatchSparkSQLExecutor.main(Stream.concat(Stream.of("--hdfs", "file:///", "--database", "default",
                "--path", dir.toString()), Stream.of(options)).toArray(String[]::new));
    }

    private String order() throws IOException {
        TreeMap<Long, String> rows = new TreeMap<>();
        for (File part : dir.resolve("log").toFile().listFiles((d, name) -> name.startsWith("part-"))) {
            for (String line : Files.readAllLines(part.toPath())) {
                String[] fields = line.split(",");
                // Each insert counts the rows written before it, so every seen value is distinct;
                // rows (a,0),(b,1),(a,2),(b,3) come back as "abab".
                rows.put(Long.parseLong(fields[1]), fields[0]);
            }
        }
        return String.join("", new ArrayList<>(rows.values()));
    }
}
