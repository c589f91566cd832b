package ru.almetor.patrondb;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Tables and views of one database, by name, in the order loaded.
 */
public class Db {
    private final String name;
    private final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();

    public Db(String name) {
        this.name = name;
    }

    public void addTable(Table table) {
        tables.put(table.getName(), table);
    }

    public LinkedHashMap<String, Table> getTables() {
        return tables;
    }

    public ArrayList<Table> getTableList() {
        return new ArrayList<>(tables.values());
    }
}
