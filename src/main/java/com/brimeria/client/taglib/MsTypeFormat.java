package com.brimeria.client.taglib;

import com.brimeria.client.IType;
import com.brimeria.datatypes.TypeKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Message format for creating a user-display message for types.
 *
 * The following placeholders are defined for the common Type properties:
 *   {typename} IType name
 *   {typekey} TypeKey string representation
 *   {formkey} Type-specific key to reference the object on a form
 * Plus indexed-placeholders can be used and filled in by passing an Object[] vector
 *   to format().
 *
 * This format has the overhead to parse the format at construction and is hence best
 * performing if used many times with the same pattern.
 *
 */
public class MsTypeFormat extends MsFormat {

  /**
   * Constructor.
   *
   * @param pattern MessageFormat pattern. This pattern can be arbitrarly complicated.
   *   However, property place-holders must be placed before compound place holders. I.e.:
   *
   *   {typename,choice,0#xx{typekey}yy|1#zz{drap}foo{dip}bar}
   *   is OK, but
   *   {typename,choice,0#xx{typekey}yy{dip}|1#zz{drap}foo|bar}
   *   is not OK.
   *   Plus: Placeholders right past a quote are not recognized. E.g.:
   *   {typename,choice,0#xx'{typekey}yy{dip}'|1#zz{drap}foo}
   *   is not correct, either. Use the non-recognition-feature as a 'properties-are-OK-for-
   *   this-choice' switch.
   */
  public MsTypeFormat(String pattern) {
    super(pattern);
  }

  /**
   * Supplies the properties behind the named placeholders. The name each one returns is the id
   * written in the pattern, such as {typename}. New property objects are built on every call.
   */
  public IGetObjectProperty[] getPlaceHolderDefinition() {
    IGetObjectProperty getTypeName = new IGetObjectProperty() {
      public String getName() {
        return "typename";
      }
      public Object get(Object obj) throws ResourceException, AuthorizationException  {
        // The cast throws ClassCastException unless the formatted object is an IType.
        IType type = (IType)obj;
        return type.getName();
      }
    };
    IGetObjectProperty getTypeKey = new IGetObjectProperty() {
      public String getName() {
        return "typekey";
      }
      public Object get(Object obj) throws ResourceException, AuthorizationException  {
        IType type = (IType)obj;
        // If the key is null, the toString call below throws NullPointerException.
        TypeKey key = type.getKey();

        // Format to a string
        return key.toString();
      }
    };
    IGetObjectProperty getFormKey = new IGetObjectProperty() {
      public String getName() {
        return "formkey";
      }
      public Object get(Object obj) throws ResourceException, AuthorizationException  {
        // Always the constant "type", whatever object is passed; obj is never inspected.
        return "type";
      }
    };

    return new IGetObjectProperty[] {getTypeName, getTypeKey, getFormKey};
  }

}
