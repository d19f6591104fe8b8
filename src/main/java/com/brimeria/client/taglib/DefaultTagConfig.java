package com.brimeria.client.taglib;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A collection of methods useful for all the MasTags
 * 
 */
public abstract class DefaultTagConfig extends MaeBodyTagSupport
{    
    /**Used in deciding if a config element is defining the body of the tag*/
    public static final String CONFIG_BODY = ".body";
    /**Used in deciding if a config element is for display-only mode*/
    public static final String CONFIG_DISPLAY_ONLY = ".display";
    /**Used in deciding if a config element is defining the preset of the tag*/
    public static final String CONFIG_PRESET = ".preset";
    /**Used in deciding if a config element is defining the tags envelope*/
    public static final String CONFIG_ENVELOPE = ".envelope";
    /**Used in deciding if a config element is defining the start of the tag*/
    public static final String CONFIG_ENVELOPE_START = ".start";
    /**Used in deciding if a config element is defining the end of the tag*/
    public static final String CONFIG_ENVELOPE_END = ".end";
    /**Used in deciding if a config element is defining the class of the tag*/
    public static final String CONFIG_CLASSNAME = ".classname";
    /**Used in deciding if a config element is defining the iteration of the tag*/
    public static final String CONFIG_ITERATION = ".iteration";
    
    /**
     * If this string is present at the end of a config file entry, then the
     * body will be considered to be a set of placeholders surrounding a file.
     */
    public static final String CONFIG_TEXTFILE_ID = "%";
     
    /** The name of the defaults file used for all the tags */
    public static final String DEFAULTS = "Defaults.properties";

    /**
     * Selects the display-only config keys, which carry the .display suffix.
     */
    private boolean m_displayOnly = false;

    /**
     * Clears down all the information held in the object in preparation for
     * reuse
     */
    public void clearDown()
    {
        super.clearDown();
        m_displayOnly = false;
    }

    void setDisplayOnly(final boolean displayOnly)
    {
        m_displayOnly = displayOnly;
    }

    /**
     * This will return the default body for the item this tag is processing.
     * 
     * @return The default body for the item this tag is processing
     */
    public String getDefaultBody(String tagName)
    {
        // For tag "x" the key is "x.display" in display-only mode and "x" otherwise.
        String markup = null;

        if (m_displayOnly)
        {
            markup = Defaults.getDefaultBody(tagName + CONFIG_DISPLAY_ONLY);
        }
        else
        {
            markup = Defaults.getDefaultBody(tagName);
        }

        return markup;
    }

    /**
     * This will return the default preset body for the item this tag is
     * processing. If the tag is not using a preset body this will return
     * an empty string.
     * 
     * @return The default preset body for the item this tag is
     *         processing, or an empty string if the tag is not using a preset body
     */
    public String getDefaultPresetBody(String tagName)
    {
        // For tag "x" this reads the key "x.body.preset".
        return getString( tagName + CONFIG_BODY + CONFIG_PRESET );
    }

    /**This will return the start envellop used in this tag.
     * @return The start envellop used in this tag
     */
    public String getStartEnvelope( String tagName)
    {
        String envelope = null;
        
        // For tag "x" the key is "x.envelope.start", or "x.envelope.start.display" in display-only
        // mode.
        if (m_displayOnly)
        {
            envelope = getString( tagName + CONFIG_ENVELOPE
                                          + CONFIG_ENVELOPE_START
                                          + CONFIG_DISPLAY_ONLY );
        }
        else
        {
            envelope = getString(    tagName + CONFIG_ENVELOPE
                                  + CONFIG_ENVELOPE_START );
        }
        return envelope;
    }
    /**This will return the end envellop used in this tag.
     * @return The end envellop used in this tag
     */
    public String getEndEnvelope( String tagName)
    {
        String envelope = null;       
        // For tag "x" the key is "x.envelope.end", or "x.envelope.end.display" in display-only
        // mode.
        if (m_displayOnly)
        {
            envelope = getString( tagName + CONFIG_ENVELOPE
                                          + CONFIG_ENVELOPE_END
                                          + CONFIG_DISPLAY_ONLY );
           
        }
        else
        {
            envelope = getString(    tagName + CONFIG_ENVELOPE
                                  + CONFIG_ENVELOPE_END );
        }        
        return envelope;
    }

    /**
     * This will return the default body for the item this tag is processing.
     * The tag name has a extension text added too it
     * 
     * @param tagName
     *            The tag name in the defaults configuration file
     * @param extended
     *            The string added to the tag name in the defaults configuration
     *            file
     * @return The default body for the item this tag is processing
     */
    public String getDefaultBodyForTag( String tagName,
                                        String extended )
    throws FileNotFoundException, IOException
    {
        String pattern = null;
        String fileName = null;
        // Stays empty unless display-only, so it then adds nothing to the key.
        String displayExt = "";

        if (m_displayOnly)
        {
            displayExt = CONFIG_DISPLAY_ONLY;
        }

        // extended is appended as given, with no separator added. For example, tag "x" with ".y"
        // in display-only mode reads "x.body.y.display".
        if (extended == null)
        {
            pattern = Defaults.getDefaultBody(tagName + CONFIG_BODY
                    + displayExt);
        }
        else
        {
            pattern = Defaults.getDefaultBody(tagName + CONFIG_BODY 
                    + extended 
                    + displayExt);
        }

        // A value of the form %name% is replaced by the contents of that resource.
        pattern = getFileForPattern(pattern);

        return pattern;
    }

    /**
     * Will return the default pattern for a part of a base tag
     * 
     * @param tagName
     *            The base tag name
     * @param part
     *            The part name to return
     * @return The default pattern for a part of a base tag
     */
    public String getPatternForPart( String tagName, String part )
    throws FileNotFoundException, IOException
    {
        String pattern = null;
        String fileName = null;

        // Tag "x" and part "y" read the key "x.y".
        pattern = getString( tagName + "." + part );
        pattern = getFileForPattern(pattern);

        return pattern;
    }

    /**This will set the body to the contents of a file if the pattern
     * contains a <code>CONFIG_TEXTFILE_ID</code> at the start and the
     * end of the label
     * @param pattern The pattern to parse to find a file.
     * @return The pattern unchanged or if a filename is given then the
     * contents of the file
     * @throws FileNotFoundException Thrown if the required file can't be found
     * @throws IOException Thrown if the required file can't be read
     */
    public String getFileForPattern(String pattern)
    throws FileNotFoundException, IOException
    {
        // The trimmed value must be longer than the two markers, so "%%" on its own is returned
        // unchanged.
        if (   (pattern != null)
            && (pattern.trim().length() > (2 * CONFIG_TEXTFILE_ID.length()))
            && (pattern.trim().startsWith(CONFIG_TEXTFILE_ID))
            && (pattern.trim().endsWith(CONFIG_TEXTFILE_ID)))   
        {
            // Strips one marker from each end of the trimmed value, so "%a.txt%" gives "a.txt".
            // The name is resolved with getClass().getResourceAsStream, so a name without a
            // leading slash is relative to the package of the runtime class.
            String fileName = pattern.trim().substring(CONFIG_TEXTFILE_ID
                                                          .length(), 
                                          pattern.trim().length()
                                        - CONFIG_TEXTFILE_ID.length());
            
            //Load the file if possible to display the text  
            InputStream stream = getClass().getResourceAsStream(fileName);
            if (stream == null)
            {
                throw new FileNotFoundException(fileName);
            }
            InputStreamReader reader = new InputStreamReader(stream);
            StringBuffer fileContents = new StringBuffer();
            try
            {
                // Reads in chunks of 1000 chars. The reader uses the platform default charset.
                char[] buf = new char[1000];
                int len = reader.read(buf);
                while (len != -1)
                {
                    fileContents.append(buf, 0, len);
                    len = reader.read(buf);
                }
            }
            finally
            {
                // Closing the reader also closes the resource stream, even when a read fails.
                reader.close();
            }
            
            // The file text replaces the pattern as it is and is not checked again for markers.
            pattern = fileContents.toString();            
        }
        
        return pattern;
    }

    /**
     * This will return the default body for the item this tag is processing.
     * 
     * @param tagName
     *            The tag name in the defaults configuration file
     * @return The default body for the item this tag is processing
     */
    public String getDefaultBodyForTag( String tagName )
    throws FileNotFoundException, IOException
    {
        // Reads "tagName.body", plus ".display" in display-only mode.
        return getDefaultBodyForTag( tagName, null );
    }

    /**
     * Formats the given source with the given format and returns the
     * resulting markup.
     * 
     * @param formatSource
     *            The object to format
     * @param formatExtension
     *            The format to apply
     * @throws JspException
     */
    String processPlaceholders( final Object formatSource,
                                final MsFormat formatExtension )
    throws JspException
    {
        // 4000 is only the initial capacity. The buffer grows for longer output.
        StringBuffer resultMarkup = new StringBuffer(4000);

        formatExtension.format(formatSource, resultMarkup);

        return resultMarkup.toString();
    }

    /**This will load a text file from the file system
     * @param filename
     * @return The contentrs of the file as a string
     * @exception FileNotFoundException Thrown if the file can't be found
     * @exception IOException Thrown if the file raises an error during reading
     */
    public String loadTextFileContents( String filename )
    throws FileNotFoundException, IOException
    {
        // Unlike getFileForPattern, this reads a file-system path through FileReader, not a
        // classpath resource.
        FileReader file = null;
        int READ_BLOCK = 200;
        StringBuffer contents = new StringBuffer(2000);
        char[] buffer = new char[READ_BLOCK];
        
        try
        {
            file = new FileReader(filename);
            
            BufferedReader br = new BufferedReader(file);
            int read = br.read(buffer, 0, READ_BLOCK);
            
            while( read != -1 )
            {
                contents.append( buffer, 0, read );
                read = br.read(buffer, 0, READ_BLOCK);
            }
        }
        finally
        {
            // Closing the FileReader is enough here. Errors on close are ignored so they cannot
            // replace a read failure or discard the result.
            if( file != null )
            {
                try
                {
                    file.close();
                }
                catch( Exception ignore )
                {           
                }
            }    
            
        }
        
        return contents.toString();
    }

    /**
     * Returns the requested string from the defaults file
     * 
     * @param theKey
     *            the requested string tag
     * @return the string held at the key, or an empty string if it can't be found
     */
    public String getString(final String theKey)
    {
        // Delegates to Defaults, so a null or missing key gives an empty string, never null.
        return Defaults.getDefaultBody(theKey);
    }

    /**
     * Retrieves a certain part associated with the
     * specified tag type, looked up as
     * <code>&lt;tagName&gt;.&lt;partName&gt;</code>.
     *
     * @param tagName tag type to retrieve an associated part
     * @param partName the name of the part to retrieve the default text for
     * @return a string associated with this part
     */
    public String getPart(String tagName, String partName)
    {
        return Defaults.getPart(tagName, partName);
    }
    
    /**
     * Writes out the contents of the bodyContent buffer to the previous
     * JspWriter.
     * @throws JspException if an I/O exception occurs
     */
    public void writeOutBodyContent()
    throws JspException
    {
        BodyContent body = getBodyContent();
        try
        {
            // Copies the buffered body to the enclosing writer and then clears it, so the next
            // iteration starts empty.
            body.writeOut(getPreviousOut());
        }
        catch (final IOException e)
        {
            throw MaeUtils.asJspTagException(pageContext, e, "ioException_excMsg");
        }
        // Not reached when writeOut fails, so the body is then left as it was.
        body.clearBody();
    }

    /**
     * Writes the given text to the current pageContext's JspWriter
     * 
     * @param theContent
     * @throws JspException
     */
    void write(final String theContent)
    throws JspException
    {
        try
        {
            final JspWriter out = pageContext.getOut();
            // Writes to the current out, which inside a body can be the body buffer rather than
            // the page.
            out.print(theContent);
        }
        catch (IOException ioe)
        {
            throw MaeUtils.asJspTagException(pageContext, ioe,
                                             "ioException_excMsg");
        }
    }
}
