/*
 * Wraps one physical connection for a pool. getConnection hands out PooledConnectionHandle objects
 * over that same connection, and the connection reports back through connectionClosed and
 * connectionErrorOccurred, which forward events to the registered listeners. The first error is
 * latched in poolEx. After that, getConnection rethrows it, and listener changes and close events
 * are ignored. Listeners are copied to an array under this object's monitor and called after it is
 * released. An expire time is held for package code to read and set.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection wrapping a CompositeConnection.
 *
 */
public class CompositePooledConnection implements PooledConnection, JdbcMessageKeys
{
    private java.sql.Connection connection;
    
    private ArrayList listeners;
    private SQLException poolEx;
    
    private long expireTime;
    
    /**
     * Accepts only a CompositeConnection, and any other type fails here with ClassCastException.
     */
    CompositePooledConnection(java.sql.Connection connection)
    {
        this.connection = connection;
        
        ((CompositeConnection)connection)
            .setPooledConnection(this);
            
        this.listeners = new ArrayList();
        this.statementListeners = new ArrayList();
    }

    /**
     *@return Returns the options.
     */
    DriverOptions getOptions()
    {
        return ((CompositeConnection)connection)
            .getOptions();
    }
    
    /**
     *@return Returns a handle for a connection.
     */
    public java.sql.Connection getConnection() throws SQLException
    {
        // After an error is latched, every later caller gets the same SQLException instance.
        if(poolEx != null)
            throw poolEx;

        return new PooledConnectionHandle(this,
            (CompositeConnection)connection);
    }

    public void close() throws SQLException
    {
        connection.close();
    }

    /**
     *@param listener The event listener
     */
    
    public synchronized void addConnectionEventListener(ConnectionEventListener listener)
    {
        if(poolEx != null)
            return;
        
        // Duplicate registrations are dropped, so each listener hears each event once.
        if(!listeners.contains(listener))
            listeners.add(listener);
    }
    
    public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
    {
        if(poolEx != null)
            return;
        
        listeners.remove(listener);
    }
    
    void connectionClosed()
    {
        if(poolEx != null)
            return;
        
        ConnectionEvent evt = new ConnectionEvent(this);
        ConnectionEventListener[] arr;
        
        // Listeners are called from the copy with the monitor released, so a listener that adds or
        // removes listeners does not change the array being iterated.
        synchronized(this)
        {
            arr = ((ConnectionEventListener[])listeners
                .toArray(new ConnectionEventListener[listeners.size()]));
        }
        
        for(int i = 0; i < arr.length; i++)
            arr[i].connectionClosed(evt);
    }
    
    /**
     * A null cause is replaced by a generic message. Setting poolEx and taking the copy in one
     * synchronized block means only the first error is delivered, and later calls return before
     * notifying.
     */
    void connectionErrorOccurred(SQLException ex)
    {
        if(ex == null)
            ex = new SQLException(msg("1900100"), "", 1900100);
        
        ConnectionEvent evt = new ConnectionEvent(this, ex);
        ConnectionEventListener[] arr;
        
        synchronized(this)
        {
            if(poolEx != null)
                return;
            arr = ((ConnectionEventListener[])listeners
                .toArray(new ConnectionEventListener[listeners.size()]));
            
            this.poolEx = ex;
        }
        
        for(int i = 0; i < arr.length; i++)
            arr[i].connectionErrorOccurred(evt);
    }
    
    long getExpireTime()
    {
        return this.expireTime;
    }
    
    void setExpireTime(long expireTime)
    {
        this.expireTime = expireTime;
    }

  private static final ResourceBundle rb =
        ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
    private static String msg(String key)
    {
        return rb.getString(key);
    }

    /**
     * Guarded by the list's own monitor rather than by this object's.
     */
    private ArrayList statementListeners;
	public void addStatementEventListener(StatementEventListener listener) {
        synchronized (statementListeners)
        {
            statementListeners.add(listener);
        }
	}
	
	public void removeStatementEventListener(StatementEventListener listener) {
        synchronized (statementListeners)
        {
            statementListeners.remove(listener);
        }
	}
	

}
