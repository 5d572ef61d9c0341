package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * The ClientLogger class is used to log trace messages from the driver to
 * standard output and to a debug file.
 * 
 * @see cs.jdbc.driver.protocol.Logger
 */
class ClientLogger implements Logger
{

	private String traceString;
	private String traceLevel;
	private HashSet traceSettings;
	private String traceFile;

	ClientLogger(String traceString, String traceFile)
	{
		this.traceString = traceString;
		this.traceFile = traceFile;
		this.traceLevel = getTraceLevel(traceString);
		// create a set of trace settings for fast lookup
		traceSettings = new HashSet();
		// Every comma-separated token is kept, level names included, so isEnabled("debug") is true
		// for "debug,net" whatever the current level is.
		StringTokenizer st = new StringTokenizer(traceString, ",");
		while (st.hasMoreTokens())
		{
			traceSettings.add(st.nextToken());
		}
	}

	/**
	 * Set trace level according to the values in the given trace string.
	 */
	public void setTraceLevel(String traceString)
	{
		// Only the level changes here. traceSettings and the upper-cased prefix used by print keep
		// the constructor's string.
		this.traceLevel = getTraceLevel(traceString);
	}
	
	/**
	 * Returns the current trace level
	 */
	public String getTraceLevel()
	{
		return traceLevel;
	}

	/**
	 * Checks if the given trace setting is enabled.
	 */
	public boolean isEnabled(String setting)
	{
		return traceSettings.contains(setting);
	}

	/**
	 * Parses the specified string and extracts an appropriate trace level from
	 * it. If no valid level is found "off" is returned by default. OFF: logging
	 * is disabled <br>
	 * FATAL: only system fatal errors are shown <br>
	 * ERROR: all errors are shown <br>
	 * WARN: warnings and errors are shown <br>
	 * CONN: connection logging plus all warnings and errors <br>
	 * INFO: general information, connection and all warnings and errors <br>
	 * DEBUG: all execution diagnostics, connection and all warnings and errors <br>
	 * ALL: all possible logging enabled <br>
	 */
	private static String getTraceLevel(String level)
	{
		StringTokenizer st = new StringTokenizer(level, ",");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			// The first token naming a level wins, so "conn,debug" gives "conn". Other tokens are
			// kept only in traceSettings.
			if (token.equals("off")
				|| token.equals("fatal")
				|| token.equals("error")
				|| token.equals("warn")
				|| token.equals("conn")
				|| token.equals("info")
				|| token.equals("debug")
				|| token.equals("all"))
			{
				return token;
			}
		}
		return "off";
	}

	private boolean isFatalEnabled()
	{
		// Levels rank off, fatal, error, warn, conn, info, debug, all. Each check passes for its
		// own level and every later one.
		return !traceLevel.equals("off");
	}
	private boolean isErrorEnabled()
	{
		return !traceLevel.equals("off") && !traceLevel.equals("fatal");
	}
	private boolean isWarnEnabled()
	{
		return !traceLevel.equals("off")
			&& !traceLevel.equals("fatal")
			&& !traceLevel.equals("error");
	}
	public boolean isConnEnabled()
	{
		return traceLevel.equals("conn")
			|| traceLevel.equals("info")
			|| traceLevel.equals("debug")
			|| traceLevel.equals("all");
	}
	public boolean isInfoEnabled()
	{
		return traceLevel.equals("info")
			|| traceLevel.equals("debug")
			|| traceLevel.equals("all");
	}
	public boolean isDebugEnabled()
	{
		return traceLevel.equals("debug") || traceLevel.equals("all");
	}

	private void print(Object message)
	{
		print(message, traceString, traceFile);
	}
	
	static void print(Object message, String traceString, String traceFile)
	{
		// A null message prints nothing.
		if (message != null)
		{
			SimpleDateFormat sdf =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			StringBuffer buf = new StringBuffer();
			// For example, a trace string "conn,net" starts each line with "CONN,NET".
			buf.append(traceString.toUpperCase());
			buf.append(" ");
			sdf.format(new Date(), buf, new FieldPosition(0));
			buf.append(" ");
			if (message instanceof Throwable)
			{
				StringWriter w = new StringWriter();
				((Throwable)message).printStackTrace(new PrintWriter(w));
				buf.append(w.toString());
			}
			else
			{
				buf.append(message.toString());
			}
			// Each entry must end a line. Throwable output already ends in a line break, and other
			// messages get one added here.
			if (!buf.toString().endsWith("\n"))
			{
				buf.append("\n");
			}
			System.out.print(buf.toString());
			// Also append the message to the fixed debug file.
			try {
				FileWriter w;
				// A backslash separator means Windows, where the file goes to the root of the
				// current drive.
				if (File.separatorChar =='\\') {
					w = new FileWriter("/CsJdbcDebug.txt", true);
				} else {
					// If the COMPOSITE_HOME system property is unset, it concatenates as "null",
					// giving the path "null/CsJdbcDebug.txt".
					w = new FileWriter(System.getProperty("COMPOSITE_HOME")+"/CsJdbcDebug.txt", true);
				}
				try {
					w.write(buf.toString(), 0, buf.length());
				} finally {
					w.close();
				}
			} catch (IOException ex) {
				// Going to punt if there was any error.
			}
		}
	}

	/**
	 * log prints whatever the current level is.
	 */
	public void log(String message)
	{
		print(message);
	}
	public void debug(Object message)
	{
		if (isDebugEnabled())
		{
			print(message);
		}
	}
	public void debug(Object message, Throwable t)
	{
		if (isDebugEnabled())
		{
			print(message);
			// The stack trace goes only to System.err, not through print, so it has no prefix and
			// is not written to the debug file.
			t.printStackTrace();
		}
	}
	public void info(Object message)
	{
		// The extra "conn" test lets info messages through at the conn level, which isInfoEnabled
		// itself excludes.
		if (isInfoEnabled() || "conn".equals(traceLevel))
		{
			print(message);
		}
	}
	public void info(Object message, Throwable t)
	{
		if (isInfoEnabled() || "conn".equals(traceLevel))
		{
			print(message);
			t.printStackTrace();
		}
	}
	public void warn(Object message)
	{
		if (isWarnEnabled())
		{
			print(message);
		}
	}
	public void warn(Object message, Throwable t)
	{
		if (isWarnEnabled())
		{
			print(message);
			t.printStackTrace();
		}
	}
	public void error(Object message)
	{
		if (isErrorEnabled())
		{
			print(message);
		}
	}
	public void error(Object message, Throwable t)
	{
		if (isErrorEnabled())
		{
			print(message);
			t.printStackTrace();
		}
	}
	public void fatal(Object message)
	{
		if (isFatalEnabled())
		{
			print(message);
		}
	}
	public void fatal(Object message, Throwable t)
	{
		if (isFatalEnabled())
		{
			print(message);
			t.printStackTrace();
		}
	}
	
	public void clientError(Object message)
	{
		if (isErrorEnabled())
		{
			print(message);
		}
	}
	
	public void clientError(Object message, Throwable t)
	{
		if (isErrorEnabled())
		{
			print(message);
			t.printStackTrace();
		}		
	}
	

}
