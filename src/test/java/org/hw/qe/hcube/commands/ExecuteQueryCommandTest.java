/*
 * Checks how ExecuteQueryCommand gathers metric fields from its meta and query option groups,
 * including their order and the rejection of repeated keys.
 */
package org.hw.qe.hcube.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class ExecuteQueryCommandTest {
    private static ExecuteQueryCommand parse(String... args) {
        ExecuteQueryCommand command = new ExecuteQueryCommand();
        new CommandLine(command).parseArgs(args);
        return command;
    }

    @Test
    void collectsMetaEntriesThenQueryEntries() {
        ExecuteQueryCommand command = parse("--hdfs", "file:///", "--database", "db", "--workflowId", "7",
                "--input", "/q.sql", "--queryName", "q");

        // Meta keys come first and query keys after them, in this order. workflow_name takes the
        // literal "workflowName" when no value is given, as the next assertion shows.
        assertEquals(List.of("workflow_id", "workflow_name", "database", "query_name"),
                new ArrayList<>(command.getMetricsData().keySet()));
        assertEquals(List.of("7", "workflowName", "db", "q"), new ArrayList<>(
                ExecuteQueryCommand.collectMetrics(command.getMetaOptions(), command.getQueryOptions()).values()));
    }

    @Test
    void aKeyRepeatedAcrossOptionsIsRejected() {
        ExecuteQueryCommand command = parse("--hdfs", "file:///", "--database", "db", "--input", "/q.sql", "--queryName", "q");
        // Passing the same group twice repeats every key, and collectMetrics rejects the
        // duplicates instead of overwriting them.
        assertThrows(IllegalArgumentException.class,
                () -> ExecuteQueryCommand.collectMetrics(command.getQueryOptions(), command.getQueryOptions()));
    }
}
