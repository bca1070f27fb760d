/*
 * Builds a URI from scheme, user info, host, port, path, query items and fragment. Every setter
 * returns a UriConstructor, so calls can be chained before toString renders the result.
 */
package com.raltarex.uaconfig.uri;

import java.util.Collection;

public interface UriConstructor
{

  public UriConstructor setScheme(String scheme);

  public UriConstructor setUserInfo(final String userInfo);
  public UriConstructor setHost(final String host);
  public UriConstructor setPort(final int port);
  public UriConstructor appendPath(String path);
  public UriConstructor appendPath(Collection<String> pathComponents);
  public UriConstructor appendPathComponent(String pathComponent);
  public UriConstructor setQueryItem(final String name, final String... values);
  public UriConstructor setQueryItem(final String name, final Iterable<String> values);
  public UriConstructor setFragment(String fragment);
  public String toString();
}
