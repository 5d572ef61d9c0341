/*
 * Exercises pooled connections from CompositeConnectionPoolDataSource: how handles from one
 * PooledConnection share and release it, which events its listeners receive, how a foreign URL is
 * refused, how a broken link is reported, and how an idle connection expires. Two tests reach a
 * server that StandIn starts once per JVM, through a URL that StandIn builds. The failure test
 * instead runs its own socket on a free port that answers a single login and then hangs up.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

public class PooledConnectionTest {

    /**
     * Records each listener callback as a word in call order, so a test can compare the whole
     * sequence as one string such as "[closed]". It also keeps the exception from the most recent
     * error event.
     */
    static class Events implements ConnectionEventListener {
        final List<String> events = new ArrayList<String>();
        SQLException error;
        public void connectionClosed(ConnectionEvent event) { events.add("closed"); }
        public void connectionErrorOccurred(ConnectionEvent event) {
            events.add("error");
            error = event.getSQLException();
        }
    }

    /**
     * Every test builds its source here, passing a maxIdleTime of 0 or 1.
     */
    static CompositeConnectionPoolDataSource dataSource(String url, int maxIdleTime) {
        CompositeConnectionPoolDataSource dataSource = new CompositeConnectionPoolDataSource();
        dataSource.setURL(url);
        dataSource.setMaxIdleTime(maxIdleTime);
        return dataSource;
    }

    @Test
    public void handlesShareOnePhysicalConnection() throws Exception {
        PooledConnection pooled = dataSource(StandIn.url(DriverTest.SOURCE), 0).getPooledConnection("admin", "admin");
        assertTrue(pooled instanceof CompositePooledConnection);
        Events events = new Events();
        pooled.addConnectionEventListener(events);
        Connection first = pooled.getConnection();
        Connection second = pooled.getConnection();
        first.close();
        // The second close of the same handle must add no event, as the next assertion checks.
        first.close();
        assertEquals("[closed]", events.events.toString());
        assertTrue(first.isClosed());
        try {
            // Once its handle is closed, isValid throws instead of returning false, and the test
            // checks the error code it carries.
            first.isValid(5);
            fail("closed handle");
        } catch (SQLException ex) {
            assertEquals(1902013, ex.getErrorCode());
        }
        // The other handle stays usable, so closing one handle leaves the shared physical
        // connection open.
        assertTrue(second.isValid(5));
        pooled.close();
        // Closing the pooled connection also closes any handle still open on it.
        assertTrue(second.isClosed());
    }

    @Test
    public void refusesURLOfAnotherDriver() throws Exception {
        try {
            // The URL is refused when the pooled connection is requested, not later when a handle
            // is taken.
            dataSource("jdbc:other:db", 0).getPooledConnection();
            fail();
        } catch (SQLException ex) {
            assertEquals(1902001, ex.getErrorCode());
        }
    }

    @Test
    public void failureIsReportedOnceAndRethrown() throws Exception {
        // a server that accepts one login and then drops the connection
        final ServerSocket server = new ServerSocket(0);
        // Six readUTF calls consume exactly one LOGIN request as StandInServer parses it: the
        // command word, then user, password, domain, data source and token. The thread answers
        // "OK" and then closes the socket through try-with-resources, so every later request
        // fails.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                for (int i = 0; i < 6; i++)
                    in.readUTF();
                new DataOutputStream(socket.getOutputStream()).writeUTF("OK");
            } catch (IOException ex) {
                // the test fails on its own
            }
        }).start();
        PooledConnection pooled = dataSource("jdbc:compositesw:dbapi@localhost:" + server.getLocalPort() + "?d?s", 0)
            .getPooledConnection();
        Events events = new Events();
        pooled.addConnectionEventListener(events);
        Connection handle = pooled.getConnection();
        // Both failed checks return false rather than throwing, yet only one error event is
        // expected below.
        assertFalse(handle.isValid(5));
        assertFalse(handle.isValid(5));
        handle.close();
        // No "closed" event follows the error, even though the handle is closed.
        assertEquals("[error]", events.events.toString());
        assertEquals(1902012, events.error.getErrorCode());
        try {
            pooled.getConnection();
            fail();
        } catch (SQLException ex) {
            // After the error, getConnection throws the very exception that the error event
            // carried.
            assertSame(events.error, ex);
        }
        assertTrue(handle.isClosed());
        server.close();
    }

    @Test
    public void idleConnectionExpires() throws Exception {
        // The test expects its 2.5 s sleep to outlast this maxIdleTime of 1.
        CompositeConnectionPoolDataSource dataSource = dataSource(StandIn.url(DriverTest.SOURCE), 1);
        PooledConnection idle = dataSource.getPooledConnection("admin", "admin");
        PooledConnection busy = dataSource.getPooledConnection("admin", "admin");
        Connection idleHandle = idle.getConnection();
        Connection busyHandle = busy.getConnection();
        // Only idle has no open handle once this line runs, so only idle should expire during the
        // sleep.
        idleHandle.close();
        Thread.sleep(2500);
        // The busy connection still has an open handle, so it survives the idle period.
        assertTrue(busyHandle.isValid(5));
        // The expired pooled connection now hands out handles that are already closed.
        assertTrue(idle.getConnection().isClosed());
        assertEquals(0, dataSource.expireCheck());
    }
}
