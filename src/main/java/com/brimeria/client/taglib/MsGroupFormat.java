/*
 * Formats IGroup objects by pattern keywords. getPlaceHolderDefinition supplies the getters that
 * MsFormat builds its get map from, and each segment calls them on the object being formatted. An
 * object that is not an IGroup fails its cast inside a getter. MsFormatSegment catches that, along
 * with other non-JSP exceptions, and rethrows it through MaeUtils.asJspTagException.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IGroup;
import com.brimeria.datatypes.GroupKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * The format pattern provides the following keywords for substitution:
 * <ul>
 * <li>name - The value of IGroup.getName().
 * <li>groupkey - The value of IGroup.getKey().toString().
 * </ul>
 *
 */
public class MsGroupFormat extends MsFormat
{
    /**
     * Passes the pattern to MsFormat, which uses the US locale.
     */
    public MsGroupFormat(String thePattern)
    {
        super(thePattern);
    }

    /**
     * @see com.brimeria.client.taglib.MsFormat#getPlaceHolderDefinition()
     */
    public IGetObjectProperty[] getPlaceHolderDefinition()
    {
        IGetObjectProperty getGroupName = new IGetObjectProperty()
        {
            public String getName()
            {
                return("name");
            }

            // A ResourceException or AuthorizationException thrown here reaches
            // MaeUtils.asJspTagException, which turns it into the matching specific JspTag
            // exception.
            public Object get(Object obj) throws ResourceException, AuthorizationException
            {
                IGroup group = (IGroup)obj;
                return(group.getName());
            }
        };

        IGetObjectProperty getGroupKey = new IGetObjectProperty()
        {
            public String getName()
            {
                return("groupkey");
            }

            public Object get(Object obj) throws ResourceException, AuthorizationException
            {
                IGroup group = (IGroup)obj;
                // A null key would make toString throw, and the segment wraps that as a generic
                // chained JspTagException.
                GroupKey key = group.getKey();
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
                return("group");
            }
        };

        // The returned getters define the keywords a pattern may use.
        return(new IGetObjectProperty[]{getGroupName, getGroupKey});
    }

}
