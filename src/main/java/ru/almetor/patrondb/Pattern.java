/*
 * Holds three fixed lists of SQL snippet builders that the UI offers through single-choice
 * ArrayAdapters: whole statements, name pieces (database, schema, table, field) and short words or
 * functions. Each entry is a Template whose toString is the label shown in a list and whose
 * getTemplate builds the text to insert from the chosen Table and Field, either of which may be
 * null. The lists are filled once in the static initializer, and every adapter call passes the
 * same list. Name quoting follows Uses.q, which MyConnection.setCnt sets to a backtick for MySQL
 * and to empty for other servers. Some entries also read the current connection's Cnt at the
 * moment they are called.
 */
package ru.almetor.patrondb;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Date;

public class Pattern {

    /**
     * Statement templates (SELECT, the JOINs, GROUP BY, ORDER BY, INSERT, UPDATE, DELETE, CREATE,
     * ALTER and DROP TABLE), shown by getPatterns in this order.
     */
    private static final ArrayList<Template> patterns;
    /**
     * Name-fragment templates that insert a database or schema prefix, a table or a field name,
     * shown by getTF.
     */
    private static final ArrayList<Template> tf;
    /**
     * Single-word templates (comma, and, or, current time, aggregates, null tests, MySQL status
     * statements), shown by getWords.
     */
    private static final ArrayList<Template> words;

    static {
        // Структуры
        patterns = new ArrayList<Template>() {{
            //select tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Selects only the chosen column when both table and field are given, e.g.
                    // "SELECT users.id FROM users". Otherwise it selects *, and a null table
                    // leaves FROM empty. The closing "1=1" gives WHERE a true condition, so
                    // further conditions can be appended with and.
                    return "\n" +
                            "SELECT \n" +
                            (field != null && table != null ? table.getName() + "." + field.getName() : "*") + "\n" +
                            "FROM \n" + (table == null ? "" : table.getName()) + "\n" +
                            "WHERE \n" +
                            "1=1 ";
                }

                @Override
                public String toString() {
                    return "SELECT";
                }
            });
            //join tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Puts the table after JOIN and, when a field is also chosen, table.field on
                    // the left side of ON. The right side after = is left for the user. A missing
                    // table or field is replaced by blanks.
                    return "\n" +
                            "JOIN " + (table == null ? " " : table.getName()) + " ON " + (field != null && table != null ? table.getName() + "." + field.getName() : "   ") + "= \n";
                }

                @Override
                public String toString() {
                    return "JOIN";
                }
            });
            //left join tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Builds the same text as the JOIN entry but with LEFT JOIN.
                    return "\n" +
                            "LEFT JOIN " + (table == null ? " " : table.getName()) + " ON " + (field != null && table != null ? table.getName() + "." + field.getName() : "   ") + "= \n";
                }

                @Override
                public String toString() {
                    return "LEFT JOIN";
                }
            });
            //right join tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Builds the same text as the JOIN entry but with RIGHT JOIN.
                    return "\n" +
                            "RIGHT JOIN " + (table == null ? " " : table.getName()) + " ON " + (field != null && table != null ? table.getName() + "." + field.getName() : "   ") + "= \n";
                }

                @Override
                public String toString() {
                    return "RIGHT JOIN";
                }
            });
            //group by tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Uses one table.field for both clauses, so users.city gives "GROUP BY
                    // users.city HAVING users.city= " with the compared value left to fill in.
                    return "\n" +
                            "GROUP BY " + (field != null && table != null ? table.getName() + "." + field.getName() : "   ") + " HAVING " + (field != null && table != null ? table.getName() + "." + field.getName() : "   ") + "= \n";
                }

                @Override
                public String toString() {
                    return "GROUP BY";
                }
            });
            //Order by tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Orders by the chosen column and writes DESC, which the user can change by
                    // hand.
                    return "\n" +
                            "ORDER BY " + (field != null && table != null ? table.getName() + "." + field.getName() : "   ") + "  DESC \n";
                }

                @Override
                public String toString() {
                    return "ORDER BY";
                }
            });
            //insert tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Fields collects the column list and values the matching placeholders, built
                    // in step over the table's fields in their stored order.
                    String fields = "";
                    String values = "";
                    // With no table both strings stay empty, which gives an empty "()" column list
                    // and an empty VALUES body.
                    if (table != null) {
                        String zpt = "";
                        for (Field fld : table.getFields()) {
                            // Types starting with varchar, char or text get their placeholder in
                            // single quotes, and any other type, such as int, gets a bare one. The
                            // prefix test is case-sensitive.
                            final String quote = (fld.getType().startsWith("varchar") || fld.getType().startsWith("char") || fld.getType().startsWith("text")) ? "'" : "";
                            fields += zpt + " " + Uses.q + fld.getName() + Uses.q;
                            // Each value is a <{name: }> placeholder to fill in. For fields id int
                            // and name varchar(45), with Uses.q a backtick, the strings become "
                            // `id`, \n `name`" and "  <{id: }>, \n  '<{name: }>'".
                            values += zpt + "  " + quote + "<{" + fld.getName() + ": }>" + quote;
                            // The separator is empty before the first field and a comma plus
                            // newline after it, so the lists never start with a comma.
                            zpt = ", \n";
                        }
                    }
                    return "\n" +
                            "INSERT INTO " + (table == null ? "   " : table.getName()) + "\n" +
                            "(" + fields + ") \n" +
                            "VALUES \n" +
                            "(\n" +
                            values + "\n" +
                            ")";
                }

                @Override
                public String toString() {
                    return "INSERT";
                }
            });
            //update tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Decides how the sample WHERE value is written: a text-like chosen field gets
                    // the literal 'text' after =, and any other field gets nothing after =.
                    final String quote = (field != null && (field.getType().startsWith("varchar") || field.getType().startsWith("char") || field.getType().startsWith("text"))) ? "'" : "";
                    String where_sets = "";
                    if (table != null) {
                        String zpt = "";
                        for (Field fld : table.getFields()) {
                            final String quote1 = (fld.getType().startsWith("varchar") || fld.getType().startsWith("char") || fld.getType().startsWith("text")) ? "'" : "";
                            // Each column of the table becomes a `name` = placeholder pair in SET.
                            // Its own type decides its quoting, by the same prefix test as in the
                            // INSERT entry.
                            where_sets += zpt + " " + Uses.q + fld.getName() + Uses.q + " = " + quote1 + "<{" + fld.getName() + ": }>" + quote1;
                            zpt = ", \n";
                        }
                    }
                    // The WHERE clause is the <{where_expression}> placeholder unless both table
                    // and field are chosen, in which case it reads table.field= plus the sample
                    // value, e.g. users.name= 'text' or users.id= with nothing after it.
                    return "\n" +
                            "UPDATE " + (table == null ? "   " : table.getName()) + "\n" +
                            "SET \n" +
                            where_sets + " \n" +
                            "WHERE \n" +
                            (field != null && table != null ? table.getName() + "." + field.getName() + "= " + quote + (quote.isEmpty() ? "" : "text") + quote : "<{where_expression}>");
                }

                @Override
                public String toString() {
                    return "UPDATE";
                }
            });
            //delete tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Builds the same quote rule and WHERE clause as the UPDATE entry, after
                    // DELETE FROM and the table name or a blank.
                    final String quote = (field != null && (field.getType().startsWith("varchar") || field.getType().startsWith("char") || field.getType().startsWith("text"))) ? "'" : "";
                    return "\n" +
                            "DELETE FROM " + (table == null ? "   " : table.getName()) + "\n" +
                            "WHERE " +
                            " \n " + (field != null && table != null ? table.getName() + "." + field.getName() + "= " + quote + (quote.isEmpty() ? "" : "text") + quote : "<{where_expression}>");
                }

                @Override
                public String toString() {
                    return "DELETE";
                }
            });
            //CREATE TABLE tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Picks the dialect from the current connection's server, so MyConnection must
                    // already hold a Cnt when this runs. Both branches build the same sample
                    // table; MySQL gets sized integer types and AUTO_INCREMENT, while PostgreSQL
                    // gets plain bigint and int.
                    switch (MyConnection.get().getCnt().getServer()) {
                        case MYSQL:
                            return "\n" +
                                    "CREATE TABLE " + Uses.q + "new_table" + Uses.q + "\n( \n" +
                                    Uses.q + "id" + Uses.q + " bigint(20) NOT NULL AUTO_INCREMENT,  \n \n" +
                                    Uses.q + "name" + Uses.q + " varchar(245) NOT NULL DEFAULT 'Unknown',  \n \n" +
                                    Uses.q + "state_in" + Uses.q + " int(11) NOT NULL DEFAULT '0',  \n \n" +
                                    Uses.q + "good_time" + Uses.q + " datetime DEFAULT NULL,  \n \n" +
                                    "PRIMARY KEY (" + Uses.q + "id" + Uses.q + ") \n" +
                                    ")";
                        case POSTGRES:
                            return "\n" +
                                    "CREATE TABLE " + Uses.q + "new_table" + Uses.q + "\n( \n" +
                                    Uses.q + "id" + Uses.q + " bigint NOT NULL,  \n \n" +
                                    Uses.q + "name" + Uses.q + " varchar(245) NOT NULL DEFAULT 'Unknown',  \n \n" +
                                    Uses.q + "state_in" + Uses.q + " int NOT NULL DEFAULT '0',  \n \n" +
                                    "good_time timestamp DEFAULT NULL,  \n \n" +
                                    "PRIMARY KEY (" + Uses.q + "id" + Uses.q + ") \n" +
                                    ")";
                        default:
                            throw new IllegalArgumentException("Unknown database");
                    }
                }

                @Override
                public String toString() {
                    return "CREATE TABLE";
                }
            });
            //ALTER TABLE tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Tbl stands in for the table name when no table is chosen.
                    final String tbl = "<table>";
                    // With a field chosen, the MySQL text is a CHANGE COLUMN that keeps the
                    // field's type. It writes DEFAULT NULL when the field's nullable value equals
                    // "yes" in any case, and otherwise NOT NULL with a sample default. PostgreSQL
                    // gets a RENAME COLUMN to new_name instead. Without a field, both dialects add
                    // a sample VARCHAR(45) column. The MySQL branch writes backticks directly
                    // rather than through Uses.q.
                    switch (MyConnection.get().getCnt().getServer()) {
                        case MYSQL:
                            return "\n" +
                                    "ALTER TABLE \n" +
                                    (table != null ? table.getName() : tbl) +
                                    (field != null ?
                                            "\nCHANGE COLUMN `" + (field == null ? "<column>" : field.getName()) + "`" +
                                                    "\n" + "`new_name` " + field.getType() + " " + (field.getNullable().equalsIgnoreCase("yes") ? "DEFAULT NULL" : "NOT NULL DEFAULT 'Def data'") + ""
                                            :
                                            "\n" +
                                                    "ADD COLUMN `new_column` VARCHAR(45) NOT NULL DEFAULT 'Def data'"
                                    );
                        case POSTGRES:
                            return "\n" +
                                    "ALTER TABLE \n" +
                                    (table != null ? table.getName() : tbl) +
                                    (field != null ?
                                            "\n" +
                                                    "RENAME COLUMN " + field.getName() + "\n" +
                                                    "TO \n" +
                                                    "new_name"
                                            :
                                            "\n" +
                                                    "ADD COLUMN new_column VARCHAR(45) NOT NULL DEFAULT 'Def data'"
                                    );
                        default:
                            throw new IllegalArgumentException("Unknown database");
                    }
                }

                @Override
                public String toString() {
                    return "ALTER TABLE";
                }
            });
            //DROP TABLE tempalte
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Wraps the table name, or the <table> placeholder, in Uses.q, so for MySQL a
                    // table orders gives "DROP TABLE `orders`".
                    return "\n" +
                            "DROP TABLE " + Uses.q + (table == null ? "<table>" : table.getName()) + Uses.q;
                }

                @Override
                public String toString() {
                    return "DROP TABLE";
                }
            });
        }};
        //Шаблоны
        tf = new ArrayList<Template>() {{
            // mysql database. -------------------------------------------------
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Reads the database name from the current connection's Cnt, quotes it with
                    // Uses.q and ends it with a dot, so a table name can follow.
                    return Uses.q + MyConnection.get().getCnt().getDatabase() + Uses.q + ".";
                }

                @Override
                public String toString() {
                    return "database.";
                }
            });
            // postgres schema. -------------------------------------------------
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Reads the schema from the current connection's Cnt and adds a dot, without
                    // quoting it.
                    return MyConnection.get().getCnt().getSchema() + ".";
                }

                @Override
                public String toString() {
                    return "schema.";
                }
            });
            // table. -------------------------------------------------
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Pads the table name with a space on each side so it can be dropped between
                    // words. A null table inserts nothing.
                    return table == null ? "" : " " + table.getName() + " ";
                }

                @Override
                public String toString() {
                    return "table";
                }
            });
            // to COLUMN. -------------------------------------------------
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Gives " name." so a column name can follow, or a lone dot when no table is
                    // chosen.
                    return table != null ? " " + table.getName() + "." : ".";
                }

                @Override
                public String toString() {
                    return "table.";
                }
            });
            // table.field. -------------------------------------------------
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // With a table the result is " table.field " or " table. " when no field is
                    // chosen. Without a table only a dot is returned, even if a field is set.
                    return table != null ? " " + table.getName() + "." + (field == null ? "" : field.getName()) + " " : ".";
                }

                @Override
                public String toString() {
                    return "table.field";
                }
            });
            // .field. -------------------------------------------------
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Gives a dot, the field name and a space, which completes a table prefix
                    // already typed. A null field leaves only the dot and the space.
                    return "." + (field == null ? "" : field.getName()) + " ";
                }

                @Override
                public String toString() {
                    return ".field";
                }
            });
            //fild name
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Gives the bare field name plus a space, or just the space when no field is
                    // chosen.
                    return (field == null ? "" : field.getName()) + " ";
                }

                @Override
                public String toString() {
                    return "field";
                }
            });
        }};
        words = new ArrayList<Template>() {{
            //комма
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // This entry and the and and or entries below ignore table and field and
                    // return a fixed word padded with spaces.
                    return ", ";
                }

                @Override
                public String toString() {
                    return ",";
                }
            });
            //and
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    return " and ";
                }

                @Override
                public String toString() {
                    return "and";
                }
            });
            //or
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    return " or ";
                }

                @Override
                public String toString() {
                    return "or";
                }
            });
            //now
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Inserts the device's current local time as a quoted literal in the
                    // yyyy-MM-dd HH:mm:ss pattern of Uses.format_date_time_mysql. It ignores table
                    // and field.
                    return "'" + Uses.format_date_time_mysql.format(new Date()) + "'";
                }

                @Override
                public String toString() {
                    return "Now";
                }
            });
            //max
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Aggregates over table.field when both are chosen, and otherwise leaves empty
                    // parentheses to fill in. The min and count entries work the same way.
                    return "max(" + ((table != null && field != null) ? table.getName() + "." + field.getName() : "") + ") ";
                }

                @Override
                public String toString() {
                    return "max";
                }
            });
            //min
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Builds the same text as the max entry, with min.
                    return "min(" + ((table != null && field != null) ? table.getName() + "." + field.getName() : "") + ") ";
                }

                @Override
                public String toString() {
                    return "min";
                }
            });
            //count
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Builds the same text as the max entry, with count.
                    return "count(" + ((table != null && field != null) ? table.getName() + "." + field.getName() : "") + ") ";
                }

                @Override
                public String toString() {
                    return "count";
                }
            });
            //column is null
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Without both a table and a field the condition starts with a blank where the
                    // column would go, giving "  is null ".
                    return ((table != null && field != null) ? table.getName() + "." + field.getName() : " ") + " is null ";
                }

                @Override
                public String toString() {
                    return "is null";
                }
            });
            //column is not null
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // Builds the same text as the is null entry, with is not null.
                    return ((table != null && field != null) ? table.getName() + "." + field.getName() : " ") + " is not null ";
                }

                @Override
                public String toString() {
                    return "is not null";
                }
            });
            //show triggers mysql
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    // This entry and the two below ignore table and field and return a complete
                    // MySQL SHOW statement ending in a semicolon.
                    return "show triggers;";
                }

                @Override
                public String toString() {
                    return "show triggers";
                }
            });
            //show procedures mysql
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    return "show procedure status;";
                }

                @Override
                public String toString() {
                    return "show procedures";
                }
            });
            //show function mysql
            add(new Template() {
                @Override
                public String getTemplate(Table table, Field field) {
                    return "show function status;";
                }

                @Override
                public String toString() {
                    return "show functions";
                }
            });
        }};
    }

    /**
     * Implementations build their text from a Table and a Field, and must accept null for either
     * one. Their toString gives the label shown in the lists.
     */
    public interface Template {
        public String getTemplate(Table table, Field field);
    }

    /**
     * Builds a new adapter over the shared statement list on each call. Each row shows the entry's
     * toString in Android's single-choice dialog row layout.
     */
    public static ArrayAdapter<Template> getPatterns(Context ctx) {
        return new ArrayAdapter<Template>(ctx, android.R.layout.select_dialog_singlechoice, patterns);
    }

    /**
     * Builds a new adapter over the shared name-fragment list in the same row layout.
     */
    public static ArrayAdapter<Template> getTF(Context ctx) {
        return new ArrayAdapter<Template>(ctx, android.R.layout.select_dialog_singlechoice, tf);
    }

    /**
     * Builds a new adapter over the shared word list in the same row layout.
     */
    public static ArrayAdapter<Template> getWords(Context ctx) {
        return new ArrayAdapter<Template>(ctx, android.R.layout.select_dialog_singlechoice, words);
    }
}
