/*
 * Launches stubs/StandInServer.java as a child JVM, stops it at JVM shutdown, and caches its
 * address. Each call then returns a driver URL for that server with the caller's suffix added.
 */
package cs.jdbc.driver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Starts the stand-in server once, as the README starts it, on a free port. */
class StandIn {

    private static String address;

    static synchronized String url(String rest) throws IOException {
        if (address == null) {
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/StandInServer.java", "0", "stubs/server.properties").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line = out.readLine();
            // The port is the text after the last space, so "StandInServer listening on port
            // 50123" gives "localhost:50123".
            address = "localhost:" + line.substring(line.lastIndexOf(' ') + 1);
            // Draining the rest of the output keeps the child from blocking on a full pipe.
            new Thread(() -> { try { while (out.readLine() != null); } catch (IOException ex) { } }).start();
        }
        return "jdbc:compositesw:dbapi@" + address + rest;
    }
}
