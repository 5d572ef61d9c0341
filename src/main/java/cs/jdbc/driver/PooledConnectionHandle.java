/*
 * Wraps a CompositeConnection for one user of a CompositePooledConnection. Every Connection method
 * goes through conn(), which refuses once this handle is closed and otherwise forwards to the
 * physical connection. Closing sets only the handle's flag and calls pooled.connectionClosed, so
 * the socket and its login stay open for the next handle. The handle keeps no state of its own
 * besides the closed flag.
 */
package cs.jdbc.driver;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A handle that CompositePooledConnection.getConnection gives out over its physical connection.
 * Closing the handle leaves the physical connection open and tells the pooled connection.
 */
class PooledConnectionHandle implements Connection {

    /**
     * The owner, told when this handle closes.
     */
    private final CompositePooledConnection pooled;
    /**
     * Shared with the owner; this handle never closes it.
     */
    private final CompositeConnection conn;
    /**
     * Applies to this handle only; the physical connection has its own flag, which isClosed also
     * reads.
     */
    private boolean closed;

    PooledConnectionHandle(CompositePooledConnection pooled, CompositeConnection conn) {
        this.pooled = pooled;
        this.conn = conn;
        // in use: the pooled connection does not expire while a handle is open
        pooled.setExpireTime(0);
    }

    /** The physical connection, while this handle is open. */
    private CompositeConnection conn() throws SQLException {
        // Error 1902013 has no parameter; every forwarding method except the setClientInfo pair
        // checks here first.
        if (closed)
            throw CompositeConnection.error("1902013", null, null);
        return conn;
    }

    public void close() {
        // Only the flag is set under the lock, so of two racing closes exactly one gets through to
        // connectionClosed, and that call runs without holding this handle's monitor.
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        // The owner is told once per handle, however many times close is called.
        pooled.connectionClosed();
    }

    /**
     * True after this handle's close, and also when the physical connection itself has been closed
     * while this handle is still open.
     */
    public boolean isClosed() { return closed || conn.isClosed(); }

    /**
     * The physical connection answers false once closed, but a closed handle throws 1902013 here
     * instead.
     */
    public boolean isValid(int timeout) throws SQLException { return conn().isValid(timeout); }
    public SQLWarning getWarnings() throws SQLException { return conn().getWarnings(); }
    public void clearWarnings() throws SQLException { conn().clearWarnings(); }
    /**
     * Both wrapper methods ask the physical connection, so unwrap(Connection.class) returns the
     * CompositeConnection rather than this handle, and isWrapperFor(PooledConnectionHandle.class)
     * is false.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return conn().isWrapperFor(iface); }
    public <T> T unwrap(Class<T> iface) throws SQLException { return conn().unwrap(iface); }
    /**
     * The physical connection throws unsupported for these, so an open handle gives error 1902014
     * and a closed one 1902013.
     */
    public Statement createStatement() throws SQLException { return conn().createStatement(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { return conn().prepareStatement(sql); }
    public CallableStatement prepareCall(String sql) throws SQLException { return conn().prepareCall(sql); }
    public String nativeSQL(String sql) throws SQLException { return conn().nativeSQL(sql); }
    public void setAutoCommit(boolean autoCommit) throws SQLException { conn().setAutoCommit(autoCommit); }
    public boolean getAutoCommit() throws SQLException { return conn().getAutoCommit(); }
    public void commit() throws SQLException { conn().commit(); }
    public void rollback() throws SQLException { conn().rollback(); }
    public DatabaseMetaData getMetaData() throws SQLException { return conn().getMetaData(); }
    public void setReadOnly(boolean readOnly) throws SQLException { conn().setReadOnly(readOnly); }
    public boolean isReadOnly() throws SQLException { return conn().isReadOnly(); }
    public void setCatalog(String catalog) throws SQLException { conn().setCatalog(catalog); }
    public String getCatalog() throws SQLException { return conn().getCatalog(); }
    public void setTransactionIsolation(int level) throws SQLException { conn().setTransactionIsolation(level); }
    public int getTransactionIsolation() throws SQLException { return conn().getTransactionIsolation(); }
    public Statement createStatement(int type, int concurrency) throws SQLException { return conn().createStatement(type, concurrency); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return conn().prepareStatement(sql, type, concurrency); }
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return conn().prepareCall(sql, type, concurrency); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return conn().getTypeMap(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { conn().setTypeMap(map); }
    public void setHoldability(int holdability) throws SQLException { conn().setHoldability(holdability); }
    public int getHoldability() throws SQLException { return conn().getHoldability(); }
    public Savepoint setSavepoint() throws SQLException { return conn().setSavepoint(); }
    public Savepoint setSavepoint(String name) throws SQLException { return conn().setSavepoint(name); }
    public void rollback(Savepoint savepoint) throws SQLException { conn().rollback(savepoint); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { conn().releaseSavepoint(savepoint); }
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { return conn().createStatement(type, concurrency, holdability); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { return conn().prepareStatement(sql, type, concurrency, holdability); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { return conn().prepareCall(sql, type, concurrency, holdability); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return conn().prepareStatement(sql, autoGeneratedKeys); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return conn().prepareStatement(sql, columnIndexes); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return conn().prepareStatement(sql, columnNames); }
    public Clob createClob() throws SQLException { return conn().createClob(); }
    public Blob createBlob() throws SQLException { return conn().createBlob(); }
    public NClob createNClob() throws SQLException { return conn().createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return conn().createSQLXML(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // These setters may only throw SQLClientInfoException, so they test the flag themselves
        // instead of calling conn(); the failed-properties map is null.
        if (closed) throw new SQLClientInfoException(CompositeDriver.msg("1902013"), null);
        // Reached only while the handle is open, where the physical connection throws a bare
        // SQLClientInfoException.
        conn.setClientInfo(name, value);
    }
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        if (closed) throw new SQLClientInfoException(CompositeDriver.msg("1902013"), null);
        conn.setClientInfo(properties);
    }
    public String getClientInfo(String name) throws SQLException { return conn().getClientInfo(name); }
    public Properties getClientInfo() throws SQLException { return conn().getClientInfo(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return conn().createArrayOf(typeName, elements); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return conn().createStruct(typeName, attributes); }
    public void setSchema(String schema) throws SQLException { conn().setSchema(schema); }
    public String getSchema() throws SQLException { return conn().getSchema(); }
    public void abort(Executor executor) throws SQLException { conn().abort(executor); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { conn().setNetworkTimeout(executor, milliseconds); }
    public int getNetworkTimeout() throws SQLException { return conn().getNetworkTimeout(); }
}
