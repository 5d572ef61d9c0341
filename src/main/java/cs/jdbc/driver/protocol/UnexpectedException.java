package cs.jdbc.driver.protocol;

/**
 * An unchecked exception for a failure that should not happen, wrapping its cause.
 */
public class UnexpectedException extends RuntimeException
{
    public UnexpectedException(Throwable cause)
    {
        super(cause);
    }
}
