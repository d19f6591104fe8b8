package com.brimeria.client.taglib;

import com.brimeria.general.HttpHelper;
import com.brimeria.general.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to handle parsing of file-upload-forms.
 *
 * Parses a multipart request, taking into account EOL-problems with Win/Unix pages.
 * All html form elements are accessible through the getParameter() methods, and
 * the input stream can be read. The binary data is read using a callback object.
 */
public class MultipartFormParser extends HttpRequestWrapper {

  /**
   * "Simple" callback interface for a binary handler.
   */
  public interface IBinaryHandler {

    /**
     * Process the binary data. The data begins at the current position of
     * the input stream.
     *
     * @param name The name of the binary field in the form (i.e <input name="XXX" type="file")
     * @throws Exception On errors.
     */
    public void readBinary(String name) throws Exception;
  }

  /*
   * An HTTP Header field, comprised of a name, a list of parameters and an
   * optional primary value.
   */
  private class HeaderField {
    /**
     * m_params is null when one of the two shorter constructors is used, so getParameter then
     * returns null for every name.
     */
    private String m_name;
    private String m_primaryValue;
    private Map m_params;

    public HeaderField(String name) {
      this(name, null, null);
    }

    public HeaderField(String name, String value) {
      this(name, value, null);
    }

    public HeaderField(String name, String value, Map params) {
      m_name = name;
      m_primaryValue = value;
      m_params = params;
    }

    public String getName() {
      return m_name;
    }

    public String getPrimaryValue() {
      return m_primaryValue;
    }

    public String getParameter(String paramName) {
      return m_params == null ? null : (String)m_params.get(paramName);
    }
  }

  /**
   * Splits a byte range into STRING, DELIMITER and EOL tokens. setDelimiters must be called before
   * nextToken, because isDelimiter reads m_delimiters without a null check.
   */
  private class ArrayIterator {
    public static final int STRING = 1;
    public static final int EOL = 2;
    public static final int DELIMITER = 3;

    public String stringVal;
    public byte delimiter;

    private byte[] m_array;
    private int m_pos;
    private int m_arrayEnd;
    private byte[] m_delimiters;
    private String debug;

    public ArrayIterator(byte[] array, int off, int length) {
      // Only the upper bound is checked; off and length are assumed to be non-negative.
      if (off + length > array.length) {
        throw new ArrayIndexOutOfBoundsException(Messages.getMessage("arrayTooSmall", Locale.getDefault()).format(null));
      }

      m_array = array;
      m_pos = off;
      m_arrayEnd = off + length;

      // Decoded with the platform default charset, not m_encType.
      debug = new String(array, off, length);
    }

    public String getTypeString(int type) {
      switch (type) {
        case STRING : return "STRING";
        case EOL : return "EOL";
        case DELIMITER : return "DELIMITER";
        default : return Messages.getMessage("invalidType_type", Locale.getDefault()).format(new String[] {String.valueOf(type)});
      }
    }

    /**
     * Also records the matching byte in the public field delimiter, which parseHeaderField reads
     * to tell ';' from '='.
     */
    private boolean isDelimiter(byte val) {
      int len = m_delimiters.length;

      for (int i = 0; i < len; i++) {
        if (val == m_delimiters[i]) {
          delimiter = val;
          return true;
        }
      }
      return false;
    }

    public void setDelimiters(byte[] delims) {
      m_delimiters = delims;
    }

    public int nextToken() throws IOException {
      int end;

      try {
        // Leading whitespace is skipped, but a delimiter that is itself whitespace still stops the
        // skip.
        while (m_pos < m_arrayEnd && !isDelimiter(m_array[m_pos]) &&
            Character.isWhitespace((char)m_array[m_pos])) {

          m_pos++;
        }

        if (m_pos == m_arrayEnd) {
          return EOL;
        }

        if (isDelimiter(m_array[m_pos])) {
          m_pos++;
          return DELIMITER;
        }

        end = -1;
        int start = m_pos;
        boolean quoted = false;

        // For a quoted value, the token is the text between the quotes. Anything after the closing
        // quote, up to the next delimiter, is consumed and dropped. For example, "a b"x; yields a
        // b.
        if (m_array[start] == '\"') {
          quoted = true;
          start++;
          m_pos++;

          while (m_pos < m_arrayEnd && (m_array[m_pos] != '\"')) {
            m_pos++;
          }
          end = m_pos;
        }

        while (m_pos < m_arrayEnd && !isDelimiter(m_array[m_pos])) {
          m_pos++;
        }

        // Unquoted tokens have trailing whitespace trimmed. Leading whitespace was already skipped
        // above.
        if (!quoted) {
          end = m_pos;
          while (end > start && Character.isWhitespace((char)m_array[end-1])) {
             end--;
          }
        }
        else if (end >= m_arrayEnd || m_array[end] != '\"') {
          throw new ProtocolException(Messages.getMessage("underterminedQuote", Locale.getDefault()).format(null));
        }

        // Decoded with the enclosing parser's m_encType.
        stringVal = new String(m_array, start, end - start, m_encType);

        return STRING;
      }
      catch (UnsupportedEncodingException e) {
        // Shouldn't happen
        throw new RuntimeException(Messages.getMessage("encodingNotSupported", Locale.getDefault()).format(null));
      }
    }
  }

  /**
   * Wraps the request stream in a BufferedInputStream so that mark and reset work. readLine,
   * readLineOrBoundary and the terminator look-ahead all depend on this.
   */
  private class BufferedServletStream extends ServletInputStream {
    private BufferedInputStream m_stream;

    public BufferedServletStream(InputStream baseStream) {
      m_stream = new BufferedInputStream(baseStream);
    }

    public int read() throws IOException {
      return m_stream.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
      return m_stream.read(b, off, len);
    }

    public long skip(long n) throws IOException {
      return m_stream.skip(n);
    }

    public int available() throws IOException {
      return m_stream.available();
    }

    public void close() throws IOException {
      m_stream.close();
    }

    public void mark(int readlimit) {
      m_stream.mark(readlimit);
    }

    public void reset() throws IOException {
      m_stream.reset();
    }

    public boolean markSupported() {
      return m_stream.markSupported();
    }
  }


  private Map m_properties;
  private String m_encType;
  private byte[] m_boundary;
  private ServletInputStream m_inputStream;
  private boolean m_parsed;
  private boolean m_endOfData;
  private String m_fileName;

  /**
   * Constructor.
   *
   * Prepares the http-request for parsing using the default encoding (ISO-8859-1).
   * Use parseRequest() to read the form data.
   *
   * @param baseRequest HttpServletRequest object
   * @throws IOException On stream errors.
   */
  public MultipartFormParser(HttpServletRequest baseRequest) throws IOException {
    // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes without loss.
    this(baseRequest, "ISO-8859-1");
  }

  /**
   * Constructor.
   *
   * Prepares the http-request for parsing using the specified encoding.
   * Use parseRequest() to read the form data.
   *
   * @param baseRequest HttpServletRequest object
   * @param encodingType Encoding name
   * @throws IOException On stream errors.
   */
  public MultipartFormParser(HttpServletRequest baseRequest, String encodingType) throws IOException {
    super(baseRequest);
    m_properties = new HashMap();
    m_parsed = false;
    m_endOfData = false;
    m_fileName = null;

    // Get the encoding type and multipart boundary
    m_encType = encodingType;
    // m_encType must be assigned first, because parseMultipartBoundary encodes the boundary with
    // it.
    m_boundary = parseMultipartBoundary(getContentType());

    // Wrap up the stream and copy the params already in the request
    m_inputStream = new BufferedServletStream(baseRequest.getInputStream());
    // Copies the parameters the container has already parsed, such as query-string values, so
    // getParameter sees both those and the form fields.
    addExistingParams(baseRequest);
  }

  // Insert any request params already in the object
  private void addExistingParams(HttpServletRequest baseRequest) {
    String[] values;

    Enumeration params = baseRequest.getParameterNames();

    while (params.hasMoreElements()) {
      String name = params.nextElement().toString();

      values = baseRequest.getParameterValues(name);
      if (values != null) {
        m_properties.put(name, values);
      }
    }
  }

  // Add another parameter value to the request
  private void addParameter(String name, String value) {
    // A repeated name appends its value after the existing ones, keeping arrival order. Stored
    // arrays always hold at least one value.
    String[] existing = (String[])m_properties.get(name);
    String[] newValues;

    if (existing != null) {
      newValues = new String[existing.length + 1];
      System.arraycopy(existing, 0, newValues, 0, existing.length);
      newValues[existing.length] = value;
    }
    else {
      newValues = new String[1];
      newValues[0] = value;
    }

    m_properties.put(name, newValues);
  }

  /**
   * Returns a string of bytes at the end of a body of data.
   *
   * @return Data terminator
   */
  public byte[] getDataTerminator() {
    // The terminator is CRLF, then "--", then the boundary. For example, boundary "abc" (3 bytes)
    // gives the 7 bytes \r\n--abc.
    byte[] terminator = new byte[m_boundary.length + 4];

    terminator[0] = '\r';
    terminator[1] = '\n';
    terminator[2] = '-';
    terminator[3] = '-';
    System.arraycopy(m_boundary, 0, terminator, 4, m_boundary.length);

    return terminator;
  }

  /**
   * Returns the filename associated with the most recently parsed file,
   * or null if no file was parsed.
   *
   * @return Filename string or null.
   */
  public String getFileName() {
    return m_fileName;
  }

  /**
   * Returns the raw input stream.
   *
   * @return ServletInputStream to read from
   * @throws IOException Stream error.
   */
  public ServletInputStream getInputStream() throws IOException {
    // m_parsed is set at the very start of parseRequest, so binary handlers may call this during
    // parsing.
    if (!m_parsed) {
      throw new IllegalStateException(Messages.getMessage("inputStreamCanNotBeCalled", Locale.getDefault()).format(null));
    }

    return m_inputStream;
  }

  /**
   * Returns the value of the named param from either the request
   * or one of the parsed fields.
   *
   * @param name Parameter name.
   * @return String value or null.
   */
  public String getParameter(String name) {
    String[] values = getParameterValues(name);
    // Safe to take index 0, because no stored array is ever empty.
    return values == null ? null : values[0];
  }

  /**
   * Returns the names of all
   * parameters in either the request or any of the parsed fields.
   *
   * @return Enumeration of String objects
   */
  public Enumeration getParameterNames() {
    // The enumeration is live over the key set. Adding a parameter while enumerating makes the
    // next call throw ConcurrentModificationException.
    final Iterator propsIter = m_properties.keySet().iterator();

    return new Enumeration() {
      public Object nextElement() {
        return propsIter.next();
      }

      public boolean hasMoreElements() {
        return propsIter.hasNext();
      }
    };
  }

  /**
   * Returns an array of string objects containing all of the values the given
   * request parameter has, or null if the parameter does not exist.
   *
   * @param name Parameter name.
   * @return String array. May be null.
   */
  public String[] getParameterValues(String name) {
    return (String[])m_properties.get(name);
  }

  // Reads the bulk of a binary file, either using the caller's callback
  // or just checking up to the end of the data.
  private void handleBinary(String fieldName, IBinaryHandler binaryHandler) throws Exception {

    // Either way, the stream must end up just past the boundary, where readEOLCheckingForEOF
    // expects either a line end or the closing "--".
    if (binaryHandler != null) {
      binaryHandler.readBinary(fieldName);
    }
    else {
      skipToEndOfBoundary();
    }
  }

  /* Looks-ahead to see if there is any binary data.  If there is, all that data
   * is loaded into memory and the user's handler is called.
   */
  private void handleEmptyBinary(HeaderField contentDisp, IBinaryHandler binaryHandler) throws Exception {
    // Used when the filename is empty. All bytes up to the terminator are buffered in memory. The
    // handler is called only if at least one byte was found and a handler is given.
    boolean foundTerm = false;
    final int startLength = 256;
    byte[] binary = new byte[startLength];
    int byteCount = 0;
    int data;

    // Read the data into a buffer
    byte[] terminator = getDataTerminator();
    byte startOfTerminator = terminator[0];
    byte[] restOfTerminator = new byte[terminator.length-1];

    if (restOfTerminator.length > 0) {
      System.arraycopy(terminator, 1, restOfTerminator, 0, restOfTerminator.length);
    }

    // Read until either a match is found or the end-of-data is found
    ServletInputStream source = getInputStream();
    for (data = source.read(); data != -1; data = source.read()) {
      if (data == startOfTerminator) {
        // The mark limit covers the look-ahead over the rest of the terminator.
        source.mark(terminator.length);

        if (HttpHelper.testStreamMatches(source, restOfTerminator)) {
          foundTerm = true;
          break;
        }
        else {
          // On a mismatch, the stream returns to just after the '\r'. That '\r' is stored as data,
          // and the scan resumes with the very next byte.
          source.reset();
        }
      }

      binary[byteCount++] = (byte)data;
      // The buffer doubles when full (256, 512, 1024, ...), so the next write always has room.
      if (byteCount == binary.length) {
        byte[] newArray = new byte[binary.length*2];
        System.arraycopy(binary, 0, newArray, 0, binary.length);
        binary = newArray;
      }
    }

    // Had end-of-data before a match
    if (!foundTerm) {
      // Reaching EOF without the terminator is a protocol error, even when no handler is given.
      throw new ProtocolException(Messages.getMessage("binaryDataNotTerminated", Locale.getDefault()).format(null));
    }

    // If there is no data or no handler, just return
    if (byteCount > 0 && binaryHandler != null) {
      // Add some terminating chars, put the data stream into memory and then call the client
      byte[] dataArray = new byte[byteCount + terminator.length];

      System.arraycopy(binary, 0, dataArray, 0, byteCount);
      System.arraycopy(terminator, 0, dataArray, byteCount, terminator.length);

      InputStream tempStream = new ByteArrayInputStream(dataArray);

      String fieldName = (contentDisp == null ? null : contentDisp.getParameter("name"));

      // While the handler runs, getInputStream returns the in-memory copy. The finally block
      // restores the original stream even if the handler throws.
      m_inputStream = new BufferedServletStream(tempStream);
      try {
        binaryHandler.readBinary(fieldName);
      }
      finally {
        // Put back the original input stream
        m_inputStream = source;
      }
    }
  }

  // Tests if the field represents a binary one, based on the filename parameter
  // tag that is required for a file-upload forms.
  // Note that if a filename tag is returned but the actual binary data is empty,
  // this method will return true.  In this case, the client will not get
  // the stream object and the callback will not get called.
  private boolean isBinary(HeaderField contentDisposition) {

    // A part without Content-Disposition is treated as a plain field.
    if (contentDisposition == null) {
      return false;
    }

    return contentDisposition.getParameter("filename") != null;
  }

  // Parses a line out of the header and returns it as
  // a HeaderField object..
  private HeaderField parseHeaderField(byte[] header, int length) throws IOException {

    String mainValue = null;
    Map params = new HashMap();
    String paramName = null;

    // Example: 'Content-Disposition: form-data; name="f"; filename="a.txt"' gives name
    // Content-Disposition, primary value form-data, and params {name=f, filename=a.txt}.
    ArrayIterator iter = new ArrayIterator(header, 0, length);
    // Only ':' delimits at first, so the header name is the text before the first colon.
    iter.setDelimiters(new byte[] {':'});

    int type;

    // Parse out the main name and a colon
    type = iter.nextToken();
    if (type != ArrayIterator.STRING) {
      throw new ProtocolException(Messages.getMessage("unexpectedTokenExpeced_found_expected", Locale.getDefault()).
          format(new String[] {iter.getTypeString(type), iter.getTypeString(ArrayIterator.STRING)}));
    }

    String name = iter.stringVal;

    type = iter.nextToken();
    if (type != ArrayIterator.DELIMITER) {
      throw new ProtocolException(Messages.getMessage("unexpectedTokenExpeced_found_expected", Locale.getDefault()).
          format(new String[] {iter.getTypeString(type), iter.getTypeString(ArrayIterator.DELIMITER)}));
    }

    // Now, switch to other delimiter and begin parsing params
    iter.setDelimiters(new byte[] {';', '='});
    type = iter.nextToken();

    // A header with nothing after the colon gets no params map, so all of its parameter lookups
    // return null.
    if (type == ArrayIterator.EOL) {
      return new HeaderField(name);
    }
    else if (type == ArrayIterator.STRING) {
      mainValue = iter.stringVal;
    }

    type = iter.nextToken();
    while (type != ArrayIterator.EOL) {
      if (type == ArrayIterator.STRING) {
        // The first string after ';' is stored as a parameter name with a null value. The next
        // string becomes its value, and any further string before the next ';' overwrites that
        // value. '=' tokens are skipped.
        if (paramName != null) {
          params.put(paramName, iter.stringVal);
        }
        else {
          params.put(iter.stringVal, null);
          paramName = iter.stringVal;
        }
      }
      else if (type == ArrayIterator.DELIMITER && iter.delimiter == ';') {
        paramName = null;
      }

      type = iter.nextToken();
    }

    return new HeaderField(name, mainValue, params);
  }

  // Parses a multipart boundary out of a content-type header
  private byte[] parseMultipartBoundary(String contentType) {

    // A null content type makes StringTokenizer throw NullPointerException. An empty content type
    // makes nextToken throw NoSuchElementException.
    StringTokenizer tokens = new StringTokenizer(contentType, ";", false);
    String multipartType = tokens.nextToken();

    if (multipartType == null || !multipartType.toLowerCase().startsWith("multipart")) {
      throw new IllegalArgumentException(Messages.getMessage("unknownContentType_typename", Locale.getDefault()).
          format(new String[] {multipartType}));
    }

    // The boundary must be in the first parameter after the media type. If another parameter comes
    // first, boundaryNotSpecified is thrown.
    String boundaryPart = tokens.nextToken();
    int boundaryStart = boundaryPart.toLowerCase().indexOf("boundary=");

    if (boundaryStart == -1) {
      throw new IllegalArgumentException(Messages.getMessage("boundaryNotSpecified", Locale.getDefault()).format(null));
    }

    // For example, 'multipart/form-data; boundary="xyz"' gives xyz.
    String boundary = boundaryPart.substring(boundaryStart + "boundary=".length(), boundaryPart.length());
    boundary = StringUtils.removeQuotes(boundary).trim();

    try {
      return boundary.getBytes(m_encType);
    }
    catch (UnsupportedEncodingException e) { return null; } // Shouldn't happen

  }

  /**
   * Parses the request.  Should be called before
   * getInputStream().
   *
   * @param binaryHandler Handler for binary data - may be null.
   * @throws Exception On parser or caller callback errors.
   * @throws ProtocolException For illegal HTML requests.
   */
  public void parseRequest(IBinaryHandler binaryHandler) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);

    // A parser can be used only once. The flag is set before any reading, so a failed parse cannot
    // be retried.
    if (m_parsed) {
      throw new IllegalStateException(Messages.getMessage("requestAlreadyParsed", Locale.getDefault()).format(null));
    }
    m_parsed = true;
    // Skips any preamble and consumes the first "--" plus boundary.
    skipToEndOfBoundary();

    // See if there is any more data by parsing an EOL after the boundary
    readEOLCheckingForEOF(buf);

    // Each iteration handles one form element
    while (!m_endOfData) {
      Map headers = readHeaders(buf);

      // HashMap keys are case-sensitive, so the header must be spelled exactly
      // Content-Disposition.
      HeaderField contentDisp = (HeaderField)headers.get("Content-Disposition");
      String fieldName = (contentDisp == null ? null : contentDisp.getParameter("name"));

      // If this is a file upload, handle the binary data, otherwise parse
      // the raw parameter data
      if (isBinary(contentDisp)) {
        // The filename is trimmed, so a whitespace-only filename counts as empty.
        m_fileName = contentDisp.getParameter("filename").trim();
        if (m_fileName.length() == 0) {
          handleEmptyBinary(contentDisp, binaryHandler);
        }
        else {
          handleBinary(fieldName, binaryHandler);
        }
      }
      else {
        readParameterData(fieldName, buf);
      }

      // At this point the stream sits just past a boundary. An empty line means another part
      // follows; "--" means this was the closing boundary.
      readEOLCheckingForEOF(buf);
    }
  }

  // Reads in a newline, setting the EndOfData flag if the
  // following characters are EOF.
  private void readEOLCheckingForEOF(ByteArrayOutputStream buf) throws IOException {
    int lineLength = readLine(m_inputStream, buf);

    byte[] bufArray = buf.toByteArray();
    if (lineLength == -1 || (lineLength >= 2 && bufArray[0] == '-' && bufArray[1] == '-')) {
      m_endOfData = true;
    }
  }

  // Reads all the headers for the current form element
  private Map readHeaders(ByteArrayOutputStream buf) throws IOException {

    Map headers = new HashMap();
    // Headers end at the first empty line (length 0), or at EOF (-1).
    int lineLength = readLine(m_inputStream, buf);

    while (lineLength > 0) {
      HeaderField header = parseHeaderField(buf.toByteArray(), lineLength);
      headers.put(header.getName(), header);

      lineLength = readLine(m_inputStream, buf);
    }

    return headers;
  }

  // Reads a single line of the HTML request.  This ends at any of:
  // - An '\r' immediately followed by an '\n'
  // - EOF
  // The stream is left after the terminating character
  private int readLine(InputStream stream, ByteArrayOutputStream b) throws IOException {
    // Returns the line length without the CRLF. A lone '\r' is kept as data. At EOF it returns -1
    // only if nothing was read; otherwise it returns the partial length.
    int count = 0;
    int data;

    b.reset();

    do {
      data = stream.read();
      if (data == -1) {
        return (count > 0 ? count : -1);
      }

      if (data == '\r') {
        // A one-byte mark is enough for the single look-ahead after '\r'.
        stream.mark(1);

        int nextChar = stream.read();
        if (nextChar == '\n') {
          return count;
        }
        else {
          stream.reset();
        }
      }

      b.write(data);
      count++;
    } while (true);
  }

  // Reads a delimited line that is either a logical line in the form
  // data, ends with a '\r\n' or is followed immediately by the
  // boundary.
  // Note: This code could fail if the boundary code begins with
  // '\r\n.
  // The stream is left after the terminating character
  private int readLineOrBoundary(InputStream stream, ByteArrayOutputStream b) throws IOException {

    int data;
    int count = 0;
    boolean readDash = false;

    b.reset();

    do {
      data = stream.read();

      if (data == -1) {
        return (count > 0 ? count : -1);
      }
      else if (data == '-') {
        // "--" followed by the boundary ends the value and returns -1. The CRLF just before it has
        // already been returned as the end of the previous line, so it never becomes part of the
        // value.
        if (readDash) {
          stream.mark(m_boundary.length);

          if (HttpHelper.testStreamMatches(stream, m_boundary)) {
            return -1;
          }
          else {
            stream.reset();
          }
        }
        else {
          readDash = true;
        }
      }
      else {
        readDash = false;
      }

      if (data == '\r') {
        stream.mark(1);

        int nextChar = stream.read();
        if (nextChar == '\n') {
          return count;
        }
        else {
          stream.reset();
        }
      }

      b.write(data);
      count++;
    } while (true);
  }

  // Reads the data of a parameter
  private void readParameterData(String fieldName, ByteArrayOutputStream buf) throws IOException {
    StringBuffer data = new StringBuffer();
    int len = readLineOrBoundary(m_inputStream, buf);

    // Read a set of lines until reaching the boundary
    while (len != -1) {
      // Separate with a newline
      if (data.length() != 0) {
        data.append("\r\n");
      }

      byte[] bufArray = buf.toByteArray();
      // Each line is decoded separately with m_encType, then lines are rejoined with CRLF. For
      // example, the lines a and b become a\r\nb.
      data.append(new String(bufArray, 0, len, m_encType));

      len = readLineOrBoundary(m_inputStream, buf);
    }

    // A part without a name is stored under a null key, which HashMap allows.
    addParameter(fieldName, data.toString());
  }

  // Skips to the end of the boundary.  This is only called at the very beginning
  // or ending of the HTML stream.
  private void skipToEndOfBoundary() throws IOException {
    // Leaves the stream right after the boundary bytes. If EOF comes with no boundary, it returns
    // quietly.
    InputStream stream = m_inputStream;
    boolean readDash = false;
    int data;

    for (data = stream.read(); data != -1; data = stream.read()) {
      if (data == '-') {
        if (readDash) {
          stream.mark(m_boundary.length);
          if (HttpHelper.testStreamMatches(stream, m_boundary)) {
            return;
          }
          else {
            stream.reset();
          }
        }
        else {
          readDash = true;
        }
      }
      else {
        readDash = false;
      }
    }
  }

}
