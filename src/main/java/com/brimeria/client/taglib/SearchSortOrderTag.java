/*
 * Renders the sort-order control of a search form. With the default body, it formats the
 * "searchSortOrder.body" template and fills the formKey placeholder with "sortorder" and the
 * sortKey placeholder with "sortdirection". Otherwise it exposes the same two values as page
 * attributes, so the tag's own body can build the control itself.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * {@link javax.servlet.jsp.tagext.Tag Tag} implementation for 
 * {@code <ms:searchSortOrder>} tag.
 * 
 */
public class SearchSortOrderTag
extends
	SearchFormTagColleageSupport
{
	private static final String SORT_KEY = "sortKey";

	private static final String TAG_NAME = "searchSortOrder";

	private static final String SORTORDER_KEY = "sortorder";

	private static final String SORTDIR_KEY = "sortdirection";
	
	/**
	 * @see com.brimeria.client.taglib.SearchFormTagColleageSupport#getTagName()
	 */
	String getTagName()
	{
		return TAG_NAME;
	}
	/**
	 * @see com.brimeria.client.taglib.SearchFormTagColleageSupport#getFormKey()
	 */
	String getFormKey()
	{
		return SORTORDER_KEY;
	}
	/**
	 * Returns "sortdirection". That value is used both as the "sortKey" page attribute and as the
	 * sortKey placeholder, so the two paths produce the same names.
	 */
	String getSortKey()
	{
		return SORTDIR_KEY;
	}
	/**
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag()
	throws JspException
	{		
		// Registration comes first, because both branches depend on it.
		register();
		if( isBodyDefault() )
		{
			write(buildMarkup());
			return SKIP_BODY;
		}
		else
		{
			// These attribute names must match what the custom body reads. EVAL_BODY_BUFFERED lets
			// the body be evaluated once into buffered content.
			pageContext.setAttribute( "formKey", getFormKey(), PageContext.PAGE_SCOPE );
			pageContext.setAttribute( SORT_KEY, getSortKey(), PageContext.PAGE_SCOPE );			
			return EVAL_BODY_BUFFERED;
		}
	}


	public String buildMarkup() throws JspException
	{
		// The template is looked up under the tag name plus ".body", giving
		// "searchSortOrder.body".
		String pattern = getDefaultBody( getTagName() + ".body" );
		final MsFormat default_format = new MsFormat( pattern )
		{
			public IGetObjectProperty[] getPlaceHolderDefinition()
			{
				IGetObjectProperty form_key = new IGetObjectProperty()
				{
					public String getName()
					{
						return "formKey";
					}

					public Object get( Object obj )
					throws ResourceException, AuthorizationException
					{
						return getFormKey();
					}

				};

				IGetObjectProperty sort_key = new IGetObjectProperty()
				{
					public String getName()
					{
						return SORT_KEY;
					}

					public Object get( Object obj )
					throws ResourceException, AuthorizationException
					{
						return getSortKey();
					}
				};

				return new IGetObjectProperty[] { form_key, sort_key };
			}

		};

		StringBuffer buf = new StringBuffer();
		// Neither placeholder reads the object passed in, since both return fixed keys.
		default_format.format( getFormKey(), buf );
		return buf.toString();
	}


}
