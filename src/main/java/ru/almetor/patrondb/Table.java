/*
 * Describes a table or view by its name and its fields. It keeps the fields both in the order they
 * were added and in a map indexed by name.
 */
package ru.almetor.patrondb;

import java.util.HashMap;
import java.util.LinkedList;

public class Table {
    private final LinkedList<Field> fields = new LinkedList<>();
    private final HashMap<String, Field> fieldsByName = new HashMap<>();
    private String name = "";
    private boolean view = false;

    public Table() {
    }

    public Table(String name, boolean view) {
        this.name = name;
        this.view = view;
    }

    /**
     * A second field with the same name is kept in the ordered list but replaces the first one in
     * the name index.
     */
    public void addField(Field f) {
        fields.add(f);
        fieldsByName.put(f.getName(), f);
    }

    public Field getFieldByName(String fName) {
        return fieldsByName.get(fName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LinkedList<Field> getFields() {
        return fields;
    }

    public boolean isView() {
        return view;
    }

    @Override
    public String toString() {
        // Builds a label from the name, "view " for views, the field count and the app's fields
        // string resource, so the label follows the app's language.
        return name + "(" + (view ? "view " : "") + fields.size() + " " + AppContext.get().getApplicationContext().getString(R.string.fields) + ")";
    }
}
