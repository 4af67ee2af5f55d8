/*
 * Unchecked exception whose message always appends the cause's text, ending in "null" without one.
 */
package app.di;

public class ServiceException extends RuntimeException
{
    public ServiceException(String message)
    {
        this(message, null);
    }

    public ServiceException(String message, Exception e)
    {
        super(message + ", cause : " + e);
    }
}
