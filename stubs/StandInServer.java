// A stand-in for the data server that the cs.jdbc.driver driver logs in to, which can't be had
// here: it takes LOGIN, PING and LOGOUT as the driver sends them and nothing else.
// Run: java stubs/StandInServer.java PORT USERS_FILE (PORT 0 takes a free port).
// USERS_FILE holds <domain>/<user>=<password> entries and the lists dataSources= and sessionTokens=.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class StandInServer {

    static final Properties users = new Properties();
    static List<String> dataSources;
    static List<String> sessionTokens;

    public static void main(String[] args) throws Exception {
        try (Reader reader = new FileReader(args[1])) {
            users.load(reader);
        }
        dataSources = Arrays.asList(users.getProperty("dataSources", "").split(","));
        sessionTokens = Arrays.asList(users.getProperty("sessionTokens", "").split(","));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("StandInServer listening on port " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            while (true) {
                String request = in.readUTF();
                String reason = null;
                if (request.equals("LOGIN")) {
                    String user = in.readUTF(), password = in.readUTF(), domain = in.readUTF();
                    String dataSource = in.readUTF(), token = in.readUTF();
                    String stored = users.getProperty(domain + "/" + user);
                    if (!dataSources.contains(dataSource))
                        reason = "unknown data source " + dataSource;
                    else if (!(!token.isEmpty() && sessionTokens.contains(token))
                             && (stored == null || !sha256(stored).equals(password)))
                        reason = "invalid user or password for " + domain + "/" + user;
                    System.out.println((reason == null ? "accepted" : "refused") + " login of "
                        + domain + "/" + user + " to " + dataSource + (reason == null ? "" : ": " + reason));
                } else if (!request.equals("PING") && !request.equals("LOGOUT")) {
                    reason = "unknown request " + request;
                }
                out.writeUTF(reason == null ? "OK" : "ERROR");
                if (reason != null)
                    out.writeUTF(reason);
                out.flush();
                if (request.equals("LOGOUT"))
                    return;
            }
        } catch (EOFException ex) {
            // the client closed the socket: the session ends
        } catch (Exception ex) {
            System.out.println("session ended: " + ex);
        }
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
