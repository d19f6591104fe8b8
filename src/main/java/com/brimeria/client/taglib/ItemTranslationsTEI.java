package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo class for &lt;itemTranslations&gt; tag.
 */
public class ItemTranslationsTEI
    extends NestedUseTEI
{
    /**
     * Returns the name of the target class.
     *
     * @return the name of the target class
     */
    protected String getIdClassName()
    {
        // The id variable is typed as IType here, while the entry tag uses IItem.
        return "com.brimeria.client.IType";
    }

    /**
     * Returns the name of the key for the hash map object.
     *
     * @return the name of the key for the hash map object
     */
    protected String getFormKeyClassName()
    {
        return "java.lang.String";
    }

    /**
     * Returns the list of variables defined by the tag.
     *
     * @param tagdata attributes passed in to the JSP custom tag
     * @return the list of variables defined by the tag
     */
    public VariableInfo[] getVariableInfo(TagData tagdata)
    {
        VariableInfo[] info = null;
        String idAttributeValue = tagdata.getId();
        VariableInfo formKey =
            new VariableInfo("formKey", getFormKeyClassName(), true, getIdScope());

        // With an id attribute, the IType id variable comes before formKey. Without one, only
        // formKey is declared.
        if (idAttributeValue != null)
        {
            VariableInfo id =
                new VariableInfo(idAttributeValue, getIdClassName(), true, getIdScope());
            info = new VariableInfo[] {id, formKey};
        }
        else
        {
            info = new VariableInfo[] {formKey};
        }
        return info;
    }
}
