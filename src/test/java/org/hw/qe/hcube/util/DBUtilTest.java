/*
 * Pins the string checks in DBUtil: which queries count as selects, and how a table name is taken
 * from a query.
 */
package org.hw.qe.hcube.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DBUtilTest {
    @Test
    void selectAndWithInLowerOrUpperCaseAreSelects() {
        for (String query : new String[]{"select 1", "SELECT 1", "with t as (select 1) select * from t", "WITH t AS (SELECT 1) SELECT * FROM t"}) {
            assertTrue(DBUtil.isSelectQuery(query), query);
        }
        // Only all-lowercase or all-uppercase select and with prefixes match; mixed case and a
        // leading newline do not.
        for (String query : new String[]{"insert into t select 1", "Select 1", "\nselect 1"}) {
            assertFalse(DBUtil.isSelectQuery(query), query);
        }
    }

    @Test
    void tableNameIsTheWordAfterLowercaseFrom() {
        assertEquals("db.t1", DBUtil.getTableName("select *\n  from   db.t1 where id = 1"));
        // Whitespace around a lowercase from is skipped, but an uppercase FROM is not found, which
        // gives an empty string.
        assertEquals("", DBUtil.getTableName("SELECT * FROM t1"));
    }
}
