/*
 * Percent-encodes text for URIs and decodes it back. encode walks UTF-16 input and copies
 * unreserved ASCII as is. It writes reserved ASCII and every UTF-8 byte of each non-ASCII code
 * point as %XX in uppercase hex. decode keeps malformed escapes as literal text, while
 * decodeStrict raises ParseException at the offending '%'. Multi-byte escapes are folded into code
 * points by decodeFromUTF8, which pulls continuation escapes through getOne. Code points above
 * U+FFFF become surrogate pairs.
 */
package com.raltarex.uaconfig.uri;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

public class PercentCodex
{
  /**
   * Always reserved, whatever the additions; only the two-argument constructor can clear them.
   */
  public final static String BASE_RESERVED_CHARS = ":/?#[]@%";
  private final static char[] TO_HEX = {'0','1','2','3','4','5','6','7','8','9','A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * Indexed by character minus '0', so 55 entries cover '0' through 'f'. Any other character
   * throws ArrayIndexOutOfBoundsException, which the decoders treat as a failed escape.
   */
  private final static byte[] FROM_HEX = new byte['f'-'0'+1];  // max range is '0'->'f'
  static
  {
    // A -1 entry makes the combined value negative. For "%G1", 'G' maps to -1, and (-1<<4)|1 is
    // -15, which the value<0 checks reject.
    Arrays.fill(FROM_HEX, (byte)-1); // no hex digit
    for (int i=0;i<='9'-'0';i++)
      FROM_HEX[i] = (byte)i;
    for (int i=0;i<='F'-'A';i++)
    {
      // Letters are offset from '0' too: 'c' lands at index 51 and 'C' at 19, and both hold 12.
      FROM_HEX['A'+i-'0'] = (byte)(10+i);
      FROM_HEX['a'+i-'0'] = (byte)(10+i);
    }
  }

  /**
   * Covers ASCII only. encode consults it just for chars below 0x80, and a constructor argument
   * char of 128 or above throws ArrayIndexOutOfBoundsException.
   */
  private final boolean[] reservedChars = new boolean[128];

  public PercentCodex()
  {
    this(null);
  }
  
  public PercentCodex(String additionalReservedChars)
  {
    // Indices 0 to 32 inclusive; DEL at 127 stays unreserved unless it is added.
    Arrays.fill(reservedChars, 0, 32+1, true); // all control chars and ' '
    Arrays.fill(reservedChars, 32+1, reservedChars.length, false); // all "normal" chars

    for (int i=0;i<BASE_RESERVED_CHARS.length();i++)
    {
      reservedChars[BASE_RESERVED_CHARS.charAt(i)]=true;
    }

    if (additionalReservedChars!=null)
    {
      for (int i=0;i<additionalReservedChars.length();i++)
      {
        reservedChars[additionalReservedChars.charAt(i)]=true;
      }
    }
  }

  /**
   * Removals are applied last, so a character listed in both strings ends up unreserved. Base
   * characters such as '%' can be unreserved too.
   */
  public PercentCodex(String additionalReservedChars, String removedReservedChars)
  {
    Arrays.fill(reservedChars, 0, 32+1, true); // all control chars and ' '
    Arrays.fill(reservedChars, 32+1, reservedChars.length, false); // all "normal" chars

    for (int i=0;i<BASE_RESERVED_CHARS.length();i++)
    {
      reservedChars[BASE_RESERVED_CHARS.charAt(i)]=true;
    }

    if (additionalReservedChars!=null)
    {
      for (int i=0;i<additionalReservedChars.length();i++)
      {
        reservedChars[additionalReservedChars.charAt(i)]=true;
      }
    }
    if (removedReservedChars!=null)
    {
      for (int i=0;i<removedReservedChars.length();i++)
      {
        reservedChars[removedReservedChars.charAt(i)]=false;
      }
    }
  }

  public String encode(CharSequence string)
  {
    byte[] utf8Buffer = new byte[6];  // one codepoint takes up to 6 bytes
    StringBuilder sb = new StringBuilder();
    for (int i=0;i<string.length();i++)
    {
      char c = string.charAt(i);

      if (c<0x80)
      {
        if (reservedChars[c])
          encode(sb, c, utf8Buffer);
        else
          sb.append(c);
      }
      else if (c >= 0xD800 && c <= 0xDBFF && i+1 < string.length())
      {
        // we have the first part of a UTF16 surrogate pair
        char c2 = string.charAt(i+1);
        // A high surrogate with a valid low partner becomes one 4-byte code point. An unpaired
        // surrogate, including one at the end, is encoded as the 3-byte UTF-8 form of its own
        // value.
        if (c2 >= 0xDC00 && c2 <= 0xDFFF)
        {
          i++;
          // Example: U+1F600 arrives as D83D DE00. 0x3D<<10 is 0xF400, plus 0x200 is 0xF600, plus
          // 0x10000 gives 0x1F600.
          int codepoint = ((c&~(0xD800))<<10)+((c2&~0xDC00))+0x10000;
          encode(sb, codepoint, utf8Buffer);
        }
        else
        {
          // no second half: encode the current as regular char
          encode(sb, c, utf8Buffer);
        }
      }
      else
        encode(sb, c, utf8Buffer);
    }
    return sb.toString();
  }

  public static String decodeStrict(CharSequence string) throws ParseException
  {
    return _decode(string, true);
  }

  public static String decode(CharSequence string)
  {
    try
    {
      return _decode(string, false);
    }
    catch (ParseException e)
    {
      return "";
    }
  }

  protected static String _decode(CharSequence string, boolean strict) throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    for (int i=0;i<string.length();i++)
    {
      char c = string.charAt(i);
      // Both hex digits must be present, so i+2 must still be a valid index.
      if (c == '%' && i+2 < string.length())
      {
        // try to properly read the escape sequence
        int save = i;
        try
        {
          // Each ++i steps past a hex digit. On failure i is restored to save, so the '%' is
          // copied and the characters after it are scanned again as ordinary text.
          int value = (FROM_HEX[string.charAt(++i)-'0']<<4) | FROM_HEX[string.charAt(++i)-'0'];
          if (value<0) // a char that is no hex digit
            throw new IllegalArgumentException();
          if (value>=0x80)
          {
            int[] index = new int[1];
            index[0] = i+1;
            // decodeFromUTF8 consumes continuation escapes by advancing index[0]. i is set one
            // short because the loop increments it. Example: "%C3%A9" gives 0xC3 then 0xA9, so
            // (3<<6)|0x29 = 0xE9.
            int codepoint = decodeFromUTF8(value, string, index);
            i = index[0]-1;
            // Example: 0x1F600 minus 0x10000 is 0xF600. The high half is 0x3D+0xD800 = 0xD83D and
            // the low half is 0x200+0xDC00 = 0xDE00.
            if (codepoint>0xFFFF)
            {
              c = (char)(((codepoint-0x10000)>>10)+0xD800);
              sb.append(c);
              c = (char)(((codepoint-0x10000)&0x3FF)+0xDC00);
            }
            else
              // fits in a single UTF-16 char
              c = (char)codepoint;
          }
          else
          {
            c = (char)value;
          }
        }
        catch (Throwable t)
        {
          // overrun of buffer or invalid format
          if (strict)
            throw new ParseException("Invalid percent encoding.", save);
          i = save;
          // the '%' will be copied anyway
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private static void encode(StringBuilder sb, int codepoint, byte[] workingBuffer)
  {
    if (codepoint<0x80)
    {
      sb.append('%');
      sb.append(TO_HEX[(codepoint>>4)&0xF]);
      sb.append(TO_HEX[codepoint&0xF]);
    }
    else
    {
      // Six bytes hold every form encodeAsUTF8 writes. >>4 on a negative byte sign-extends, so the
      // &0xF mask keeps the nibble in 0..15.
      int byteCount = encodeAsUTF8(workingBuffer, codepoint);
      for (int i=0;i<byteCount;i++)
      {
        sb.append('%');
        sb.append(TO_HEX[(workingBuffer[i]>>4)&0xF]);
        sb.append(TO_HEX[workingBuffer[i]&0xF]);
      }
    }
  }


  /**
   * Writes the UTF-8 bytes of codepoint into buffer and returns their count. Above U+10FFFF it
   * extends the bit layout to five- and six-byte forms.
   */
  private static int encodeAsUTF8(byte[] buffer, int codepoint)
  {
  // encode utf8
    if (codepoint <= 0x7F)
    {
      buffer[0] = (byte)codepoint;
      return 1;
    }
    else if (codepoint <= 0x7FF)
    {
      // Example: 0xE9 gives (0xE9>>6)|0xC0 = 0xC3 and (0xE9&0x3F)|0x80 = 0xA9.
      buffer[0] = (byte) ((codepoint>>6) | 0xC0);
      buffer[1] = (byte) ((codepoint&0x3F) | 0x80);
      return 2;
    }
    else if (codepoint <= 0xFFFF)
    {
      buffer[0] = (byte) ((codepoint>>12) | 0xE0);
      buffer[1] = (byte) (((codepoint>>6)&0x3F) | 0x80);
      buffer[2] = (byte) ((codepoint&0x3F) | 0x80);
      return 3;
    }
    else if (codepoint <= 0x1FFFFF)
    {
      buffer[0] = (byte) ((codepoint>>18) | 0xF0);
      buffer[1] = (byte) (((codepoint>>12)&0x3F) | 0x80);
      buffer[2] = (byte) (((codepoint>>6)&0x3F) | 0x80);
      buffer[3] = (byte) ((codepoint&0x3F) | 0x80);
      return 4;
    }
    else if (codepoint <= 0x3FFFFFF)
    {
      buffer[0] = (byte) ((codepoint>>24) | 0xF8);
      buffer[1] = (byte) (((codepoint>>18)&0x3F) | 0x80);
      buffer[2] = (byte) (((codepoint>>12)&0x3F) | 0x80);
      buffer[3] = (byte) (((codepoint>>6)&0x3F) | 0x80);
      buffer[4] = (byte) ((codepoint&0x3F) | 0x80);
      return 5;
    }
    else if (codepoint <= Integer.MAX_VALUE)
    {
      buffer[0] = (byte) ((codepoint>>30) | 0xFC);
      buffer[1] = (byte) (((codepoint>>24)&0x3F) | 0x80);
      buffer[2] = (byte) (((codepoint>>18)&0x3F) | 0x80);
      buffer[3] = (byte) (((codepoint>>12)&0x3F) | 0x80);
      buffer[4] = (byte) (((codepoint>>6)&0x3F) | 0x80);
      buffer[5] = (byte) ((codepoint&0x3F) | 0x80);
      return 6;
    }
    else
      return 0; // nothing encoded
  }

  /**
   * Lead masks are tested from the longest prefix down, since a 0xFC lead also matches the shorter
   * masks. Only the low six bits of each continuation byte are used. A lead in 0x80–0xBF is
   * returned unchanged.
   */
  private static int decodeFromUTF8(int first, CharSequence string, int[] offset)
    throws IOException
  {
    int codepoint = first;  // take as is (US-ASCII)
    if (first>0x7F)         // maybe it's UTF-8
    {
      // check for tailing bytes
      if ((first&0xFC) == 0xFC)
      {
        codepoint = ((first&0x03) << 30) |
          ((getOne(string, offset)&0x3F) << 24) |
          ((getOne(string, offset)&0x3F) << 18) |
          ((getOne(string, offset)&0x3F) << 12) |
          ((getOne(string, offset)&0x3F) << 6) |
          (getOne(string, offset)&0x3F);
      }
      else if ((first&0xF8) == 0xF8)
      {
        codepoint = ((first&0x07) << 24) |
          ((getOne(string, offset)&0x3F) << 18) |
          ((getOne(string, offset)&0x3F) << 12) |
          ((getOne(string, offset)&0x3F) << 6) |
          (getOne(string, offset)&0x3F);
      }
      else if ((first&0xF0) == 0xF0)
      {
        codepoint = ((first&0x0F) << 18) |
          ((getOne(string, offset)&0x3F) << 12) |
          ((getOne(string, offset)&0x3F) << 6) |
          (getOne(string, offset)&0x3F);
      }
      else if ((first&0xE0) == 0xE0)
      {
        codepoint = ((first&0x1F) << 12) |
          ((getOne(string, offset)&0x3F) << 6) |
          (getOne(string, offset)&0x3F);
      }
      else if ((first&0xC0) == 0xC0)
      {
        codepoint = ((first&0x3F) << 6) |
          (getOne(string, offset)&0x3F);
      }
      else
      {
        // do nothing: something illegal, we'd better take the original byte as is
      }
    }
    return codepoint;
  }

  /**
   * Reads one %XX escape at offset[0] and advances offset[0] by three only on success. Anything
   * else, including too few characters or a digit outside the FROM_HEX table, raises IOException.
   */
  private static byte getOne(CharSequence string, int[] offset)
  throws IOException
  {
    try
    {
      int i = offset[0];
      if (i+2<string.length())
      {
        char c = string.charAt(i++);
        if (c=='%')
        {
          int value = (FROM_HEX[string.charAt(i++)-'0']<<4) | FROM_HEX[string.charAt(i++)-'0'];
          if (value<0) // a char that is no hex digit
            throw new IOException();
          offset[0] = i;
          return (byte)value;
        }
      }
      throw new IOException();
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new IOException(e);
    }
  }
}
