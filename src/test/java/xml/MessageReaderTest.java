/*
 * Unit tests for MessageReader, a pull reader: each readTag call returns the next tag name, and
 * the getters then describe that tag. One test walks a small reply with a declaration, a comment,
 * entities, a 0x7F-joined list and a self-closing row. The other feeds a long reply in pieces of
 * at most 700 bytes, so that tags are split across reads.
 */
package xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The reply-parsing rules of xml.MessageReader, fed replies shaped as the bridge sends them. */
public class MessageReaderTest {

	private static MessageReader reader(String text) {
		// Replies are plain ASCII; 0x7F, the list separator, still fits in that charset.
		return new MessageReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void readsTagsAttributesAndLists() throws IOException {
		MessageReader r = reader("<?xml version='1.0'?><!-- a note --><ETMDMP V='2.0.1'>"
				+ "<MDM2028 FV='1' COLS='Region\u007fSite'><R North\u007fNorth Plant/><P N=\"a\" V='x &lt;&amp;&gt; &apos;y&apos;'/>"
				+ "</MDM2028></ETMDMP>");
		// The declaration comes back as a tag named "?xml", while the comment after it is skipped.
		assertEquals("?xml", r.readTag());
		assertEquals("ETMDMP", r.readTag());
		assertEquals("2.0.1", r.getAttributes().get("V"));
		assertTrue(r.isOpening());
		assertFalse(r.isClosing());

		assertEquals("MDM2028", r.readTag());
		assertEquals("Region\u007fSite", r.getAttributes().get("COLS"));
		assertEquals("1", r.getAttributes().get("FV"));
		// hasValue is expected true here, where the tag has name=value attributes, and false for R
		// below, whose text has none.
		assertTrue(r.hasValue());

		// A self-closing tag is opening and closing at once; its remainder is the text after the name.
		assertEquals("R", r.readTag());
		assertEquals("North\u007fNorth Plant/>", r.getRemainder());
		assertFalse(r.hasValue());

		assertEquals("P", r.readTag());
		assertTrue(r.isOpening() && r.isClosing());
		assertEquals("a", r.getAttributes().get("N"));
		// Both quote styles are read and the entities are unescaped.
		assertEquals("x <&> 'y'", r.getAttributes().get("V"));

		assertEquals("MDM2028", r.readTag());
		assertTrue(r.isClosing());
		assertFalse(r.isOpening());
		assertEquals("ETMDMP", r.readTag());
		// isLast is true once the root closes, and readTag gives null at the end of the stream.
		assertTrue(r.isLast());
		assertNull(r.readTag());
	}

	@Test
	public void readsTagsAcrossReadBoundaries() throws IOException {
		StringBuilder reply = new StringBuilder("<ETMDMP V='2.0.1'><MDM57 DTM='20250101000000000'>");
		for (int i = 0; i < 300; i++) {
			reply.append("<P N='setting.").append(i).append("' V='value ").append(i).append("'/>");
		}
		reply.append("</MDM57></ETMDMP>");
		final byte[] bytes = reply.toString().getBytes(StandardCharsets.US_ASCII);
		// The network hands the reply over in small pieces, not in 2048-byte blocks.
		InputStream trickle = new InputStream() {
			int pos;

			@Override
			public int read() {
				// The text is ASCII, so a byte is never negative and cannot be mistaken for the -1
				// end marker.
				return pos < bytes.length ? bytes[pos++] : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (pos >= bytes.length) {
					return -1;
				}
				// Hands out at most 700 bytes per call: asked for 2048 with 5000 left, it returns
				// 700; the last call returns only what remains.
				int n = Math.min(Math.min(len, 700), bytes.length - pos);
				System.arraycopy(bytes, pos, b, off, n);
				pos += n;
				return n;
			}
		};
		MessageReader r = new MessageReader(trickle);
		assertEquals("ETMDMP", r.readTag());
		assertEquals("MDM57", r.readTag());
		for (int i = 0; i < 300; i++) {
			assertEquals("P", r.readTag());
			assertEquals("setting." + i, r.getAttributes().get("N"));
			assertEquals("value " + i, r.getAttributes().get("V"));
		}
		assertEquals("MDM57", r.readTag());
		assertTrue(r.isClosing());
	}
}
