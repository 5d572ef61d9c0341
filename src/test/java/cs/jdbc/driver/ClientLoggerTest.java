/*
 * Checks how ClientLogger reads a trace string and where its output goes, capturing standard
 * output and using a temporary COMPOSITE_HOME.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ClientLoggerTest {

    @Test
    public void levelRules() {
        ClientLogger logger = new ClientLogger("net,conn,debug", null);
        // With several settings named, the reported level is conn, yet isEnabled stays true for
        // net and debug while isDebugEnabled stays false.
        assertEquals("conn", logger.getTraceLevel());
        assertTrue(logger.isEnabled("net"));
        assertTrue(logger.isEnabled("debug"));
        assertTrue(logger.isConnEnabled());
        assertFalse(logger.isInfoEnabled());
        assertFalse(logger.isDebugEnabled());
        logger.setTraceLevel("all");
        assertTrue(logger.isDebugEnabled());
        // net alone reports level off.
        assertEquals("off", new ClientLogger("net", null).getTraceLevel());
    }

    @Test
    public void printsToStandardOutputAndDebugFile() throws Exception {
        File home = Files.createTempDirectory("composite").toFile();
        System.setProperty("COMPOSITE_HOME", home.getPath());
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // At conn the info and warn lines print and the debug line does not; the logger at
            // error prints no warn line.
            ClientLogger logger = new ClientLogger("conn,net", null);
            logger.info("info at conn");
            logger.debug("debug at conn");
            logger.warn("warn at conn");
            new ClientLogger("error", null).warn("warn at error");
        } finally {
            System.setOut(stdout);
            System.clearProperty("COMPOSITE_HOME");
        }
        String[] lines = printed.toString().split("\n");
        assertEquals(2, lines.length);
        // A printed line starts with the upper-cased settings and a date and time, then the
        // message.
        assertTrue(lines[0], lines[0].matches("CONN,NET \\d{4}-\\d\\d-\\d\\d [\\d:.]+ info at conn"));
        assertTrue(lines[1], lines[1].endsWith(" warn at conn"));
        // CsJdbcDebug.txt under COMPOSITE_HOME holds exactly what was printed.
        assertEquals(printed.toString(), new String(Files.readAllBytes(Paths.get(home.getPath(), "CsJdbcDebug.txt"))));
    }
}
