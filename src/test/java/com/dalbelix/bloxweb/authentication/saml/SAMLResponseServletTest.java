/*
 * Tests the SAML endpoints end to end. One class setup makes an RSA key and self-signed
 * certificate for each of the two aliases, writes a stateful realm file into a workspace folder,
 * and starts a WebServerProcess whose [saml:test] section points at those keys and that realm. An
 * IdentityProvider built over the same key folder then answers the login form the server serves.
 * Both tests share the one server and IdentityProvider, so setup must finish before any test runs,
 * and stop closes the server after all of them.
 */
package com.dalbelix.bloxweb.authentication.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbelix.bloxweb.authentication.WebServerProcess;
import com.dalbelix.stubs.saml.IdentityProvider;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SAML paths of a [saml:X] section, served by the server as it starts, with the realm in a
 * workspace of the database stand-in. The identity provider's stand-in answers the request form
 * with a signed response: it logs the user in to the stateful realm; the same response with the
 * user changed after signing is refused.
 */
public class SAMLResponseServletTest
{
  /**
   * The SP entity id appears in both the config and the metadata assertion, so the test checks for
   * exactly the value the server was given.
   */
  private static final String SP = "http://sp.test/sp";

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static WebServerProcess server;
  private static IdentityProvider idp;

  @BeforeClass
  public static void start() throws Exception
  {
    File keys = tmp.newFolder("keys");
    // Each alias gets "<alias>.key" and "<alias>.pem" in one folder, the names that alias_sp,
    // alias_idp and the IdentityProvider's "idp" alias refer to.
    for (String alias : new String[] {"sp", "idp"})
    {
      KeyPair pair = keyPair();
      pem(new File(keys, alias + ".key"), "PRIVATE KEY", pair.getPrivate().getEncoded());
      pem(new File(keys, alias + ".pem"), "CERTIFICATE", certificate(pair, alias).getEncoded());
    }
    File ws = tmp.newFolder("ws");
    // The realm is named "saml" to match "realm = saml" in the section, and its session_key
    // "saml_session" is the cookie name the accepted response must set.
    WebServerProcess.write(new File(ws, "saml.realm.txt"), "name: \"saml\" stateful: true"
        + " session_key: \"saml_session\" options { key: \"seconds_to_live\" value: \"600\" }"
        + " mechanism { clazz: \"" + SAMLMechanism.class.getName() + "\" }");
    // The metadata, login and response paths here are the ones the tests open, and "redirect =
    // /home" is what the Location header of an accepted response must end with.
    server = new WebServerProcess(tmp.getRoot(), ws, "[saml:test]\nmeta = /saml/metadata\n"
        + "request = /saml/login\nresponse = /saml/response\nkeydir = " + keys
        + "\nentity_id_sp = " + SP + "\nassertion_consumer_service = http://localhost/saml/response"
        + "\nentity_id_idp = http://localhost:1/sso\nsso_service = http://localhost:1/sso"
        + "\nalias_sp = sp\nalias_idp = idp\nrealm = saml\nredirect = /home"
        + "\nattribute_map = uid uid\nbinding_sp = POST\nbinding_idp = POST\n");
    // Signs with the idp key pair, whose certificate the section names through alias_idp.
    idp = new IdentityProvider(keys, "idp");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // The null check keeps stop from adding a NullPointerException when start failed before the
    // server was built.
    if (server != null)
      server.close();
  }

  @Test
  public void servesMetadata() throws Exception
  {
    HttpURLConnection c = server.open("/saml/metadata");
    assertEquals(200, c.getResponseCode());
    assertTrue(read(c.getInputStream()).contains("entityID=\"" + SP + "\""));
  }

  @Test
  public void acceptsSignedResponseAndRefusesTamperedOne() throws Exception
  {
    // The login page HTML and the user to assert go to the IdentityProvider, whose answer must
    // hold a SAMLResponse form field.
    String answer = idp.respond(read(server.open("/saml/login").getInputStream()), "alice");
    // The group captures the base64 value up to the closing quote; the whole answer is the
    // assertion message when no field is found.
    Matcher m = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(answer);
    assertTrue(answer, m.find());

    HttpURLConnection accepted = post(m.group(1));
    assertEquals(302, accepted.getResponseCode());
    assertTrue(accepted.getHeaderField("Set-Cookie").startsWith("saml_session="));
    assertTrue(accepted.getHeaderField("Location").endsWith("/home"));

    // Decoding, swapping the user name between tags and re-encoding changes the signed content but
    // not its signature, so the server must answer 403 and set no cookie.
    String xml = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
    HttpURLConnection tampered = post(Base64.getEncoder().encodeToString(
        xml.replace(">alice<", ">mallory<").getBytes(StandardCharsets.UTF_8)));
    assertEquals(403, tampered.getResponseCode());
    assertNull(tampered.getHeaderField("Set-Cookie"));
  }

  private static HttpURLConnection post(String samlResponse) throws Exception
  {
    // URL-encoding is needed because base64 holds '+', '/' and '='; left raw, a '+' would be
    // form-decoded as a space and break the signature.
    return server.postForm("/saml/response",
        "SAMLResponse=" + URLEncoder.encode(samlResponse, "UTF-8"));
  }

  private static String read(InputStream in) throws Exception
  {
    try (Scanner s = new Scanner(in, "UTF-8"))
    {
      // "\A" matches only at the start of input, so next() returns the whole stream as one token;
      // an empty stream makes next() throw NoSuchElementException.
      return s.useDelimiter("\\A").next();
    }
  }

  private static KeyPair keyPair() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    return gen.generateKeyPair();
  }

  /**
   * The suppression is for BouncyCastle's deprecated X509V1CertificateGenerator; a version 1
   * certificate carries no extensions.
   */
  @SuppressWarnings("deprecation")
  private static X509Certificate certificate(KeyPair keys, String name) throws Exception
  {
    X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
    // Serial 1 serves both aliases, since each certificate is its own issuer.
    gen.setSerialNumber(BigInteger.ONE);
    gen.setIssuerDN(new X500Principal("CN=" + name));
    gen.setSubjectDN(new X500Principal("CN=" + name));
    // Back-dating by 60000 ms (one minute) keeps the certificate valid for a verifier whose clock
    // is slightly behind; it expires 3600000 ms (one hour) after creation.
    gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
    gen.setPublicKey(keys.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    return gen.generate(keys.getPrivate());
  }

  private static void pem(File f, String type, byte[] der) throws Exception
  {
    // The default MIME encoder wraps at 76 characters with CRLF line ends.
    WebServerProcess.write(f, "-----BEGIN " + type + "-----\n"
        + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n");
  }
}
