package com.brimeria.client.taglib;

import com.brimeria.client.IUser;
import com.brimeria.datatypes.UserKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

/**
 * Message format for creating a user-display message for users.
 *
 * The following placeholders are defined for the common User properties:
 *   {name} User full name
 *   {userkey} UserKey string representation
 * Plus indexed-placeholders can be used and filled in by passing an Object[] vector
 *   to format().
 *
 * This format has the overhead to parse the format at construction and is hence best
 * performing if used many times with the same pattern.
 *
 */
public class MsUserFormat extends MsFormat {

  /**
   * Constructor.
   *
   * @param pattern MessageFormat pattern. This pattern can be arbitrarly complicated.
   *   However, property place-holders must be placed before compound place holders. I.e.:
   *
   *   {name,choice,0#xx{userkey}yy|1#zz{drap}foo{dip}bar}
   *   is OK, but
   *   {name,choice,0#xx{userkey}yy{dip}|1#zz{drap}foo|bar}
   *   is not OK.
   *   Plus: Placeholders right past a quote are not recognized. E.g.:
   *   {name,choice,0#xx'{userkey}yy{dip}'|1#zz{drap}foo}
   *   is not correct, either. Use the non-recognition-feature as a 'properties-are-OK-for-
   *   this-choice' switch.
   */
  public MsUserFormat(String pattern) {
    super(pattern);
  }

  /**
   * Supplies the properties behind the named placeholders. The name each one returns is the id
   * written in the pattern, such as {name} or {userkey}. New property objects are built on every
   * call.
   */
  public IGetObjectProperty[] getPlaceHolderDefinition() {

    IGetObjectProperty getUserName = new IGetObjectProperty() {
      public String getName() {
        return "name";
      }
      public Object get(Object obj) throws ResourceException, AuthorizationException  {
        // The cast throws ClassCastException unless the formatted object is an IUser.
        IUser user = (IUser)obj;
        return user.getFullName();
      }
    };
    IGetObjectProperty getUserKey = new IGetObjectProperty() {
      public String getName() {
        return "userkey";
      }
      public Object get(Object obj) throws ResourceException, AuthorizationException  {
        IUser user = (IUser)obj;
        // If the key is null, the toString call below throws NullPointerException.
        UserKey key = user.getKey();

        // Format to a string
        return key.toString();
      }
    };
    IGetObjectProperty getFormKey = new IGetObjectProperty() {
      public String getName() {
        return "formkey";
      }
      public Object get(Object obj) throws ResourceException, AuthorizationException  {
        return "author";
      }
    };
    return new IGetObjectProperty[] {getUserName, getUserKey};
  }

}
