/*
 * Loads RSA private keys, public keys and X.509 certificates for an alias from files in one
 * directory, using only the first PEM block of each file. Each getter checks its own cache, then
 * reads and decodes the file on a miss and stores the result; failures are not cached, so a later
 * call reads the file again. getPublicKey can fall back on getCertificate or getPrivateKey and so
 * fill those caches too. Failures surface as NoSuchKeyException.
 */
package com.dalbelix.s3lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads RSA keys and X.509 certificates from PEM files in a directory. For an alias NAME:
 * <ul>
 *   <li>NAME.key holds the private key: "BEGIN PRIVATE KEY" (PKCS#8, unencrypted) or
 *       "BEGIN RSA PRIVATE KEY" (PKCS#1)</li>
 *   <li>NAME.pem holds the certificate ("BEGIN CERTIFICATE") or the bare public key
 *       ("BEGIN PUBLIC KEY")</li>
 * </ul>
 * The public key comes from NAME.pem, or, when there is none, from the private key in NAME.key.
 * Keys are read on first use and kept.
 */
public class DirectoryKeyProvider implements KeyProvider
{
  /**
   * Group 1 is the label and group 2 the base64 body; the backreference makes the END label match
   * the BEGIN label, DOTALL lets the body span lines, and the lazy body stops at the first
   * matching END.
   */
  private static final Pattern PEM_BLOCK = Pattern.compile(
    "-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

  private final File _dir;
  /**
   * One cache per key kind, keyed by alias; concurrent maps let several threads look up keys at
   * once.
   */
  private final ConcurrentMap<String, PrivateKey> _privateKeys = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, PublicKey> _publicKeys = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, Certificate> _certificates = new ConcurrentHashMap<>();

  public DirectoryKeyProvider(File dir)
  {
    _dir = dir;
  }

  @Override
  public PrivateKey getPrivateKey(String alias) throws NoSuchKeyException
  {
    PrivateKey key = _privateKeys.get(alias);
    if (key == null)
    {
      File file = keyFile(alias, ".key");
      String type = pemType(file);
      byte[] der = pemBody(file);
      try
      {
        // KeyFactory is given a PKCS8EncodedKeySpec here, so a PKCS#1 body is first wrapped into a
        // PrivateKeyInfo.
        if ("RSA PRIVATE KEY".equals(type))
        {
          der = pkcs1ToPkcs8(der);
        }
        else if (!"PRIVATE KEY".equals(type))
        {
          // Any other label, such as an encrypted private key or a certificate, is refused.
          throw new NoSuchKeyException("no unencrypted private key in " + file.getPath());
        }
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
      }
      catch (GeneralSecurityException e)
      {
        throw new NoSuchKeyException("cannot read private key " + file.getPath(), e);
      }
      // When two threads race, putIfAbsent keeps the first key stored, and this call returns the
      // key it built itself.
      _privateKeys.putIfAbsent(alias, key);
    }
    return key;
  }

  @Override
  public PublicKey getPublicKey(String alias) throws NoSuchKeyException
  {
    PublicKey key = _publicKeys.get(alias);
    if (key == null)
    {
      // Built directly rather than through keyFile, because a missing .pem is not an error here:
      // the key is then derived from the private key.
      File pem = new File(_dir, alias + ".pem");
      try
      {
        // Order of sources: a bare public key in NAME.pem, else the certificate in NAME.pem, else
        // the private key in NAME.key.
        if (pem.isFile() && "PUBLIC KEY".equals(pemType(pem)))
        {
          key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBody(pem)));
        }
        else if (pem.isFile())
        {
          key = getCertificate(alias).getPublicKey();
        }
        else
        {
          PrivateKey priv = getPrivateKey(alias);
          // Only the CRT form exposes the public exponent needed to rebuild the public key from
          // the modulus.
          if (!(priv instanceof RSAPrivateCrtKey))
          {
            throw new NoSuchKeyException("no public key for '" + alias + "' in " + _dir.getPath());
          }
          RSAPrivateCrtKey crt = (RSAPrivateCrtKey) priv;
          key = KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
        }
      }
      catch (GeneralSecurityException e)
      {
        throw new NoSuchKeyException("cannot read public key " + pem.getPath(), e);
      }
      _publicKeys.putIfAbsent(alias, key);
    }
    return key;
  }

  @Override
  public Certificate getCertificate(String alias) throws NoSuchKeyException
  {
    Certificate cert = _certificates.get(alias);
    if (cert == null)
    {
      File file = keyFile(alias, ".pem");
      try
      {
        // The whole file goes to the factory, which accepts the PEM text of a certificate.
        cert = CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
      }
      catch (GeneralSecurityException | IOException e)
      {
        throw new NoSuchKeyException("cannot read certificate " + file.getPath(), e);
      }
      _certificates.putIfAbsent(alias, cert);
    }
    return cert;
  }

  private File keyFile(String alias, String suffix) throws NoSuchKeyException
  {
    // Rejects a name that contains a path separator, so alias plus suffix names a file directly
    // inside the directory.
    if (alias == null || alias.isEmpty() || alias.contains("/") || alias.contains(File.separator))
    {
      throw new NoSuchKeyException("invalid key name '" + alias + "'");
    }
    File file = new File(_dir, alias + suffix);
    if (!file.isFile())
    {
      throw new NoSuchKeyException("no key '" + alias + "': " + file.getPath() + " does not exist");
    }
    return file;
  }

  private static Matcher firstBlock(File file) throws NoSuchKeyException
  {
    String text;
    try
    {
      text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }
    catch (IOException e)
    {
      throw new NoSuchKeyException("cannot read " + file.getPath(), e);
    }
    Matcher m = PEM_BLOCK.matcher(text);
    if (!m.find())
    {
      throw new NoSuchKeyException("no PEM block in " + file.getPath());
    }
    return m;
  }

  private static String pemType(File file) throws NoSuchKeyException
  {
    return firstBlock(file).group(1);
  }

  private static byte[] pemBody(File file) throws NoSuchKeyException
  {
    try
    {
      // The MIME decoder skips the line breaks inside the body; trim drops the break before the
      // END line.
      return Base64.getMimeDecoder().decode(firstBlock(file).group(2).trim());
    }
    catch (IllegalArgumentException e)
    {
      throw new NoSuchKeyException("bad PEM data in " + file.getPath(), e);
    }
  }

  /**
   * Wraps a PKCS#1 RSAPrivateKey into a PKCS#8 PrivateKeyInfo: version 0, the rsaEncryption
   * algorithm identifier, and the PKCS#1 bytes as an octet string.
   */
  private static byte[] pkcs1ToPkcs8(byte[] pkcs1)
  {
    byte[] version = { 0x02, 0x01, 0x00 };
    byte[] algorithm = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7,
                         0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };
    // The PKCS#1 bytes go inside an octet string that follows the version and algorithm fields,
    // and the final der call wraps all three in the outer sequence.
    byte[] octets = der(0x04, pkcs1);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(version, 0, version.length);
    body.write(algorithm, 0, algorithm.length);
    body.write(octets, 0, octets.length);
    return der(0x30, body.toByteArray());
  }

  /**
   * Encodes one DER element as tag, length and content. A length under 128 takes one byte; a
   * longer one takes 0x80 plus the count of length bytes, then those bytes big-endian, using the
   * fewest bytes that hold it. For 300 bytes of content, 300 > 0xff gives two length bytes,
   * written as 0x82 0x01 0x2c.
   */
  private static byte[] der(int tag, byte[] content)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int len = content.length;
    if (len < 0x80)
    {
      out.write(len);
    }
    else
    {
      int bytes = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
      out.write(0x80 | bytes);
      for (int i = bytes - 1; i >= 0; i--)
      {
        out.write((len >>> (8 * i)) & 0xff);
      }
    }
    out.write(content, 0, content.length);
    return out.toByteArray();
  }
}
