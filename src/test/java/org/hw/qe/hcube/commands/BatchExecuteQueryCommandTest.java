/*
 * Parses BatchExecuteQueryCommand options with picocli without running anything. The tests check
 * how query names become file paths, how time units add up to a duration, the flag values, the
 * unset defaults and the required options.
 */
package org.hw.qe.hcube.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.hw.qe.hcube.commands.options.QueryOptions;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

class BatchExecuteQueryCommandTest {
    private static BatchExecuteQueryCommand parse(String... args) {
        BatchExecuteQueryCommand command = new BatchExecuteQueryCommand();
        new CommandLine(command).parseArgs(args);
        return command;
    }

    @Test
    void parsesOptionsIntoQueryFilesAndDuration() {
        BatchExecuteQueryCommand command = parse("--hdfs", "file:///", "--database", "db", "-p", "dir",
                "-q", "q1", "-q", "q2", "-u", "HOURS=2", "-u", "MINUTES=30", "-r", "-ff", "-s", "-w", "5");

        List<QueryOptions> queries = command.getQueryOptions();
        assertEquals(List.of("q1", "q2"), queries.stream().map(QueryOptions::getQueryName).collect(Collectors.toList()));
        // Each query file is the path, a slash, the query name and ".sql".
        assertEquals(List.of("dir/q1.sql", "dir/q2.sql"), queries.stream().map(QueryOptions::getQueryFile).collect(Collectors.toList()));
        // HOURS=2 plus MINUTES=30 is 150 minutes, or 9,000,000 ms, so the units add up rather than
        // replace each other.
        assertEquals(9_000_000L, command.getDuration());
        assertTrue(command.isRandomized() && command.isFailFast() && command.isSequential());
        assertEquals(5, command.getWarmupIterations());
    }

    @Test
    void withoutIterationsOrTimeUnitRunsUnbounded() {
        BatchExecuteQueryCommand command = parse("--hdfs", "file:///", "--database", "db", "-p", "dir", "-q", "q1");
        // -1 iterations with a duration of 0 are the values that mean neither bound was given.
        assertEquals(-1, command.getIterations());
        assertEquals(0, command.getDuration());
    }

    @Test
    void pathAndQueryAreRequired() {
        // Without -p parsing fails; the next assertion shows the same for a missing -q.
        assertThrows(CommandLine.MissingParameterException.class,
                () -> parse("--hdfs", "file:///", "--database", "db", "-q", "q1"));
        assertThrows(CommandLine.MissingParameterException.class,
                () -> parse("--hdfs", "file:///", "--database", "db", "-p", "dir"));
    }
}
