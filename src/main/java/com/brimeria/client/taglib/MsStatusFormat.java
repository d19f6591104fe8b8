/*
 * Formats IStatus objects by pattern keywords. MsFormat derives its get map from
 * getPlaceHolderDefinition, and segments call each getter on the formatted object. A non-IStatus
 * object fails its cast inside a getter. MsFormatSegment then rethrows that exception, as with
 * other non-JSP failures, through MaeUtils.asJspTagException.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IStatus;
import com.brimeria.datatypes.StatusKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * The format pattern provides the following keywords for substitution:
 * <ul>
 * <li>name - The value of IStatus.getName().
 * <li>statuskey - The value of IStatus.getKey().toString().
 * </ul>
 *
 */
public class MsStatusFormat extends MsFormat
{
    /**
     * Passes the pattern to MsFormat with the US locale.
     */
    public MsStatusFormat(String thePattern)
    {
        super(thePattern);
    }

    /**
     * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()
    {
        IGetObjectProperty getStatusName = new IGetObjectProperty()
        {
            public String getName()
            {
                return("name");
            }

            // A ResourceException or AuthorizationException thrown here becomes, through
            // MaeUtils.asJspTagException, the matching specific JspTag exception.
            public Object get(Object obj) throws ResourceException, AuthorizationException
            {
                IStatus status = (IStatus)obj;
                return(status.getName());
            }
        };

        IGetObjectProperty getStatusKey = new IGetObjectProperty()
        {
            public String getName()
            {
                return("statuskey");
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException
            {
                IStatus status = (IStatus)obj;
                // A null key would make toString throw, and the segment turns that into a generic
                // chained JspTagException.
                StatusKey key = status.getKey();
                return(key.toString());
            }
        };

        IGetObjectProperty getFormKey = new IGetObjectProperty()
        {
            public String getName()
            {
                return("formkey");
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException
            {
                return("status");
            }
        };

        // The returned getters define the keywords a pattern may use.
        return(new IGetObjectProperty[]{getStatusName, getStatusKey});
    }

}
