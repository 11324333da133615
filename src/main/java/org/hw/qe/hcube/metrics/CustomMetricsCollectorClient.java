/*
 * Buffers metric entries in one process-wide enum singleton and writes them out as a single JSON
 * array. Each add call wraps the caller's fields under "data", plus "component" for addComponent,
 * then stamps the entry with an ISO offset timestamp and host metadata. flush serializes the
 * buffered entries through a Writer and then drops only the entries it wrote, so entries added
 * meanwhile stay for the next flush.
 */
package org.hw.qe.hcube.metrics;

import com.google.common.collect.ImmutableMap;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hw.qe.hcube.metrics.writers.Writer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CustomMetricsCollectorClient {
    INSTANCE;
    public static CustomMetricsCollectorClient getInstance(){
        return CustomMetricsCollectorClient.INSTANCE;
    }
    private static final Logger log = LoggerFactory.getLogger(CustomMetricsCollectorClient.class);
    /**
     * Null values are written as JSON null rather than dropped.
     */
    private static final Gson GSON = new GsonBuilder()
            .enableComplexMapKeySerialization()
            .serializeNulls()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
    /**
     * Copy-on-write so that listener threads can append while flush copies and trims the list
     * without locking.
     */
    private List<Map<String, Object>> metrics = new CopyOnWriteArrayList<>();
    public CustomMetricsCollectorClient add(Map<String, Object> fields) {
        return add(fields, ZonedDateTime.now());
    }

    public CustomMetricsCollectorClient add(Map<String, Object> fields, ZonedDateTime time) {
        // ImmutableMap.of rejects null values, so a null fields map throws NullPointerException
        // here.
        createEntry(ImmutableMap.of("data", fields), time);
        return this;
    }

    public CustomMetricsCollectorClient addComponent(String component, Map<String, Object> fields) {
        return addComponent(component, fields, ZonedDateTime.now());
    }

    public CustomMetricsCollectorClient addComponent(String component, Map<String, Object> fields, ZonedDateTime time) {
        createEntry(ImmutableMap.of("component", component, "data", fields), time);
        return this;
    }

    public void flush(Writer writer, String folder, String filename) {
        log.info("Flushing metrics: " + folder + filename);
        if (metrics.isEmpty()) {
            return;
        }
        // Serializes a snapshot and then removes just those entries, so entries that listener
        // threads add in between stay for the next flush.
        List<Map<String, Object>> flushed = new ArrayList<>(metrics);
        String metricsContent = GSON.toJson(flushed);
        try {
            // Folder and filename are joined with no separator, so folder must end with one;
            // getBytes uses the platform default charset.
            writer.write(folder + filename, metricsContent.getBytes());
            // Entries are only ever appended at the end, so the first flushed.size() items are
            // exactly those just serialized. On an IOException this line is skipped and they are
            // retried at the next flush.
            metrics.subList(0, flushed.size()).clear();
        } catch (IOException e) {
            log.error("Error occurred while writing metrics", e);
        }
    }

    private void createEntry(Map<String, Object> fields, ZonedDateTime time) {
        // The builder throws on duplicate keys; the callers only pass "data" and "component",
        // which never clash with "timestamp" or "metadata".
        metrics.add(ImmutableMap.<String, Object>builder()
                .putAll(fields)
                .put("timestamp", time.toOffsetDateTime().toString())
                .put("metadata", getMetadata())
                .build());
    }

    /**
     * Runs once per entry, so the host name is looked up on every add. If the lookup fails, "host"
     * is an empty map rather than the entry being lost.
     */
    private Map<String, Object> getMetadata() {
        ImmutableMap.Builder<String, Object> metadata = ImmutableMap.builder();
        ImmutableMap.Builder<String, String> host = ImmutableMap.builder();
        try {
            host.put("name", InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            log.error("Cannot determine hostname", e);
        }
        metadata.put("host", host.build());
        return metadata.build();
    }
}
