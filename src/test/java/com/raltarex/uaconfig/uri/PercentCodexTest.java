/*
 * Checks which characters PercentCodex escapes by default and with extra or exempt sets, UTF-8
 * round trips including a lone surrogate, and how lenient and strict decoding treat broken
 * escapes.
 */
package com.raltarex.uaconfig.uri;

import java.text.ParseException;

import org.junit.Assert;
import org.junit.Test;

public class PercentCodexTest
{
  @Test
  public void testReservedCharacters() throws ParseException
  {
    // By default '&' and '=' stay as they are, while '%' itself is escaped.
    Assert.assertEquals("a%20b%3A%2F%3F%23%5B%5D%40%25&=", new PercentCodex().encode("a b:/?#[]@%&="));
    // The first argument adds characters to escape.
    Assert.assertEquals("a%26b%3Dc", new PercentCodex("&=").encode("a&b=c"));
    // The second argument leaves its characters unescaped.
    Assert.assertEquals("%26:/", new PercentCodex("&", ":/").encode("&:/"));
    Assert.assertEquals("a b:/?#[]@%&=", PercentCodex.decodeStrict("a%20b%3A%2F%3F%23%5B%5D%40%25&="));
  }

  @Test
  public void testUtf8RoundTrip() throws ParseException
  {
    PercentCodex codex = new PercentCodex();
    Assert.assertEquals("%C3%A9", codex.encode("\u00e9"));
    Assert.assertEquals("%F0%9F%98%80", codex.encode("\uD83D\uDE00"));
    Assert.assertEquals("\u00e9\uD83D\uDE00", PercentCodex.decodeStrict("%C3%A9%F0%9F%98%80"));
    // a high surrogate followed by no low surrogate stays a char of its own
    String lone = "\uD800\uE000";
    Assert.assertEquals("%ED%A0%80%EE%80%80", codex.encode(lone));
    Assert.assertEquals(lone, PercentCodex.decodeStrict(codex.encode(lone)));
  }

  @Test
  public void testBrokenEscape()
  {
    // decode keeps an invalid escape and a cut-off UTF-8 sequence as written.
    Assert.assertEquals("a%zz%C3", PercentCodex.decode("a%zz%C3"));
    try
    {
      PercentCodex.decodeStrict("a%zz");
      Assert.fail();
    }
    catch (ParseException e)
    {
      // decodeStrict reports offset 1, the position of the bad '%'.
      Assert.assertEquals(1, e.getErrorOffset());
    }
  }
}
