/*
 * Formats an IItem through a named-placeholder pattern whose placeholders can be name, url,
 * updateDate and lastAuthorName. The getters are built once into a static map shared by all
 * instances, and the constructor hands the pattern to NamedFormat along with empty typed arrays.
 * Segments created through createSegment are stored by setSegments, and format runs each of them
 * in order, appending each MessageFormat output to one buffer.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Format for an item.
 */
class ItemFormat
    extends NamedFormat
{
    /**
     * Get array.
     */
    private final static IGetItemProperty[] GET_ARRAY = new IGetItemProperty[0];

    /**
     * Segment array.
     */
    private final static ItemFormatSegment[] SEGMENT_ARRAY = new ItemFormatSegment[0];

    /**
     * Map of implemented IGets by name.
     */
    private final static Map GET_MAP;
    static
    {
        // Each getter reads one property of the item and returns it unconverted, which leaves
        // formatting to the segment's MessageFormat.
        IGetItemProperty getName = new IGetItemProperty()
        {
            public String getName() { return "name"; }
            public Object get(IItem item)
                throws ResourceException, AuthorizationException
            {
                return item.getFullName();
            }
        };

        IGetItemProperty getUrl = new IGetItemProperty()
        {
            public String getName() { return "url"; }
            public Object get(IItem item)
                throws ResourceException, AuthorizationException
            {
                return item.getUrl();
            }
        };

        IGetItemProperty getUpdateDate = new IGetItemProperty()
        {
            public String getName() { return "updateDate"; }
            public Object get(IItem item)
                throws ResourceException, AuthorizationException
            {
                return item.getUpdateDate();
            }
        };

        IGetItemProperty getLastAuthorName = new IGetItemProperty()
        {
            public String getName() { return "lastAuthorName"; }
            public Object get(IItem item)
                throws ResourceException, AuthorizationException
            {
                return item.getLastAuthorName();
            }
        };

        GET_MAP = buildGetMap(new IGetItemProperty[]{ 
            getName, 
            getUrl,
            getUpdateDate,
            getLastAuthorName,
        });
    }

    private ItemFormatSegment[] m_segments;

    /**
     * Construct.
     * @param pattern pattern
     */
    public ItemFormat(String pattern)
    {
        // Defaults to Locale.US, so locale-sensitive output follows US conventions unless the
        // two-argument constructor is used.
        this(Locale.US, pattern);
    }

    /**
     * Construct.
     * @param locale locale
     * @param pattern pattern
     */
    public ItemFormat(Locale locale, String pattern)
    {
        super(locale, pattern, GET_ARRAY, SEGMENT_ARRAY);
    }

    /**
     * @see NamedFormat#getGetMap()
     */
    public Map getGetMap()
    {
        return getGetMapStatic();
    }

    /**
     * Get the get map statically.
     * @return get map
     */
    static Map getGetMapStatic()
    {
        return GET_MAP;
    }

    /**
     * @see NamedFormat#createSegment(MessageFormat, IGetProperty[])
     */
    protected Object createSegment(MessageFormat messageFormat,
        IGetProperty[] gets)
    {
        // The cast succeeds only when the array's runtime type is IGetItemProperty[]; otherwise it
        // throws ClassCastException.
        return new ItemFormatSegment(messageFormat,
            (IGetItemProperty[])gets);
    }

    /**
     * @see NamedFormat#setSegments(Object[])
     */
    protected void setSegments(Object[] segments)
    {
        // This cast likewise requires an ItemFormatSegment[] array at runtime.
        m_segments = (ItemFormatSegment[])segments;
    }

    /**
     * Format and append the item using the given format.
     * @param item item
     * @param buffer the buffer to append to
     * @return appended buffer
     * @throws JspException on error
     */
    public StringBuffer format(IItem item, StringBuffer buffer)
        throws JspException
    {
        // A null item is rejected, but a null buffer is replaced by a new one, so a caller may
        // pass null to get a fresh result.
        if (item == null)
        {
            throw new IllegalArgumentException("Cannot format null item.");
        }

        if (buffer == null)
        {
            buffer = new StringBuffer();
        }

        int num = m_segments.length;
        // Segments append in pattern order; with no segments the buffer comes back unchanged.
        for (int ct = 0; ct < num; ct++)
        {
            m_segments[ct].format(item, buffer);
        }

        return buffer;
    }
}
