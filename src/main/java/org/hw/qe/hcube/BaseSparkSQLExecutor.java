/*
 * Holds the Hadoop configuration that Spark SQL executors share. The constructor builds it once,
 * with the given default filesystem and Kerberos authentication, before any subclass code runs.
 * Both reading query files and building an HDFS metrics writer then use it. Subclasses supply
 * execute.
 */
package org.hw.qe.hcube;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.hw.qe.hcube.commands.options.MetricsOptions;
import org.hw.qe.hcube.commands.options.QueryOptions;
import org.hw.qe.hcube.exception.SparkSQLExecutorException;
import org.hw.qe.hcube.metrics.writers.HdfsWriter;
import org.hw.qe.hcube.metrics.writers.LocalFilesystemWriter;
import org.hw.qe.hcube.metrics.writers.Writer;
import org.hw.qe.hcube.query.QueryStatus;
import org.hw.qe.hcube.util.HDFSUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSparkSQLExecutor {
    private static final Logger log = LoggerFactory.getLogger(BaseSparkSQLExecutor.class);

    private Configuration configuration;

    public BaseSparkSQLExecutor(String hdfsDefaultFs) throws SparkSQLExecutorException {
        initConfig(hdfsDefaultFs);
    }

    public abstract QueryStatus execute(QueryOptions queryOptions);

    /**
     * Reads the whole query file through HDFSUtil with this executor's configuration, so the file
     * is looked up with the default filesystem set in initConfig.
     */
    protected String[] getQuery(String queryLocation) throws IOException {
        String fileContent = HDFSUtil.getFile(configuration, queryLocation);
        // Splits on every ";", so one file can hold several statements; each piece is returned and
        // run as its own statement, in file order. White space after the last ";" is no statement.
        return fileContent.stripTrailing().split(";");
    }

    private void initConfig(String hdfsDefaultFs) {
        configuration = new Configuration();
        configuration.set("fs.defaultFS", hdfsDefaultFs);
        configuration.set("hadoop.security.authentication", "Kerberos");
    }

    /**
     * Only the HDFS value gets a writer bound to this configuration; every other filesystem value
     * falls through to the local writer.
     */
    protected Writer getMetricsWriterStrategy(MetricsOptions.MetricsFilesystem metricsFilesystem) throws IOException {
        switch (metricsFilesystem) {
            case HDFS:
                return new HdfsWriter(configuration);
            default:
                return new LocalFilesystemWriter();
        }
    }
}
