/*
 * Writes primitive values into a growing in-memory buffer. toByteArray2 copies out everything
 * written so far, and later writes keep appending.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutputStream that collects what is written in memory; toByteArray2 returns the bytes
 * written so far.
 */
public class ByteArrayDataOutput extends DataOutputStream {

	public ByteArrayDataOutput() {
		super(new ByteArrayOutputStream());
	}

	public byte[] toByteArray2() {
		// DataOutputStream does not buffer, so every byte written is already in the array stream.
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
