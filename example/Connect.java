// Connects through DriverManager, then through a pooled connection.
// Run: java -cp target/classes example/Connect.java <url> <user> <password>

import cs.jdbc.driver.CompositeConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import javax.sql.PooledConnection;

public class Connect {
    public static void main(String[] args) throws Exception {
        Connection conn = DriverManager.getConnection(args[0], args[1], args[2]);
        System.out.println(conn.isValid(5));
        conn.close();

        CompositeConnectionPoolDataSource dataSource = new CompositeConnectionPoolDataSource();
        dataSource.setURL(args[0]);
        PooledConnection pooled = dataSource.getPooledConnection(args[1], args[2]);
        pooled.getConnection().close();
        pooled.close();
    }
}
