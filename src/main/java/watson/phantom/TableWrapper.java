/*
 * Holds the bot's dbquery JSON answer as Gson fills it: a table with a list of results, each a key
 * and value string. There are no setters, and a field that is absent from the JSON stays null.
 */
package watson.phantom;

import java.util.List;

/**
 * The bot's dbquery answer, filled by Gson: {"table":{"results":[{"key":"...","value":"..."}]}}.
 */
public class TableWrapper {

    private Table table;

    public Table getTable() {
        return table;
    }

    public static class Table {

        private List<Result> results;

        public List<Result> getResults() {
            return results;
        }
    }

    public static class Result {

        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
