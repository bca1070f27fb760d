/*
 * Checks that xor undoes itself for unequal lengths in both directions, and that decipher restores
 * what encipher produced.
 */
package com.raltarex.uaconfig.spi;

import java.io.UnsupportedEncodingException;

import org.junit.Assert;
import org.junit.Test;

public class CryptoUtilsTest
{
  private byte first[];
  private byte second[];

  public CryptoUtilsTest()
  {
    // Uses 15 and 27 bytes, lengths that differ and don't divide evenly, so the template wraps
    // partway through a cycle.
    first=new byte[15];
    for(int i=0;i<15;i++)
    {
      first[i]=(byte)(i*10);
    }

    second=new byte[27];
    for(int i=0;i<27;i++)
    {
      second[i]=(byte)(i*8);
    }
  }

  @Test
  public void testXOR()
  {
    //lets get second

    byte mixed[];
    // mixed has second's 27 bytes with first cycled over them, so XORing with first again must
    // give back second.
    mixed=CryptoUtils.xor(first,second);

    //first is shorter in length than second
    byte result[];
    result=CryptoUtils.xor(first,mixed);
    for(int i=0;i<second.length;i++)
    {
      if (result[i]!=second[i])
        Assert.fail();
    }

    //now the other way around
    byte mixed2[]=CryptoUtils.xor(second,first);
    // Here the longer array is the template, so only the first 15 bytes of second are used.
    result=CryptoUtils.xor(second,mixed2);
    for(int i=0;i<first.length;i++)
    {
      if (result[i]!=first[i])
        Assert.fail();
    }    
  }

  @Test
  public void testEncryption()
          throws UnsupportedEncodingException
  {
    String plainText="Hello World ~!@#$%^&*()_+";//some random odd characters
    String cipherText;  
    cipherText=CryptoUtils.encipher(plainText.getBytes("UTF-8"));

    byte deciphered[];
    deciphered=CryptoUtils.decipher(cipherText);

    Assert.assertEquals(plainText,new String(deciphered, "UTF-8"));
  }
}
