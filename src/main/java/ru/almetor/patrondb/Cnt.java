package ru.almetor.patrondb;

import java.io.Serializable;

/**
 * A saved connection: the server, where it is, who logs in, and an optional SSH tunnel. The id,
 * given at creation, keys the connection's saved queries in StoredSql.
 */
public class Cnt implements Serializable {

    /**
     * The SSH tunnel: the database is reached through localhost:nLocalPort.
     */
    public static class Ssh implements Serializable {
        public String strSshHost;
        public String strSshUser;
        public String strSshPassword;
        public int nSshPort = 22;
        public int nLocalPort = 5656;
    }

    private final long id = System.currentTimeMillis();
    private final Uses.SERVER server;
    private String name;
    private String hostname;
    private int port;
    private String user;
    private String password;
    private boolean keepPass;
    private String database;
    private String schema;
    public boolean useSSH;
    public Ssh ssh = new Ssh();

    public Cnt(Uses.SERVER server) {
        this.server = server;
        port = server == Uses.SERVER.MYSQL ? 3306 : 5432;
    }

    public long getId() {
        return id;
    }

    public Uses.SERVER getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isKeepPass() {
        return keepPass;
    }

    public void setKeepPass(boolean keepPass) {
        this.keepPass = keepPass;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * The schema, or "public" when none is set.
     */
    public String getPgSchemaDefault() {
        return schema == null || schema.isEmpty() ? "public" : schema;
    }

    /**
     * host:port/database
     */
    public String getUrlShort() {
        return hostname + ":" + port + "/" + database;
    }

    /**
     * The JDBC URL of the server, or of the tunnel's local end when useSSH is set.
     */
    public String getUrl() {
        return useSSH ? getUrlSSH() : getScheme() + getUrlShort();
    }

    public String getUrlSSH() {
        return getScheme() + "localhost:" + ssh.nLocalPort + "/" + database;
    }

    private String getScheme() {
        return server == Uses.SERVER.MYSQL ? "jdbc:mysql://" : "jdbc:postgresql://";
    }

    @Override
    public String toString() {
        return name + "\n" + Uses.SERVER_NAME.get(server) + " " + getUrlShort() + (useSSH ? " (SSH " + ssh.strSshHost + ")" : "");
    }
}
