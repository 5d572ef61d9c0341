/*
 * Registers a driver instance with DriverManager when the class loads. It turns URLs made of the
 * prefix, an optional "/user/password", "@host[:port]", then "?domain?dataSource" and "name=value"
 * pairs into DriverOptions. connect and getPropertyInfo both build options from the caller's
 * Properties first, and parseURL then sets the URL's parts on those same options. parseURL is a
 * token-driven state machine that throws an SQLException with code 1902001 for a malformed URL. It
 * returns false only when the prefix is absent. Trace output masks passwords, and user-facing text
 * comes from the message bundle through msg.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * The JDBC driver for jdbc:compositesw:dbapi URLs.
 */

public class CompositeDriver implements Driver, JdbcMessageKeys {
	
	/**
	 * Applied to each connection opened through this instance. The instance registered in the
	 * static block starts with null, so only an instance on which setSessionToken was called
	 * passes a token.
	 */
	private String sessionToken;
	
   /**
    * Runs when the class is initialized, so loading the class is enough to register the driver. A
    * registration failure is only printed.
    */
   static
   {
       try
       {
           java.sql.DriverManager.registerDriver(new CompositeDriver());
       }
       catch (java.sql.SQLException ex)
       {
           ex.printStackTrace();
       }
   }

   public CompositeDriver() {
       // do nothing
   }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Returns null for a URL without the prefix, which lets DriverManager try other drivers. A URL
     * with the prefix but a bad shape throws from parseURL instead.
     */
    public Connection connect(String url, Properties info) throws SQLException {
       DriverOptions options = new DriverOptions(info);
       
       if ( !parseURL(url, options))
           return null;

       if (options.isDebugEnabled())
           options.debug("Driver.connect("+maskPassword(url)+", "+maskPassword(info)+")");
       
       // parseURL does not store a sessionToken pair found in the URL, so this setter is the only
       // path for a token shown here.
       if(sessionToken != null){
       		options.setSessionToken(sessionToken);
       }

       return new CompositeConnection(options);
   }

    /**
     * Requires the prefix, then "@", then a "?" followed later by either "&" or a second "?". For
     * example "...dbapi@h?d?s" matches the second pattern. connect does not call this check.
     */
    public boolean acceptsURL(String url) throws SQLException {
       // the URL needs the prefix, a host part and domain/data source information
       return url.matches("jdbc\\:compositesw\\:dbapi.*\\@.+\\?.+\\&.+") ||
    		   			url.matches("jdbc\\:compositesw\\:dbapi.*\\@.+\\?.+\\?.+") ;
   }

    /**
     * Lists six settings, each marked required, with values from the Properties and then the URL.
     * The boolean from parseURL is ignored, so a URL without the prefix still lists the Properties
     * values, while a malformed URL with the prefix throws.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
       DriverOptions options = new DriverOptions(info);

       if (options.isDebugEnabled())
           options.debug("Driver.getPropertyInfo("+maskPassword(url)+", "+maskPassword(info)+")");

       parseURL(url, options);

       DriverPropertyInfo[] dpi = new DriverPropertyInfo[ 6 ];
       int i = 0;
       dpi [ i++ ] = driverProp("user",       options.getUser(),       true, msg("1902003"));
       dpi [ i++ ] = driverProp("password",   options.getPassword(),   true, msg("1902004"));
       dpi [ i++ ] = driverProp("host",       options.getHost(),       true, msg("1902005"));
       dpi [ i++ ] = driverProp("port",       Integer.toString(options.getPort()), true, msg("1902006"));
       dpi [ i++ ] = driverProp("domain",     options.getDomain(),     true, msg("1902007"));
       dpi [ i++ ] = driverProp("dataSource", options.getDataSource(), true, msg("1902008"));


       return dpi;
   }

    private DriverPropertyInfo driverProp(String name, String value, boolean required, String description)
   {
       DriverPropertyInfo dpi = new DriverPropertyInfo(name, value);
       dpi.required = required;
       dpi.description = description;

       return dpi;
   }

    public int getMajorVersion() {
       return 5;
   }

    public int getMinorVersion() {
       return 0;
   }

   public boolean jdbcCompliant() {
       return false;
   }

   /**
    * Throws the exception built by CompositeConnection.unsupported(), so no java.util.logging
    * parent logger is offered.
    */
   public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
       throw CompositeConnection.unsupported();
   }
   
   /**
    * Returns false only when the prefix is missing. Otherwise it either stores the parsed parts
    * and returns true, or throws. For the prefix followed by "/u/p@h:9401?d?s?k=v", the tokens are
    * "/" "u" "/" "p" "@" "h" ":" "9401" "?" "d" "?" "s" "?" "k" "=" "v". This gives user u,
    * password p, host h, port 9401, domain d, data source s and property k=v.
    */
   static boolean parseURL(String url, DriverOptions options) throws SQLException {

       // The first prefix must match exactly
       String prefix = "jdbc:compositesw:dbapi";

       if(!url.startsWith(prefix))
           return false;

       // STATES
       final int READ_SLASH_OR_AT         = 1;
       final int READ_CREDENTIALS         = 2;
       final int READ_ADDR                = 3;
       final int READ_COLON_OR_QUESTION   = 4;
       final int READ_QUESTION            = 5;
       final int READ_AMPERSAND           = 6;
       final int READ_PROP_KEY            = 7;
       final int READ_EQUALS              = 8;
       final int READ_PROP_VALUE          = 9;
       
       // Split the rest of the URL into tokens, keeping the delimiters
       StringTokenizer st = new StringTokenizer(url.substring(prefix.length()), ":/@?=&", true);
       
       // Each state names what the next token must be. The tokenizer returns each delimiter as a
       // token of its own, so a branch sees either one delimiter character or the text between two
       // delimiters.
       int state = READ_SLASH_OR_AT;

       String value = null;
       String propKey = null;
       String user = null;
       String password = null;
       String host = null;
       int port = -1;
       String domain = null;
       String dataSource = null;

       // Counts the characters consumed so far, including the current token, so READ_AMPERSAND can
       // find where trailing text begins.
       int urlPosition = prefix.length();
       
	// Iterate through the URL	
       tokenLoop: while (st.hasMoreTokens()) {
           String token = st.nextToken();
           
           // will be used to highlight the place where the bad characters are
           // read.
           urlPosition += token.length();

           switch (state) {
           
        // This looks for / or @
           case READ_SLASH_OR_AT:
           
               // "/" introduces a credential and "@" introduces the host. Any other token directly
               // after the prefix or after a credential is rejected.
               if (token.equals("/")) {
                   state = READ_CREDENTIALS;
                   continue;
               }
               if (token.equals("@")) {
                   state = READ_ADDR;
                   continue;
               }
               
               throw new SQLException(msg("1902001", url), "", 1902001);
				
        // This grabs the username and then the password
           case READ_CREDENTIALS:
               // The first credential is the user and the second the password. A third one throws.
               if (user == null) {
                   user = token;
                   state = READ_SLASH_OR_AT;
               } 
               else if (password == null) {
                   password = token;
                   state = READ_SLASH_OR_AT;
               } 
               else {
                   throw new SQLException(msg("1902001", url), "", 1902001);
               }
               continue;
			
        // Grabs Host and Port
           case READ_ADDR:
               // READ_ADDR is entered twice: first for the host, then after ":" for the port,
               // which must parse as an int.
               if (host == null) {
                   host = token;
                   state = READ_COLON_OR_QUESTION;
               } 
               else if (port == -1) {
                   try {
                       port = Integer.parseInt(token);
                       state = READ_QUESTION;
                   } 
                   catch (NumberFormatException ex) {
                       throw new SQLException(msg("1902001", url), "", 1902001);
                   }					                  
               } 
               else {
                   throw new SQLException(msg("1902001", url), "", 1902001);
               }
               continue;
			
        // After the host either a : with a port or a ? follows
           case READ_COLON_OR_QUESTION:
               // A host may go straight to "?" without a port, which leaves port at -1 so setPort
               // is skipped.
               if (token.equals(":")) {
                   state = READ_ADDR;
               } 
               else if (token.equals("?")) {
                   state = READ_PROP_KEY;
               } 
               else {
                   throw new SQLException(msg("1902001", url), "", 1902001);
               }
               continue;
               
               
           // Reached only after a port, and the next token must open the query with "?".
           case READ_QUESTION:               
               if (token.equals("?")) {
                   state = READ_PROP_KEY;
               } 

               else {
                   throw new SQLException(msg("1902001", url), "", 1902001);
               }
               continue;

           // For "...k=v?x", reading "?" makes urlPosition one past that character, so urlPosition
           // - 1 is its index. The stored URL therefore ends right after "v".
           case READ_AMPERSAND:
               // after reading a value only & may follow; anything else is truncated
               if (token.equals("&")) {
                   state = READ_PROP_KEY;
               } else {
                   System.err
							.println("Invalid url format '"
									+ url
									+ "', truncating invalid characters '"
									+ url.substring(urlPosition - 1,
											url.length()) + "' at end of url");
                   url = url.substring(0, urlPosition - 1);
                   // The cut tokens are not read, and parsing ends here in READ_AMPERSAND.
                   break tokenLoop;
               }
               continue;
               
           // Keys are URL-decoded as UTF-8. Every Java runtime supports UTF-8, so this catch is
           // not expected to run.
           case READ_PROP_KEY:
               // read value
               try {
                   // first should be property key
                   propKey = URLDecoder.decode(token, "UTF-8");
                   state = READ_EQUALS;
               } 
               catch (UnsupportedEncodingException ex) {
                   throw new UnexpectedException(ex);
               }
               continue tokenLoop;
               
           // A key followed by "?" instead of "=" is a bare name. The first bare name fills
           // domain, the second fills dataSource, and a third throws. "&" after a bare name also
           // throws, so "?d?s&k=v" is rejected while "?d?s?k=v" is accepted.
           case READ_EQUALS:
               // if the separator is a = then we have a property value to read
               if (token.equals("=")) {
                   state = READ_PROP_VALUE;
               } 
               else if (token.equals("?")) {
                   if (domain == null) {
                       domain = propKey;
                       state = READ_PROP_KEY;
                   }
                   else if (dataSource == null) {
					dataSource = propKey;
					state = READ_PROP_KEY;
                   } else {
                       throw new SQLException(msg("1902001", url), "", 1902001);
                   }
               } 
               else {
                   throw new SQLException(msg("1902001", url), "", 1902001);
               }
               continue tokenLoop;
               
           case READ_PROP_VALUE:
               try {
                   value = URLDecoder.decode(token, "UTF-8");
               } 
               catch (UnsupportedEncodingException ex) {
                   throw new UnexpectedException(ex);
               }
               
               // A sessionToken value is decoded but not stored. Any other pair goes to
               // options.setProperty, and a NumberFormatException from that call is reported as
               // the malformed-URL error.
               if (value != null && ! propKey.equals("sessionToken")) {

				try {
					//Set the variable in the options class
					options.setProperty(propKey, value);
					
				} catch (NumberFormatException e) {
				    throw new SQLException(msg("1902001", url), "", 1902001);
				}
               } 
               
               //reset the key
               propKey = null;
               
               //next will be a ampersand since we have ? then name=value
               state = READ_AMPERSAND;
               
               continue tokenLoop;
               
           default:
               throw new IllegalStateException();
           }
       }
       // should only end on parsing in the database or a property value
       if (state == READ_EQUALS) {
           // A URL may end on a bare name, as in "?d?s". The last key then fills domain or data
           // source, and the state moves to READ_AMPERSAND so the check below passes. If both are
           // already set, the state stays READ_EQUALS and the URL is rejected.
           if(domain == null) {
			domain = propKey;
			state = READ_AMPERSAND;
		} else if (dataSource == null) {
			dataSource = propKey;
			state = READ_AMPERSAND;
		}
       } 
       // A URL may end right after the port (READ_QUESTION) or after a value or bare name
       // (READ_AMPERSAND). Ending on "h:" or "k=" throws.
       if (! ((state == READ_QUESTION) || (state == READ_AMPERSAND)))
           throw new SQLException(msg("1902001", url), "", 1902001);


       // Lastly, we store the url after updating all the required fields
       if (user != null)           options.setUser(user);

       // Parts absent from the URL leave whatever the Properties supplied.
       if (password != null)       options.setPassword(password);

       // This is the truncated URL when READ_AMPERSAND cut trailing characters.
       if (url != null)            options.setURL(url);

       if (host != null)           options.setHost(host);

       if (port != -1)             options.setPort(port);

       if (domain != null)         options.setDomain(domain);

       if (dataSource != null)     options.setDataSource(dataSource);
       
       // encrypt the password if one is set
       String p = options.getPassword();
       if (p != null) {
    	   // Covers a password from either the URL or the Properties.
    	   options.encryptAndSetPassword(p);
       }

       // The check reads domain and data source back from options, so they may come from the
       // Properties. That is the only way a URL ending after the port can pass.
       if (options.getDomain() == null || options.getDataSource() == null)
           throw new SQLException(msg("1902001", url), "", 1902001);

       return true;
   }

   // Hides password values before they are written to the trace log
   private static String maskPassword(String url)
   {
       if (url == null)
           return null;
       // "password=abc&user=x" becomes "password=****&user=x", and "dbapi/u/abc@" becomes
       // "dbapi/u/****@". The match is case-sensitive.
       return url.replaceAll("(password=)[^&]*", "$1****")
           .replaceFirst("^(jdbc:compositesw:dbapi/[^/@]*/)[^/@]*", "$1****");
   }

   /**
    * Masks a clone, so the caller's Properties keep the real password. Without a "password" key
    * the Properties are printed unchanged, and null prints as "null".
    */
   private static String maskPassword(Properties info)
   {
       if (info == null || !info.containsKey("password"))
           return String.valueOf(info);
       Properties copy = (Properties) info.clone();
       copy.setProperty("password", "****");
       return copy.toString();
   }

    private static final ResourceBundle rb =
        ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");

   /**
    * A key absent from the bundle throws MissingResourceException.
    */
   static String msg(String key)
   {
       return rb.getString(key);
   }

   /**
    * The parameter fills argument {0} of the pattern, such as the URL in the 1902001 errors.
    */
   static String msg(String key, String param1)
   {
       return MessageFormat.format(rb.getString(key), param1);
   }
   
}
