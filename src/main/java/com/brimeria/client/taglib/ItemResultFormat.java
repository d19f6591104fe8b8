/*
 * Formats one search result into text with a named pattern. Each placeholder name maps to a
 * getter. A static map holds "score" plus every item property from ItemFormat, wrapped so it
 * ignores the result, and getGetMap adds the per-instance "resultNumber" read from the context.
 * NamedFormat builds segments through createSegment and hands them to setSegments. format then
 * runs each segment in order into one buffer, so it relies on setSegments having run first.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.SearchResult;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;

/* package */class ItemResultFormat extends NamedFormat {
	/**
	 * Adapts an item-only getter to the result-getter interface by dropping the SearchResult
	 * argument, so ItemFormat's properties can be reused unchanged.
	 */
	private static final class GetItemPropertyProxy implements IGetItemResultProperty {
		private final IGetItemProperty m_target;

		public GetItemPropertyProxy(IGetItemProperty target) {
			m_target = target;
		}

		public String getName() {
			return m_target.getName();
		}

		public Object get(SearchResult result, IItem item) throws com.brimeria.general.ResourceException,
				com.brimeria.general.AuthorizationException, javax.servlet.jsp.JspException {
			return m_target.get(item);
		}
	}

	private static final IGetItemResultProperty[] GET_ARRAY = new IGetItemResultProperty[0];

	private static final ItemResultFormatSegment[] SEGMENT_ARRAY = new ItemResultFormatSegment[0];

	/**
	 * Shared by every instance; getGetMap copies it before adding anything, so per-instance
	 * entries never reach this map.
	 */
	private static final Map GET_MAP;

	static {
		IGetItemResultProperty getScore = new IGetItemResultProperty() {
			public String getName() {
				return "score";
			}

			public Object get(SearchResult result, IItem item) throws com.brimeria.general.ResourceException,
					com.brimeria.general.AuthorizationException {
				// The score is rendered as a decimal string here, while resultNumber below is
				// returned as an Integer.
				return Integer.toString(result.getScore());
			}
		};
		GET_MAP = buildGetMap(new IGetItemResultProperty[] { getScore });

		Map itemMap = ItemFormat.getGetMapStatic();
		Set itemSet = itemMap.entrySet();
		// Item properties are put after "score", so an item property with the same name would
		// replace the score getter.
		for (Iterator it = itemSet.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			GET_MAP.put(entry.getKey(), new GetItemPropertyProxy((IGetItemProperty) entry.getValue()));
		}
	}

	private final IItemResultContext m_context;

	private ItemResultFormatSegment[] m_segments;

	public ItemResultFormat(final String pattern, final IItemResultContext context) {
		this(Locale.US, pattern, context);
	}

	public ItemResultFormat(final Locale locale, final String pattern, final IItemResultContext context) {
		super(locale, pattern, GET_ARRAY, SEGMENT_ARRAY);
		m_context = context;
	}

	/**
	 * Returns a new, modifiable copy of the property map that also contains
	 * the "resultNumber" property.
	 */
	@Override
	public Map getGetMap() {
		// Built on each call because it reads this instance's m_context, which a static map entry
		// could not reach.
		IGetItemResultProperty getResultNumber = new IGetItemResultProperty() {
			public String getName() {
				return "resultNumber";
			}

			public Object get(SearchResult result, IItem item) throws com.brimeria.general.ResourceException,
					com.brimeria.general.AuthorizationException {
				return new Integer(m_context.getResultNumber());
			}
		};
		final Map map = copyMap(GET_MAP);
		addToGetMap(map, getResultNumber);

		return map;
	}

	private static Map copyMap(final Map orig) {
		final Set entrySet = orig.entrySet();
		final Iterator it = entrySet.iterator();
		// Sized so that copying fits without a resize under HashMap's default 0.75 load factor: 20
		// entries give 20 / 0.75 + 1 = 27.67, cast to 27, and 27 holds 20 entries without
		// rehashing.
		final Map map = new HashMap((int) ((orig.size()) / 0.75f + 1));
		while (it.hasNext()) {
			final Map.Entry entry = (Map.Entry) it.next();
			map.put(entry.getKey(), entry.getValue());
		}

		return map;
	}

	@Override
	protected Object createSegment(final MessageFormat messageFormat, final IGetProperty[] gets) {
		// The cast needs the array's runtime type to be IGetItemResultProperty[]; an array of
		// another getter type fails with ClassCastException.
		return new ItemResultFormatSegment(messageFormat, (IGetItemResultProperty[]) gets);
	}

	@Override
	protected void setSegments(final Object[] segments) {
		m_segments = (ItemResultFormatSegment[]) segments;
	}

	public StringBuffer format(final SearchResult result, StringBuffer buffer) throws JspException {
		if (result == null) {
			throw new IllegalArgumentException("Cannot format null item.");
		}
		// A null buffer gets a fresh one, and that buffer is returned, so callers must use the
		// return value.
		if (buffer == null) {
			buffer = new StringBuffer();
		}
		final int num = m_segments.length;
		for (int ct = 0; ct < num; ct++) {
			m_segments[ct].format(result, buffer);
		}

		return buffer;
	}
}
