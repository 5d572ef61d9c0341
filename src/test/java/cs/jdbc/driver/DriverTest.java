/*
 * Exercises CompositeDriver end to end: registration, URL acceptance, parsing into DriverOptions,
 * property descriptions, and logins against the server that StandIn.url points at. Failures are
 * checked by vendor error code: 1902001 for a URL that cannot be parsed, 1902010 for a server that
 * cannot be reached, and 1902011 for a refused login.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.Test;

public class DriverTest {

    static final String SOURCE = "?domain=composite&dataSource=examples";

    /**
     * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static Properties info(String... pairs) {
        Properties info = new Properties();
        for (int i = 0; i < pairs.length; i += 2)
            info.setProperty(pairs[i], pairs[i + 1]);
        return info;
    }

    /**
     * Prefixes the scheme and asserts the URL was accepted, so callers pass only the part after
     * dbapi.
     */
    static DriverOptions parse(String rest, Properties info) throws SQLException {
        DriverOptions options = new DriverOptions(info);
        assertTrue(CompositeDriver.parseURL("jdbc:compositesw:dbapi" + rest, options));
        return options;
    }

    static String sha256(String p) {
        DriverOptions options = new DriverOptions(null);
        options.encryptAndSetPassword(p);
        return options.getPassword();
    }

    /**
     * fail throws AssertionError, not SQLException, so a URL that is accepted escapes the catch
     * and fails the test.
     */
    static void assertRefused(String rest, Properties info) {
        try {
            CompositeDriver.parseURL("jdbc:compositesw:dbapi" + rest, new DriverOptions(info));
            fail(rest);
        } catch (SQLException ex) {
            assertEquals(1902001, ex.getErrorCode());
        }
    }

    @Test
    public void registersOneDriver() throws Exception {
        // Loading the class registers the driver; exactly one CompositeDriver must be listed,
        // reporting version 5.0 and not JDBC compliant.
        Class.forName("cs.jdbc.driver.CompositeDriver");
        int count = 0;
        for (Driver driver : Collections.list(DriverManager.getDrivers()))
            if (driver instanceof CompositeDriver) {
                count++;
                assertEquals(5, driver.getMajorVersion());
                assertEquals(0, driver.getMinorVersion());
                assertFalse(driver.jdbcCompliant());
            }
        assertEquals(1, count);
    }

    @Test
    public void acceptsURLs() throws Exception {
        CompositeDriver driver = new CompositeDriver();
        // Both a domain and a source part are needed, so the URL with only ?dom is rejected, as is
        // any other scheme.
        assertTrue(driver.acceptsURL("jdbc:compositesw:dbapi@host?dom?src"));
        assertTrue(driver.acceptsURL("jdbc:compositesw:dbapi@host:9401?domain=d&dataSource=s"));
        assertFalse(driver.acceptsURL("jdbc:compositesw:dbapi@host?dom"));
        assertFalse(driver.acceptsURL("jdbc:other:dbapi@host?dom?src"));
    }

    @Test
    public void connectsLogsInAndOut() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Connection conn;
        try {
            // Both connections trace at debug into the captured output; the second carries user
            // and password in the URL form dbapi/admin/admin@.
            conn = DriverManager.getConnection(StandIn.url(SOURCE + "&trace=debug"), "admin", "admin");
            DriverManager.getConnection(StandIn.url(SOURCE + "&trace=debug").replace("dbapi@", "dbapi/admin/admin@")).close();
        } finally {
            System.setOut(stdout);
        }
        // The trace must show a DEBUG line and masked passwords, both as a property and inside the
        // URL.
        assertTrue(printed.toString(), printed.toString().contains("DEBUG ") && printed.toString().contains("password=****"));
        assertFalse(printed.toString().contains("password=admin"));
        assertTrue(printed.toString(), printed.toString().contains("dbapi/admin/****@"));
        assertTrue(conn.isValid(5));
        conn.close();
        assertTrue(conn.isClosed());
        // After close, isValid answers false instead of throwing.
        assertFalse(conn.isValid(5));
    }

    @Test
    public void connectFailures() throws Exception {
        CompositeDriver driver = new CompositeDriver();
        // An unknown scheme gives null, not an exception.
        assertNull(driver.connect("jdbc:other:db@host", info()));
        try {
            driver.connect(StandIn.url(SOURCE), info("user", "admin", "password", "wrong"));
            fail("refused login");
        } catch (SQLException ex) {
            assertEquals(1902011, ex.getErrorCode());
            assertTrue(ex.getMessage(), ex.getMessage().contains("invalid user or password"));
        }
        int closedPort;
        // The port was free, and nothing listens on it once the socket is closed, so the connect
        // attempt fails with 1902010.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            driver.connect("jdbc:compositesw:dbapi@localhost:" + closedPort + "?d?s", info());
            fail("unreachable server");
        } catch (SQLException ex) {
            assertEquals(1902010, ex.getErrorCode());
        }
        try {
            // A non-numeric port in the URL comes out as 1902001, not as NumberFormatException.
            driver.connect("jdbc:compositesw:dbapi@localhost:x?d?s", info());
            fail("malformed URL");
        } catch (SQLException ex) {
            assertEquals(1902001, ex.getErrorCode());
        }
    }

    @Test
    public void sessionTokenGoesWithEveryLogin() throws Exception {
        CompositeDriver driver = new CompositeDriver();
        driver.setSessionToken("token-1");
        // Every login here carries the password wrong, with token-1 set on the driver and token-2
        // in the info and in the URL; both logins must succeed.
        Properties info = info("user", "admin", "password", "wrong", "sessionToken", "token-2");
        for (int i = 0; i < 2; i++)
            driver.connect(StandIn.url(SOURCE + "&sessionToken=token-2"), info).close();
        // With the driver token now token-2 and none in the URL, the same info must be refused
        // with 1902011.
        driver.setSessionToken("token-2");
        try {
            driver.connect(StandIn.url(SOURCE), info);
            fail("unknown token");
        } catch (SQLException ex) {
            assertEquals(1902011, ex.getErrorCode());
        }
    }

    @Test
    public void describesProperties() throws Exception {
        // Values in the URL win over info, so user is u and host is h, and the password comes back
        // hashed.
        DriverPropertyInfo[] dpi = new CompositeDriver().getPropertyInfo(
            "jdbc:compositesw:dbapi/u/p@h:9500?dom?src", info("user", "x", "host", "other"));
        String[] names = {"user", "password", "host", "port", "domain", "dataSource"};
        String[] values = {"u", sha256("p"), "h", "9500", "dom", "src"};
        ResourceBundle rb = ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
        assertEquals(6, dpi.length);
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], dpi[i].name);
            assertEquals(values[i], dpi[i].value);
            // Descriptions use keys 1902003 to 1902008: i 0 gives 1902003 and i 5 gives 1902008.
            assertEquals(rb.getString("190200" + (i + 3)), dpi[i].description);
            assertTrue(dpi[i].required);
        }
    }

    @Test
    public void parsesURLForms() throws Exception {
        DriverOptions options = parse("/u/p@h:9500?dom?src", null);
        assertEquals("u", options.getUser());
        assertEquals(sha256("p"), options.getPassword());
        assertEquals("h", options.getHost());
        assertEquals(9500, options.getPort());
        assertEquals("dom", options.getDomain());
        assertEquals("src", options.getDataSource());

        // Percent-encoding is decoded, so d%3D1 gives d=1; with no port the default 9401 holds,
        // and the info password is hashed too.
        options = parse("@h?domain=d%3D1&dataSource=s", info("user", "a", "password", "p"));
        assertEquals(9401, options.getPort());
        assertEquals("d=1", options.getDomain());
        assertEquals("a", options.getUser());
        assertEquals(sha256("p"), options.getPassword());

        // The user in the URL replaces the one from info, while domain and dataSource come from
        // info; the unknown x=1 does not stop the parse.
        options = parse("/b@h?x=1", info("user", "a", "domain", "d", "dataSource", "s"));
        assertEquals("b", options.getUser());
        assertEquals("d", options.getDomain());
        assertEquals("s", options.getDataSource());

        // Positional and named query parts may be mixed.
        options = parse("@h?dom?dataSource=s", null);
        assertEquals("dom", options.getDomain());
        assertEquals("s", options.getDataSource());

        // Another scheme gives false rather than an exception.
        assertFalse(CompositeDriver.parseURL("jdbc:other@h?d?s", new DriverOptions(null)));
    }

    @Test
    public void cutsTrailingInvalidCharacters() throws Exception {
        // Text from a ? after the named parts is cut, both from dataSource and from the stored
        // URL.
        DriverOptions options = parse("@h?domain=d&dataSource=s?x=1", null);
        assertEquals("s", options.getDataSource());
        assertEquals("jdbc:compositesw:dbapi@h?domain=d&dataSource=s", options.getURL());
        assertEquals("s", parse("@h?domain=d&dataSource=s?x", null).getDataSource());
    }

    @Test
    public void refusesMalformedURLs() {
        // Each URL breaks one rule: no user or @ part, three slash parts, a bad or empty port, a
        // missing domain or source, an extra ? part, or a bad port among the named query parts.
        assertRefused("h?d?s", null);
        assertRefused("/u/p/q@h?d?s", null);
        assertRefused("@h:x?d?s", null);
        assertRefused("@h:?d?s", null);
        assertRefused("@h", null);
        assertRefused("@h?d", null);
        assertRefused("@h?d?s?t", null);
        assertRefused("@h?port=x&d?s", null);
    }
}
