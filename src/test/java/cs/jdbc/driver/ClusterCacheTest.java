/*
 * Checks that ClusterCache hands out copies of its lists, and that a list stored in one JVM is
 * read back by a second JVM started with the same class path and java.util.prefs.userRoot.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;

public class ClusterCacheTest {

    /** Run in a new JVM: prints the list that a freshly loaded cache holds for args[0]. */
    public static void main(String[] args) {
        System.out.println(Arrays.toString(ClusterCache.getInstance().get(args[0])));
    }

    @Test
    public void listsComeBackInTheNextJVM() throws Exception {
        String[] clusters = {"a:1", "b:2"};
        ClusterCache.getInstance().put("h:9401", clusters);
        String[] copy = ClusterCache.getInstance().get("h:9401");
        assertArrayEquals(clusters, copy);
        // Changing the returned array leaves the cached list as it was.
        copy[0] = "changed";
        assertEquals("a:1", ClusterCache.getInstance().get("h:9401")[0]);
        // The cache is stopped before the child JVM starts; the child must print [a:1, b:2] and
        // exit with 0.
        ClusterCache.getInstance().stop();

        Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
            "-cp", System.getProperty("java.class.path"), ClusterCacheTest.class.getName(), "h:9401").start();
        String line = new BufferedReader(new InputStreamReader(next.getInputStream())).readLine();
        assertEquals(0, next.waitFor());
        assertEquals("[a:1, b:2]", line);
    }
}
