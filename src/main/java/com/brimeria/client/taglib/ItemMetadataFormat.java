/*
 * Supplies the named placeholders that an MsFormat pattern expands when
 * ItemMetadataTag.formatMetadata renders an item's metadata from its configured default body. Each
 * placeholder builds a new field tag, hands it the shared mediator, the parent ItemMetadataTag and
 * the page context, and returns that tag's buildMarkup() output. The object passed to get is
 * ignored, because buildMarkup takes the item, session and verb from the mediator. A JspException
 * from any field becomes an empty string, so one failing field leaves a blank in the output
 * instead of aborting the whole pattern.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * This is the wrapper that can format metadata from Item.
 */
public class ItemMetadataFormat extends MsFormat {
	/**
	 * Shared by every placeholder tag; each nested buildMarkup registers its tag on this mediator
	 * and reads the item and validation errors through it.
	 */
	ITagMediator	m_ITagMediator = null;
	/**
	 * Replaced on each getPlaceHolderDefinition call with freshly created placeholder instances.
	 */
	IGetObjectProperty[]	m_Gets = null;
	/**
	 * Passed as each field tag's parent, so the nested tags sit below the itemMetadata tag in the
	 * tag hierarchy.
	 */
	ItemMetadataTag m_parent;
	/**
	 * Needed by the field tags to build their JspExceptions and to reach the page.
	 */
	PageContext m_pageContext;

	
	public ItemMetadataFormat (String thePattern, ITagMediator theMediator, ItemMetadataTag parent, PageContext pageContext) {
		super(thePattern);
		m_ITagMediator = theMediator;
		m_parent = parent;
		m_pageContext = pageContext;
	}
	
	/**
	 * 
	 * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
	 */
	public IGetObjectProperty[] getPlaceHolderDefinition () {
		IGetObjectProperty fullname = new IGetObjectProperty() {
				public String getName () {
					return "fullname";
				}

				// buildMarkup throws when the mediator is missing or gives no item; that case is
				// caught below and renders as "".
				public Object get (Object obj) throws ResourceException, AuthorizationException {
					ItemFullNameTag full_name = new ItemFullNameTag();
					full_name.setMediator(m_ITagMediator);
					full_name.setParent(m_parent);
					full_name.setPageContext(m_pageContext);
					String mark_up = "";
					try {
						// Besides returning markup, buildMarkup writes the possibly reduced
						// validation-error collection back to the session.
						mark_up = full_name.buildMarkup();
					} catch (JspException ex) {
						// ignore the exception for now since we can't do any more
						mark_up = "";
					}
					return mark_up;
				}
			};
		IGetObjectProperty simplename = new IGetObjectProperty() {
				public String getName () {
					return "simplename";
				}

				public Object get (Object obj) throws ResourceException, AuthorizationException {
					ItemSimpleNameTag simple_name = new ItemSimpleNameTag();
					simple_name.setMediator(m_ITagMediator);
					simple_name.setParent(m_parent);
					simple_name.setPageContext(m_pageContext);
					String mark_up = "";
					try {
						mark_up = simple_name.buildMarkup();
					} catch (JspException ex) {
						// ignore the exception for now since we can't do any more
						mark_up = "";
					}
					return mark_up;
				}
			};
		IGetObjectProperty comment_plc = new IGetObjectProperty() {
			public String getName () {
				return "comment";
			}

			public Object get (Object obj) throws ResourceException, AuthorizationException {
				ItemCommentTag comment = new ItemCommentTag();
				comment.setMediator(m_ITagMediator);
				comment.setParent(m_parent);
				comment.setPageContext(m_pageContext);
				String mark_up = "";
				try {
					mark_up = comment.buildMarkup();
				} catch (JspException ex) {
					// ignore the exception for now since we can't do any more
					mark_up = "";
				}
				return mark_up;
			}
		};
		IGetObjectProperty threadable_plc = new IGetObjectProperty() {
			public String getName () {
				return "threadable";
			}

			public Object get (Object obj) throws ResourceException, AuthorizationException {
				ItemThreadableTag threadable = new ItemThreadableTag();
				threadable.setMediator(m_ITagMediator);
				threadable.setParent(m_parent);
				threadable.setPageContext(m_pageContext);
				String mark_up = "";
				try {
					mark_up = threadable.buildMarkup();
				} catch (JspException ex) {
					// ignore the exception for now since we can't do any more
					mark_up = "";
				}
				return mark_up;
			}
		};
		IGetObjectProperty locale_plc = new IGetObjectProperty() {
			public String getName () {
				return "locale";
			}

			public Object get (Object obj) throws ResourceException, AuthorizationException {
				ItemLocaleTag locale = new ItemLocaleTag();
				locale.setMediator(m_ITagMediator);
				locale.setParent(m_parent);
				locale.setPageContext(m_pageContext);
				String mark_up = "";
				try {
					mark_up = locale.buildMarkup();
				} catch (JspException ex) {
					// ignore the exception for now since we can't do any more
					mark_up = "";
				}
				return mark_up;
			}
		};
		IGetObjectProperty collection_plc = new IGetObjectProperty() {
			public String getName () {
				return "collection";
			}

			public Object get (Object obj) throws ResourceException, AuthorizationException {
				// Unlike doStartTag, buildMarkup makes no exception for collection tags, so this
				// placeholder also renders "" when the mediator has no item.
				ItemCollectionTag collection = new ItemCollectionTag();
				collection.setMediator(m_ITagMediator);
				collection.setParent(m_parent);
				collection.setPageContext(m_pageContext);
				String mark_up = "";
				try {
					mark_up = collection.buildMarkup();
				} catch (JspException ex) {
					// ignore the exception for now since we can't do any more
					mark_up = "";
				}
				return mark_up;
			}
		};
		IGetObjectProperty signoff_date_plc = new IGetObjectProperty() {
			public String getName () {
				return "signoff_date";
			}

			public Object get (Object obj) throws ResourceException, AuthorizationException {
				ItemSignOffDateTag signoff_date = new ItemSignOffDateTag();
				signoff_date.setMediator(m_ITagMediator);
				signoff_date.setParent(m_parent);
				signoff_date.setPageContext(m_pageContext);
				String mark_up = "";
				try {
					mark_up = signoff_date.buildMarkup();
				} catch (JspException ex) {
					// ignore the exception for now since we can't do any more
					mark_up = "";
				}
				return mark_up;
			}
		};
		// Seven placeholders; the array order differs from the declaration order above, with
		// collection placed before locale.
		m_Gets = new IGetObjectProperty[]{
			fullname,
			simplename,
			comment_plc,
			threadable_plc,
			collection_plc,
			locale_plc,
			signoff_date_plc
		};
		return m_Gets;
	}
	
}
