/*
 * Turns an item's translation links into items for ItemTagSupport to list. The locale attribute
 * can limit them to links whose child item's locale name matches. A null or empty locale returns
 * all translations. Otherwise the matching links are collected, copied into an array and converted
 * by linksToItems.
 */
package com.brimeria.client.taglib;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.util.ArrayList;
import java.util.List;

public class TranslationsTag extends ItemTagSupport
{
  private static final String TAG_NAME = "translations";
  private static final String DEFAULT_PATTERN = Defaults.getDefaultBody(TAG_NAME);
  private String locale;
  
  protected String getDefaultPattern()
  {
    return DEFAULT_PATTERN;
  }
  
  protected IItem[] getItems(IItem item) throws ResourceException, AuthorizationException
  {
    // Null is stored as empty, which means no filtering.
    if (locale == null)
      locale = "";
    if (locale.equals(""))
    {
      return linksToItems(item.getTranslations(), false);
    }
    List links = new ArrayList();
    for (int i = 0; i < item.getTranslations().length; i++)
    {
      // The match is an exact, case-sensitive comparison of the child item's locale name.
      if ((item.getTranslations()[i]).getChildItem().getLocale().getName().equals(locale))
        links.add(item.getTranslations()[i]);
    }
    return linksToItems(createList(links), false);
  }
  
  public String getLocale()
  {
    return locale;
  }
  
  public void setLocale(String locale)
  {
    this.locale = locale;
  }
  
  /**
   * Copies the collected links into an ILink array in their original order, as linksToItems
   * expects.
   */
  private ILink[] createList(List theItemList)
  {
    int count = theItemList.size();
    ILink[] links = new ILink[count];
    for (int i = 0; i < count; i++)
    {
      links[i] = (ILink) theItemList.get(i);
    }
    return links;
  }
}
