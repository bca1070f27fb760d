/*
 * Supplies UriConstructor instances through newInstance, hiding the concrete builder type.
 */
package com.raltarex.uaconfig.uri;

public interface UriConstructorFactory
{
  public UriConstructor newInstance();
}
