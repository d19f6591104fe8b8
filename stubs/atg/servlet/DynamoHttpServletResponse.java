/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The application server's response: it hands every call on to the response under it (set with
 * setResponse) and keeps the status, the headers and the content type set through it. Its output
 * can be redirected to another stream or writer.
 */
public class DynamoHttpServletResponse extends HttpServletResponseWrapper {
    /** Under a response made without one until setResponse is called: every call fails. */
    private static final HttpServletResponse NONE = (HttpServletResponse) Proxy.newProxyInstance(
            HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            (proxy, method, args) -> {
                throw new IllegalStateException("no response set");
            });

    private DynamoHttpServletRequest request;
    private int status = SC_OK;
    private boolean responseComplete;
    private final Hashtable<String, Vector<String>> headers = new Hashtable<>();
    private String contentType;
    private boolean contentTypeSet;
    private LocaleToCharsetMapper localeToCharsetMapper;
    private ServletOutputStream outputStream;
    private PrintWriter writer;
    private boolean writerUsed;
    private boolean outputStreamUsed;
    private boolean strictOutputAccess = true;

    public DynamoHttpServletResponse() {
        super(NONE);
    }

    public HttpServletResponse getResponse() {
        return (HttpServletResponse) super.getResponse();
    }

    public void setResponse(HttpServletResponse response) {
        super.setResponse(response);
    }

    public void setRequest(DynamoHttpServletRequest request) {
        this.request = request;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        super.setStatus(status);
    }

    public void setStatus(int status, String message) {
        this.status = status;
        super.setStatus(status, message);
    }

    public void sendError(int status) throws IOException {
        this.status = status;
        responseComplete = true;
        super.sendError(status);
    }

    public void sendError(int status, String message) throws IOException {
        this.status = status;
        responseComplete = true;
        super.sendError(status, message);
    }

    public void sendRedirect(String location) throws IOException {
        status = SC_MOVED_TEMPORARILY;
        responseComplete = true;
        super.sendRedirect(location);
    }

    /** Redirects to a path inside the request's web application (default: the one set). */
    public void sendLocalRedirect(String url, DynamoHttpServletRequest request) throws IOException {
        DynamoHttpServletRequest local = request != null ? request : this.request;
        sendRedirect(url.startsWith("/") ? local.getContextPath() + url : url);
    }

    /** True once an error or a redirect has been sent. */
    public boolean isResponseComplete() {
        return responseComplete;
    }

    private void header(String name, String value, boolean add) {
        Vector<String> values = headers.get(name);
        if (values == null || !add)
            headers.put(name, values = new Vector<>());
        values.add(value);
    }

    public void setHeader(String name, String value) {
        header(name, value, false);
        super.setHeader(name, value);
    }

    public void addHeader(String name, String value) {
        header(name, value, true);
        super.addHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        header(name, String.valueOf(value), false);
        super.setIntHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
        header(name, String.valueOf(value), true);
        super.addIntHeader(name, value);
    }

    public void setDateHeader(String name, long value) {
        header(name, String.valueOf(value), false);
        super.setDateHeader(name, value);
    }

    public void addDateHeader(String name, long value) {
        header(name, String.valueOf(value), true);
        super.addDateHeader(name, value);
    }

    /** The headers set through this response: name to a Vector of its values (dates in ms). */
    public Dictionary getHeaders() {
        return headers;
    }

    public Enumeration getHeaders(String name) {
        Vector<String> values = headers.get(name);
        return (values != null ? values : new Vector<String>()).elements();
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
        contentTypeSet = true;
        super.setContentType(contentType);
    }

    public boolean getContentTypeSet() {
        return contentTypeSet;
    }

    public void setContentTypeSet(boolean contentTypeSet) {
        this.contentTypeSet = contentTypeSet;
    }

    public LocaleToCharsetMapper getLocaleToCharsetMapper() {
        return localeToCharsetMapper;
    }

    public void setLocaleToCharsetMapper(LocaleToCharsetMapper localeToCharsetMapper) {
        this.localeToCharsetMapper = localeToCharsetMapper;
    }

    /** Output goes here instead of to the response under this one. */
    public void setOutputStream(ServletOutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    /** While strict, the writer and the output stream exclude each other; returns the old value. */
    public boolean setStrictOutputAccess(boolean strictOutputAccess) {
        boolean old = this.strictOutputAccess;
        this.strictOutputAccess = strictOutputAccess;
        return old;
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (strictOutputAccess && writerUsed)
            throw new IllegalStateException("the writer is in use");
        outputStreamUsed = true;
        return outputStream != null ? outputStream : super.getOutputStream();
    }

    public PrintWriter getWriter() throws IOException {
        if (strictOutputAccess && outputStreamUsed)
            throw new IllegalStateException("the output stream is in use");
        writerUsed = true;
        return writer != null ? writer : super.getWriter();
    }

    public boolean isWriterUsed() {
        return writerUsed;
    }

    public void reset() {
        super.reset();
        status = SC_OK;
        headers.clear();
        contentType = null;
        contentTypeSet = false;
    }
}
