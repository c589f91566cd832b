/*
 * Holds the description of one column as six strings that are set at construction and never
 * change; toString gives "name type", for example "id int(11)", which is the text the table list
 * shows for a field.
 */
package ru.almetor.patrondb;

/**
 * A column of a table or view as the server describes it.
 */
public class Field {
    private final String name;
    private final String type;
    private final String key;
    private final String nullable;
    private final String extra;
    private final String comment;

    public Field(String name, String type, String key, String nullable, String extra, String comment) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.nullable = nullable;
        this.extra = extra;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name + " " + type;
    }
}
