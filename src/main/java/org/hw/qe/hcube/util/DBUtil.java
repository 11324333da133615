/*
 * Classifies a SQL string as a read query by its leading keyword, and pulls out the word that
 * follows "from", using plain word checks with no parsing.
 */
package org.hw.qe.hcube.util;

public class DBUtil {

    public static boolean isSelectQuery(String query) {
        // Case-sensitive and anchored at index 0, so "Select ..." or text with leading spaces
        // gives false.
        return query.startsWith("select")
                || query.startsWith("with")
                || query.startsWith("SELECT")
                || query.startsWith("WITH");
    }

    public static String getTableName(String query) {
        String[] words = query.split("\\s+");

        int count = 0;
        for (String word : words) {
            if (word.equals("from")) {
                // For example, "select * from t1 where x" gives "t1"; uppercase "FROM" is never
                // matched.
                return words[count + 1].trim();
            }

            ++count;
        }
        return "";
    }
}
