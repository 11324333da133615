/*
 * Groups the option sets shared by the query commands, which picocli fills in as mixins. Only the
 * meta options are offered as a metrics source here.
 */
package org.hw.qe.hcube.commands;

import com.google.common.collect.ImmutableList;

import java.util.List;

import lombok.Data;

import org.hw.qe.hcube.commands.options.HasMetrics;
import org.hw.qe.hcube.commands.options.MetaOptions;
import org.hw.qe.hcube.commands.options.MetricsOptions;

import picocli.CommandLine;

@Data
public class BaseExecuteQueryCommand {
    @CommandLine.Mixin
    MetaOptions metaOptions;
    @CommandLine.Mixin
    MetricsOptions metricOptions;

    /**
     * Metrics options are left out because they do not implement HasMetrics. ExecuteQueryCommand
     * appends its own query options after this list.
     */
    public List<HasMetrics> getOptionMetrics() {
        return ImmutableList.of(metaOptions);
    }
}
