/*
 * Marks an option group that can report its values as string key-value metrics.
 */
package org.hw.qe.hcube.commands.options;

import java.util.Map;

public interface HasMetrics {
    Map<String, String> getMetricsData();
}
