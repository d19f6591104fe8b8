/*
 * Maps each placeholder name used in ItemAttachPointHostsTag patterns to the text it stands for,
 * for MsFormat to fill in. Getters that read the formatted object cast it to IHostAttachPoint, so
 * patterns that use them must be formatted with a host attach point. The other getters return
 * fixed form field names or read the tag's help and error state. Conditional placeholders fetch a
 * further part from the tag with getPart and format it through formatPlaceholder against the same
 * object; when their condition fails they give an empty string.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Format string used by the ItemAttachPointHostsTag
 * 
 */

public class ItemAttachPointHostsFormat
  extends MsFormat
{
  private ItemAttachPointHostsTag m_tag;
  public ItemAttachPointHostsFormat(String thePattern, ItemAttachPointHostsTag tag)
  {
    super(thePattern);
    m_tag = tag;
  }

  /**
   * Builds a fresh array of getters on every call, all bound to the tag given to the constructor.
   */
  public IGetObjectProperty[] getPlaceHolderDefinition() {
    IGetObjectProperty propName = new IGetObjectProperty() {
      public String getName() {
        return "name";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        return ap.getName();
      }
    };
    IGetObjectProperty propViewName = new IGetObjectProperty() {
      public String getName() {
        return "viewName";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        return ap.getViewName();
      }
    };
    IGetObjectProperty propHelpMessage = new IGetObjectProperty() {
      public String getName() {
        return "helpMessage";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        return m_tag.getHelpMessage();
      }
    };
    IGetObjectProperty propSelectKey = new IGetObjectProperty() {
      public String getName() {
        return "selectKey";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        // A fixed form field name for the host choice, paired with selectValue, which comes from
        // the attach point.
        return "apHost";
      }
    };
    IGetObjectProperty propSelectValue = new IGetObjectProperty() {
      public String getName() {
        return "selectValue";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        return ap.getSelectValue();
      }
    };
    // Adds the tag's selected part only for a selected host; selectedRoot reuses the same part for
    // a root host.
    IGetObjectProperty propSelectedSelect = new IGetObjectProperty() {
      public String getName() {
        return "selectedSelect";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException, JspException  {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        if(ap.isSelected())
          return m_tag.formatPlaceholder(m_tag.getPart("selected"), obj);
        return "";
      }
    };
    IGetObjectProperty propRoot = new IGetObjectProperty() {
      public String getName() {
        return "root";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException, JspException  {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        // A host that is a branches selector gets the root.invalid part and any other host gets
        // root.valid, so one of the two parts is always formatted.
        if(ap.isBranchesSelector())
              return m_tag.formatPlaceholder(m_tag.getPart("root.invalid"), obj);
        else
              return m_tag.formatPlaceholder(m_tag.getPart("root.valid"), obj);      
      }
    };
    // rootKey and isRootKey return the fixed names apRoot and apIsRoot, which pair with rootValue
    // and isRootValue read from the attach point.
    IGetObjectProperty propRootKey = new IGetObjectProperty() {
      public String getName() {
        return "rootKey";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        return "apRoot";
      }
    };
    IGetObjectProperty propRootValue = new IGetObjectProperty() {
      public String getName() {
        return "rootValue";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        return ap.getRootValue();
      }
    };
    IGetObjectProperty propIsRootKey = new IGetObjectProperty() {
      public String getName() {
        return "isRootKey";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        return "apIsRoot";
      }
    };
    IGetObjectProperty propIsRootValue = new IGetObjectProperty() {
      public String getName() {
        return "isRootValue";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        // Returns a Boolean object rather than text.
        return ap.isRoot() ? Boolean.TRUE : Boolean.FALSE;
      }
    };
    IGetObjectProperty propSelectedRoot = new IGetObjectProperty() {
      public String getName() {
        return "selectedRoot";
      }
      public Object get(Object obj)
      throws ResourceException, AuthorizationException, JspException {
        IHostAttachPoint ap = (IHostAttachPoint)obj;
        if(ap.isRoot())
          return m_tag.formatPlaceholder(m_tag.getPart("selected"), obj);
        return "";
      }
    };
    // Returns the raw message text, or an empty string when the tag has none; globalErr instead
    // wraps the message in the globalError part.
    IGetObjectProperty propGlobalErrorMessage = new IGetObjectProperty() {
      public String getName() {
        return "globalErrorMessage";
      }

      public Object get(Object obj)
          throws ResourceException, AuthorizationException {
        String mesg = m_tag.getGlobalErrorMessage();
        if (mesg != null) {
            return mesg;
        }
        else
        {
          return "";
        }
      }
    };

    IGetObjectProperty propGlobalErr = new IGetObjectProperty() {
      public String getName() {
        return "globalErr";
      }

      public Object get(Object obj)
          throws ResourceException, AuthorizationException, JspException {
        if (m_tag.getGlobalErrorMessage() != null) {
            return m_tag.formatPlaceholder(m_tag.getPart("globalError"), obj);
          }
        return "";
      }
    };

    // errMarker and err both check the tag's currentHasErrors flag rather than the formatted
    // object, and they format the errorMarker and error parts respectively.
    IGetObjectProperty propErrMarker = new IGetObjectProperty() {
      public String getName() {
        return "errMarker";
      }

      public Object get(Object obj)
          throws ResourceException, AuthorizationException, JspException {
        if (m_tag.currentHasErrors()) {
            return m_tag.formatPlaceholder(m_tag.getPart("errorMarker"), obj);
        }
        return "";
      }
    };


    IGetObjectProperty propErr = new IGetObjectProperty() {
      public String getName() {
        return "err";
      }

      public Object get(Object obj)
          throws ResourceException, AuthorizationException, JspException {
        if (m_tag.currentHasErrors()) {
            return m_tag.formatPlaceholder(m_tag.getPart("error"), obj);
        }
        return "";
      }
    };

    IGetObjectProperty propErrorMessage = new IGetObjectProperty() {
      public String getName() {
        return "errorMessage";
      }

      public Object get(Object obj)
          throws ResourceException, AuthorizationException {
        // A null message from the tag yields an empty string.
        String mesg = m_tag.getCurrentErrorMessage();
        if (mesg != null) {
            return mesg;
        }
        return "";
      }
    };


    // Every getter defined above is registered here, seventeen in all.
    IGetObjectProperty[] m_Gets =
        { propSelectedSelect, propSelectKey, propSelectValue, propName,
          propViewName, propRoot, propHelpMessage,
          propSelectedRoot, propRootKey, propRootValue, propIsRootKey,
          propIsRootValue, propGlobalErr,
          propGlobalErrorMessage, propErr, propErrMarker, propErrorMessage
        };

      return m_Gets;

    }

  }
