/*
 * Three possible outcomes, with UNKNOWN for a result that is neither pass nor fail.
 */
package org.hw.qe.hcube.wfstatus;

public enum Status {
    PASS, FAIL, UNKNOWN
}
