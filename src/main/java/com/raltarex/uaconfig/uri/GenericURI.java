/*
 * Splits a URI string into its parts with the RFC 3986 pattern and percent-decodes each part. It
 * also builds a URI string back from parts set one at a time, encoding each part with a codex
 * chosen for it. Parsing fills the same fields the setters write, so a parsed URI can be changed
 * and written out again, as a base URI is. The path is a list of components, and the query maps
 * names in insertion order to lists of values. Setters return this for chaining, and getters hand
 * out the live collections, so changing what they return changes the URI.
 */
package com.raltarex.uaconfig.uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI of the generic syntax scheme://userinfo@host:port/path?query#fragment, any part of which
 * may be absent. Parts are kept decoded and encoded again by toString().
 */
public class GenericURI implements UriConstructor, UriDeconstructor
{
  // RFC 3986, appendix B: every string matches
  private final static Pattern URI_PATTERN = Pattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");

  /**
   * The default codex escapes ':', '/', '?', '#', '[', ']', '@', '%' and space but leaves '&' and
   * '=' alone, as the codex tests show; it serves userinfo, path components and the fragment.
   */
  private final static PercentCodex CODEX = new PercentCodex();
  /**
   * The host codex leaves ':', '[' and ']' unescaped, so a bracketed IPv6 host such as [::1] is
   * written as given.
   */
  private final static PercentCodex HOST_CODEX = new PercentCodex(null, ":[]");
  /**
   * The query codex also escapes '&', '=' and '+', so a value like "1&2" becomes "1%262" and
   * cannot split into two items.
   */
  private final static PercentCodex QUERY_CODEX = new PercentCodex("&=+");

  private String scheme;
  private String userInfo;
  private String host;
  /**
   * -1 stands for no port; toString writes a port only when it differs from -1.
   */
  private int port = -1;
  private String fragment;
  private final List<String> pathComponents = new ArrayList<String>();
  /**
   * An empty value list means the name is written without '='.
   */
  private final Map<String, List<String>> queryItems = new LinkedHashMap<String, List<String>>();

  public GenericURI()
  {
  }

  public GenericURI(String uri)
  {
    Matcher matcher = URI_PATTERN.matcher(uri);
    // The pattern matches any string, so this call only sets up the groups read below; group 2 is
    // the scheme without its ':'.
    matcher.matches();
    scheme = matcher.group(2);
    String authority = matcher.group(4);
    if (authority != null)
    {
      // Splitting at the last '@' keeps any earlier '@' inside the userinfo.
      int at = authority.lastIndexOf('@');
      if (at != -1)
      {
        userInfo = PercentCodex.decode(authority.substring(0, at));
        authority = authority.substring(at+1);
      }
      int colon = authority.lastIndexOf(':');
      // A colon counts only after the last ']': in "[::1]:80" the last ':' is at 5 and ']' at 4,
      // giving port 80; in "[::1]" the ':' at 2 comes before 4, so no port is taken; with neither
      // character both sides are -1.
      if (colon > authority.lastIndexOf(']'))
      {
        String portText = authority.substring(colon+1);
        authority = authority.substring(0, colon);
        // "host:" has an empty port, which leaves port at -1 but still drops the colon from the
        // host.
        if (!portText.isEmpty())
        {
          try
          {
            port = Integer.parseInt(portText);
          }
          catch (NumberFormatException e)
          {
            // Text such as "80a" ends parsing here rather than staying part of the host.
            throw new IllegalArgumentException("Invalid port: " + portText, e);
          }
        }
      }
      host = PercentCodex.decode(authority);
    }
    String path = matcher.group(5);
    // Group 5 is never null, only empty, and an empty path adds no components.
    if (!path.isEmpty())
    {
      for (String component : splitPath(path))
        pathComponents.add(PercentCodex.decode(component));
    }
    String query = matcher.group(7);
    if (query != null)
    {
      for (String item : query.split("&"))
      {
        if (item.isEmpty())
          continue;
        int equals = item.indexOf('=');
        // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c"; a repeated name
        // adds to one list, so "q=1&q=2" gives q = [1, 2].
        String name = PercentCodex.decode(equals == -1 ? item : item.substring(0, equals));
        List<String> values = queryItems.get(name);
        if (values == null)
        {
          values = new ArrayList<String>();
          queryItems.put(name, values);
        }
        // An item without '=' records its name with no value, and adds nothing if the name is
        // already present.
        if (equals != -1)
          values.add(PercentCodex.decode(item.substring(equals+1)));
      }
    }
    // Group 8 includes the '#', so "x#" gives an empty fragment while "x" leaves it null.
    if (matcher.group(8) != null)
      fragment = PercentCodex.decode(matcher.group(9));
  }

  /**
   * The leading '/' is dropped and limit -1 keeps trailing empty strings, so "/app/" gives ["app",
   * ""], the empty last component standing for the trailing slash.
   */
  private static List<String> splitPath(String path)
  {
    if (path.startsWith("/"))
      path = path.substring(1);
    return Arrays.asList(path.split("/", -1));
  }

  public UriConstructor setScheme(String scheme)
  {
    this.scheme = scheme;
    return this;
  }

  public UriConstructor setUserInfo(final String userInfo)
  {
    this.userInfo = userInfo;
    return this;
  }

  public UriConstructor setHost(final String host)
  {
    this.host = host;
    return this;
  }

  public UriConstructor setPort(final int port)
  {
    this.port = port;
    return this;
  }

  /**
   * Components from this split are stored as given, not decoded, so "/a b/c" adds "a b" and "c";
   * toString encodes them.
   */
  public UriConstructor appendPath(String path)
  {
    return appendPath(splitPath(path));
  }

  public UriConstructor appendPath(Collection<String> pathComponents)
  {
    // a trailing '/' of the path so far is where the new components go
    int last = this.pathComponents.size()-1;
    // With "/app/" as base, ["app", ""] loses its empty last component before ["x", "y"] is added,
    // giving "/app/x/y" rather than "/app//x/y".
    if (last >= 0 && this.pathComponents.get(last).isEmpty())
      this.pathComponents.remove(last);
    this.pathComponents.addAll(pathComponents);
    return this;
  }

  public UriConstructor appendPathComponent(String pathComponent)
  {
    // A '/' inside the component stays part of it and is written as %2F, as with "d/é".
    return appendPath(Arrays.asList(pathComponent));
  }

  public UriConstructor setQueryItem(final String name, final String... values)
  {
    return setQueryItem(name, Arrays.asList(values));
  }

  public UriConstructor setQueryItem(final String name, final Iterable<String> values)
  {
    // The values are copied, so later changes to the caller's iterable do not reach this URI.
    List<String> list = new ArrayList<String>();
    for (String value : values)
      list.add(value);
    // This replaces all earlier values, but a name already present keeps its place, so replacing
    // "a" in "?a=1&b" gives "?a=2&b".
    queryItems.put(name, list);
    return this;
  }

  public UriConstructor setFragment(String fragment)
  {
    this.fragment = fragment;
    return this;
  }

  public String getScheme()
  {
    return scheme;
  }

  public String getUserInfo()
  {
    return userInfo;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public List<String> getPathComponents()
  {
    return pathComponents;
  }

  public Map<String, List<String>> getQueryItems()
  {
    return queryItems;
  }

  public String getFragment()
  {
    return fragment;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (scheme != null)
      sb.append(scheme).append(':');
    // The authority is written only when a host is set; userinfo and port without a host are left
    // out.
    if (host != null)
    {
      sb.append("//");
      if (userInfo != null)
        sb.append(CODEX.encode(userInfo)).append('@');
      sb.append(HOST_CODEX.encode(host));
      if (port != -1)
        sb.append(':').append(port);
    }
    for (String component : pathComponents)
      sb.append('/').append(CODEX.encode(component));
    // The separator starts as '?' and becomes '&' once an item is written, so an empty map writes
    // no '?'.
    char separator = '?';
    for (Map.Entry<String, List<String>> item : queryItems.entrySet())
    {
      String name = QUERY_CODEX.encode(item.getKey());
      // A name with no values is written once and bare, like "b" in "?a=2&b".
      if (item.getValue().isEmpty())
      {
        sb.append(separator).append(name);
        separator = '&';
      }
      for (String value : item.getValue())
      {
        sb.append(separator).append(name).append('=').append(QUERY_CODEX.encode(value));
        separator = '&';
      }
    }
    if (fragment != null)
      sb.append('#').append(CODEX.encode(fragment));
    return sb.toString();
  }
}
