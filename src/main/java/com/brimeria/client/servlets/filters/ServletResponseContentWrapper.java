package com.brimeria.client.servlets.filters;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that holds back the text written to it, so that a filter can
 * change the content before it is sent on the wrapped response.
 */
public class ServletResponseContentWrapper extends HttpServletResponseWrapper {
	
	private CharArrayWriter buffer = new CharArrayWriter();
	
	private PrintWriter writer;
	
	public ServletResponseContentWrapper(HttpServletResponse response) {
		super(response);
	}
	
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(buffer);
		}
		return writer;
	}
	
	/**
	 * Binary content is not held back; only text written through the writer is.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called");
		}
		return super.getOutputStream();
	}
	
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}
	
	/**
	 * The text written so far.
	 */
	public String toString() {
		if (writer != null) {
			writer.flush();
		}
		return buffer.toString();
	}
	
	public void finishResponse() {
		if (writer != null) {
			writer.close();
		}
	}
}
