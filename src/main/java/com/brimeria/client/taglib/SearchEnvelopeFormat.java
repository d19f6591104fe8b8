/*
 * Formats the envelope around a search form, resolving each placeholder from the
 * AbstractSearchFormTag passed in as the formatted object. Target, search spec key and value, view
 * value and version value are read straight from the tag, while viewKey and versionKey are the
 * fixed names "view" and "version". maybeViewParam and maybeVersionParam emit the tag's formatted
 * viewParam or versionParam fragment only when a view or version is set, and hidden delegates to
 * the tag's own hidden fragment, so the tag's formatting runs nested inside this one.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

public class SearchEnvelopeFormat extends MsFormat {

   public SearchEnvelopeFormat(String thePattern) {
       super(thePattern);
   }

	public IGetObjectProperty[] getPlaceHolderDefinition() {
		
		// -----------------------------------------------------------------
		//  target
		// -----------------------------------------------------------------

		IGetObjectProperty propTarget = new IGetObjectProperty() {

			public String getName() { return "target"; }

			public Object get(Object obj) throws ResourceException,AuthorizationException {
				// Every getter here casts the formatted object, so the format must be handed an
				// AbstractSearchFormTag; any other object throws ClassCastException.
				return ((AbstractSearchFormTag) obj).getTarget();
			}
		};
		
		// -----------------------------------------------------------------
		//  searchSpecKey
		// -----------------------------------------------------------------		

		IGetObjectProperty propSearchSpecKey = new IGetObjectProperty() {

			public String getName() { return "searchSpecKey"; }
			public Object get(Object obj) throws ResourceException,AuthorizationException {
				return ((AbstractSearchFormTag) obj).getSearchSpecKey();
			}
		};

		// -----------------------------------------------------------------
		//  searchSpecValue
		// -----------------------------------------------------------------		
		
		IGetObjectProperty propSearchSpecValue = new IGetObjectProperty() {

			public String getName() { return "searchSpecValue"; }
			public Object get(Object obj) throws ResourceException,AuthorizationException {
				return ((AbstractSearchFormTag) obj).getSearchSpecValue();
			}
		};
		
		// -----------------------------------------------------------------
		//  maybeViewParam
		// -----------------------------------------------------------------		
		
		IGetObjectProperty propMaybeViewParam = new IGetObjectProperty() {

			public String getName() { return "maybeViewParam"; }

			public Object get(Object obj)
				throws ResourceException,
					AuthorizationException,
					JspException {
				AbstractSearchFormTag tag = (AbstractSearchFormTag) obj;

				// With no view the placeholder collapses to an empty string, so a pattern can hold
				// it unconditionally.
				if (tag.getView() != null) {
					// Hands rendering of the parameter to the tag under the name viewParam,
					// passing the same tag as the object.
					return tag.formatPlaceholder("viewParam", obj);
				} else {
					return "";
				}
			}
		};

		// -----------------------------------------------------------------
		//  maybeVersionParam
		// -----------------------------------------------------------------
		
		IGetObjectProperty propMaybeVersionParam = new IGetObjectProperty() {

			public String getName() { return "maybeVersionParam";}

			public Object get(Object obj)
				throws ResourceException,
					AuthorizationException,
					JspException {
				AbstractSearchFormTag tag = (AbstractSearchFormTag) obj;
				// Same rule as for the view: a null version yields an empty string instead of the
				// versionParam fragment.
				if (tag.getVersion() != null) {
					return tag.formatPlaceholder("versionParam", obj);
				} else {
					return "";
				}
			}
		};

		// -----------------------------------------------------------------
		//  viewKey
		// -----------------------------------------------------------------		
		
		IGetObjectProperty propViewKey = new IGetObjectProperty() {

			public String getName() { return "viewKey"; }
			public Object get(Object obj) throws ResourceException,AuthorizationException {
				// Fixed name, independent of the tag; viewValue supplies the matching value.
				return "view";
			}
		};

		// -----------------------------------------------------------------
		//  viewValue
		// -----------------------------------------------------------------
		
		IGetObjectProperty propViewValue = new IGetObjectProperty() {

			public String getName() { return "viewValue"; }
			public Object get(Object obj) throws ResourceException,AuthorizationException {
				return ((AbstractSearchFormTag) obj).getView();
			}
		};


		// -----------------------------------------------------------------
		//  versionKey
		// -----------------------------------------------------------------
		
		IGetObjectProperty propVersionKey = new IGetObjectProperty() {
			public String getName() {return "versionKey"; }
			public Object get(Object obj) throws ResourceException,AuthorizationException {
				// Fixed name, like viewKey; versionValue supplies the matching value.
				return "version";
			} // end get
		}; // end of property version key

		// -----------------------------------------------------------------
		//  versionValue
		// -----------------------------------------------------------------		

		IGetObjectProperty propVersionValue = new IGetObjectProperty() {
			public String getName() { return "versionValue"; }
			public Object get(Object obj) throws ResourceException, AuthorizationException {
				return ((AbstractSearchFormTag) obj).getVersion();
			}
		};

		// -----------------------------------------------------------------
		//  hidden
		// -----------------------------------------------------------------				
		
		IGetObjectProperty propHidden = new IGetObjectProperty() {
			public String getName() { return "hidden"; }
			public Object get(Object obj) throws ResourceException,	AuthorizationException,	JspException {
				// Resolving hidden asks the tag to format its own "hidden" placeholder with the
				// same tag object.
				return ((AbstractSearchFormTag) obj).formatPlaceholder("hidden", obj);
			}
		};

		// Lists every placeholder name this format resolves; names missing from this array are not
		// defined by this format.
		IGetObjectProperty[] gets = {
			propTarget, propSearchSpecKey, propSearchSpecValue, propMaybeViewParam,
			propMaybeVersionParam, propViewKey, propViewValue, propVersionKey,
			propVersionValue, propHidden
		};

		return gets;

	}
}
