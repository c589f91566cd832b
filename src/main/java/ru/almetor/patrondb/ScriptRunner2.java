package ru.almetor.patrondb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a script statement by statement. Statements end with the delimiter, ";" at first; a line
 * "DELIMITER x", in any case, changes it, as in the MySQL client, and is not sent to the server.
 * Lines starting with "--" are passed over. The first failing statement stops the script.
 */
public class ScriptRunner2 {
    private final Connection connection;

    public ScriptRunner2(Connection connection) {
        this.connection = connection;
    }

    public void runScript(Reader reader) throws IOException, SQLException {
        final BufferedReader lineReader = new BufferedReader(reader);
        String delimiter = ";";
        StringBuilder command = new StringBuilder();
        String line;
        while ((line = lineReader.readLine()) != null) {
            final String trimmed = line.trim();
            if (trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.toLowerCase().startsWith("delimiter ")) {
                delimiter = trimmed.substring("delimiter ".length()).trim();
                continue;
            }
            command.append(line).append("\n");
            int end;
            while ((end = command.indexOf(delimiter)) != -1) {
                execute(command.substring(0, end));
                command.delete(0, end + delimiter.length());
            }
        }
        execute(command.toString());
    }

    private void execute(String sql) throws SQLException {
        if (sql.trim().isEmpty()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
