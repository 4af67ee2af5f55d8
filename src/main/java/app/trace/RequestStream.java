/*
 * Each write reaches the wrapped stream before the copy, so a write that throws leaves the copy
 * without those bytes.
 */
package app.trace;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * Passes every byte on to the wrapped stream and keeps a copy, so the request can be traced once
 * it is complete. finish() logs the copy; a task whose body holds secrets logs named, masked
 * parameters through addParameters instead and never calls finish().
 */
public class RequestStream extends FilterOutputStream
{
	private final Logger log;
	/**
	 * Grows with every request byte until finish or addParameters resets it.
	 */
	private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

	public RequestStream(Logger log, OutputStream out)
	{
		super(out);
		this.log = log;
	}

	@Override
	public void write(int b) throws IOException
	{
		this.out.write(b);
		this.copy.write(b);
	}

	/**
	 * Overridden because FilterOutputStream would otherwise split the block into single-byte
	 * writes; here the whole range goes to both streams at once.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		this.out.write(b, off, len);
		this.copy.write(b, off, len);
	}

	/**
	 * Logs the request written so far and drops the copy.
	 */
	public void finish()
	{
		// toString decodes the copied bytes with the platform default charset.
		this.log.debug("CommTask", "Sending: " + this.copy.toString());
		this.copy.reset();
	}

	/**
	 * Logs the given parameters in place of the request body, which is dropped unlogged.
	 */
	public void addParameters(Collection params)
	{
		StringBuffer buffer = new StringBuffer();
		// Joins the string form of each parameter with single spaces; an empty collection logs
		// only the prefix.
		for (Iterator i = params.iterator(); i.hasNext();)
		{
			if (buffer.length() > 0)
				buffer.append(' ');
			buffer.append(i.next());
		}
		this.copy.reset();
		this.log.debug("CommTask", "Sending parameters: " + buffer);
	}
}
