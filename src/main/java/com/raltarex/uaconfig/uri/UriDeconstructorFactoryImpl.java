/*
 * Stateless factory that parses each URI string by building a new GenericURI; a shared instance
 * comes from getInstance.
 */
package com.raltarex.uaconfig.uri;

public class UriDeconstructorFactoryImpl implements UriDeconstructorFactory
{
  private static final UriDeconstructorFactoryImpl singleton = new UriDeconstructorFactoryImpl();

  public static UriDeconstructorFactoryImpl getInstance()
  {
    return singleton;
  }

  public UriDeconstructor newInstance(String uri)
  {
    return new GenericURI(uri);
  }
}
