package com.brimeria.client.taglib;

/**
 * Exception interface that can be implemented by tag exceptions that
 * have a root cause exception.
 */
public interface IChainedException 
{
  /**
   * Interface implementers will return a reference to a exception class that they hold internally. This 
   * may have to be cast down to be used because it returns a generic Throwable.
   */
  public Throwable getRootCause();
}
