package com.brimeria.client.taglib;

/** 
 * Represents meta-data on a binary property value. E.g. width and height of an image.
 */
public interface IBinaryMetadata 
{
  /** Return the name of the meta-data */
  String getName();
  
  /** Return the value of the meta-data as a string */
  String getValue();  
}
