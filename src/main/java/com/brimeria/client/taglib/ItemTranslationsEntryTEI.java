package com.brimeria.client.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo class for &lt;itemTranslationsEntry&gt; tag.
 */
public class ItemTranslationsEntryTEI
    extends NestedUseTEI
{
    /**
     * Returns the name of the target class.
     *
     * @return the name of the target class
     */
    protected String getIdClassName()
    {
        return "com.brimeria.client.IItem";
    }

    /**
     * Returns the name of the Form element value class.
     *
     * @return the name of the Form element value class
     */
    protected String getFormValueClassName()
    {
        // Form values are declared as plain strings.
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
        // "formValue" and "selected" are always declared. The id variable is added first, only
        // when an id attribute is given. For example, id="t" declares t, formValue and selected,
        // all with the same scope.
        VariableInfo[] info = null;
        String idAttributeValue = tagdata.getId();
        VariableInfo formValue =
            new VariableInfo("formValue", getFormValueClassName(), true, getIdScope());

        VariableInfo selected =
              new VariableInfo("selected", "java.lang.Boolean", true, getIdScope());
        if (idAttributeValue != null)
        {
            VariableInfo id =
                new VariableInfo(idAttributeValue, getIdClassName(), true, getIdScope());
            info = new VariableInfo[] {id, formValue, selected};
        }
        else
        {
            info = new VariableInfo[] {formValue, selected};
        }
        return info;
    }
}
