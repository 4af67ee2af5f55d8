package xml;

import app.collect.EnumerableMap;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Pulls tags one at a time from a byte stream read in 2048-byte chunks. Only tag names and
 * attribute text are kept. chunk and pos are shared by readTag and readTagQuietly, so the two can
 * be mixed on one stream.
 */
public class MessageReader 
{
	/**
	 * Parallel to encodedChars, so both must keep the same length and order. Each entry is
	 * replaced everywhere before the next is tried, so "&amp;lt;" ends as "&lt;" because the
	 * "&lt;" pass has already run.
	 */
	private static final String[] encodedStrings = 
	{ 
		"&lt;", "&gt;", "&quot;", "&amp;", "&apos;", "\\12;", "&macr;" 
	};
	
	private static final char encodedChars[] = 
	{ 
		'<', '>', '"', '&', '\'', '\u0012', '\u00AF' 
	};
	
    private String tagName;
    private String chunk = "";
    private String remainder;
    private boolean opening;
    private boolean closing;
    private byte[] readBuffer;
    // Bytes of a UTF-8 character left incomplete at the end of the last read.
    private byte[] pending = new byte[0];
    private int readCount;
    private int pos;

    InputStream input;
    private EnumerableMap attributes;

    /**
     * Initializes the object with the input reader
     * @param input	 The input reader used to read the tags from.
     */
    public MessageReader(InputStream input) 
    {
    	this.input = input;
    }

    /**
     * Using the String buffer parsed from the remainder of a line,
     * take out all XML attributes and build the hash map of names 
     * and values.
     * 
     * @param raw	    The unparsed raw line.
     */
    private void parseAttributes(String raw) 
    {
    	String remain;
    	int startName;
    	int endName;
    	int startValue;
    	int endValue;
    	int quote;    		

    	// A new map for every tag, so getAttributes reflects only the last tag read.
    	this.attributes = new EnumerableMap();
    	
    	startName = 0;
    	remain = raw;
    	// remain is never shortened, so the loop ends only through return or break, and the "/>"
    	// test checks the whole raw text.
    	while (remain.length() > 0) 
    	{
    		endName = raw.indexOf('=', startName);
    		if (endName < 0) 
    		{
    			// readTag has already set opening, so a self-closing tag reports both isOpening
    			// and isClosing. For raw "id='7'/>", id=7 is stored, then no '=' remains and
    			// closing becomes true.
    			if (remain.indexOf("/>") >= 0)
    				this.closing = true;
    			return;
    		}
    		// A double quote anywhere after the '=' wins. Single quotes are used only when no '"'
    		// follows. MessageWriter single-quotes values and escapes '"', so its output takes the
    		// single-quote path.
    		quote = '"';
    		startValue = raw.indexOf('"', endName);
    		if (startValue >= 0)
    			startValue++;
    		else
    		{
    			quote = '\'';
    			startValue = raw.indexOf('\'', endName) + 1;
    			// The +1 turned indexOf's -1 into 0, meaning no quote follows.
    			if (startValue < 1)
    				return;
    		}
    		endValue = raw.indexOf(quote, startValue);
    		if (endValue < 0)
    			break;
    		// Names are trimmed, and values are kept as written apart from unescaping.
    		String name = raw.substring(startName, endName).trim();
    		String value = raw.substring(startValue, endValue);
    		value = unescape(value);
    		startName = endValue + 1;
    		this.attributes.put(name, value);
    	}
    }

    /**
     * This function takes in a string and returns string that are 
     * free of encoded strings like &lt; into <
     */
    public static String unescape(String text) 
    {
        for (int i = 0; i < encodedStrings.length; i++) 
        {
            // Each search restarts at index 0, so a character produced by a replacement can start
            // a new match: "&amp;amp;" collapses to "&". Every replacement shortens the text, so
            // the loop ends.
            for (int found = text.indexOf(encodedStrings[i]); found >= 0; found = text
                    .indexOf(encodedStrings[i])) 
            {
                StringBuffer sb = new StringBuffer(text);
                // Deletes all but the entity's last character and overwrites that one. With
                // "a&lt;b", found is 1 and deleting [1,4) gives "a;b". Setting index 1 gives
                // "a<b".
                sb.delete(found, found + encodedStrings[i].length() - 1);
                sb.setCharAt(found, encodedChars[i]);
                text = sb.toString();
            }

        }

        return text;
    }
    
    /**
     * Returns the hash table containing all attributes parsed from the
     * XML open tag. 
     * 
     * @return the hash table with all parsed key-value pairs.
     */
    public EnumerableMap getAttributes() { return this.attributes; }

    private String decodeChunk(int bytes) throws IOException
    {
    	byte[] all = new byte[this.pending.length + bytes];
    	System.arraycopy(this.pending, 0, all, 0, this.pending.length);
    	System.arraycopy(this.readBuffer, 0, all, this.pending.length, bytes);
    	int end = all.length;
    	int lead = end - 1;
    	while (lead > 0 && lead > end - 4 && (all[lead] & 0xC0) == 0x80)
    		lead--;
    	if (lead >= 0)
    	{
    		int b = all[lead] & 0xFF;
    		int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
    		if (end - lead < need)
    			end = lead;
    	}
    	this.pending = Arrays.copyOfRange(all, end, all.length);
    	return new String(all, 0, end, "UTF-8");
    }

    /**
     * Returns the remainder of the line that is the body of the current
     * tag. It is XML escaped and should be analyzed accordingly.
     * 
     * @return the remainder of the line properly XML escaped.
     */
    public String getRemainder() { return this.remainder; }

    /**
     * Returns true if the last tag read carried at least one attribute.
     */
    public boolean hasValue() { return this.attributes != null && !this.attributes.isEmpty(); }

    /**
     * Returns true if no tag follows the last one read: the stream has given its last bytes and
     * the rest of the current chunk holds no '<'.
     */
    public boolean isLast()
    {
    	return this.readCount < 2048 && this.chunk.indexOf('<', this.pos) < 0;
    }

    /**
     * Returns true if the last tag read was and opening tag.
     *
     * @return true if the last tag read was an opening tag.
     */
    public boolean isOpening() { return this.opening; }
 
    /**
     * Returns true if the last tag read was and closing tag.
     *
     * @return true if the last tag read was an closing tag.
     */
    public boolean isClosing() { return this.closing; }
    
    /**
     * Reads the next tag from the reader and return its name. 
     * 
     * @return the name of the tag or null if there are no more tags.
     */
    public String readTag() throws IOException  
    {
        StringBuffer tagBuffer = new StringBuffer(256);
        char c;
        boolean fetchMore = false;
        boolean inside = false;
        String tag;

        do 
        {
            if (this.pos >= this.chunk.length()) 
            {
                this.readBuffer = new byte[2048];
                int bytes = this.input.read(this.readBuffer);
                this.readCount = bytes;
                if (bytes != -1) 
                {
                	// Only the bytes read: a short read is not the end of the reply, and trimming
                	// it would drop a space that falls on the boundary.
                	this.chunk = decodeChunk(bytes);
                    this.pos = 0;
                    if (this.chunk.isEmpty())
                        continue;
                } 
                else
                    break;
            }
            
            // a '<' found at the end of the previous chunk is taken up again here
            if (!fetchMore)
                c = this.chunk.charAt(this.pos++);
            else
            {
                fetchMore = false;
                c = '<';
            }
            if (c == '<') 
            {
            	// The character after '<' must be seen to spot "<!". When '<' ends the chunk, the
            	// next chunk is read and the '<' replayed.
            	if (this.pos >= this.chunk.length())
            	{
                	fetchMore = true;
                	continue;
            	}
            	// "<!" constructs open no tag. Their characters are skipped like body text until a
            	// '<' not followed by '!'.
            	if (this.chunk.charAt(this.pos) != '!')
            		inside = true;
            }
            
            if (!inside)
            	continue;
            tagBuffer.append(c);
            
            if (c == '>') 
            {
            	break;
            }
        } 
        while (true);
   
        if (tagBuffer.length() == 0)
            return null;
       
        String token = tagBuffer.toString();
        // space indexes the untrimmed token, which starts with '<', so cutting there keeps
        // "<name". For example, "<a b='1'>" gives "<a".
        int space = token.indexOf(' ');
        tag = token.trim();
        if (space > 0)
            tag = tag.substring(0, space);

        if (tag.startsWith("</")) 
        {
            this.opening = false;
            this.closing = true;
            tag = tag.substring(2);
        }
        else 
        {
            this.opening = true;
            this.closing = false;
            tag = tag.substring(1);
        }
        
        if (tag.endsWith("/>")) 
        {
            tag = tag.substring(0, tag.length() - 2).trim();
        }
        else if (tag.endsWith(">")) 
        {
            tag = tag.substring(0, tag.length() - 1).trim();
        }
        // The token is '<' plus the name, so attribute text starts at name length + 1. For "<item
        // id='7'/>" the tag is "item" and substring(5) is " id='7'/>".
        space = tag.length();
        parseAttributes(token.substring(space + 1).trim());
        // The remainder is the still-escaped text inside the brackets after the name, including
        // the final '>' or "/>".
        this.remainder = token.substring(space + 1).trim();
        this.tagName = tag;
        return tag;
    }
    
    /**
     * Reads the next tag like readTag, without skipping comments and
     * without storing the remainder of the line.
     * 
     * @return the name of the tag or null if there are no more tags.
     */
    @SneakyThrows
    public String readTagQuietly() 
    {
        // Every '<' starts a tag here, "<!" included, so no look-ahead across chunks is needed.
        // remainder keeps its value from the last readTag. Stream IOExceptions still propagate,
        // undeclared through @SneakyThrows.
        StringBuffer tagBuffer = new StringBuffer(256);
        char c;
        boolean inside = false;
        String tag;

        do 
        {
            if (this.pos >= this.chunk.length()) 
            {
                this.readBuffer = new byte[2048];
                int bytes = this.input.read(this.readBuffer);
                this.readCount = bytes;
                if (bytes != -1) 
                {
                	// Only the bytes read: a short read is not the end of the reply, and trimming
                	// it would drop a space that falls on the boundary.
                	this.chunk = decodeChunk(bytes);
                    this.pos = 0;
                    if (this.chunk.isEmpty())
                        continue;
                } 
                else
                    break;
            }
            
            c = this.chunk.charAt(this.pos++);
            if (c == '<') 
            {
            	inside = true;
            }
            
            if (!inside)
            	continue;
            tagBuffer.append(c);
            
            if (c == '>') 
            {
            	break;
            }
        } 
        while (true);
   
        if (tagBuffer.length() == 0)
            return null;
       
        String token = tagBuffer.toString();
        int space = token.indexOf(' ');
        tag = token.trim();
        if (space > 0)
            tag = tag.substring(0, space);

        if (tag.startsWith("</")) 
        {
            this.opening = false;
            this.closing = true;
            tag = tag.substring(2);
        }
        else 
        {
            this.opening = true;
            this.closing = false;
            tag = tag.substring(1);
        }
       
        if (tag.endsWith("/>")) 
        {
            tag = tag.substring(0, tag.length() - 2).trim();
        }
        else if (tag.endsWith(">")) 
        {
            tag = tag.substring(0, tag.length() - 1).trim();
        }
        space = tag.length();
        parseAttributes(token.substring(space + 1).trim());
        this.tagName = tag;
        return tag;
    }
 }
