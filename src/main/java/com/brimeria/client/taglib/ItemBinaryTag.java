package com.brimeria.client.taglib;

import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.UploadedFile;

import com.brimeria.client.IItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;

/**
 *Used within an item tag to expose the binary data for the
 * added or edited ContentCabinet entry to the page author.
 * 	tag attributes:<br>
 * 	attribute "body" (String)<br>
 * 	Optional. If not supplied, defaults to passing the underlying body	
 */
public class ItemBinaryTag extends TagColleagueImpl{
	/**
	 * Value for attribute to 'body' to indicate that default output template is to be used 
	 */
	static final String BODY_DEFAULT = "default";
	/**
	 * TAG_NAME is value to specifiy binary tag, 
	 * specifies root name for template display
	 * specifies Objects accessible using scripting variables ( getPart(obj) )
	 */	
	public static final String TAG_NAME = "itemBinary";
	/**
	 * FORM_KEY_VALUE names the request parameter carrying the file data and is exposed as formKey.
	 * FORM_FILENAME_VALUE names the filename parameter and suffixes the session attribute key.
	 */
	static final String FORM_KEY_VALUE = "binary";
	static final String FORM_FILENAME_VALUE = "binaryfilename";
	/**
	 *Field indicating whether the default body content is to be written for the tag  
	 */
	private boolean m_useDefaultBody;
	// preview
	private boolean m_doPreview = false;
	
	/**
	 * Static flag indicating whether this classloader has access to the DPS classes UploadedFile and
	 * DynamoHttpServletRequest. It is used to aid the code to cope with the client application NOT
	 * being deployed to Dynamo. 
	 */
	static final boolean IN_DYNAMO = checkDynamoClasses();
	
	/**
	 * Evaluated once, when the class is initialised. processSubmission tests IN_DYNAMO before its
	 * Dynamo instanceof check, so that check is reached only when the probe found the classes.
	 */
	private static boolean checkDynamoClasses() {
		try {
			Class.forName("atg.servlet.UploadedFile");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Template method to build the markup for this tag, as if the envelope
	 * tag were *not* in use.
	 * @return String built dynamically for this instance
	 */
	public String buildMarkup() throws JspException {
		// register for periodic clear down
		register();
		// only do this if this is the correct context
		if (isBinaryEdit()) {
			return getDefaultMarkup();
		} else {
			return "";
		}
	}
	/**
	 * Utility method to check that this tag is operating in the right context
	 */
	private boolean isBinaryEdit() throws JspException {
		IItem item;
		// first, are we in the right context?
		if (m_ITagMediator instanceof IItemTagMediator) {
			item = ((IItemTagMediator)m_ITagMediator).getItem();
		} else {
			throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected", "IItemTagMediator");
		}
		int verb = m_ITagMediator.getVerbId();
		// only for add (0) or edit (1)
		if ((verb == ITagMediator.ADD) || (verb == ITagMediator.EDIT)) {
			// only if it's binary
			try {
				return item.getType().isBinary();
			} catch (Exception e) {
				throw MaeUtils.asJspTagException(pageContext, e, "errorAccessingType_excMsg");
			}
		} else {
			throw MaeUtils.createJspTagException(pageContext, "nonAddEditMediatorVerb");
		}
	}
	/**
	 * Writes out the body content.
	 * @return <code>SKIP_BODY</code> as the body is evaluated only once
	 * @throws JspException if {@link #writeOutBodyContent()} does
	 */
	public int doAfterBody() throws JspException   {
		// Unlike the preview tag, there is no envelope to close and no scripting variable to
		// remove.
		writeOutBodyContent();
		return SKIP_BODY;
	}
	/**
	 * Clean down switch-overs after a use.
	 */
	@Override
	public void clearDown() {
		// first call super
		super.clearDown();
		// now clean down other attributes
		m_useDefaultBody = false;
		m_doPreview = false;
	}
	/**
	 * Called normally by JspWriter for a start tag
	 * Returns EVAL_BODY_BUFFERED in an add/edit context for a binary item, SKIP_BODY otherwise
	 * @exception JspException for custom tag errors
	 */
	public int doStartTag() throws JspException   {
		// register this tag
		register();
		// only do this if this is the correct context
		if (isBinaryEdit()) {
			// Set only in a binary add or edit context, so the body can name its file input with
			// the same key processSubmission reads.
			pageContext.setAttribute("formKey", FORM_KEY_VALUE, PageContext.PAGE_SCOPE);
			// do we mean it?
			if (useDefaultBody()) {
				write(getDefaultMarkup());
			}
			// evaluate the body
			return BodyTag.EVAL_BODY_BUFFERED;
		}
		return SKIP_BODY;
	}
	/**
	 * Output the body content and perform clean-down
	 * @throws JspException for custom tag errors
	 */
	@Override
	public int doEndTag() throws JspException   {
		try {
			// The superclass result is ignored, and the page always continues. clearDown runs even
			// if super.doEndTag throws.
			super.doEndTag();
		} finally {
			clearDown();
		}
		return EVAL_PAGE;
	}
	/**
	 * Returns the default markup for this tag, formatted from the default body template
	 * for the current item.
	 * @return String containing markup for this tag
	 * @throws JspException If the default configuration can't be read
	 */
	private String getDefaultMarkup() throws JspException {
		try {
			String bodytemplate = getDefaultBodyForTag(TAG_NAME);
			StringBuffer sb = new StringBuffer();
			ItemBinaryFormat format = new ItemBinaryFormat(bodytemplate, this);
			// send this (cast in a suitable manner)
			IItem item = ((IItemTagMediator)m_ITagMediator).getItem();
			format.format(item, sb);
			String str = sb.toString();
			return str;
		} catch (IOException e) {
			throw MaeUtils.asJspTagException(pageContext, e, "noDefaultConfig");
		}
	}
	/**
	 * Reads the submitted binary data into the item, and stores the uploaded file name
	 * as a session attribute named after the item tag's id.
	 * @param req <code>HttpServletRequest</code> object, so that processing can be relative
	 * @return true, meaning the method processed successfully
	 * @throws JspException for any problems
	 */
	public boolean processSubmission(HttpServletRequest req) throws JspException {
		// get the item from the mediator
		IItem item = ((IItemTagMediator)m_ITagMediator).getItem();
		// check whether this is a multipart request
		String contentType = req.getContentType();
		// Any content type starting with "multipart" counts. A request without a content type is
		// treated as a plain form.
		boolean multipart = (contentType != null) && contentType.startsWith("multipart");
		// declare file name variable
		String fileName = null;
		// if we're in DPS, then the DPS classes will be accessible and Dynamo has parsed the upload
		if (multipart && IN_DYNAMO && (req instanceof DynamoHttpServletRequest)) {
			DynamoHttpServletRequest dynamoRequest = (DynamoHttpServletRequest)req;
			Object objectParam = dynamoRequest.getObjectParameter(FORM_KEY_VALUE);
			// If the parameter is not an UploadedFile, fileName stays null and the item is left
			// unchanged.
			if (objectParam instanceof UploadedFile) {
				UploadedFile fileParam = (UploadedFile)objectParam;
				// remember the uploaded file name
				fileName = fileParam.getFilename();
				// only read it in if it has a non-zero length
				int fileLength = fileParam.getFileSize();
				// A zero-length upload leaves the item's existing binary content in place, but its
				// file name is still stored below.
				if (fileLength != 0) {
					try {
						item.setBinaryContent(fileParam.getInputStream(), fileLength);
					} catch (Exception e) {
						throw MaeUtils.asJspTagException(pageContext, e, "errorSettingBinary_excMsg");
					}
				}
			}
		} else if (multipart && (req instanceof MultipartFormParser)) {
			// get the file in a reasonably sensible manner
			byte[] terminator = ((MultipartFormParser)req).getDataTerminator();
			// The content is read from the request stream up to the parser's terminator bytes
			// rather than to a known length.
			try {
				// read the binary content straight from the request stream up to the terminator
				item.setBinaryContent(req.getInputStream(), terminator);
			} catch (Exception e) {
				throw MaeUtils.asJspTagException(pageContext, e, "errorSettingBinary_excMsg");
			}
			// get the filename
			fileName = ((MultipartFormParser)req).getParameter(FORM_FILENAME_VALUE);
			// An explicit binaryfilename parameter wins. A null or blank one falls back to the
			// parser's own file name.
			if ((fileName== null) || (fileName.trim().equals(""))) {
				fileName = ((MultipartFormParser)req).getFileName();
			}
		} else {	// not an uploaded file, so take the plain form value as the binary data
			// warn
			StringBuffer url = null;
			if (req instanceof HttpServletRequest) {
				url = HttpUtils.getRequestURL(req);
			}
			Object fileObject = req.getParameter(FORM_KEY_VALUE);
			if (fileObject != null) {
				pageContext.getServletContext().log(
					"WARNING (ItemBinaryTag): File data submitted in a form without content type of \"multipart/form-data\"\n"+
					"\tRequest URL is "+url);
				// fake the set
				fileName = fileObject.toString ();
				// get the bytes from the value
				byte[] binaryData = fileName.getBytes();
				try {
					item.setBinaryContent(new ByteArrayInputStream(binaryData), binaryData.length);
				} catch (Exception e) {
					throw MaeUtils.asJspTagException(pageContext, e, "errorSettingBinary_excMsg");
				}
			}
		}
		// The key is the item tag id plus "_binaryfilename", for example "edit1_binaryfilename".
		// It is kept in session scope so later requests can read it, and it is set even when
		// fileName is null.
		pageContext.setAttribute(((ItemTag)m_ITagMediator).getId()+"_"+FORM_FILENAME_VALUE, fileName, PageContext.SESSION_SCOPE);
		return true;	// i.e. no problem
	}
	/**
	 * Sets the value of the 'body' attribute
	 * @param body value of body attribute
	 */
	public void setBody(String body) {
		m_useDefaultBody = BODY_DEFAULT.equalsIgnoreCase(body);
	}
	/**
	 * @return m_useDefaultBody value
	 */
	public boolean useDefaultBody() {
		return m_useDefaultBody;
	}
	/**
	 * set the preview flag
	 * @param preview String from JSP
	 */
	public void setPreview(String preview) {
		// Only "true", in any case, enables preview.
		m_doPreview = preview.equalsIgnoreCase("true");
	}
	/**
	 * @return m_doPreview value
	 */
	boolean isPreview() {
		return m_doPreview;
	}
	/**
	 * Returns part from default Tag-specific format template for named part tag part
	 * @param partName name of the part to extract
	 * @return String representing the content between the relevant start and end element markers for the named part
	 */
	public String getPart(String partName) {
		return getPart (TAG_NAME, partName);
	}
}
