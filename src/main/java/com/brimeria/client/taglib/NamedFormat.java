package com.brimeria.client.taglib;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for message formats with named placeholders.
 *
 * The parser looks for placeholders like this: 'xx{vv}'. This is hard to parse properly,
 * since the same form might be part of a format choice. Hence there is a built-in
 * exception for choices: No substitutions are parsed for format elements that have
 * the 'choice' keyword and that follow a quote that is not terminated yet.
 *
 * Designed to hide the details of placeholder-finding and parsing from derived classes.
 *
 */
abstract class NamedFormat {

  // Parser state
  private final static int TEXT = 0;
  private final static int QUOTE = 1;
  private final static int PAST_QUOTE = 2;
  private final static int OPEN_BRACE = 3;
  private final static int ID = 4;
  private final static int WAIT_CLOSE_BRACE = 5;

  private final Locale m_locale;
  /**
   * The pattern is rewritten in place. The write offset never passes the read offset, because an
   * id of one or more chars is replaced by a single digit.
   */
  private final char[] m_pattern;
  private final Map m_map;
  private final IGetProperty[] m_getArray;
  private final Object[] m_segmentArray;

  private List m_currentGet;
  private final List m_segments;

  // Internal variables and switches used as "private parameters" by parseformat
  private int m_startWrite=0;
  private int m_lastBraceRead=0;
  private int m_lastBraceWrite=0;
  private int m_offsetWrite=0;
  private int m_idStartWrite=0;

  /**
   * Constructor.
   *
   * @param locale Locale to format dates and other objects
   * @param pattern MessageFormat pattern. This pattern can be arbitrarly complicated
   */
  public NamedFormat(Locale locale, String pattern, IGetProperty[] getArray, Object[] segmentArray) {
    // getGetMap is called from this constructor, before subclass fields are initialised, so an
    // override must not depend on its own instance fields. m_map must be set before parseFormat
    // runs.
    m_locale = locale;
    m_map = getGetMap();
    m_getArray = getArray;
    m_segmentArray = segmentArray;

    // Parse the pattern
    m_pattern = pattern.toCharArray();
    m_segments = new ArrayList();

    // Parse the format, replacing name-place-holders with index-place-holders.
    parseFormat();
  }

  /**
   * Returns a map of IGetProperty objects indexed by their property name.
   *
   * @return Map of IGetProperty objects, keyed by name
   */
  protected abstract Map getGetMap();

  /*
   * Parse the format, replacing name-place-holders with index-place-holders.
   */
  private void parseFormat() {

    // Input offset and state
    int offsetRead;
    int state=TEXT;

    // Parse the pattern char-by-char. Scan for placeholders and substitute them
    // with index-placeholders.
    int patternnum=m_pattern.length;
    for (offsetRead=0; offsetRead < patternnum; offsetRead++) {
      char c = m_pattern[offsetRead];

      // Copy the char to the write position
      m_pattern[m_offsetWrite++] = c;
      // Switch state
      switch(c) {
        case '\'': switch (state) {
                     case TEXT       :
                                       // After a quote, all chars up to the closing quote are
                                       // protected (QUOTE, then TEXT). So in '{typekey}', the brace
                                       // inside the quotes never starts a placeholder.
                                       state = QUOTE;
                                       break;
                     case QUOTE      :
                                       state = TEXT;
                                       break;
                     case PAST_QUOTE :
                                       state = TEXT;
                                       break;
                     case OPEN_BRACE :
                     case ID         :
                     case WAIT_CLOSE_BRACE:
                                       // a quote cancels the placeholder
                                       state = WAIT_CLOSE_BRACE;
                                       break;
                   }
                   break;

        case '{' : switch (state) {
                     case TEXT       :
                                       state = OPEN_BRACE;
                                       // Position of '{' in the output. When a segment fills up,
                                       // the cut is made here.
                                       m_lastBraceWrite = m_offsetWrite -1;
                                       m_lastBraceRead = offsetRead -1;
                                       break;
                     case QUOTE      :
                                       state = QUOTE;
                                       break;
                     case PAST_QUOTE :
                                       state = TEXT;
                                       break;
                     case OPEN_BRACE :
                     case ID         :
                     case WAIT_CLOSE_BRACE:
                                       // a nested brace cancels the placeholder
                                       state = WAIT_CLOSE_BRACE;
                                       break;
                   }
                   break;

        case '}' : switch (state) {
                     case TEXT       : // we are only interested in close braces AFTER a open brace
                                       state = TEXT;
                                       break;
                     case QUOTE      :
                                       state = QUOTE;
                                       break;
                     case PAST_QUOTE :
                                       state = TEXT;
                                       break;
                     case OPEN_BRACE :
                     case WAIT_CLOSE_BRACE :
                                       state = TEXT;
                                       break;
                     case ID         :
                                       switchId();
                                       state = TEXT;
                                       break;
                   }
                   break;

        default  : switch (state) {
                     case TEXT       :
                                       state = TEXT;
                                       break;
                     case QUOTE      :
                                       state = QUOTE;
                                       break;
                     case PAST_QUOTE :
                                       state = TEXT;
                                       break;
                     case OPEN_BRACE :
                                       // Only ids that start like Java identifiers are named
                                       // placeholders. Indexed ones such as {0} go to
                                       // WAIT_CLOSE_BRACE and pass through unchanged.
                                       if (Character.isJavaIdentifierStart(c)) {
                                         state = ID;
                                         m_idStartWrite = m_offsetWrite -1;
                                       }
                                       else state = WAIT_CLOSE_BRACE;
                                       break;
                     case ID         :
                                       // A comma ends the id, so {typename,choice,...} becomes
                                       // {0,choice,...}. The remainder up to the first '}' is
                                       // copied untouched, including any nested braces.
                                       if (c == ',') {
                                         switchId();
                                         state = WAIT_CLOSE_BRACE;
                                       }
                                       else if (Character.isJavaIdentifierPart(c)) {
                                         state =ID; // we stay in the ID state
                                       }
                                       else {
                                         state = WAIT_CLOSE_BRACE;
                                       }
                                       break;
                     case WAIT_CLOSE_BRACE:
                                       state = WAIT_CLOSE_BRACE;
                                       break;
                   }
                   break;
      }
    }

    // Next segment and close off the write (in case this is the last segment)
    nextSegment(m_offsetWrite);

    // Wrap up parameters
    setSegments(m_segments.toArray(m_segmentArray));
  }

  /**
   * Called with m_offsetWrite just past '}' or ','. Example: for {typename}, idStart is 1 and the
   * write offset is 10, so id is typename. If its ordinal is 0, the output becomes {0} and the
   * offset becomes 3.
   */
  private void switchId() {
    // Switch ids to index strings
    String id = new String(m_pattern, m_idStartWrite, m_offsetWrite-1-m_idStartWrite);
    int ordinal = getOrdinal(id);
    // An id that is no property of this format stays as written, so the message format names it
    if (ordinal == -1) return;
    char terminator = m_pattern[m_offsetWrite-1];
    m_offsetWrite = m_idStartWrite;
    m_pattern[m_offsetWrite++] = (char)('0' + ordinal);
    m_pattern[m_offsetWrite++] = terminator;
  }

  private int getOrdinal(String id) {
    // Does the property exist?
    Object getProperty = m_map.get(id);
    if (getProperty == null) return -1; // not found
    // Yep, see if it is the same segment (if so - fill in lastbrace)
    if (m_currentGet == null) {
      m_currentGet = new ArrayList();
    }
    // A property used twice in one segment gets the same index both times.
    int index = m_currentGet.indexOf(getProperty); // works fine, as there are no duplicates possible
    if (index != -1) return index;
    // Not a duplicate
    final int size = m_currentGet.size();
    // Single-digit ordinals only: start a new segment when this one is full
    if (size == 9) {
      nextSegment(m_lastBraceWrite);
      index = 0;
    }
    else index = size;

    // Add the get
    m_currentGet.add(getProperty);

    // Use as new ordinal (m_currentGet.size() contains the next number (starting with 0)
    return index;
  }

  /*
   * Close off the current segment and add a next one.
   */
  private void nextSegment(int endWrite) {

    // End of this segment. Create a new message format.
    MessageFormat messageFormat = new MessageFormat(new String(m_pattern, m_startWrite, endWrite-m_startWrite));
    messageFormat.setLocale(m_locale);

    m_startWrite = endWrite;

    // Construct the array of properties
    IGetProperty[] gets;
    // A segment without named placeholders gets m_getArray itself.
    if (m_currentGet == null) gets = m_getArray;
    else gets = (IGetProperty[])m_currentGet.toArray(m_getArray);
    m_currentGet = new ArrayList();

    // Finish up this segment by calling overriden method
    m_segments.add(createSegment(messageFormat, gets));
  }

  protected abstract Object createSegment(MessageFormat messageFormat, IGetProperty[] gets);
  protected abstract void setSegments(Object[] segments);

  /**
   * Names should be unique, because a later property with the same name replaces an earlier one.
   */
  protected static Map buildGetMap(IGetProperty[] gets) {
    // Collect IGetObjectProperty names in a hashtable
    int num = gets.length;

    // Create the map with enough room for all elements without overflow
    Map map = new HashMap(2*num);
    for (int ct=0; ct < num; ct++) {
      IGetProperty get = gets[ct];
      addToGetMap(map, get);
    }
    return map;
  }

  protected static void addToGetMap(Map map, IGetProperty get) {
    map.put(get.getName(), get);
  }
}
