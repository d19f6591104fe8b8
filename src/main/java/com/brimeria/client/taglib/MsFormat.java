package com.brimeria.client.taglib;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * A named format whose placeholders are filled from properties of an object. Subclasses
 * define the placeholders through {@link #getPlaceHolderDefinition()}; the pattern is split
 * into MsFormatSegment instances, which are formatted in turn.
 */
public abstract class MsFormat extends NamedFormat
{
    /*
     * Empty array instances passed to the superclass in place of null.
     */
    private static final IGetObjectProperty[] GET_ARRAY     = new IGetObjectProperty[0];
    private static final MsFormatSegment[]     SEGMENT_ARRAY = new MsFormatSegment[0];
    /**
     * Static and shared by every subclass, so each getGetMap call replaces it and the last
     * caller's placeholders win.
     */
    protected static Map                      GET_MAP;

    /*
     * The array of MsFormatSegment instances which reflect the contents of the format instance. This
     * structure is provided by the superclass with the segments parameter provided by a concrete
     * instance.
     */
    private MsFormatSegment[]                  m_segments;

    /**
     * Construct a MS format using the specified format string with the US locale.
     */
    public MsFormat(String pattern)
    {
        this(Locale.US, pattern);
    }

    /**
     * Construct a MS format using the specified format string with the specified national
     * locale.
     */
    public MsFormat(Locale locale, String pattern)
    {
        super(locale, pattern, GET_ARRAY, SEGMENT_ARRAY);
    }

    /**
     * Builds the get map from the placeholder definition of this format and stores it in
     * GET_MAP.
     */
    public Map getGetMap()
    {
        GET_MAP = buildGetMap(getPlaceHolderDefinition());
        return(GET_MAP);
    }

    public abstract IGetObjectProperty[] getPlaceHolderDefinition();

    /**
     * Creates one MsFormatSegment of the format string.
     * @param messageFormat defines the literal part of the segment. This object is constructed just
     *                      as in the MessageFormat, and parsing the pattern with no parameters
     *                      defined.
     * @param gets The IGetProperty implementations that supply the string values for processing by
     *             each {n} element within the format string.
     */
    protected Object createSegment(MessageFormat messageFormat, IGetProperty[] gets)
    {
        return(new MsFormatSegment(messageFormat, (IGetObjectProperty[])gets));
    }

    /**
     * segments must be a MsFormatSegment[], not an Object[] holding segments, or the cast fails.
     */
    protected void setSegments(Object[] segments)
    {
        m_segments = (MsFormatSegment[])segments;
    }

    /**
     * A null obj is rejected and a null buffer is replaced. Segments append in order, so the
     * output is their concatenation.
     */
    public StringBuffer format(Object obj, StringBuffer buffer) throws JspException
    {
        if (obj == null)
        {
            throw new IllegalArgumentException();
        }
        if (buffer == null)
        {
            buffer = new StringBuffer();
        }

        int num = m_segments.length;
        for (int ct = 0; ct < num; ct++)
        {
            m_segments[ct].format(obj, buffer);
        }
        return(buffer);
    }
}
