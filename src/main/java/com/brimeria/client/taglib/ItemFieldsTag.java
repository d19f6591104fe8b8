package com.brimeria.client.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The ItemFields tag provides generalized access to the fields on an item.
 * It handles HTML markup for the label, field name errors etc so that the
 * label markup, field markup and error markup for all fields can be consistently
 * configured in one property.<p>
 * If a field fails validation then the error is kept here together with the
 * value that was attempted for the field, to allow a user to correct their mistake.
 */
public class ItemFieldsTag extends TagColleagueImpl
{
	/** Script variable that holds the error text for a field*/
	public static final String        SCRIPT_VARIABLE_ERROR = "error";
	/** Script variable that holds the old, current or invalid value for a field*/
	public static final String        SCRIPT_VARIABLE_FIELD_VALUE = "formValue";
	/** Script variable that provides the name of the input tag that is generated for
	 *  a particular field*/
	public static final String        SCRIPT_VARIABLE_FIELD_KEY = "formKey";
	/** Script variable that indicates if, in a radio button group list this is the
	 *  checked item*/
	public static final String        SCRIPT_VARIABLE_SELECTED = "selected";
	/** The tag name*/
	public static final String        TAGNAME = "itemFields";
	/** Key used to get a map containing fields and the associated validation exceptions*/
	public static final String        ERROR_COLLECTION_ID = "ItemDataValidationFailures";
	/** Key used to store the current date format that is being used when other
	 *  tags, e.g. item tag, read item values*/
	public static final String        DATE_FORMAT_SESSION_NAME = TAGNAME + ":currentDateFormat";
	/** Name of the parameter to identify the date format used in a date field*/
	public static final String        DATE_FORMAT_KEY = "dateFormat";

	/** The default format to use when recieving a parameter containing a date*/
	public static String DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";


	/** The mediasurface connection*/
	private Mediasurface   m_Mediasurface = null;
	/** The security contexthandle for this user's Mediasurface session.*/
	private SecurityContextHandle sch = null;

	private boolean        m_bodyDefault = false;
	private boolean        m_envelopeDefault = false;
	private String         m_fieldFilter = null;
	private String         m_id = null;
	private boolean		 m_resolveLinks = true;
	/**
	 * Set once the attribute is given. A request attribute is then ignored in favour of the tag
	 * value.
	 */
	private boolean		 m_resolveLinksAttributeSet = false;
	private IItem          m_item = null;
	private String         m_dateFormat = null;
	private Integer        m_longFieldLength = null;
	private boolean        m_includeDateFormat = false;
	private IFieldDef      m_currentField = null;
	private ItemDataValidationException m_currentIDVEx = null;
	/**
	 * Index into m_allowedFields of the field the body is currently rendering.
	 */
	private int            m_iterationTrack = 0;
	private Vector         m_allowedFields = null;
	private HashMap        m_errorCollection = null;


	public ItemFieldsTag()
	{
	} //constructor


	public void clearDown()
	{
		super.clearDown();
		m_Mediasurface = null;
		sch = null;

		m_bodyDefault = false;
		m_envelopeDefault = false;
		m_fieldFilter = null;
		m_id = null;

		m_resolveLinks = true;
		m_resolveLinksAttributeSet = false;

		m_item = null;
		m_currentField = null;

		m_iterationTrack = 0;
		m_allowedFields = null;

		m_errorCollection = null;

		m_dateFormat = null;
		m_longFieldLength = null;
		m_includeDateFormat = false;

		m_currentIDVEx = null;
	} // end of clearDown

	/**
	 * Attribute to use body definitions. (B) default = false - see envelope
	 *
	 * @param body
	 */
	 public void setBody(String body)
	{
		// Only "default", in any case, turns this on. Any other value turns it off.
		if(body.equalsIgnoreCase("default"))
		{
			m_bodyDefault = true;
		}
		else
		{
			m_bodyDefault = false;
		}
	}

	/**
	 * Attribute to use envelope definitions. (B) default=false - use explicit definition
	 * Can be coded or put in properties
	 *
	 * @param envelope
	 */
	public void setEnvelope(String envelope)
	{
		if(envelope.equalsIgnoreCase("default"))
		{
			m_envelopeDefault = true;
		}
		else
		{
			m_envelopeDefault = false;
		}
	}

	/**
	 * if set to false, html of linked item is filtered out and only the link name is used
	 *
	 * @param resolveLinksAttribute "false" to not resolve links
	 */
	public void setResolveLinks(String resolveLinksAttribute)
	{
		m_resolveLinksAttributeSet =true;
		// Only "false", in any case, stops link resolution. Any other value resolves links.
		if(resolveLinksAttribute.equalsIgnoreCase("false"))
		{
			m_resolveLinks = false;
		}
		else
		{
			m_resolveLinks = true;
		}
	}

	/**
	 * Identifier used by Selector to apply CSS style - used to provide unique key for internal use so multiple fields of same
	 * type can be in one page - must be set
	 *
	 * @param id
	 */
	public void setId(String id)
	{
		m_id = id;
	}

	/**
	 * comma separated list of fields which are to be included in the
	 * loop. (S) A list of field variable names to be listed,
	 * eg. "CompanyName,BusinessPhone,Street,Country".
	 *
	 * @param fields
	 */
	public void setFields(String fields)
	{
		m_fieldFilter = fields;
	}

	/**
	 * Set the date format for use in the field
	 *
	 * @param pattern
	 */
	public void setDateFormat(String pattern)
	{
		m_dateFormat = pattern;
	}

	public void setLongFieldLength(Integer fieldLength)
	{
		m_longFieldLength = fieldLength;
	}

	public Integer getLongFieldLength()
	{
		return m_longFieldLength;
	}

	/**
	 * Hook for ItemPart tag to find current item
	 *
	 * @return item
	 */
	public IItem getItem()
	{
		return m_item;
	}

	public IFieldDef getFieldDefinition()
	{
        return m_currentField;
	}

	/**
	 * Main workhorse - establishes allowed fields and then processes each.
	 *
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException
	{
		String processedDefault = null;

		// set mediator, we have to use this one as parent tag is different in some pages.
		ITagMediator tag_mediator = (ITagMediator) findAncestorWithClass(this, ITagMediator.class);
		setMediator(tag_mediator);

		performInitialWork(true);

		// The id may be omitted only when body="default", because only the custom-body path
		// publishes variables under it.
		if((m_id == null || m_id.length() == 0) && (m_bodyDefault == false))
		{	// error - no id
			throw MaeUtils.createJspTagException(pageContext, "idNotFound_tagname", TAGNAME);
		}

		m_ITagMediator.registerTag(this);
		m_allowedFields = getAllowedFieldsForIteration();

		// no point doing anything if there are no fields
		if(m_allowedFields == null || m_allowedFields.size() == 0)
		{
			return SKIP_BODY;
		}

		// The default body is written in one pass here. SKIP_BODY then means doInitBody and
		// doAfterBody never run.
		if (m_bodyDefault == true)
		{	// Go and build the body of the tag
			processedDefault = getEvaluatedDefault(m_envelopeDefault);
			try
			{
				pageContext.getOut().write(processedDefault);
			}
			catch (IOException writeError)
			{
				throw MaeUtils.asJspTagException(pageContext, writeError, "writeDefaultBody");
			}
			return SKIP_BODY;
		}
		else
		{
			// Buffered so that doAfterBody can copy each iteration's output and clear it before
			// the next field.
			return EVAL_BODY_BUFFERED;
		}
	}

	/**
	 * Ensures that the list of fields allowed is shown
	 * @return
	 * @throws JspException
	 */
	private Vector getAllowedFieldsForIteration() throws JspException
	{
		Vector allowedFields = new Vector();
		String fieldName = null;

		IFieldDef[] fieldDefs = null;
		try
		{
			fieldDefs = m_item.getType().getFieldDefinitions();
		}
		catch (AuthorizationException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
		} catch (ResourceException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
		}

		// and include them in the list
		if ((fieldDefs != null) && (fieldDefs.length > 0))
		{
			for (int i=0; i < fieldDefs.length; i++)
			{
				// We first check we are allowed the field then check definition
				try
				{
					if(checkFieldToInclude(fieldDefs[i], m_ITagMediator.getVerbId(), m_fieldFilter))
					{
						allowedFields.add(fieldDefs[i]);
					}
				}
				catch (AuthorizationException e)
				{
					throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
				} catch (ResourceException e)
				{
					throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
				}
			}
		}
		return allowedFields;
	}

	public int getVerbId()
	{
		return m_ITagMediator.getVerbId();
	}

	/**
	 * Provides the current field for access by markup
	 *
	 * @return
	 */
	public IFieldDef getCurrentField()
	{
		return m_currentField;	
	}

	public ItemDataValidationException getErrorForField(String fieldName)
	{
		ItemDataValidationException validationEx = null;

		// See if we have any errors
		if(m_errorCollection != null)
		{
			// Returns the cached exception when the same field is asked for again in one
			// iteration. The first lookup already removed it from the collection, so later callers
			// would otherwise get null.
			if(m_currentIDVEx != null && m_currentIDVEx.getFieldName().equals(fieldName))
			{
				validationEx = m_currentIDVEx;
			}
			else
			{
				validationEx = (ItemDataValidationException) m_errorCollection.get(fieldName);
				// cache the exception for this field
				m_currentIDVEx = validationEx;
				// remove the exception from the collection so that we know that all remaining
				// fields need to be cleared down.
				m_errorCollection.remove(fieldName);	
			}
		}

		return validationEx;
	}

	public int doEndTag()
		throws JspException
	{
		try
		{
			String endEnvelope = null;

			if ((m_bodyDefault == false) && (m_envelopeDefault == true))
			{
				endEnvelope = formatMarkupForPlaceholders(getEndEnvelope(TAGNAME));
				try
				{
					pageContext.getOut().write(endEnvelope);
				}
				catch (Exception ex)
				{
					throw MaeUtils.asJspTagException(pageContext, ex, "envelopeEndFailed");
				}
			}

			//tidy up
			if(m_errorCollection != null)
			{
				// The entries left in the collection are errors for fields not shown. They are
				// written back so that a later tag can still find them.
				pageContext.setAttribute(ERROR_COLLECTION_ID, m_errorCollection, pageContext.SESSION_SCOPE);
			}
		}
		finally
		{
			// Runs in finally so that state is reset even when writing fails, because the
			// container may reuse this handler instance.
			clearDown();
		}

		return EVAL_PAGE;
	} // end doEndTag

	public void doInitBody() throws JspException
	{
		super.doInitBody();
		String startEnvelope = null;

		if (m_bodyDefault == false)
		{
			if (m_envelopeDefault==true)
			{
				startEnvelope = formatMarkupForPlaceholders(getStartEnvelope(TAGNAME));
				try
				{
					pageContext.getOut().write(startEnvelope);
				}
				catch (Exception ex)
				{
					throw MaeUtils.asJspTagException(pageContext, ex, "envelopeStartFailed");
				}
			}

			// Must check we have enough fields
			if(m_iterationTrack < m_allowedFields.size())
			{
				m_currentField = (IFieldDef) m_allowedFields.elementAt(m_iterationTrack);
				setUpScriptingVariables();
			}
		}
	} // end doInitBody


	/**
	 * Body tag will be included if this is a custom one,
	 * processes the tag.
	 *
	 * @see javax.servlet.jsp.tagext.IterationTag#doAfterBody()
	 */
	public int doAfterBody() throws JspException
	{
		BodyContent  body = getBodyContent();
		
		if (m_bodyDefault == false)
		{
			if(m_iterationTrack < m_allowedFields.size())
			{
				if (body != null)
				{
					try
					{
						JspWriter  out = body.getEnclosingWriter();

						out.write( body.getString());
						// Cleared so that the next iteration's output does not repeat this one.
						body.clearBody();
					}
					catch(Exception ex)
					{
						throw MaeUtils.asJspTagException(pageContext, ex, "bodyWriteFailed");
					}
				}
			}

			m_iterationTrack++;

			if(m_iterationTrack < m_allowedFields.size())
			{
				// process again
				m_currentField = (IFieldDef) m_allowedFields.elementAt(m_iterationTrack);
				// Reset before each new field so that an exception cached for the previous field
				// is not reused.
				m_currentIDVEx = null;
				setUpScriptingVariables();
				return EVAL_BODY_AGAIN;
			}
			return SKIP_BODY;
		}
		else
		{
			return SKIP_BODY;
		}
	} // end doAfterBody

	boolean isFieldNameInList(String delimetedList, String fieldName)
	{
		StringTokenizer tokenizer = null;

		// An absent or empty filter admits every field. A non-empty filter rejects a field without
		// a variable name.
		if(delimetedList == null || delimetedList.length() == 0)
		{	// no filter so allow through!
			return true;
		}

		if(fieldName == null || fieldName.length() == 0)
		{
			return false;
		}

		// Tokens are compared exactly with no trimming: "CompanyName, Street" does not match
		// "Street".
		tokenizer = new StringTokenizer(delimetedList, ",");
		while (tokenizer.hasMoreTokens())
		{
			if(fieldName.equals(tokenizer.nextToken()))
			{
				return true;
			}
		}

		return false;
	}

	boolean checkFieldToInclude(IFieldDef fieldDefinition, int verb, String filter) throws AuthorizationException, ResourceException
	{
		if(isFieldNameInList(filter, fieldDefinition.getVariableName()))
		{
			// for verb 1 any field that isn't editable is excluded
			if(verb == ITagMediator.EDIT && ! fieldDefinition.isEditable())
			{
				return false;
			}

			return true;
		}

		return false;
	}

	public String formatMarkupForPlaceholders(String markup) throws JspException
	{
		// Placeholders are resolved against this tag's current state, including the current field
		// and its error.
		return processPlaceholders(markup, new ItemFieldsFormat(markup, getVerbId(), this)); // use this for error tags
	}

	/**
	 * Builds the markup with one entry for each allowed field. Note this process does not write
	 * to an attribute.
	 *
	 * @return
	 * @throws JspException
	 */
	private String getEvaluatedDefault(boolean includeEnvelope) throws JspException
	{
		StringBuffer markup = new StringBuffer(2000);

		//Outer format
		if(includeEnvelope == true)
		{
			markup.append(formatMarkupForPlaceholders(getStartEnvelope(TAGNAME)));
		}

		for(int i = 0; i < m_allowedFields.size(); i++)
		{
			m_currentField = (IFieldDef) m_allowedFields.elementAt(i);
			// getFieldMarkup and the placeholder formatter read the current field from this tag,
			// so it must be set before each call.
			m_currentIDVEx = null;

			markup.append(getFieldMarkup());
		}

		// Finally close
		if(includeEnvelope == true)
		{
			markup.append(formatMarkupForPlaceholders(getEndEnvelope(TAGNAME)));
		}

		return markup.toString();
	}


	/**
	 * isDisplay is true for rendering (doStartTag, buildMarkup) and false for processSubmission.
	 * On submission the date format stored by the earlier display is read before the session
	 * attribute is removed, so this order must be kept.
	 */
	private void performInitialWork(boolean isDisplay) throws JspException
	{
		if(m_ITagMediator == null)
		{
			throw MaeUtils.createJspTagException(pageContext, "tagMediatorNotFound");
		}

		if(m_ITagMediator instanceof IItemTagMediator)
		{
			m_item = ((IItemTagMediator) m_ITagMediator).getItem();
			if(m_item == null)
			{
				throw MaeUtils.createJspTagException(pageContext, "itemNotFoundInParent");
			}

			if(! isDisplay)
			{
				// retrieve any date format stored by an earlier display
				m_dateFormat = (String) pageContext.getAttribute(DATE_FORMAT_SESSION_NAME, pageContext.SESSION_SCOPE);
			}
			else
			{
				if (getVerbId() == ITagMediator.DISPLAY)
				{
					this.setDisplayOnly(true);
				}
				else
				{
					this.setDisplayOnly(false);
				}
			}

			// wipe down the attribute so that the previous format is not used.
			pageContext.removeAttribute(DATE_FORMAT_SESSION_NAME, pageContext.SESSION_SCOPE);

			if(m_dateFormat == null || m_dateFormat.length() == 0)
			{	// Try default
				m_dateFormat = getDefaultDateFormat();
			}
			else
			{
				// Set the date format up so that other tags can use it
				if(isDisplay)
				{
					pageContext.setAttribute(DATE_FORMAT_SESSION_NAME, m_dateFormat, pageContext.SESSION_SCOPE);
				}
			}

			// Set up the map to contain any validation exceptions
			m_errorCollection = (HashMap) pageContext.getAttribute(ERROR_COLLECTION_ID, pageContext.SESSION_SCOPE);
		}
		else
		{
			throw MaeUtils.createJspTagException(pageContext, "incorrectTagMediator_expected", "IItemTagMediator");
		}
	} // end performInitialWork

	String getDefaultDateFormat()
	{
		// Uses the "dateFormat" property under the tag name, falling back to DEFAULT_DATE_FORMAT
		// when it is missing or empty.
		String value = getPart(ItemFieldsTag.TAGNAME, DATE_FORMAT_KEY);

		if(value == null || value.length() == 0)
		{
			value = DEFAULT_DATE_FORMAT;
		}

		return value;
	}

	private String getFieldMarkup() throws JspException
	{
		ItemFieldPartTag fieldPart = ItemFieldPartTag.getFieldPartTag(getCurrentField(), pageContext);
		// The part tag reads the current field and error through this tag, so it must be linked
		// before buildMarkup.
		fieldPart.setFieldsTag(this);
		fieldPart.setPageContext(pageContext);
		
		return fieldPart.buildMarkup();
	}

	/**
	 * Same setup as doStartTag but without the body lifecycle. It always includes the envelope and
	 * writes the error collection back itself.
	 */
	public String buildMarkup() throws JspException
	{
		String defaultMarkup = null;
		performInitialWork(true);
		m_ITagMediator.registerTag(this);
		m_allowedFields = getAllowedFieldsForIteration();

		// no point doing anything if there are no fields
		if(m_allowedFields == null || m_allowedFields.size() == 0)
		{
			defaultMarkup = "";
		}
		else
		{
			defaultMarkup = getEvaluatedDefault(true);
		}

		// Tidy up
		if(m_errorCollection != null)
		{
			pageContext.setAttribute(ERROR_COLLECTION_ID, m_errorCollection, pageContext.SESSION_SCOPE);
		}

		return defaultMarkup;
	}

	// This is where the main work occurs for an update to be processed
	public boolean processSubmission(HttpServletRequest theRequest) throws JspException
	{
		IFieldDef[] fields = null;
		IFieldDef   currentField = null;
		boolean     success = true;

		String fieldName = null;
		String newValue = null;
		Date newDate = null;

		performInitialWork(false);
		Locale myLocale = theRequest.getLocale();

		// Only verbs 1 and 0 write values. Any other verb returns true without touching the item.
		if(m_ITagMediator.getVerbId() != ITagMediator.EDIT && m_ITagMediator.getVerbId() != ITagMediator.ADD)
		{
			return success; // Not applicable.
		}
		try
		{
			fields = m_item.getType().getFieldDefinitions();
		}
		catch (AuthorizationException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
		} catch (ResourceException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
		}

		// For each field we know what tag will have sent the request data so we must process it
		for(int i = 0; i < fields.length; i++)
		{
			currentField = fields[i];

			try
			{
				fieldName = currentField.getVariableName();
				// Must match the name published as SCRIPT_VARIABLE_FIELD_KEY in
				// setUpScriptingVariables, or submitted values will not be found.
				String requestName = "cmcinputprefix_" + fieldName;

				// Date fields read through the date tag are assembled in DEFAULT_DATE_FORMAT.
				// m_dateFormat is switched to match so that validation and parsing below use the
				// same pattern. The switch stays in effect for the remaining fields.
				if(currentField.getFieldType() == 3 && ItemFieldPartTag.s_useDateTag)
				{
					newValue = ItemFieldDateValueTag.getDateFieldFromRequest (requestName, theRequest, pageContext, DEFAULT_DATE_FORMAT);
					m_dateFormat = DEFAULT_DATE_FORMAT; // As that is what is used when retrieving the date
				}
				else
				{
					newValue = theRequest.getParameter(requestName);
				}
			}
			catch (AuthorizationException e)
			{
				throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
			} catch (ResourceException e)
			{
				throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
			}
			// A null parameter means the field was not submitted, so it is left unchanged. An
			// empty string is validated (mandatory fields fail) and then removes the field value.
			if(newValue != null)
			{	// Process
				try
				{
					performBasicValidation(newValue, currentField, myLocale);

					if(newValue.length() == 0)
					{
						// remove the field value
						m_item.removeField(fieldName);
					}
					else
					{
						if(currentField.getFieldType() == 3)
						{
							try
							{
								SimpleDateFormat dateFormat = new SimpleDateFormat(m_dateFormat);
								// Non-lenient, like the validation parse. An out-of-range day or
								// month is rejected rather than rolled into the next month.
								dateFormat.setLenient(false);

								newDate = dateFormat.parse(newValue);
							}
							catch (ParseException ex)
							{
								throw MaeUtils.asJspTagException(pageContext, ex, "inValidDate_ex");
							}
							m_item.setDateFieldValue(fieldName, newDate);
						}
						else
						{
							m_item.setFieldValue(fieldName, newValue);
						}
					}
				}
				catch (ItemDataValidationException idvEx)
				{
					// store validation exception in map to be used for later processing
					if(m_errorCollection == null)
					{
						m_errorCollection = new HashMap();
					}
					m_errorCollection.put(fieldName, idvEx);

					success = false;
				}
				catch (AuthorizationException e)
				{
					throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
				} catch (ResourceException e)
				{
					throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
				} catch (LockException e)
				{
					throw MaeUtils.asJspTagException(pageContext, e, "lockException_excMsg");
				}
			}
		}

		//Tidy up
		if(m_errorCollection != null)
		{
			pageContext.setAttribute(ERROR_COLLECTION_ID, m_errorCollection, pageContext.SESSION_SCOPE);
		}

		return success;
	}

	/**
	 * Utility to hide duplication of code to get within a validation or error handling context
	 */
	private void setUpScriptingVariables() throws JspException
	{
		String errorText = "";
		String fieldValue = "";
		String fieldName = "";
		ItemDataValidationException idvEx = null;

		try
		{
			idvEx = getErrorForField(m_currentField.getVariableName());
			if(idvEx !=null)
			{	// use the old value that is contained in the exception
				// Shows the rejected value from the failed submission rather than the stored
				// value, escaped the same way as a normal field value.
				fieldValue = idvEx.getOldValue();
				if(fieldValue == null)
				{
					fieldValue = "";
				}
				else
				{
					ItemFieldPartTag fieldTag = ItemFieldPartTag.getFieldPartTag(m_currentField, pageContext);
					fieldTag.setFieldsTag(this);
					fieldTag.setPageContext(pageContext);
					fieldValue = fieldTag.escapeFieldValue(fieldValue);
				}
				errorText = idvEx.getUserMessage();
			}
			else
			{
				// Used previously set value
				fieldValue = getAndFormatFieldValue(m_currentField);
				if(fieldValue == null)
				{
					fieldValue = "";
				}
			}
			fieldName = m_currentField.getVariableName();
		}
		catch (AuthorizationException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
		} catch (ResourceException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
		}

		// The current field definition is published under the tag id. That is why doStartTag
		// requires an id whenever the body is not the default.
		pageContext.setAttribute(m_id, m_currentField);
		pageContext.setAttribute(SCRIPT_VARIABLE_FIELD_VALUE, fieldValue);
		pageContext.setAttribute(SCRIPT_VARIABLE_ERROR, errorText);
		pageContext.setAttribute(SCRIPT_VARIABLE_FIELD_KEY, "cmcinputprefix_" + fieldName);
	} // end setUpScriptingVariables

	/**
	 * Returns the value of the field, formatted as a string. Front end
	 * to the <code>getFieldValue</code> of IItem.
	 *
	 * @param field the Field on a type to get the value for.
	 * @return The value, if it exists.
	 */
	public String getAndFormatFieldValue( IFieldDef field) throws AuthorizationException, ResourceException, JspException
	{
		String value = null;

		// Verbs other than 0, 1 and 2 render every field as an empty string.
		if(m_ITagMediator.getVerbId() != ITagMediator.EDIT && m_ITagMediator.getVerbId() != ITagMediator.DISPLAY
			&& m_ITagMediator.getVerbId() != ITagMediator.ADD)
		{
			value = "";
		}
		else
		{
			try
			{
				if(field.getFieldType() == 3)
				{
					Date fieldDate = m_item.getDateFieldValue(field.getVariableName());

					if(fieldDate != null)
					{
						SimpleDateFormat dateFormat = new SimpleDateFormat(m_dateFormat);
						value = dateFormat.format(fieldDate);
					}
					else
					{
						value = "";
					}
				}
				else
				{
					//Check whether link references should be displayed e.g. http://../link-ref/_$link-ref:'19746'_
					//m_resolveLinks can be set on the tag, m_resolveLinksAttributeSet is true if attribute set on tag
					// the tag takes precedence over the requestAttribute so only check the attribute if the tag attribute is
					//not set
					if (m_resolveLinksAttributeSet == false)
					{
						String resolveLinksParameter = (String)pageContext.getRequest().getAttribute(ItemFieldsTag.LINK_REFERENCE_URL_PARAMETER_NAME);

						// Compared case-sensitively, unlike the tag attribute, which accepts any
						// case of "false".
						if((resolveLinksParameter != null) && (resolveLinksParameter.equals("false")))
						{
							m_resolveLinks = false;
						}
					}
					//Get the value of the field. Resolve links before HTML escaping
					if ((field.getFieldType() == 4) && (pageContext.getRequest().getAttribute("ms-in-situ-editing") != null))
					{
						value = m_item.getFieldValue(field.getVariableName(), true, true);
					}
					else
					{
						value = m_item.getFieldValue(field.getVariableName(), m_resolveLinks);
					}

					ItemFieldPartTag fieldTag = ItemFieldPartTag.getFieldPartTag(field, pageContext);
					fieldTag.setFieldsTag(this);
					fieldTag.setPageContext(pageContext);
					value = fieldTag.escapeFieldValue(value);
				} // end else not a date field
			}
			catch (IllegalStateException ex)
			{
				value = "";
			}
		} // end else 'we have received an item'

		if (value == null) value = "";

		String insituMode = (String)pageContext.getRequest().getAttribute("ms-in-situ-editing");

		// In in-situ mode every type except 7 is converted to HTML. This happens before link
		// highlighting, so the inserted markup is not converted.
		if ((insituMode != null)&&(field.getFieldType() != 7))
		{
			// Convert the value to HTML in the insitu edit mode
			value = StringUtils.convertToHtml(value, false, true, 1, 0, false);

		}
		if (m_resolveLinks == false)
		{
			value = this.highlightLinksInMarkup(value);
		}

		//If we are in the in situ editing mode then add the requried tag and attributes around
		if (insituMode != null)
		{
			String contentType = (String)pageContext.getRequest().getAttribute("msContentType");
			// Wraps the value only when the content type is unset or text/html and inSituMode is
			// unset or true. The field name is HTML-escaped for the attribute.
			if ((contentType == null) || ((contentType != null) && (contentType.equals("text/html"))))
			{
				//We only want to add the tag info if the page has no markup or it does and it is HTML
				Boolean bMode = (Boolean)pageContext.getRequest().getAttribute("inSituMode");
				if ((bMode == null) || ((bMode != null) && (bMode.booleanValue() == true)  ))
				{
					value = "<span mstagname=\"itemfield\" itemid=\"" + m_item.getKey() + "\""
						+ " fieldname=\"" + StringUtils.escapeHtml(field.getFullName()) + "\">" + value + "</span>";
				}
			}
		}
		return value;
	}

	/**
	 * Mutable and shared by every instance. When true, each rewritten anchor is wrapped in the
	 * mslinkref SPAN that removeHighlightLinksInMarkup later strips.
	 */
	public static boolean HIGHLIGHT_LINK_REFERENCES = false;
	public static final String LINK_REFERENCE_URL_KEY = "/_$link-ref:'";
	public static final String LINK_REFERENCE_URL_KEY_END = "'_";
	public static final String LINK_REFERENCE_IMAGE_URL_KEY = "link-ref=";
	public static final String LINK_REFERENCE_SPAN_ATTRIB = "mslinkref=\"true\"";
	public static final String LINK_REFERENCE_URL_HIGHLIGHT_BEGIN = "<SPAN " + LINK_REFERENCE_SPAN_ATTRIB + ">";
	public static final String LINK_REFERENCE_URL_HIGHLIGHT_END = "</SPAN>";
	public static final String LINK_NAME_FIELDNAME = "linkName";
	public static final String LINK_STATUS_FIELDNAME = "validLink";
	public static final String LINK_URI_FIELDNAME = "uri";
	public static final String LINK_STATUS_VALID = "Valid";
	public static final String LINK_STATUS_INVALID = "Invalid";
	public static final String LINK_STATUS_FORCED = "Forced";
	public static final String LINK_REFERENCE_DEFAULT_IMAGE_NAME = "/LinkRoster/defaultImage";
	public static final String LINK_REFERENCE_DEFAULT_IMAGE_PARAMETER = "link-ref=";
	public static final String LINK_REFERENCE_DEFAULT_IMAGE_URL = LINK_REFERENCE_DEFAULT_IMAGE_NAME + "?" +  LINK_REFERENCE_DEFAULT_IMAGE_PARAMETER;
	public static final String linkReferenceImageURL = "";
	public static final String LINK_REFERENCE_TYPE_NAME = "LinkReference";
	public static final String LINK_REFERENCE_URL_PARAMETER_NAME = "resolveLinks";
	public static final String LINK_ROSTER_FOLDER_NAME = "/link-roster/";


	private int determineEndOfAnchorTag(String field, int beginingOfURLIndex)
	{
		int index = field.toLowerCase().indexOf("</a>", beginingOfURLIndex);
		return index;
	}

	private int determineEndOfAnchorElement(String field, int beginingOfURLIndex)
	{
		// Takes the first '>' after the key as the end of the opening anchor tag. A '>' inside a
		// later attribute value would end it early.
		int index = field.indexOf(">" , beginingOfURLIndex);
		return index;
	}

	private int determineStartOfAnchor(String field, int beginingOfURLIndex)
	{
		// Searches only the text before the key, without regard to case, for the anchor that
		// contains the reference.
		int index = field.substring(0, beginingOfURLIndex).toLowerCase().lastIndexOf("<a");
		return index;
	}

	private static int calculateExtraneousChars(String field, int lastIndex, int nextIndex)
	{
		int index = field.lastIndexOf("\"" , nextIndex);
		if (index != -1)
		{
			index = nextIndex - index;
		}
		else
		{
			index = 0;
		}
		return index;
	}

	private static int determineStartOfHrefAttribute(String field, int startOfAnchorElement)
	{
		int index = field.toLowerCase().indexOf("href=", startOfAnchorElement);

		if(index != -1)
		{
			// Skips the five characters of "href=". The returned index is the opening double quote
			// of the value, not the first character inside it.
			index += 5;
		}

		index = field.indexOf('\"', index);
		return index;
	}

	private static int determineEndOfHrefAttribute(String field, int startOfHrefAttribute, int endOfAnchorElement)
	{
		int index = field.indexOf('\"', startOfHrefAttribute + 1);
		return index;
	}

	private static String removeExtraneousHrefChars (String hrefAttribute)
	{
		int linkRefIndex = hrefAttribute.indexOf(LINK_REFERENCE_URL_KEY);
		return hrefAttribute.substring(linkRefIndex);
	}

	/**
	 * Returns the index five characters after the last 'src=' in the given {@code field} param before the given
	 * {@code beginingOfURLIndex} param.
	 */
	private int determineStartOfSrc(String field, int beginingOfURLIndex)
	{
		int nextIndex = field.indexOf("src=".toLowerCase());
		int lastIndex = -1;

		while(nextIndex != -1 && nextIndex < beginingOfURLIndex)
		{
			lastIndex = nextIndex;
			nextIndex = field.toLowerCase().indexOf("src=", nextIndex+1);
		}
		// Adds 5 to skip the four characters of "src=" plus the opening quote, so the result
		// points at the first character of the URL. If src= is at 5, the result is 10.
		return lastIndex + 5;
	}

	private String determineCurrentLinkReferenceImage (String itemIDasString)
	{
		try
		{
			// Item ids are expected as decimal integers. Any other text ends up in the
			// NumberFormatException catch and returns null.
			int itemID = Integer.parseInt(itemIDasString);

			// The connection and security context are fetched once, on first need. They are kept
			// until clearDown.
			if (m_Mediasurface == null )
			{
				m_Mediasurface = getMediasurface();
				sch = getSecurityContextHandle();
			}

			IItem retrieved_item = m_Mediasurface.getFromOriginal(sch, new ItemKey(itemID));
			String imageRef = retrieved_item.getUrl();
			// Appends with '&' when the URL already has a query. "/news/item" becomes
			// "/news/item?link-ref=" and "/x?id=3" becomes "/x?id=3&link-ref=". The caller appends
			// the id after this.
			imageRef += (imageRef.indexOf('?') > 0 ? "&" : "?") + LINK_REFERENCE_IMAGE_URL_KEY;
			return imageRef;
		}
		catch (NumberFormatException bfe)
		{}
		catch (AuthorizationException e)
		{}
		catch (ResourceException e)
		{}
		return null;
	}

	/**
	 * Returns true if the LinkReference point within {@code field} is an src attribute.
	 * The indexOf parameter {@code beginingOfURLIndex} must point to a LinkReference within the {@code field} param.
	 */
	private boolean determineIfImageRef(String field, int beginingOfURLIndex)
	{
		// True only when the last "src=" before the key comes after the last '<' before it, so the
		// key sits in a src of the same element. For <img src="/_$link-ref:'5'_"> src= is at 5 and
		// '<' at 0, giving true. An earlier img followed by <a href=...> gives false.
		int indexOfSrc = field.toLowerCase().lastIndexOf("src=",beginingOfURLIndex);
		int indexOfElementOpen = field.lastIndexOf('<',beginingOfURLIndex);
		if (indexOfSrc > indexOfElementOpen)
		{
			return true;
		}
		return false;
	}

	/**
	 * This method is called when we do not want to resolve links.
	 * If the site is running in 'inSituMode' the LinkReferences in the object src have been replaced by a default image server from
	 * LinkRoster, link references within the object tag have also been highlighted.
	 * <p> This method needs to remove all the highlighting so that original links can be saved.
	 *
	 * @param field
	 * @return altered string
	 */
	public String removeHighlightLinksInMarkup (String field)
	{
		//NEED TO REMOVE: defaultImage?link-ref=/_$link-ref:'LINK_REFERENCE_ITEM_ID'_
		field = removeDefaultLinkReferenceImages (field);


		StringBuffer newField = new StringBuffer (field.length());
		// Matching is exact and case-sensitive, so it finds only wrappers built from
		// LINK_REFERENCE_URL_HIGHLIGHT_BEGIN. Both constants must stay in step.
		int nextIndex = field.indexOf(LINK_REFERENCE_URL_HIGHLIGHT_BEGIN);
		int lastIndex = 0;
		int endOfLinkRef = -1;
		while (nextIndex != -1)
		{
			int startOfNextElement = field.indexOf('>', nextIndex);
			if (startOfNextElement == -1)
			{
				endOfLinkRef = nextIndex;
			}
			else
			{
				newField.append (field.substring(lastIndex, nextIndex));
				int endOfHighlightedElement = field.indexOf(LINK_REFERENCE_URL_HIGHLIGHT_END, startOfNextElement);
				// Keeps the content between the wrapper's '>' and the closing SPAN, so the wrapper
				// tags themselves are dropped.
				newField.append(field.substring(startOfNextElement+1, endOfHighlightedElement));
				endOfLinkRef = (endOfHighlightedElement + LINK_REFERENCE_URL_HIGHLIGHT_END.length());
			}
			nextIndex = endOfLinkRef;

			lastIndex = nextIndex;
			nextIndex = field.indexOf(LINK_REFERENCE_URL_HIGHLIGHT_BEGIN, lastIndex);
		}
		newField.append(field.substring(lastIndex));
		return newField.toString();
	}

	/**
	 * When site is in situ mode links are replace by a defaultImage in the 'src=' attribute.
	 * This method removes the image reference and places it in the default link reference format.
	 *
	 * @param field
	 * @return
	 */
	private String removeDefaultLinkReferenceImages (String field)
	{
		StringBuffer newField = new StringBuffer (field.length());
		// Each default image URL found in a src attribute is rewritten back to the link-reference
		// key form. The text after the image name and parameter, up to the next double quote, is
		// wrapped in the key and its end marker.
		int nextIndex = field.indexOf(LINK_REFERENCE_DEFAULT_IMAGE_NAME);
		int lastIndex = 0;
		int endOfLinkRef = -1;
		while (nextIndex != -1)
		{
			int beginOfSrc = determineStartOfSrc (field, nextIndex);
			if (beginOfSrc == -1)
			{
				return field;
			}

			newField.append (field.substring (lastIndex, beginOfSrc));
			newField.append (LINK_REFERENCE_URL_KEY);

			endOfLinkRef = field.indexOf('\"', nextIndex);
			newField.append (field.substring(nextIndex + LINK_REFERENCE_DEFAULT_IMAGE_URL.length(), endOfLinkRef));
			newField.append(LINK_REFERENCE_URL_KEY_END);
			nextIndex = endOfLinkRef;

			lastIndex = nextIndex;
			nextIndex = field.indexOf (LINK_REFERENCE_DEFAULT_IMAGE_NAME, lastIndex);
		}
		newField.append(field.substring(lastIndex));
		return newField.toString();
	}


	/**
	 * When links are not resolved we need to go through the parameter field and change all the LinkReference strings
	 * Need to replace <a href='LINK_REFERENCE_URL_KEY_start LINK_REFERENCE_ITEM_ID LINK_REFERENCE_URL_KEY_end LINK_REFERENCE_URL'>
	 * 			with <a href='LINKROSTER_FOLDER_NAME + LINK_REFERENCE_ITEM_ID + "?" + LINK_REFERENCE_URL
	 */
	private String highlightLinksInMarkup (String field)
	{
		// Rewrites link-reference keys for display when links are not resolved. A key inside a src
		// attribute becomes the referenced item's URL plus "link-ref=" and the id. A key inside an
		// anchor gets a cleaned href, and the anchor's contents are processed recursively. Text
		// between keys is copied as it is.
		StringBuffer newField = new StringBuffer(field.length() + 1024);
		String currentLinkReferenceImage = "#";

		int nextIndex = field.indexOf(LINK_REFERENCE_URL_KEY);
		int lastIndex = 0;
		int endOfLinkRef = -1;

		while (nextIndex != -1)
		{
			//is the link reference inside an src attribute
			boolean imageRef = determineIfImageRef(field, nextIndex);

			if ( imageRef == true)
			{
				// replace the link reference with the url of the referenced item

				int extraCharacters = calculateExtraneousChars(field, lastIndex, nextIndex);
				//lastIndex -> nextIndex - extraCharacters as we need to remove any extra quote etc
				newField.append ( field.substring (lastIndex, nextIndex - extraCharacters) + '\"');

				endOfLinkRef = field.indexOf(LINK_REFERENCE_URL_KEY_END, nextIndex);

				String itemIDasString = field.substring (nextIndex + LINK_REFERENCE_URL_KEY.length(),endOfLinkRef);
				// Null means the id was not numeric or the item could not be fetched. The raw key
				// and end marker are then written back instead of a URL.
				String pathToItem = determineCurrentLinkReferenceImage(itemIDasString);

				if( pathToItem != null)
				{
					newField.append (determineCurrentLinkReferenceImage(itemIDasString));
				}
				else
				{
					newField.append(LINK_REFERENCE_URL_KEY);
				}

				newField.append(itemIDasString);

				if (pathToItem == null)
				{
					newField.append(LINK_REFERENCE_URL_KEY_END);
				}
				// Moves past the "'_" end marker so that the next search starts after this
				// reference.
				endOfLinkRef += LINK_REFERENCE_URL_KEY_END.length();
			}
			else
			{
				int startOfElement = determineStartOfAnchor (field, nextIndex);
				if (startOfElement == -1)
				{
					newField.append(field.substring(lastIndex, nextIndex + 1));
					endOfLinkRef = nextIndex +1;
				}
				else
				{
					newField.append(field.substring(lastIndex, startOfElement));

					if (HIGHLIGHT_LINK_REFERENCES)
					{
						newField.append(LINK_REFERENCE_URL_HIGHLIGHT_BEGIN);
					}
					int endOfAnchorElement = determineEndOfAnchorElement (field, nextIndex);
					int endOfAnchorTag = determineEndOfAnchorTag (field, nextIndex);
					int startOfHrefAttribute = determineStartOfHrefAttribute (field, startOfElement);
					int endOfHrefAttribute = determineEndOfHrefAttribute (field, startOfHrefAttribute, endOfAnchorElement);

					//<a ...href="_$link-ref:'1138'_http://host.example"...>
					String correctedHrefAttributeValue = removeExtraneousHrefChars (field.substring(startOfHrefAttribute, endOfHrefAttribute));

					newField.append(field.substring(startOfElement, startOfHrefAttribute));
					newField.append('\"' + correctedHrefAttributeValue);
					newField.append(field.substring(endOfHrefAttribute, endOfAnchorElement) + '>');

					String contentsOfAnchorTag = field.substring(endOfAnchorElement+1, endOfAnchorTag);
					newField.append(highlightLinksInMarkup(contentsOfAnchorTag));
					newField.append("</a>");

					if (HIGHLIGHT_LINK_REFERENCES)
					{
						newField.append(LINK_REFERENCE_URL_HIGHLIGHT_END);
					}

					// 4 is the length of "</a>", which was already written above, so copying
					// resumes after the closing tag.
					endOfLinkRef = endOfAnchorTag + 4; //endOfAnchorTag+"</a>".length()
				}
			}

			nextIndex = endOfLinkRef;

			lastIndex = nextIndex;
			nextIndex = field.indexOf(LINK_REFERENCE_URL_KEY, lastIndex);
		}

		newField.append(field.substring(lastIndex));
		return newField.toString();
	}

	private void performBasicValidation(String fieldValue, IFieldDef fieldDef, Locale locale) throws JspException, ItemDataValidationException
	{
		int maxLength = 0;
		int fieldType = 0;
		boolean mandatory = false;
		String fieldName = null;
		String errorMessage = null;

		try
		{
			maxLength = fieldDef.getMaxLength();
			fieldType = fieldDef.getFieldType();
			fieldName = fieldDef.getVariableName();
			mandatory = fieldDef.isMandatory();
		}
		catch (AuthorizationException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "authorizationException_excMsg");
		} catch (ResourceException e)
		{
			throw MaeUtils.asJspTagException(pageContext, e, "resourceException_excMsg");
		}

		// ensure that the value is not null
		if(fieldValue == null)
		{
			errorMessage = Messages.getMessage("fieldValueNull", locale).format(new Object[] {"null"});
			// The attempted value travels with the exception so the form can show it again for
			// correction.
			throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
		}

		// Ensure that if the value is greater than a maximum length of 0 and the value is
		// greater than that length then a validation exception is thrown.
		if(maxLength > 0 && fieldValue.length() > maxLength)
		{
			errorMessage = Messages.getMessage("itemFields.maxlengthExceeds", locale).format(new Object[] {String.valueOf(maxLength)});
			throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
		}

		if(mandatory && fieldValue.length() == 0)
		{
			errorMessage = Messages.getMessage("fieldValueNull", locale).format(new Object[] {});
			throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
		}

		if(fieldValue.length() > 0)
		{
			if(fieldType == 2)
			{
				try
				{
					// decode accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8.
					Integer value = Integer.decode(fieldValue);

					// For integer fields maxLength also bounds the numeric value. With maxLength
					// 100, "150" passes the 3-character length check but fails here. Negative
					// values are not bounded.
					if(maxLength > 0 && value.intValue() > maxLength)
					{
						errorMessage = Messages.getMessage("intValueTooLarge", locale).format(new Object[] {String.valueOf(maxLength)});
						throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
					}
				}
				catch (NumberFormatException ex)
				{
					errorMessage = Messages.getMessage("notAnInteger", locale).format(new Object[] {ex.getLocalizedMessage()});
					throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
				}
			}
			else if(fieldType == 3)
			{
				try
				{
					Date theDate = null;

					SimpleDateFormat dateFormat = new SimpleDateFormat(m_dateFormat);
					// Non-lenient, so under the default pattern a day of 31 with month 02 raises
					// ParseException instead of rolling over.
					dateFormat.setLenient(false);
					theDate = dateFormat.parse (fieldValue);
					if(theDate == null)
					{
						throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
					}
					else
					{	// Format the parsed date back
						dateFormat.format(theDate);
					}
				}
				catch (ParseException ex)
				{
					errorMessage = Messages.getMessage("invalidDateParse_date_pattern", locale).format(new Object[] {fieldValue, m_dateFormat});
					throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
				}
				catch (IllegalArgumentException ex)
				{
					errorMessage = Messages.getMessage("invalidDateParse_date_pattern", locale).format(new Object[] {fieldValue, m_dateFormat});
					throw new ItemDataValidationException(fieldName, errorMessage, fieldValue);
				}
			}
		}
	}

}
