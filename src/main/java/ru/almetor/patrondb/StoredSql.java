/*
 * Keeps saved queries, each a titled SQL text, in lists grouped under a Long key. The class and
 * its entries implement Serializable, so the whole map can be serialized as one object.
 */
package ru.almetor.patrondb;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

public class StoredSql implements Serializable {

    private HashMap<Long, LinkedList<Sql>> sqls = new HashMap();

    public HashMap<Long, LinkedList<Sql>> getSqls() {
        return sqls;
    }

    public void setSqls(HashMap<Long, LinkedList<Sql>> sqls) {
        this.sqls = sqls;
    }

    /**
     * One saved query. Its toString returns the title, so a list of these shows titles only.
     */
    public static class Sql implements Serializable {

        private String title;
        private String sql;

        public Sql(String title, String sql) {
            this.title = title;
            this.sql = sql;
        }

        public Sql() {
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Returns the list stored under id. On the first request for an id it creates an empty list
     * and stores it, so anything a caller adds to the returned list is kept in the map.
     */
    public LinkedList<Sql> getStoredList(Long id) {
        LinkedList<Sql> stored_sql_list = sqls.get(id);
        if (stored_sql_list == null) {
            stored_sql_list = new LinkedList();
            sqls.put(id, stored_sql_list);
        }
        return stored_sql_list;
    }
}
