package cs.jdbc.driver.resources;

/**
 * Marks the classes whose messages come from the JdbcMessages bundle.
 */
public interface JdbcMessageKeys
{
}
