/*
 * Creates GenericURI builders, seeded from a fixed base URI string when one was given and empty
 * otherwise.
 */
package com.raltarex.uaconfig.uri;

public class UriConstructorFactoryImpl implements UriConstructorFactory
{
  private final String baseURI;

  public UriConstructorFactoryImpl()
  {
    this(null);
  }

  public UriConstructorFactoryImpl(String _baseURI)
  {
    baseURI = _baseURI;
  }

  public UriConstructor newInstance()
  {
    if (baseURI == null)
      return new GenericURI();
    else
    {
      return new GenericURI(baseURI);
    }
  }
}
