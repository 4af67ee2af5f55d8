/*
 * Reads primitive values from an in-memory byte array through the DataInputStream methods.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A DataInputStream reading from a byte array.
 */
public class ByteArrayDataInput extends DataInputStream {

	public ByteArrayDataInput(byte[] data) {
		super(new ByteArrayInputStream(data));
	}
}
