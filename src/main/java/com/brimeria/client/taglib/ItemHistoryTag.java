package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.datatypes.ItemVersionData;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

//SUPPRESS CHECKSTYLE JavadocPackage
public class ItemHistoryTag extends TagColleagueImpl
{
	private String m_Body;
	private String m_Envelope;
	private int m_Verb = -1; // used to check access
	private IItem m_Item;
	private String m_Id;
	private int m_Iterations;
	private boolean m_DefaultEnvelope;
	private final String CONFIG_BEFORE_BODY = "start";
	private final String CONFIG_AFTER_BODY = "end";

	ItemVersionData[] m_AuditRecords = null;

	private static final String TAGNAME = "itemHistory";
	private static final String DEFAULT_PATTERN =
		Defaults.getDefaultBody(TAGNAME);

	/**
	 * Constructor.
	 *
	 */
	public ItemHistoryTag()
	{
	}

	protected String getDefaultPattern()
	{
		return DEFAULT_PATTERN;
	}

	/**
	 * Returns the body.
	 * @return String
	 */
	public String getBody()
	{
		return m_Body;
	}

	/**
	 * Sets the body.
	 * The body is used to specify the markup used between the start and end
	 * tag to use to specify the content. The only valid value is default (&quot;body=&quot;default&quot;&quot;)
	 * or this attribute must be absent with an ID attribute specified.
	 *
	 * @param body The body to set
	 */
	public void setBody(String body)
	{
		m_Body = body;
	}

	/**
	 * Gets the ID.
	 * @return Returns a String
	 */
	public String getId()
	{
		return m_Id;
	}

	/**
	 * Sets the ID.
	 * Specify the id of a JSP scripting variable available between the start
	 * and end tags of this element.
	 * Only required if the Body attribute is absent.
	 *
	 * @param id the scripting variable name.
	 */
	public void setId(String id)
	{
		m_Id = id;
	}

	/**
	 * Gets the envelope.
	 * @return Returns a String
	 */
	public String getEnvelope()
	{
		return m_Envelope;
	}

	/**
	 * Sets the envelope.
	 * Valid values: "default" or attribute absent.
	 *
	 * @param envelope The envelope to set
	 */
	public void setEnvelope(String envelope)
	{
		m_Envelope = envelope;
	}

	/**
	 * Returns the pageContext.
	 * @return PageContext reference
	 */
	public PageContext getPageContext()
	{
		return pageContext;
	}

	/* (non-Javadoc)
	 * @see com.brimeria.client.taglib.MsTag#clearDown()
	 */
	public void clearDown()
	{
		super.clearDown();
		m_Body = null;
		m_Envelope = null;
		m_DefaultEnvelope = false;
		m_Id = null;
		m_AuditRecords = null;
		m_Item = null;
		m_Iterations = 0;

		m_Verb = -1;
	}

	/**
	 * Verb 0 is rejected; every other verb renders the history, unlike ItemGistsTag, which renders
	 * only for verb 2.
	 */
	public int doStartTag() throws JspException {
		register();
		if (m_ITagMediator == null)	{
			throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
		}

		m_Verb = m_ITagMediator.getVerbId();

		if (m_Verb == ITagMediator.ADD) {
			throw MaeUtils.createJspTagException(pageContext, "invalidVerb");
		}

		if (m_ITagMediator instanceof IItemTagMediator) {
			IItemTagMediator mediator = (IItemTagMediator) m_ITagMediator;
			m_Item = mediator.getItem();
			if (m_Item == null) {
				throw MaeUtils.createJspTagException(pageContext, "mediatorItemNotFound");
			}
			String config_before_body = null;
			// The opening envelope is written before the history is read. m_DefaultEnvelope makes
			// doEndTag close it even when there are no records.
			if (isEnvelopeDefault()) {
					m_DefaultEnvelope = true;
					config_before_body = getConfigBeforeBody();;
					try {
							pageContext.getOut().write(config_before_body);
					}	catch (Exception ex)	{
							throw MaeUtils.asJspTagException(pageContext, ex, "envelopeStartFailed");
					}
			} else {
				m_DefaultEnvelope = false;
			}

			try {
				m_AuditRecords = m_Item.getHistory();
			} catch (Exception ex) {throw MaeUtils.asJspTagException(pageContext, ex, "itemHistoryNotFound");}

			// No audit records means the body is skipped, so doInitBody never reads index 0 of an
			// empty array.
			if (m_AuditRecords.length == 0) {
				// no history records
				return SKIP_BODY;
			}

			if (isBodyDefault()) {
				String defaultBody = processDefaultBody();
				try {pageContext.getOut().write(defaultBody);}
				catch (Exception ex) {throw MaeUtils.asJspTagException(pageContext, ex, "writeDefaultBody");}
				return SKIP_BODY;
			} else {
				return EVAL_BODY_TAG;
				}
		} else {
			throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected");
			}
		}

	public void doInitBody() throws JspException	{
		if (!isBodyDefault()) {
			// Resets the index so the first record is exposed before the first pass through the
			// body.
			m_Iterations = 0;
			ItemVersionData currentRecord = m_AuditRecords[m_Iterations];
			pageContext.setAttribute(getId(), currentRecord);
		}
	}

	public int doAfterBody() throws JspException {
		// out.write body contents into enclosing writer
		BodyContent body = getBodyContent();
		JspWriter out = body.getEnclosingWriter();

		try	{
			if (body != null) {
				out.write(body.getString());
				body.clearBody();
			}
		} catch (Exception ex) {
			throw MaeUtils.asJspTagException(pageContext, ex, "bodyWriteFailed");
		}

		// The index moves forward before the bounds check; each further record replaces the
		// variable for the next pass.
		if (++m_Iterations < m_AuditRecords.length) {
			ItemVersionData currentRecord = m_AuditRecords[m_Iterations];
			pageContext.setAttribute(getId(), currentRecord);
			return EVAL_BODY_TAG;
		} else {
			return SKIP_BODY;
		}
	}


	public String getConfigBeforeBody()
	{
		return getStartEnvelope(TAGNAME);
	}

	public String getConfigAfterBody()
	{
		return getEndEnvelope(TAGNAME);
	}

	/**
	 * This is called when the end tag is found.
	 */
	public int doEndTag() throws JspException
	{
		String config_after_body = null;
		try
		{
			if (m_DefaultEnvelope)
			{
				config_after_body = getConfigAfterBody();
				if (config_after_body != null)
				{
					pageContext.getOut().write(config_after_body);
				}
			}
		}
		catch (Exception ex)
		{
			throw MaeUtils.asJspTagException(
				pageContext,
				ex,
				"envelopeEndFailed");
		}
		finally
		{
			// In finally so the handler is reset even when writing the end envelope throws.
			clearDown();
		}
		return EVAL_PAGE;
	}

	private boolean isBodyDefault() throws JspException
	{
		// With no body attribute an id is required. "default" in any case is the only accepted
		// body value.
		if (m_Body == null)
		{
			if (getId() == null || getId().equals(""))
				throw MaeUtils.createJspTagException(pageContext, "idNotFound");
			else
				return false;
		}

		if (getBody().equalsIgnoreCase("default"))
			return true;
		else
			throw MaeUtils.createJspTagException(
				pageContext,
				"invalidBodyParameter");
	}

	private boolean isEnvelopeDefault() throws JspException
	{
		if (m_Envelope == null)
			return false;

		// An absent envelope means none is written; any value other than "default", in any case,
		// throws.
		if (getEnvelope().equalsIgnoreCase("default"))
			return true;
		else
			throw MaeUtils.createJspTagException(
				pageContext,
				"invalidEnvelopeParameter");
	}

	/**
	 * Return the default HTML config defined for this tag
	 * @return String
	 * @throws JspException
	 */
	private String getDefaultConfig() throws JspException
	{
		// Both an IO failure and a null default body become JspExceptions, so the formatter never
		// receives a null pattern.
		String defaultbody = null;

		try
		{
			defaultbody = getDefaultBodyForTag(TAGNAME);
		}
		catch (IOException ioError)
		{
			throw MaeUtils.asJspTagException(
				pageContext,
				ioError,
				"noDefaultConfig");
		}

		if (defaultbody == null)
			throw MaeUtils.createJspTagException(pageContext, "nullDefaultBody");

		return defaultbody;
	}

	private String formatMarkupForPlaceholders(String m)
		throws JspException
	{
			// Formats the record at the current m_Iterations, giving the format the verb and this
			// tag.
			return processPlaceholders(
				m_AuditRecords[m_Iterations],
				new ItemHistoryTagFormat(m, m_Verb, this));
	}

	/**
	 * Builds the whole markup as a string instead of writing to the page. Verb 0 returns an empty
	 * string here rather than throwing. Output always carries the start and end envelope, whatever
	 * the envelope attribute says.
	 */
	public String buildMarkup() throws JspException
	{
		register();
		if (m_ITagMediator == null)
			throw MaeUtils.createJspTagException(
				pageContext,
				"tagMediatorNotFound");

		if (m_ITagMediator instanceof IItemTagMediator)
		{
			IItemTagMediator mediator = (IItemTagMediator) m_ITagMediator;
			m_Item = mediator.getItem();

			if (m_Item == null)
				throw MaeUtils.createJspTagException(
					pageContext,
					"mediatorItemNotFound");
		}

		m_Verb = m_ITagMediator.getVerbId();

		if (m_Verb == ITagMediator.ADD)
		{
			return "";
		}
	
		try
		{
			m_AuditRecords =  m_Item.getHistory();
		}
		catch (Exception ex) { throw MaeUtils.asJspTagException(pageContext, ex, "itemHistoryNotFound"); 
			}

		String defaultBody = processDefaultBody();
		return getConfigBeforeBody()
			+ defaultBody
				+ getConfigAfterBody();
	}

	public String processDefaultBody() throws JspException
	{
		String defaultConfig = getDefaultConfig();

		StringBuffer defaultMarkup = new StringBuffer();

		// Starts at the first record and leaves m_Iterations equal to the number of records.
		m_Iterations = 0;
		while (m_Iterations < m_AuditRecords.length)
		{
			defaultMarkup.append(formatMarkupForPlaceholders(defaultConfig));
			m_Iterations++;
		}

		return defaultMarkup.toString();
	}

	public boolean processSubmission(HttpServletRequest request)
		throws JspException
	{
		return true;
	}
}
