package xml;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class implements an XML tag object. The object has a tag
 * name, multiple attributes and can have either child tags
 * or its own content string. 
 */
public class MessageWriter
{
	private static final Logger log = Logger.getLogger("NetworkIO");
	
    /**
     * The name of the tag.
     */
    private String tagName;

    /**
     * The attributes of the tag formatted as described in the
     * XML syntax.
     */
    private StringBuffer attributeText;

    /**
     * The content written inside the tag. Can be either
     * CDATA or direct text.
     */
    private ContentWriter content;
    
    /**
     * True if the text content should be wrapped in CDATA block.
     */
    private boolean cdata = true;

    /**
     * The list of children added to this object.
     */
    private Vector children;

    /**
     * Creates the MessageWriter object with the provided 
     * tag name.
     */
    public MessageWriter(String name)
    {
    	this.tagName = name;
    	this.attributeText = new StringBuffer();
    	this.children = new Vector();
    }

    /**
     * Null means no entity is needed. The ' case matters because attribute values are
     * single-quoted.
     */
    private static String escapeChar(char ch)
    {
       	switch (ch) 
       	{
       		case '<': return "&lt;";
       		case '>': return "&gt;";
       		case '"': return "&quot;";
       		case '\'': return "&apos;";
       		case '&': return "&amp;";
       	}
       	return null;
    }
    
    /**
     * Returns a String with entities substituted and control characters below 32 dropped, except
     * '\n' and '\r'. The UTF-8 bytes are built by hand and decoded back.
     */
    private String encodeUtf8(String r) 
    {
    	String res;
    	
    	res = r;
    	log.trace("TagNode", "getUTF8String input is : " + res);

  	    // Six bytes per char covers the worst case: "&quot;" and "&apos;" are six bytes, and other
  	    // characters take at most three.
  	    byte[] resultBuf = new byte[res.length() * 6];
  	    int index = 0;
  	    for (int i = 0; i < res.length(); i++) 
  	    {
  	      char c = res.charAt(i);
  	      // control characters other than line breaks are dropped
  	      if ((c >= 32) || (c == '\n') || (c=='\r')) 
  	      {
  	      	  String replace = escapeChar(c);
  	      	  if (replace != null)
  	      	  {
  	      	  	byte enc[] = replace.getBytes();
  	      	  	for (int j = 0; j < enc.length; j++)
  	      	  		resultBuf[index++] = enc[j];
  	      	  } 
  	      	  else if (c < 0x80) 
  	      	  {
  	      		  resultBuf[index++] = (byte) c;
  	      	  } 
  	      	  else if (c < 0x800) 
  	      	  {
  	      	  	  // Two-byte form for 0x80..0x7FF. For example, 'é' (0xE9) gives 0xC3 0xA9.
  	      	  	  resultBuf[index++] = (byte) (0xC0 | (c >> 6));
  	      	  	  resultBuf[index++] = (byte) (0x80 | (c & 0x3F));
  	      	  } 
  	      	  else if (Character.isHighSurrogate(c) && i + 1 < res.length()
  	      	  		&& Character.isLowSurrogate(res.charAt(i + 1)))
  	      	  {
  	      	  	  // Four-byte form for a surrogate pair, taking both of its chars.
  	      	  	  int cp = Character.toCodePoint(c, res.charAt(++i));
  	      	  	  resultBuf[index++] = (byte) (0xF0 | (cp >> 18));
  	      	  	  resultBuf[index++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
  	      	  	  resultBuf[index++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
  	      	  	  resultBuf[index++] = (byte) (0x80 | (cp & 0x3F));
  	      	  }
  	      	  else 
  	      	  {
  	      	  	  // Three-byte form for values from 0x800 up to 0xFFFF.
  	      	  	  resultBuf[index++] = (byte) (0xE0 | (c >> 12));
  	      	  	  resultBuf[index++] = (byte) (0x80 | ((c >> 6) & 0x3F));
  	      	  	  resultBuf[index++] = (byte) (0x80 | (c & 0x3F));
  	      	  }
  	      }
  	    }
  		byte[] result = new byte[index];
  		System.arraycopy(resultBuf, 0, result, 0, index);
  		
  	    try 
  	    {
			res = new String(result,"UTF-8"); 
			log.trace("TagNode", "Done converting the byte array to utf 8 string.... :   " + res);
  	    } 
  	    catch (Exception e) 
  	    {
			// If decoding throws, the input is returned unescaped.
			log.errorWithThrowable("TagNode", "Error in converting the byte array to utf 8 string....", e);
  	    }
  		return res;
  	}

    /**
     * Returns true if this tag has no content at all, therefore it
     * should be displayed as self-closed.
     */
    private boolean hasNoContent()
    {
    	return this.content == null && this.children.isEmpty();
    }

    /**
     * Writes the children tags assigned to this writer.
     * 
     * @param output the stream to write to.
     */
    private void writeChildren(OutputStream output) throws IOException
    {
    	for (int i = 0; i < this.children.size(); i++)
    	{
    		MessageWriter writer = (MessageWriter)this.children.elementAt(i);
    		writer.write(output);
    	}
    }

    /**
     * Writes the tag as a self-closed tag with its attributes.
     * 
     * @param output the stream to write to.
     */
    private void writeEmptyTag(OutputStream output) throws IOException
    {
    	// Written with the platform default charset. attributeText already begins with a space.
    	output.write(("<" + this.tagName).getBytes());
		if (this.attributeText.length() != 0)
			output.write(this.attributeText.toString().getBytes());
		output.write("/".getBytes());
		output.write(">".getBytes());
    }
        
    /**
     * Writes the closing tag.
     * 
     * @param output the stream to write to.
     */
    private void writeClosingTag(OutputStream output) throws IOException
    {
    	output.write("</".getBytes());
    	output.write(this.tagName.getBytes());
    	output.write(">".getBytes());		
    }
    
    /**
     * Writes the opening tag with its attributes.
     * 
     * @param output the stream to write to.
     */
    private void writeOpenTag(OutputStream output) throws IOException
    {
    	output.write(("<" + this.tagName).getBytes());
		if (this.attributeText.length() != 0)
			output.write(this.attributeText.toString().getBytes());
		output.write(">".getBytes());		
    }
    
    /**
     * Adds a new double attribute to the XML output.
     */
    public void addDouble(String name, double value)
    {
    	addAttribute(name, Double.toString(value));
    }

    /**
     * Adds a new int attribute to the XML output.
     */
    public void addInt(String name, int value)
    {
    	addAttribute(name, Integer.toString(value));
    }

    /**
     * Adds a new boolean attribute to the XML output, written as "1" or "0".
     */
    public void putBoolean(String name, boolean value)
    {
    	addAttribute(name, value ? "1" : "0");
    }

    /**
     * Adds a new long integer attribute to the XML output.
     */
    public void addLong(String name, long value)
    {
    	addAttribute(name, Long.toString(value));
    }

    /**
     * Adds a new object attribute to the XML output.
     */
    public void addObject(String name, Object value)
    {
    	if (value != null) addAttribute(name, value.toString());
    }

    /**
     * Adds a new string attribute to the XML output.
     */
    public void addAttribute(String name, String value)
    {
    	if (value == null)    		
    		return;
    	// The leading space separates this attribute from the name or the previous attribute.
    	// Names are written as given and only values are escaped. A null value adds nothing.
    	this.attributeText.append(" ");
    	this.attributeText.append(name);
    	this.attributeText.append("='");
    	this.attributeText.append(encodeUtf8(value));
    	this.attributeText.append("'");    	
    }
    
    /**
     * Attaches a new child tag to this writer.
     */
    public void addChild(MessageWriter child)
    {
    	this.children.addElement(child);
    }
    
    /**
     * Sets the inner body of the content to be wrapped
     * in the CDATA block. By default it is set to true.
     */
    public void setCdata(boolean value)
    {
    	this.cdata = value;
    }
    
    /**
     * Sets the content writer of this tag. The content
     * is written inside the tag body.
     */
    public void setContent(ContentWriter writer)
    {
    	this.content = writer;
    }
    /**
     * Writes the content and attributes to the XML stream.
     * 
     * @param output	the stream to write to.
     */
    public void write(OutputStream output) throws IOException
    {
    	// No content and no children gives a self-closed tag such as "<a x='1'/>", with no
    	// separate closing tag.
    	if (hasNoContent())
    	{
    		writeEmptyTag(output);
    	}
    	else
    	{
    		writeOpenTag(output);
    		if (this.content != null)
    		{
    			// Content bytes are written unescaped, so with cdata off the ContentWriter must
    			// escape its own output. Content always precedes child tags.
    			if (this.cdata)
    				output.write("<![CDATA[".getBytes());	
    			this.content.writeContent(output);
    			if (this.cdata)
    				output.write("]]>".getBytes());	
    		}
    		
    		writeChildren(output);
    		writeClosingTag(output);
    	}
    }

    
    /**
     * Converts the content buffer into a String and returns
     * the value to the caller. 
     * 
     * @return the textual body of the tag.
     */
    public String toString() 
    {
    	// Renders the whole subtree, decoded with the platform default charset. An IOException is
    	// returned as text instead of thrown.
    	try
    	{
    		ByteArrayOutputStream output = new ByteArrayOutputStream();
    		write(output);
    		return output.toString();
    	}
    	catch (IOException ioe)
    	{
    		return ioe.toString();
    	}
    }
    
}
