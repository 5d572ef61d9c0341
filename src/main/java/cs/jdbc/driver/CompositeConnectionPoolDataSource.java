/*
 * Makes pooled connections from one URL through CompositeDriver, listens to each one's events, and
 * keeps them in a list guarded by this object's monitor. When a handle closes, connectionClosed
 * gives the pooled connection an expire time maxIdleTime seconds ahead and asks the shared expire
 * thread to wake this source at that time. expireCheck later drops and closes each connection past
 * its time. A connection error removes and closes the pooled connection at once.
 */
package cs.jdbc.driver;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Gives CompositePooledConnections for its URL. A pooled connection left without an open handle
 * for more than maxIdleTime seconds is closed by the ConnectionPoolExpireThread; 0 never closes it.
 */
public class CompositeConnectionPoolDataSource implements ConnectionPoolDataSource, ConnectionEventListener {

    /**
     * One thread, started when the class loads, serves every data source of this class.
     */
    private static final ConnectionPoolExpireThread expireThread = new ConnectionPoolExpireThread();
    static {
        expireThread.start();
    }

    private String url;
    private int maxIdleTime;
    private PrintWriter logWriter;
    private int loginTimeout;
    /**
     * Each pooled connection made here stays listed until a connection error or expiry removes it;
     * touch it only under this object's lock.
     */
    private final ArrayList<CompositePooledConnection> pooledConnections = new ArrayList<CompositePooledConnection>();

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    public int getMaxIdleTime() { return maxIdleTime; }
    public void setMaxIdleTime(int maxIdleTime) { this.maxIdleTime = maxIdleTime; }
    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter logWriter) { this.logWriter = logWriter; }
    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int loginTimeout) { this.loginTimeout = loginTimeout; }
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw CompositeConnection.unsupported();
    }

    /**
     * With no user or password in the info, both can come only from the URL.
     */
    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(null, null);
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null) info.setProperty("user", user);
        if (password != null) info.setProperty("password", password);
        Connection conn = new CompositeDriver().connect(url, info);
        // connect answers null for a URL it does not accept, reported here as 1902001 naming the
        // URL.
        if (conn == null)
            throw CompositeConnection.error("1902001", url, null);
        CompositePooledConnection pooled = new CompositePooledConnection(conn);
        // The listener is added before the connection is listed, so its close and error events
        // reach this source.
        pooled.addConnectionEventListener(this);
        synchronized (this) {
            pooledConnections.add(pooled);
        }
        return pooled;
    }

    public void connectionClosed(ConnectionEvent event) {
        // With maxIdleTime 0 or below nothing is scheduled and the expire time is left as it is;
        // expireCheck skips a time of 0.
        if (maxIdleTime <= 0)
            return;
        // The 1000L keeps the product in long: maxIdleTime 3000000 times an int 1000 would
        // overflow, while here it adds 3000000000 ms.
        long expireTime = System.currentTimeMillis() + maxIdleTime * 1000L;
        ((CompositePooledConnection) event.getSource()).setExpireTime(expireTime);
        // outside this object's lock: the thread holds its own monitor while it calls expireCheck
        expireThread.scheduleWakeup(this, expireTime);
    }

    public void connectionErrorOccurred(ConnectionEvent event) {
        CompositePooledConnection pooled = (CompositePooledConnection) event.getSource();
        synchronized (this) {
            // Removed under the lock but closed outside it, because close sends LOGOUT over the
            // network.
            pooledConnections.remove(pooled);
        }
        close(pooled);
    }

    /**
     * Closes and forgets each pooled connection whose expire time is set and has passed.
     * @return the earliest expire time still set, or 0 when none is
     */
    long expireCheck() {
        // Example: at now 1000 with expire times 0, 900 and 1200, 0 is skipped, 900 is removed and
        // closed, and 1200 is returned as next.
        ArrayList<CompositePooledConnection> expired = new ArrayList<CompositePooledConnection>();
        long next = 0;
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Iterator<CompositePooledConnection> iter = pooledConnections.iterator(); iter.hasNext(); ) {
                CompositePooledConnection pooled = iter.next();
                long expireTime = pooled.getExpireTime();
                if (expireTime == 0)
                    continue;
                if (expireTime <= now) {
                    iter.remove();
                    expired.add(pooled);
                } else if (next == 0 || expireTime < next) {
                    next = expireTime;
                }
            }
        }
        // Closing happens after the lock is released, so the network LOGOUT never holds up
        // getPooledConnection or the event methods.
        for (CompositePooledConnection pooled : expired)
            close(pooled);
        return next;
    }

    private static void close(CompositePooledConnection pooled) {
        try {
            pooled.close();
        } catch (SQLException ex) {
            // the connection is dropped whether or not its logout went through
        }
    }
}
