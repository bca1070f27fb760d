/*
 * Builds a URI through the factories, takes it apart again and compares each part. It also checks
 * a base URI with a trailing slash and a bracketed host, and a port that is not a number.
 */
package com.raltarex.uaconfig.uri;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class GenericURITest
{
  @Test
  public void testBuildAndTakeApart()
  {
    String uri = new UriConstructorFactoryImpl().newInstance()
      .setScheme("https").setUserInfo("jo:pw").setHost("host.example").setPort(8443)
      .appendPath("/a b/c").appendPathComponent("d/\u00e9")
      .setQueryItem("q", "1&2", "x=y").setFragment("f#g").toString();
    // ':' in userinfo, space, '/' inside one component, '&' and '=' in values and '#' in the
    // fragment are all escaped, and "/a b/c" becomes two components.
    Assert.assertEquals("https://jo%3Apw@host.example:8443/a%20b/c/d%2F%C3%A9?q=1%262&q=x%3Dy#f%23g", uri);

    UriDeconstructor parts = UriDeconstructorFactoryImpl.getInstance().newInstance(uri);
    Assert.assertEquals("https", parts.getScheme());
    Assert.assertEquals("jo:pw", parts.getUserInfo());
    Assert.assertEquals("host.example", parts.getHost());
    Assert.assertEquals(8443, parts.getPort());
    Assert.assertEquals(Arrays.asList("a b", "c", "d/\u00e9"), parts.getPathComponents());
    Assert.assertEquals(Collections.singletonMap("q", Arrays.asList("1&2", "x=y")), parts.getQueryItems());
    Assert.assertEquals("f#g", parts.getFragment());
  }

  @Test
  public void testBaseUriIsTheStart()
  {
    UriConstructor uri = new UriConstructorFactoryImpl("http://[::1]/app/?a=1&b").newInstance();
    uri.appendPath(Arrays.asList("x", "y")).setQueryItem("a", "2");
    // The trailing slash of "/app/" is replaced by the new components, and "a" keeps its place
    // ahead of the bare "b".
    Assert.assertEquals("http://[::1]/app/x/y?a=2&b", uri.toString());

    UriDeconstructor parts = UriDeconstructorFactoryImpl.getInstance().newInstance("http://[::1]:80");
    // The host keeps its brackets, and the port is read after ']'.
    Assert.assertEquals("[::1]", parts.getHost());
    Assert.assertEquals(80, parts.getPort());
    // Without an authority the port stays -1.
    Assert.assertEquals(-1, UriDeconstructorFactoryImpl.getInstance().newInstance("mailto:x").getPort());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testPortNotANumber()
  {
    UriDeconstructorFactoryImpl.getInstance().newInstance("http://host:80a/");
  }
}
