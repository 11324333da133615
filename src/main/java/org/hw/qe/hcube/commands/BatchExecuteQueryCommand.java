/*
 * Describes a batch run of named queries read from one directory, with picocli filling the
 * iteration count, optional duration, ordering and failure flags. Each query name is turned into a
 * QueryOptions whose script file is built from the directory path. The per-unit duration entries
 * are folded into one millisecond total.
 */
package org.hw.qe.hcube.commands;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hw.qe.hcube.commands.options.QueryOptions;

import picocli.CommandLine;

@EqualsAndHashCode(callSuper = true)
@Data
public class BatchExecuteQueryCommand extends BaseExecuteQueryCommand {
    @CommandLine.Option(names = {"-p", "--path"}, description = "Path for the queries", required = true)
    String path;
    @CommandLine.Option(names = {"-q", "--query"}, description = "List of queries", required = true)
    List<String> queries;
    @CommandLine.Option(names = {"-i", "--iterations"}, description = "Number of iterations", defaultValue = "-1")
    int iterations;
    /**
     * Each repeated `--timeUnit UNIT=amount` adds one map entry. A unit given twice still keeps
     * only one entry, because it is a map key.
     */
    @CommandLine.Option(names = {"-u", "--timeUnit"}, description = "Duration for the test run. For Example -> " +
            "\"--timeUnit\", \"DAYS=3\", " +
            "\"--timeUnit\", \"HOURS=2\" ")
    Map<TimeUnit, Long> duration;
    @CommandLine.Option(names = {"-r", "--randomized"}, description = "Randomize the order of queries")
    boolean randomized;
    @CommandLine.Option(names = {"-ff", "--failfast"}, description = "Fail immediately after the first error")
    boolean failFast;
    @CommandLine.Option(names = {"-s", "--sequential"}, description = "Complete all the iterations of a particular query before moving on to the next query")
    boolean sequential;
    /**
     * No default value is declared, so this stays 0 when the flag is absent.
     */
    @CommandLine.Option(names = {"-w", "--warmupIterations"}, description = "Warmup iterations for each query on the cluster (applicable if used with --sequential flag). For Example -> " +
            "\"--warmupIterations\", \"5\" ")
    int warmupIterations;


    /**
     * Builds one QueryOptions per name, in the order given. For example, path `/q` and query `q1`
     * give the file `/q/q1.sql`. A path that ends in a slash produces a double slash.
     */
    public List<QueryOptions> getQueryOptions() {
          return queries.stream().map(query -> {
                QueryOptions queryOption = new QueryOptions();
                queryOption.setQueryName(query);
                queryOption.setQueryFile(path + "/" + query + ".sql");
                return queryOption;
            }).collect(Collectors.toList());
    }

    /**
     * Converts each entry to milliseconds and sums them. For example, DAYS=1 and HOURS=2 give
     * 86,400,000 + 7,200,000 = 93,600,000. Returns 0 when no `--timeUnit` was given.
     */
    public long getDuration() {
        if (duration == null) {return 0;}
        return duration.entrySet().stream()
                .mapToLong(time -> time.getKey().toMillis(time.getValue()))
                .sum();
    }
}
