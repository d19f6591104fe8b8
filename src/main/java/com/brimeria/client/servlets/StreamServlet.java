/*
 * Serves an item's stored binary content over HTTP and lets a POST replace it. Both handlers
 * expect the item and its type as request attributes set by the servlet that forwarded the
 * request. For GET and HEAD, cache headers are derived from the item's update date and cache
 * times, a conditional request may get 304, and the content is then either copied through pooled
 * byte buffers or, when XML transformation is enabled in init, rendered through an XSLT
 * stylesheet. A POST runs an edit, set-content and save sequence, abandoning changes on failure,
 * unless its update header asks for a plain read.
 */
package com.brimeria.client.servlets;

import com.brimeria.client.BinaryContent;
import com.brimeria.client.IItem;
import com.brimeria.client.IType;
import com.brimeria.client.IUser;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ImageManipulation;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.HttpHelper;
import com.brimeria.general.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class StreamServlet extends HttpServlet {
	// Stores previously allocated buffers for reuse, held by a weak reference
	private final Object buffPoolLock = new Object();
	/**
	 * The pooled buffer list is reachable only through this weak reference, so the garbage
	 * collector may drop every pooled buffer at any time; getBuff and putBuff handle that by
	 * allocating or recreating the list. Read and written only while holding buffPoolLock.
	 */
	private WeakReference buffPool;
	/**
	 * Only when this is true does init create m_tFactory, so the factory stays null otherwise and
	 * doGet checks this flag before using it.
	 */
	private boolean m_transformXml = false;
	private String m_defaultStylesheet = "xmlviewer.xsl";
	private static final String m_stylesheetLocation = "/WEB-INF/xslt/";
	private TransformerFactory m_tFactory = null;

	public void init() throws ServletException {
		// Boolean.valueOf yields true only for "true" in any case; "yes", "1" or a missing
		// parameter all leave transformation off.
		m_transformXml = Boolean.valueOf(getInitParameter("transform-xml", "false")).booleanValue();
		if (m_transformXml) {
			m_tFactory = TransformerFactory.newInstance();
			try {
				// Keep stored XML content from loading external DTDs and entities
				m_tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (IllegalArgumentException e) {
				// The factory is still used after this; the failure is only logged.
				log("XSLT processor does not support restricting external DTD access.");
			}
		}
		m_defaultStylesheet = getInitParameter("default-xmlviewer", m_defaultStylesheet);
	}

	private String getInitParameter(String name, String defaultValue) {
		String value = getInitParameter(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * Pops the most recently returned buffer so each buffer is handed to one caller at a time;
	 * when the pool was never created, was collected, or is empty, a fresh 4096-byte array is
	 * allocated instead.
	 */
	private byte[] getBuff() {
		synchronized (buffPoolLock) {
			if (buffPool != null) {
				List list = (List) buffPool.get();
				if (list != null && !list.isEmpty()) {
					return (byte[]) list.remove(list.size() - 1);
				}
			}
		}
		return new byte[4096]; // 4K
	}

	/**
	 * A null buffer is ignored. If the list was never created or has been collected, a new list
	 * and a new weak reference replace it before the buffer is added.
	 */
	private void putBuff(byte[] buff) {
		if (buff == null)
			return;
		synchronized (buffPoolLock) {
			List list = buffPool == null ? null : (List) buffPool.get();
			if (list == null) {
				list = new ArrayList();
				buffPool = new WeakReference(list);
			}
			list.add(buff);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		BinaryContent content = null;
		// Only the exact value "false" turns the POST into a read through doGet; any other value,
		// or no header, goes on to update the content.
		if (req.getHeader("Mediasurface-Update") != null) {
			String value = req.getHeader("Mediasurface-Update");
			if (value.equals("false")) {
				this.doGet(req, res);
				return;
			}
		}
		Object itemObj = req.getAttribute("requestItem");
		Object typeObj = req.getAttribute("requestType");
		if (itemObj instanceof IItem && typeObj instanceof IType) {
			IItem item = (IItem) itemObj;
			IType type = (IType) typeObj;
			try {
				if (!type.isBinary())
					throw new ServletException("StreamServlet Update invoked for a non-binary object.");
				// Plain string equality, so a Content-Type carrying parameters, or a request with
				// no Content-Type at all, fails this check.
				if (!type.getMediaType().equals(req.getContentType())) {
					throw new ServletException("StreamServlet Update invoked with content of the wrong type (Item's Type requires '"
							+ type.getMediaType() + "', POST Content-Type Header declared '" + req.getContentType() + "').");
				} else {
					// The edit starts only after both checks pass; any failure up to here is
					// wrapped in a ServletException.
					item.edit();
				}
			} catch (Exception exc) {
				throw new ServletException(exc);
			}
			try {
				// getContentLength gives -1 when the request does not declare a length.
				item.setBinaryContent(req.getInputStream(), req.getContentLength());
			} catch (Exception exc) {
				try {
					// A failure while abandoning is swallowed so the exception reported is the one
					// from setting the content. The save step below does the same.
					item.abandonChanges();
				} catch (Exception e) {
				}
				throw new ServletException(exc);
			}
			try {
				item.saveChanges();
			} catch (Exception exc) {
				try {
					item.abandonChanges();
				} catch (Exception e) {
				}
				throw new ServletException(exc);
			}
		} else {
			throw new ServletException("StreamServlet request not forwarded from MediasurfaceControllerServlet.");
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		BinaryContent content = null;
		try {
			Object itemObj = req.getAttribute("requestItem");
			Object typeObj = req.getAttribute("requestType");
			if (!(itemObj instanceof IItem) || !(typeObj instanceof IType))
				throw new ServletException("StreamServlet request not forwarded from MediasurfaceControllerServlet.");

			IItem item = (IItem) itemObj;
			IType type = (IType) typeObj;
			if (!type.isBinary())
				throw new ServletException("StreamServlet invoked for a non-binary object.");
			// Set caching headers
			long lastModified = item.getUpdateDate().getTime();
			// Cache times are in seconds and are converted to milliseconds; zero disables that
			// tier.
			long publicCacheTime = item.getPublicCacheTime() * 1000;
			long cacheTime = item.getCacheTime() * 1000;

			long requestTime = System.currentTimeMillis();
			long expireTime;
			StringBuffer cacheControl = new StringBuffer();
			// With both tiers off, Expires is set to the request time so the response is already
			// stale.
			if (0 == cacheTime && 0 == publicCacheTime) { // Never cache
				expireTime = requestTime; // (declare itself as expired)
				cacheControl.append("no-cache, s-maxage=0, max-age=0");

			} else {
				// Work out the correct duration between now and the next expires time
				// and send it to the client
				long privateExpireTimeMillis;
				if (0 == cacheTime) {
					// A zero private cache time gives a private lifetime of zero seconds.
					privateExpireTimeMillis = requestTime;
				} else {
					// Rounds up to the next multiple of cacheTime after lastModified that lies
					// strictly after the request. Example: lastModified 0, cacheTime 60000,
					// requestTime 150000 gives (2 + 1) * 60000 = 180000, so max-age below is 30
					// seconds.
					privateExpireTimeMillis = ((requestTime - lastModified) / cacheTime + 1) * cacheTime + lastModified;
				}
				long publicExpireTimeMillis;
				if (0 == publicCacheTime) {
					publicExpireTimeMillis = requestTime;
				} else {
					publicExpireTimeMillis = ((requestTime - lastModified) / publicCacheTime + 1) * publicCacheTime + lastModified;
				}
				// Integer division drops any partial second.
				long privateCacheTimeSecs = (privateExpireTimeMillis - requestTime) / 1000;

				SecurityContextHandle ctx = MediasurfaceControllerServlet.getSessionSecurityContext(req);
				Mediasurface ms = (Mediasurface) getServletContext().getAttribute("ms");

				// The security context comes from the session and picks the user whose key decides
				// which Cache-Control form is sent.
				IUser currentUser = ms.getUser(ctx);
				// Only the user with key -2 gets shared-cache lifetimes, everyone else private ones
				if (currentUser.getKey().getIntKey() != -2) {
					cacheControl.append("private");
					cacheControl.append(", s-maxage=0");
					cacheControl.append(", max-age=").append(privateCacheTimeSecs);
				} else {
					long publicCacheTimeSecs = (publicExpireTimeMillis - requestTime) / 1000;
					cacheControl.append("s-maxage=").append(publicCacheTimeSecs);
					cacheControl.append(", max-age=").append(privateCacheTimeSecs);
				}
				// Expires follows the public expiry even when the private Cache-Control form is
				// sent.
				expireTime = publicExpireTimeMillis;
			}
			res.setHeader("Cache-Control", cacheControl.toString());
			// The entity tag combines version and revision, so it changes whenever either one
			// does.
			res.setHeader("Etag", "\"" + item.getVersion() + "." + item.getRevision() + "\"");
			res.setDateHeader("Expires", expireTime);
			res.setDateHeader("Last-Modified", lastModified);

			String method = req.getMethod();

			// CHECK CURRENCY Handling the If-Modified-Since header
			if ("GET".equals(method) || "HEAD".equals(method)) {
				// The helper returns -1 when the header is absent.
				long ifModifiedSince = getDateHeader(req, "If-Modified-Since");
				// Returns 304 only for a header date from lastModified (cut to the second, as an
				// HTTP date holds it) up to the request time. A date in the future is ignored and the
				// content is sent.
				if (ifModifiedSince != -1 && lastModified / 1000 * 1000 <= ifModifiedSince && ifModifiedSince <= requestTime) {
					res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
			}

			// OUTPUT
			String doManipulation = req.getParameter("imageManipulation");
			ImageManipulation imgManip = null;
			// An absent parameter, or "false" or "no" in any case, serves the stored bytes; any
			// other value applies the manipulation built from the request parameters.
			if (doManipulation == null || doManipulation.equalsIgnoreCase("false") || doManipulation.equalsIgnoreCase("no"))
				content = item.getBinaryContent();
			else {
				imgManip = this.getImageManipulationDetails(req);
				content = item.getBinaryContent(imgManip);
			}
			ServletOutputStream out = res.getOutputStream();
			InputStream in = content.getContentStream();

			// The XSLT branch requires content typed exactly text/xml, ignoring case; no
			// Content-Length is set here because the transformed output has a different length.
			if (m_transformXml && content.getContentType().equalsIgnoreCase("text/xml")) {

				res.setContentType("text/html");
				// HEAD gets the headers only; returning here still lets the outer finally close
				// the content stream.
				if ("HEAD".equals(method)) {
					return;
				}

				// Apply XSLT
				// Resolve stylesheet
				InputStream xslStream = getServletContext().getResourceAsStream(m_stylesheetLocation + NameEncoder.encode(type.getName()) + ".xsl");
				if (xslStream == null) {
					xslStream = getServletContext().getResourceAsStream(m_stylesheetLocation + m_defaultStylesheet);
				}
				try {
					// A new Transformer is compiled from the stylesheet for each request.
					Transformer transformer = m_tFactory.newTransformer(new StreamSource(xslStream));
					transformer.transform(new StreamSource(in), new StreamResult(out));

				} catch (TransformerException te) {
					throw new ServletException(te.getMessage(), te);
				} finally {
					if (xslStream != null) {
						// Only the stylesheet stream is closed here; the content stream is closed
						// in the outer finally.
						xslStream.close();
					}
				}
			} else {
				res.setContentType(content.getContentType());
				res.setContentLength(content.getContentLength());
				if ("HEAD".equals(method)) {
					return;
				}
				// The buffer goes back to the pool in the finally block even when a read or write
				// fails part way.
				byte[] buff = getBuff();
				try {
					int len = -1;
					while ((len = in.read(buff)) != -1) {
						out.write(buff, 0, len);
					}
				} finally {
					putBuff(buff);
				}
			}
		} catch (AuthorizationException exc) {
			throw new ServletException(exc);
		} catch (ResourceException exc) {
			throw new ServletException(exc);
		} finally {
			// Runs on every exit once content was fetched, including HEAD returns and errors; the
			// 304 path returns before content is fetched, so content is still null there.
			if (content != null) {
				content.getContentStream().close();
			}
		}
	}

	/**
	 * Drops everything from the first semicolon so parameters appended after the date do not reach
	 * the parser.
	 */
	private long getDateHeader(HttpServletRequest req, String header) {
		String value = req.getHeader(header);
		if (value == null)
			return -1;
		int firstSemicolon = value.indexOf(';');
		if (firstSemicolon != -1)
			value = value.substring(0, firstSemicolon);
		return HttpHelper.parseDate(value);
	}

	/**
	 * Scaling options take precedence in order: uniformScale, then scaleX/scaleY, then
	 * pixelsX/pixelsY, and only the first one present is used. Every bad value is logged and
	 * skipped, so parsing never makes the request fail.
	 */
	private ImageManipulation getImageManipulationDetails(HttpServletRequest req) {
		ImageManipulation imgManip = new ImageManipulation();

		// SCALE IMAGE
		String uniformScaleFactor = req.getParameter("uniformScale");
		String xaxisScaleFactor = req.getParameter("scaleX");
		String yaxisScaleFactor = req.getParameter("scaleY");
		String xPixelScale = req.getParameter("pixelsX");
		String yPixelScale = req.getParameter("pixelsY");
		if (uniformScaleFactor != null) {
			try {
				double scale = Double.parseDouble(uniformScaleFactor);
				imgManip.scaleImage(scale);
			} catch (Exception exc) {
				this.log("Invalid uniform scale of " + uniformScaleFactor + " specified for image manipulation. It will be ignored.");
			}
		} else {
			if (xaxisScaleFactor != null || yaxisScaleFactor != null) {
				double xFactor = 0.0;
				double yFactor = 0.0;
				boolean include = false;
				try {
					// A missing axis makes parseDouble throw, and that axis falls back to 1.0. For
					// example, scaleX=2 alone gives scaleImage(2.0, 1.0); include stays false only
					// when neither axis parses.
					xFactor = Double.parseDouble(xaxisScaleFactor);
					include = true;
				} catch (Exception exc) {
					xFactor = 1.0;
				}
				try {
					yFactor = Double.parseDouble(yaxisScaleFactor);
					include = true;
				} catch (Exception exc) {
					yFactor = 1.0;
				}
				if (include) {
					try {
						imgManip.scaleImage(xFactor, yFactor);
					} catch (Exception exc) {
						this.log("Invalid scale factors for separate axis specified for image manipulation. They will be ignored.");
					}
				} else {
					this.log("Invalid scale factors for separate axis specified for image manipulation. They will be ignored.");
				}
			} else {
				// Both pixel sizes are required; maintainRatio set to "true" or "yes" keeps the
				// aspect ratio.
				if (xPixelScale != null && yPixelScale != null) {
					String maintainAspect = null;
					boolean aspect = false;
					try {
						maintainAspect = req.getParameter("maintainRatio");
						if (maintainAspect != null && (maintainAspect.equalsIgnoreCase("true") || maintainAspect.equalsIgnoreCase("yes")))
							aspect = true;
						imgManip.scaleImageByPixels(Integer.parseInt(xPixelScale), Integer.parseInt(yPixelScale), aspect);
					} catch (Exception exc) {
						this.log("Invalid pixel sizes to scale the image to specified in image manipulation. They will be ignored.");
					}
				} else if (xPixelScale != null || yPixelScale != null) {
					this.log("Missing pixel sizes to scale the image to, operation ignored.");
				}
			}
		}
		// CUT IMAGE
		String cutXStart = req.getParameter("cutX");
		String cutYStart = req.getParameter("cutY");
		String cutWidth = req.getParameter("cutWidth");
		String cutHeight = req.getParameter("cutHeight");
		// All four cut values are needed; a partial set is only logged.
		if (cutXStart != null && cutYStart != null && cutWidth != null && cutHeight != null) {
			try {
				imgManip.cutImage(Integer.parseInt(cutXStart), Integer.parseInt(cutYStart), Integer.parseInt(cutWidth), Integer.parseInt(cutHeight));
			} catch (Exception exc) {
				this.log("Invalid rectangle start points and size to cut out of a manipulated image. They will be ignored.");
			}
		} else if (cutXStart != null || cutYStart != null || cutWidth != null || cutHeight != null) {
			this.log("Missing cut rectangle points, the cut operation will be ignored.");
		}
		// Quality, file format and compression are parsed as integers and applied independently of
		// whichever scaling option was chosen.
		String compressionQuality = req.getParameter("quality");
		if (compressionQuality != null) {
			try {
				imgManip.setCompressionQuality(Integer.parseInt(compressionQuality));
			} catch (Exception exc) {
				this.log("Invalid compression quality index of " + compressionQuality + " specified for image manipulation. It will be ignored.");
			}
		}
		String fileFormat = req.getParameter("fileFormat");
		if (fileFormat != null) {
			try {
				imgManip.setFileFormat(Integer.parseInt(fileFormat));
			} catch (Exception exc) {
				this.log("Invalid file format index of " + fileFormat + " specified for image manipulation. It will be ignored.");
			}
		}
		String compression = req.getParameter("compression");
		if (compression != null) {
			try {
				imgManip.setCompressionFormat(Integer.parseInt(compression));
			} catch (Exception exc) {
				this.log("Invalid compression type index of " + compression + " specified for image manipulation. It will be ignored.");
			}
		}
		return imgManip;
	}
}
