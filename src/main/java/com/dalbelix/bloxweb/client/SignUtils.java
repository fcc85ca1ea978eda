/*
 * Loads an RSA private key from PEM text: readPem extracts the base64 body, readPrivateKeyFromPEM
 * decodes it to bytes, and getPrivateKey parses those bytes as a PKCS#8 key.
 */
package com.dalbelix.bloxweb.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class SignUtils {
  public static PrivateKey readPrivateKeyFromPEM(Reader r) throws IOException
  {
    return getPrivateKey(DatatypeConverter.parseBase64Binary(readPem(r)));
  }
  
  /**
   * Skips lines up to the first line that is wholly a "-----...-----" marker, such as a BEGIN
   * line, then joins the following lines without their line breaks until the next marker. Text
   * after that marker is never read, and if no marker appears nothing is collected.
   */
  public static String readPem(Reader r) throws IOException
  {
    StringBuilder in = new StringBuilder();
    Pattern pat = Pattern.compile("-----.*?-----");
    
    BufferedReader br = new BufferedReader(r);
    
    // read PEM header
    String str;
    while((str = br.readLine()) != null)
    {
      Matcher ma = pat.matcher(str);
      if(ma.matches())
        break;
    }
    
    // read PEM body
    while((str = br.readLine()) != null)
    {
      Matcher ma = pat.matcher(str);
      if(ma.matches())
        break;
      
      in.append(str);
    }
    
    // ignore rest
    
    return in.toString();
  }
  
  /**
   * Only unencrypted PKCS#8 RSA keys parse here. A missing algorithm or a bad key spec surfaces as
   * an unchecked RuntimeException.
   */
  public static PrivateKey getPrivateKey(byte[] key)
  {
    PKCS8EncodedKeySpec ksp = new PKCS8EncodedKeySpec(key);
    KeyFactory kf;
    
    try
    {
      kf = KeyFactory.getInstance("RSA");
      return kf.generatePrivate(ksp);
    }
    catch(NoSuchAlgorithmException ex)
    {
      throw new RuntimeException(ex);
    }
    catch(InvalidKeySpecException ex)
    {
      throw new RuntimeException(ex);
    }
  }
}
