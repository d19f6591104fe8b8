/*
 * Rewrites HTML responses for requests that carry a token parameter, placing the contents of a
 * configured file just before the closing head tag. The downstream chain writes into a
 * ServletResponseContentWrapper. If the real response is still uncommitted afterwards, the filter
 * takes the wrapper's text, adds missing head tags, and writes the result to the real response's
 * writer. getInjectedCode supplies the inserted text. It reads a file whose path comes from a
 * servlet context attribute.
 */
package com.brimeria.client.servlets.filters;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter that injects the contents of a configured file into the head of the response.
 */ 
public class ResponseContentFilter implements Filter {
	
	private static final Log log = LogFactory.getLog(ResponseContentFilter.class);
	
	/**
	 * Static, so every instance shares the config from the latest init call. Until init runs it is
	 * null and nothing is injected.
	 */
	private static FilterConfig filterConfig;
 
 
   	public void init(FilterConfig filterConfig){ 
   		ResponseContentFilter.filterConfig = filterConfig; 
   	} 
 
   	public void destroy(){} 
 
   	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)  throws IOException, ServletException { 
   		// Requests without a token parameter skip all rewriting and go straight down the chain at
   		// the else branch.
   		if(request.getParameter("token") != null){
   			
   			ServletResponseContentWrapper wrappedResponse; 
   			// An existing wrapper is reused instead of being wrapped a second time.
   			if ((response instanceof HttpServletResponse) && (!(response instanceof ServletResponseContentWrapper))) { 
   				HttpServletResponse httpResponse = (HttpServletResponse) response; 
   				wrappedResponse = new ServletResponseContentWrapper(httpResponse); 
   			} else { 
   				wrappedResponse = (ServletResponseContentWrapper) response; 
   			} 
 
   			try { 
   				chain.doFilter(request,wrappedResponse); 
 
   				// A committed response has already sent its output, so no rewriting is done.
   				if(response.isCommitted() == false){ 
   					PrintWriter pw = response.getWriter(); 
 
   					/** code to insert stuff into the response goes here*/ 
   					String st = wrappedResponse.toString(); 
   					CharArrayWriter caw = new CharArrayWriter(); 
 
   					int index = 0; 
   					// For example, "<html lang=x><body>" gives index 13, the character after the
   					// first '>'. The text up to there is kept and "\n<head>" is added. If there is
   					// no <html tag, the new <head> goes at the very start.
   					if(st.indexOf("<head>") == -1){ 
   						int htmlIndex = st.indexOf("<html"); 
   						index = htmlIndex == -1 ? 0 : st.indexOf(">", htmlIndex) + 1; 
   						caw.write(st.substring(0, index)); 
   						caw.write("\n"); 
   						caw.write("<head>"); 
   					} 
 
   					if(st.indexOf("</head>") == -1){ 
   						// Without </head>, the injection goes before <body>, or at the end when
   						// there is no <body>, and a closing head tag is added.
   						int bodyIndex = st.indexOf("<body>"); 
   						if(bodyIndex == -1){ 
   							bodyIndex = st.length(); 
   						} 
   						caw.write(st.substring(index, bodyIndex)); 
   						caw.write(getInjectedCode()); 
   						caw.write("\n"); 
   						caw.write("</head>"); 
   						caw.write("\n"); 
   						caw.write(st.substring(bodyIndex, st.length())); 

   					}else{ 
   						caw.write(st.substring(index, st.indexOf("</head>"))); 
   						caw.write(getInjectedCode()); 
   						caw.write("\n"); 
   						caw.write(st.substring(st.indexOf("</head>"), st.length())); 
                
   					} 
 
   					// The content length is counted in bytes of the response encoding, not in
   					// characters, so multibyte text gets a correct length.
   					response.setContentLength(caw.toString().getBytes(response.getCharacterEncoding()).length); 
   					pw.write(caw.toString()); 
   					/** This is the true end of the response */ 
   					pw.close(); 
 
   				} // end if(response.isCommitted() == false)        
 
   			}finally { 
   				// Runs even when the chain or the rewrite throws.
   				wrappedResponse.finishResponse(); 
   			}
   		} else {
   			chain.doFilter(request,response);
   		}
   	} 
 
   	private String getInjectedCode() {         
   		StringBuilder s = new StringBuilder();
   		if (filterConfig != null) {
	   		// The context attribute holds a path inside the web application, and getRealPath maps
	   		// it to a file on disk.
	   		String str = filterConfig.getServletContext().getRealPath((String) filterConfig.getServletContext().getAttribute("wj-inject-file"));
	   		BufferedReader reader = null;
	   		try {
				reader = new BufferedReader(new FileReader(str));
				char[] chars = new char[1024];
				int n = 0;
				while((n = reader.read(chars)) > 0) {
					s.append(String.valueOf(chars, 0, n));
				}
				s.append("\n");
			} catch (IOException e) {
				// On a read failure, whatever text was already appended is still returned, just
				// without the trailing newline.
				log.error("Problem trying to read: " + str);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						log.error("Problem trying to close: " + str);
					}
				}
			}
   		}
   		return s.toString();
   	} 
}
