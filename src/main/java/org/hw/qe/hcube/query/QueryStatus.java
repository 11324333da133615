/*
 * Lombok generates accessors, equals, hashCode, toString and a constructor taking the fields in
 * declared order.
 */
package org.hw.qe.hcube.query;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class QueryStatus {
    int statusCode;
    String message;
    Map<String, Map<String, String>> executionPlans;
    Map<String, Map<String, Object>> executionTime;

    public boolean hasFailed() {
        // Only status code 1 counts as failed; any other code, including other nonzero values,
        // reports false.
        return statusCode == 1;
    }
}
