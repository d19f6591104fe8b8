/*
 * Formats an IStructure into text by filling the named placeholders name, url, selected and
 * leveltab in a pattern. getGetMap supplies the getters for those names, createSegment wraps a
 * parsed MessageFormat with its getters, and setSegments stores the segments that format walks in
 * order, appending to one buffer. The selected getter compares against the selected URL of the
 * BranchesTag given to the constructor, and the leveltab getter indents by structure level.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IStructure;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

class StructureFormat extends NamedFormat {
  private final static IGetStructureProperty[] GET_ARRAY = new IGetStructureProperty[] {
  };
  private final static StructureFormatSegment[] SEGMENT_ARRAY = new StructureFormatSegment[] {};
  private final static IGetStructureProperty GET_NAME = new IGetStructureProperty() {
    public String getName() {
      return "name";
    }

    public Object get(IStructure structure) throws ResourceException, AuthorizationException {
      return structure.getName();
    }
  };
  private final static IGetStructureProperty GET_URL = new IGetStructureProperty() {
    public String getName() {
      return "url";
    }

    public Object get(IStructure structure) throws ResourceException, AuthorizationException {
      return structure.getUrl();
    }
  };
  private final static IGetStructureProperty GET_LEVEL_TAB = new IGetStructureProperty() {
    public String getName() {
      return "leveltab";
    }

    public Object get(IStructure structure) throws ResourceException, AuthorizationException {
      final int level = structure.getLevel();
      // Example: with a two-character tab string and level 3, requiredLength is 6, s_tabs grows to
      // at least 6 characters and its first 6 are returned; level 0 gives an empty string.
      final int requiredLength = LEVEL_TAB_STRING.length() * level;
      String s;
      // s_tabs is static and shared, so growing and reading it happen under one lock, the class of
      // this single getter instance.
      synchronized (getClass()) {
        while (s_tabs.length() < requiredLength)
          s_tabs += LEVEL_TAB_STRING;
        s = s_tabs.substring(0, requiredLength);
      }
      return s;
    }
  };

  private static final String TAG_TYPE = "structure";
  /**
   * These read the default markup for the "structure" tag once, when the class loads; the getters
   * only read them when called.
   */
  private static final String LEVEL_TAB_STRING = Defaults.getPart(TAG_TYPE, "leveltab");
  private static final String SELECTED_STRING = Defaults.getPart(TAG_TYPE, "selected");
  private static final String UNSELECTED_STRING = Defaults.getPart(TAG_TYPE, "unselected");
  /**
   * Grows to cover the deepest level seen so far and is never shortened.
   */
  private static String s_tabs = "";

  private final BranchesTag m_structureTag;
  private StructureFormatSegment[] m_segments;

  public StructureFormat(String pattern, BranchesTag structureTag) {
    // Uses Locale.US when no locale is given.
    this(Locale.US, pattern, structureTag);
  }

  public StructureFormat(Locale locale, String pattern, BranchesTag structureTag) {
    super(locale, pattern, GET_ARRAY, SEGMENT_ARRAY);
    m_structureTag = structureTag;
  }

  protected Map getGetMap() {
    // Built per call because it reads this instance's BranchesTag rather than shared state.
    final IGetStructureProperty getSelected = new IGetStructureProperty() {
      public String getName() {
        return "selected";
      }

      public Object get(IStructure structure) throws ResourceException, AuthorizationException {
        final String url = m_structureTag.getSelectedUrl();
        // A null selected URL selects structures whose URL is also null; otherwise the two URLs
        // must be equal.
        return (url == null ? structure.getUrl() == null : url.equals(structure.getUrl())) ? SELECTED_STRING : UNSELECTED_STRING;
      }
    };

    final Map map = buildGetMap(new IGetStructureProperty[] {
      GET_NAME, GET_URL, getSelected, GET_LEVEL_TAB
    });

    return map;
  }

  protected Object createSegment(MessageFormat messageFormat, IGetProperty[] gets) {
    return new StructureFormatSegment(messageFormat, (IGetStructureProperty[])gets);
  }

  protected void setSegments(Object[] segments) {
    m_segments = (StructureFormatSegment[])segments;
  }

  /**
   * Formats the structure to an StringBuffer.
   * 
   * @param structure
   *          The structure to substitute into the format string. Must not be
   *          null.
   * @param buffer
   *          The buffer to append the result to. A new buffer is created if
   *          null.
   * @return The buffer.
   * 
   * @throws JspException
   *           Thrown if there are problems processing the structure.
   * 
   */
  public StringBuffer format(IStructure structure, StringBuffer buffer) throws JspException {
    if (structure == null)
      throw new IllegalArgumentException("Cannot format null structure.");
    if (buffer == null)
      buffer = new StringBuffer();
    // m_segments must have been set through setSegments before format is called.
    final int num = m_segments.length;
    for (int ct = 0; ct < num; ++ct)
      m_segments[ct].format(structure, buffer);
    return buffer;
  }
}
