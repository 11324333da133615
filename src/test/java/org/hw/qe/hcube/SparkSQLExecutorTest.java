package org.hw.qe.hcube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hw.qe.hcube.commands.ExecuteQueryCommand;
import org.hw.qe.hcube.metrics.CustomMetricsCollectorClient;
import org.hw.qe.hcube.query.QueryStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class SparkSQLExecutorTest {
    @TempDir
    Path dir;

    @Test
    void runsEveryStatementAndFlushesMetricsOnLocal() throws Exception {
        // "create table" has no "if not exists", so a name left in the metastore by an earlier run
        // would make the first statement fail.
        String table = "exec_" + System.nanoTime();
        // The blank line after the last semicolon must not be taken as a failing statement, since
        // the entry is still expected to read PASS.
        Path query = write("q1.sql", "create table " + table + " (id int) using parquet;\n"
                + "insert into " + table + " values (1), (2);\n"
                + "select count(*) from " + table + ";\n\n");

        // The trailing slash makes the metrics files land directly in dir, where readJson lists
        // them.
        SparkSQLExecutor.main(args(query, "q1", "--metricsPath", dir + "/", "--metricsFs", "LOCAL"));

        assertTrue(readJson("configMetrics-").get(0).getAsJsonObject().getAsJsonObject("data").has("session_conf"));
        JsonArray entries = readJson("q1-");
        // The last entry of the query's file is the query summary; listener entries come before
        // it.
        JsonObject queryEntry = entries.get(entries.size() - 1).getAsJsonObject().getAsJsonObject("data");
        assertEquals("PASS", queryEntry.get("result").getAsString());
        assertEquals("q1", queryEntry.get("query_name").getAsString());
        assertEquals("wf", queryEntry.get("workflow_name").getAsString());
        JsonObject timer = queryEntry.getAsJsonObject("execution_timer");
        assertTrue(timer.has("execution_time_in_ms"));
        // Analysing the select looks the table up in the metastore, which takes some time.
        assertTrue(timer.get("analysis_time").getAsLong() > 0, timer.toString());
        // The plans describe the last statement of the file.
        assertTrue(queryEntry.getAsJsonObject("logical_plans").get("parsed_logical_plan").getAsString().contains(table));
        assertTrue(queryEntry.getAsJsonObject("executed_plan").has("execution_plan"));

        List<JsonObject> stages = new ArrayList<>();
        for (JsonElement entry : entries) {
            JsonObject object = entry.getAsJsonObject();
            // Stage entries from the listener are the ones with a component field and a stage
            // object under data.
            if (object.has("component") && object.getAsJsonObject("data").has("stage")) {
                assertEquals("spark", object.get("component").getAsString());
                stages.add(object.getAsJsonObject("data").getAsJsonObject("stage"));
            }
        }
        assertTrue(!stages.isEmpty(), "no stage entries from the listener");
        for (JsonObject stage : stages) {
            // completion_time is written as a string of digits, not as a JSON number.
            assertTrue(stage.get("completion_time").getAsString().matches("\\d+"), stage.toString());
        }
    }

    @Test
    void selectWritesCsvToOutput() throws Exception {
        // The second select replaces the first one's result.
        Path query = write("rows.sql", "select 0;select id, name from values (1, 'a'), (2, 'b') as t(id, name)");
        File output = dir.resolve("out").toFile();

        SparkSQLExecutor.main(args(query, "rows", "--output", output.getPath()));

        List<String> rows = new ArrayList<>();
        // Spark may spread rows over several part files, so all of them are gathered and sorted
        // before comparing.
        for (File part : output.listFiles((d, name) -> name.startsWith("part-"))) {
            rows.addAll(Files.readAllLines(part.toPath()));
        }
        rows.sort(null);
        // Only the second select's rows appear, each with its fields separated by \001.
        assertEquals(List.of("1\001a", "2\001b"), rows);
    }

    @Test
    void queryThatFailsToAnalyseGivesStatusOneAndFailEntry() throws Exception {
        Path query = write("bad.sql", "select * from missing_table_" + System.nanoTime() + ";\n");
        ExecuteQueryCommand command = new ExecuteQueryCommand();
        // The options are parsed without running the command, so the executor can be called
        // directly and its QueryStatus inspected, which main does not return.
        new CommandLine(command).parseArgs(args(query, "bad", "--metricsPath", dir + "/", "--metricsFs", "LOCAL"));

        QueryStatus status;
        try (SparkSQLExecutor executor = new SparkSQLExecutor(CustomMetricsCollectorClient.getInstance(),
                command.getMetaOptions(), command.getMetricOptions())) {
            status = executor.executeAndBenchmarkQuery(command.getQueryOptions());
        }

        // A failed query gives status code 1, and Spark's error class shows up in the message,
        // which is also copied verbatim into the FAIL entry.
        assertEquals(1, status.getStatusCode());
        assertTrue(status.getMessage().contains("TABLE_OR_VIEW_NOT_FOUND"));
        JsonArray entries = readJson("bad-");
        JsonObject queryEntry = entries.get(entries.size() - 1).getAsJsonObject().getAsJsonObject("data");
        assertEquals("FAIL", queryEntry.get("result").getAsString());
        assertEquals(status.getMessage(), queryEntry.get("message").getAsString());
    }

    @Test
    void failureBeforeAnyQueryEndsTheRunWithAnException() throws Exception {
        Path query = write("q.sql", "select 1");
        String[] args = args(query, "q");
        // Index 3 holds the value of --database, so the run fails on a database that does not
        // exist, before any query runs.
        args[3] = "missing_database_" + System.nanoTime();
        assertThrows(RuntimeException.class, () -> SparkSQLExecutor.main(args));
    }

    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    private String[] args(Path query, String queryName, String... more) {
        return Stream.concat(Stream.of("--hdfs", "file:///", "--database", "default", "--workflowName", "wf",
                "--input", query.toString(), "--queryName", queryName), Stream.of(more)).toArray(String[]::new);
    }

    private JsonArray readJson(String prefix) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
        }
        // Exactly one file per prefix is required, which holds because each test gets its own temp
        // folder and makes one run.
        assertEquals(1, files.size(), "metrics files named " + prefix);
        return JsonParser.parseString(Files.readString(files.get(0))).getAsJsonArray();
    }
}
