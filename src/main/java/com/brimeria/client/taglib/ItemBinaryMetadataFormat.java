/*
 * Fills the dataName and dataValue placeholders of binary metadata markup from the object handed
 * to each get, which must be a BinaryMetadata. The metadata tag passes its current entry, so one
 * pattern is formatted once per entry to build a row for each.
 */
package com.brimeria.client.taglib;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import javax.servlet.jsp.JspException;

/**
 * Format class for use by ItemBinaryMetadataTag.
 */
public class ItemBinaryMetadataFormat extends MsFormat {
   /**
    * The placeholders for this class are.
    *
    * PlaceHolder	Source
    * -----------  ------
    * dataName     name of the BinaryMetadata entry
    * dataValue    value of the BinaryMetadata entry
    */

    IGetObjectProperty[] m_Gets=null;

   public ItemBinaryMetadataFormat(String thePattern)
   {
      super (thePattern);
   }

   /** Get the place-holders.
    */
   public IGetObjectProperty[] getPlaceHolderDefinition() {
       IGetObjectProperty partDataNamePlaceHolder = new IGetObjectProperty() {
           public String getName() {
               return "dataName";
           }

           public Object get(Object o) throws ResourceException, AuthorizationException, JspException {
               // Any object that is not a BinaryMetadata makes this cast throw ClassCastException.
               BinaryMetadata p=(BinaryMetadata) o;
               return p.getName();
           }
       };

       IGetObjectProperty partDataValuePlaceHolder = new IGetObjectProperty() {
           public String getName() {
               return "dataValue";
           }
           public Object get(Object o) throws ResourceException, AuthorizationException, JspException {
               BinaryMetadata p=(BinaryMetadata) o;
               return p.getValue();
           }
       };

       // The array is rebuilt on each call and is also kept in the field.
       m_Gets = new IGetObjectProperty[] {
               partDataNamePlaceHolder,
               partDataValuePlaceHolder
       };

       return m_Gets;
    }

}
