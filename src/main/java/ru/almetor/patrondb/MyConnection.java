package ru.almetor.patrondb;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Holds the single active connection's state: JDBC connection, last result set, optional SSH
 * session, paging offset and recent queries. close() resets it so the same instance can serve the
 * next connection.
 */
public class MyConnection {
    private Connection connection;
    private ResultSet resultSet;
    private Cnt cnt;
    private Db db;
    private int offset;

    private Session SSHsession = null;

    /**
     * Points jsch at the app's file of known hosts and gives the StrictHostKeyChecking value for
     * the SSH host: "no" while the file holds no key of the host, so that its first key is taken
     * and kept, then "yes", so that a key other than the kept one is refused.
     */
    public static String hostKeyChecking(JSch jsch, String host, int port) throws JSchException {
        final File knownHosts = new File(AppContext.get().getFilesDir(), Uses.KNOWN_HOSTS_FILE);
        try {
            // JSch writes a newly taken key only into a file that exists
            knownHosts.createNewFile();
        } catch (IOException e) {
            throw new JSchException(e.getMessage(), e);
        }
        jsch.setKnownHosts(knownHosts.getPath());
        // JSch's name for the host: "[host]:port" unless the port is 22
        return jsch.getHostKeyRepository().getHostKey(port == 22 ? host : "[" + host + "]:" + port, null).length == 0 ? "no" : "yes";
    }

    /**
     * Puts schema first on a PostgreSQL connection's search path, before public. A failure closes
     * con.
     */
    public static void setSearchPath(Connection con, String schema) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT set_config('search_path', ?, false)")) {
            ps.setString(1, schema + ", public");
            ps.execute();
        } catch (SQLException e) {
            con.close();
            throw e;
        }
    }

    public Session getSSHsession() {
        return SSHsession;
    }

    public void setSSHsession(Session SSHsession) {
        this.SSHsession = SSHsession;
    }

    private String sql;

    private LinkedList<StoredSql.Sql> history = new LinkedList<>();

    private MyConnection() {
    }

    /**
     * Holder idiom. The instance is created on the first get(), and the JVM's class initialisation
     * makes that creation thread-safe.
     */
    private static class MyConnectionHolder {
        private static MyConnection ourInstance = new MyConnection();
    }

    public static MyConnection get() {
        return MyConnection.MyConnectionHolder.ourInstance;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Db getDb() {
        return db;
    }

    public void setDb(Db db) {
        this.db = db;
    }

    public Cnt getCnt() {
        return cnt;
    }

    public void setCnt(Cnt cnt) {
        // Side effect: sets the global identifier quote to a backtick for MySQL and to an empty
        // string otherwise. Set the connection before building any template text. cnt must not be
        // null.
        Uses.q = cnt.getServer() == Uses.SERVER.MYSQL ? "`" : "";
        this.cnt = cnt;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Returns the offset of the next or previous page, never below zero. With FETCH_LIMIT 100:
     * offset 150 gives 250 or 50, and offset 50 gives 150 or 0.
     */
    public int getOtherOffset(boolean next) {
        if (next)
            return offset + Uses.FETCH_LIMIT;
        else
            return offset - Uses.FETCH_LIMIT < 0 ? 0 : offset - Uses.FETCH_LIMIT;
    }

    /**
     * Each resource is closed in its own try, so a failure on the connection still lets the result
     * set and SSH session close. The fields are reset either way.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed())
                connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (resultSet != null && !resultSet.isClosed())
                resultSet.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (SSHsession != null && SSHsession.isConnected())
            SSHsession.disconnect();

        offset = 0;
        sql = null;

        connection = null;
        resultSet = null;
        SSHsession = null;
        db = null;
    }

    public LinkedList<StoredSql.Sql> getHistory() {
        return history;
    }

    /**
     * Newest first, capped at 32 entries. Adding a 33rd drops the oldest.
     */
    public void addHistory(StoredSql.Sql sql) {
        history.addFirst(sql);
        if (history.size() > 32)
            history.removeLast();
    }
}
