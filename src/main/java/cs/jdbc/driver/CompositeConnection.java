/*
 * Holds one logged-in session with the server over a plain socket. The constructor connects to the
 * host and port from DriverOptions and sends LOGIN at once, so a constructed object is either
 * logged in or has thrown. Every exchange goes through request, which writes the strings, flushes
 * and reads the answer under this object's monitor, so replies cannot be mixed between threads.
 * failed turns a broken round trip into an SQLException and also tells the owning
 * CompositePooledConnection once setPooledConnection has linked one. After login only isValid and
 * close talk to the server; the statement, transaction and metadata methods throw
 * SQLFeatureNotSupportedException.
 */
package cs.jdbc.driver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection logged in at the server. Requests and answers are strings written with writeUTF:
 * LOGIN with user, password, domain, dataSource and sessionToken, PING and LOGOUT; the server
 * answers "OK", or "ERROR" and the reason.
 */
public class CompositeConnection implements Connection {

    /**
     * Kept whole so getOptions can hand the settings used for this login back to package code.
     */
    private final DriverOptions options;
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Null until setPooledConnection links an owner; while it is null, failed only builds the
     * exception.
     */
    private CompositePooledConnection pooledConnection;
    /**
     * Set by a refused login or by close; once true, isValid answers false without any network
     * call and close does nothing.
     */
    private boolean closed;

    public CompositeConnection(DriverOptions options) throws SQLException {
        this.options = options;
        String reason;
        try {
            // A refused connection or an unknown host comes out as IOException and so as error
            // 1902010 below, naming host:port and the exception text.
            socket = new Socket(options.getHost(), options.getPort());
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The five fields follow the LOGIN keyword in a fixed order; a null field such as a
            // missing session token goes out as an empty string, so six strings always go out.
            reason = request("LOGIN", options.getUser(), options.getPassword(), options.getDomain(),
                options.getDataSource(), options.getSessionToken());
        } catch (IOException ex) {
            throw error("1902010", options.getHost() + ":" + options.getPort() + " (" + ex + ")", ex);
        }
        // A non-null reason means the answer was not OK; the socket is closed before throwing, so
        // a refused login leaves no socket open.
        if (reason != null) {
            closed = true;
            try { socket.close(); } catch (IOException ex) { /* already refused */ }
            throw error("1902011", reason, null);
        }
    }

    /** Sends the strings, null as "", and gives null for "OK" or else the server's reason. */
    private synchronized String request(String... strings) throws IOException {
        // writeUTF sends a two-byte length and then modified UTF-8 bytes, so a single string
        // longer than 65535 encoded bytes makes it throw UTFDataFormatException, an IOException.
        for (String s : strings)
            out.writeUTF(s == null ? "" : s);
        // Without the flush the request could sit in the BufferedOutputStream while readUTF blocks
        // for an answer that cannot come.
        out.flush();
        // OK is the whole answer; any other first string is followed by a second one, the reason,
        // which is read here too so the stream stays aligned for the next request.
        return in.readUTF().equals("OK") ? null : in.readUTF();
    }

    /** A failed round trip, told to the pooled connection that owns this connection. */
    private SQLException failed(IOException ex) {
        // Code 1902012 carries the exception text as its parameter.
        SQLException sqlEx = error("1902012", ex.toString(), ex);
        // The pooled connection hears of the failure before the caller gets the exception back to
        // throw or to swallow.
        if (pooledConnection != null)
            pooledConnection.connectionErrorOccurred(sqlEx);
        return sqlEx;
    }

    /** An SQLException built as CompositeDriver builds its own. */
    static SQLException error(String key, String param, Throwable cause) {
        // The vendor code is the key read as a number, so key 1902011 gives getErrorCode 1902011;
        // a key that is not all digits would throw NumberFormatException. SQLState is always
        // empty.
        return new SQLException(CompositeDriver.msg(key, param), "", Integer.parseInt(key), cause);
    }

    static SQLFeatureNotSupportedException unsupported() {
        // Same pattern as error, fixed to key 1902014 with no parameter.
        return new SQLFeatureNotSupportedException(CompositeDriver.msg("1902014"), "", 1902014);
    }

    DriverOptions getOptions() { return options; }

    void setPooledConnection(CompositePooledConnection pooledConnection) { this.pooledConnection = pooledConnection; }

    public boolean isValid(int timeout) throws SQLException {
        if (closed)
            return false;
        try {
            // Seconds become milliseconds, so 5 gives 5000, and 0 means no timeout for the socket.
            // The setting stays on the socket and so also bounds later reads, such as the answer
            // to LOGOUT in close.
            socket.setSoTimeout(timeout * 1000);
            // An ERROR answer gives false without an exception; only a failed or timed-out round
            // trip reaches failed below.
            return request("PING") == null;
        } catch (IOException ex) {
            // The failure is reported to the pooled connection but swallowed here, because isValid
            // answers with false rather than throwing.
            failed(ex);
            return false;
        }
    }

    public synchronized void close() throws SQLException {
        if (closed)
            return;
        // Marked closed before LOGOUT is sent, so a second call returns at once even when this
        // logout fails.
        closed = true;
        try {
            request("LOGOUT");
        } catch (IOException ex) {
            // A failed LOGOUT is thrown to the caller, but the finally block still closes the
            // socket before the exception leaves.
            throw failed(ex);
        } finally {
            try { socket.close(); } catch (IOException ex) { /* closing anyway */ }
        }
    }

    public boolean isClosed() { return closed; }
    public SQLWarning getWarnings() { return null; }
    public void clearWarnings() { }
    /**
     * Only CompositeConnection and its supertypes, such as Connection and Wrapper, match.
     */
    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (isWrapperFor(iface)) return iface.cast(this);
        throw unsupported();
    }

    // Statements, metadata, transactions and LOBs are not part of this driver.
    public Statement createStatement() throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql) throws SQLException { throw unsupported(); }
    public String nativeSQL(String sql) throws SQLException { throw unsupported(); }
    public void setAutoCommit(boolean autoCommit) throws SQLException { throw unsupported(); }
    public boolean getAutoCommit() throws SQLException { throw unsupported(); }
    public void commit() throws SQLException { throw unsupported(); }
    public void rollback() throws SQLException { throw unsupported(); }
    public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    public void setReadOnly(boolean readOnly) throws SQLException { throw unsupported(); }
    public boolean isReadOnly() throws SQLException { throw unsupported(); }
    public void setCatalog(String catalog) throws SQLException { throw unsupported(); }
    public String getCatalog() throws SQLException { throw unsupported(); }
    public void setTransactionIsolation(int level) throws SQLException { throw unsupported(); }
    public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    public Statement createStatement(int type, int concurrency) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
    public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
    public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    /**
     * setClientInfo may only throw SQLClientInfoException, so a bare one is thrown here instead of
     * unsupported.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public String getClientInfo(String name) throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
    public void setSchema(String schema) throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public void abort(Executor executor) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
}
