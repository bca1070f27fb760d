/*
 * Encrypts bytes with a fresh random 128-bit AES key in CBC mode with PKCS5 padding, and packs
 * what is needed to reverse it into one string. encipher emits three Base64 fields joined by
 * colons: the IV, the ciphertext, and the key XORed with the IV. decipher splits them, gets the
 * key back by XORing with the IV again, and decrypts. Crypto and encoding failures surface as
 * IllegalStateException, and null or malformed input as IllegalArgumentException.
 */
package com.raltarex.uaconfig.spi;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class CryptoUtils
{

  private CryptoUtils()
  {  
  }

  public static String encipher(byte[] plaintext)
  {
    if (null==plaintext)
      throw new IllegalArgumentException();

    try {
      byte[] key=generateKey();

      Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
      // No IV is passed, so the provider picks a random one, which is read back with getIV below.
      cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"));
      byte[] result=cipher.doFinal(plaintext);

      //encode iv, ciphertext then key xored with the IV
      byte iv[]=cipher.getIV();
      if (null==iv)
        throw new IllegalStateException();

      StringBuilder builder=new StringBuilder(new String(Base64.encodeBase64(iv),"UTF-8"))
        .append(":").append(new String(Base64.encodeBase64(result),"UTF-8"))
        .append(":").append(new String(Base64.encodeBase64(xor(iv,key)),"UTF-8"));

      return builder.toString();
    }
    catch(GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static byte[] decipher(String ciphertext)
  {
    if (null==ciphertext)
      throw new IllegalArgumentException();

    try {
      Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");

      String data[];
      data=ciphertext.split(":");
      // split drops trailing empty strings, so an input whose last field is empty also fails this
      // count.
      if (data.length!=3)
        throw new IllegalArgumentException();

      //recover IV, Ciphertext, key
      byte iv[]=Base64.decodeBase64(data[0].getBytes("UTF-8"));
      byte encrypted[]=Base64.decodeBase64(data[1].getBytes("UTF-8"));
      // XOR is its own inverse: iv XOR (iv XOR key) yields the key.
      byte key[]=xor(iv,Base64.decodeBase64(data[2].getBytes("UTF-8")));

      cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new IvParameterSpec(iv));
      return cipher.doFinal(encrypted);
    }
    catch(GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] generateKey()
  {
    try {
      KeyGenerator kg=KeyGenerator.getInstance("AES");
      kg.init(128);

      return kg.generateKey().getEncoded();
    }
    catch(GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }    
  }

  /**
   * The result has content's length, and template repeats cyclically. For example, a 15-byte
   * template over 27 bytes of content reuses template[0..11] for positions 15..26. An empty
   * template with non-empty content throws ArithmeticException from the modulo.
   */
  protected static byte[] xor(byte template[],byte content[])
  {
    if (null==content || null==template)
      throw new IllegalArgumentException();

    byte result[]=new byte[content.length];
    for(int i=0;i<content.length;i++)
    {
      int j=i%template.length;
      result[i]=(byte)(template[j]^content[i]);
    }

    return result;
  }

}
