/*
 * Turns a URI string into a UriDeconstructor exposing its parsed parts.
 */
package com.raltarex.uaconfig.uri;

public interface UriDeconstructorFactory
{
  public UriDeconstructor newInstance(String uri);
}
