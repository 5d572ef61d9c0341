/*
 * Collects one connection's settings: the constructor copies each info property through
 * setProperty, and URL parsing later overwrites fields through the setters. Known names fill
 * fields, trace replaces the logger, and any other name lands in otherProperties.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.UnexpectedException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * The settings of a connection: first those of the info Properties, then those that
 * CompositeDriver.parseURL sets.
 */
class DriverOptions {

    private String user;
    private String password;
    private String host;
    /**
     * 9401 unless info or the URL names a port.
     */
    private int port = 9401;
    private String domain;
    private String dataSource;
    private String url;
    private String sessionToken;
    /**
     * Off until a trace property gives a level.
     */
    private ClientLogger logger = new ClientLogger("off", null);
    /**
     * Holds every unrecognised name, sessionToken and url included, since only their setters fill
     * those fields.
     */
    private Properties otherProperties = new Properties();

    DriverOptions(Properties info) {
        // A null info leaves every default in place.
        if (info != null)
            for (String name : info.stringPropertyNames())
                setProperty(name, info.getProperty(name));
    }

    /**
     * Sets a setting by its name. A port that is not a number throws NumberFormatException.
     */
    void setProperty(String name, String value) {
        // A password from info is stored as given here; only encryptAndSetPassword hashes it.
        if (name.equals("user"))             user = value;
        else if (name.equals("password"))    password = value;
        else if (name.equals("host"))        host = value;
        else if (name.equals("port"))        port = Integer.parseInt(value);
        else if (name.equals("domain"))      domain = value;
        else if (name.equals("dataSource"))  dataSource = value;
        else if (name.equals("trace"))       logger = new ClientLogger(value, null);
        else                                 otherProperties.setProperty(name, value);
    }

    /**
     * Replaces the password with the hex SHA-256 digest of p, so the clear password never leaves
     * the client.
     */
    void encryptAndSetPassword(String p) {
        // Each digest byte becomes two lowercase hex digits, a byte of -1 giving ff, so the result
        // is always 64 characters; p must not be null.
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(p.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            password = hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must support SHA-256, so this is not expected to happen.
            throw new UnexpectedException(ex);
        }
    }

    boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    void debug(Object message) { logger.debug(message); }

    String getUser() { return user; }
    void setUser(String user) { this.user = user; }
    String getPassword() { return password; }
    void setPassword(String password) { this.password = password; }
    String getHost() { return host; }
    void setHost(String host) { this.host = host; }
    int getPort() { return port; }
    void setPort(int port) { this.port = port; }
    String getDomain() { return domain; }
    void setDomain(String domain) { this.domain = domain; }
    String getDataSource() { return dataSource; }
    void setDataSource(String dataSource) { this.dataSource = dataSource; }
    String getURL() { return url; }
    void setURL(String url) { this.url = url; }
    String getSessionToken() { return sessionToken; }
    void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
}
