/*
 * A one-method contract: write takes an int, three strings and a Throwable.
 */
package app.util;

public interface LogProvider
{

    public abstract void write(int i, String s, String s1, Throwable throwable, String s2);
}
