// Stand-in for Google's sign-in, which is a sign-in service and is not rebuilt: the key service
// that publishes the certificates of the keys that sign Google ID tokens (served at
// /oauth2/v1/certs, as Google serves them), and the sign-in that hands the browser an ID token
// (here /token, which asks nothing). Its key pair is made at start and lives only in the process.
package com.dalbelix.stubs.google;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;

/**
 * Serves on localhost:
 * <ul>
 * <li>{@code GET /oauth2/v1/certs}: a JSON object of key id to the PEM certificate of the key</li>
 * <li>{@code GET /token?email=E&client_id=C[&email_verified=false]}: an ID token signed with the
 * key (RS256), issued by https://accounts.google.com for audience C to E, valid for an hour</li>
 * </ul>
 *
 * <pre>
 * KeyService [--port N]    (default 5520; 0 picks a free port)
 * </pre>
 */
public final class KeyService implements AutoCloseable
{
  private static final String KEY_ID = "standin-key";

  private final KeyPair _keys;
  private final String _certs;
  private final HttpServer _server;

  public KeyService(int port) throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    _keys = gen.generateKeyPair();
    _certs = "{\"" + KEY_ID + "\": \"-----BEGIN CERTIFICATE-----\\n"
        + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate())
            .replace("\n", "\\n")
        + "\\n-----END CERTIFICATE-----\\n\"}";
    _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    _server.createContext("/oauth2/v1/certs", ex -> answer(ex, "application/json", _certs));
    _server.createContext("/token", ex -> {
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      try
      {
        answer(ex, "text/plain", idToken(q.get("email"), q.get("client_id"),
            !"false".equals(q.get("email_verified"))));
      }
      catch (Exception e)
      {
        ex.sendResponseHeaders(400, -1);
        ex.close();
      }
    });
    _server.start();
  }

  /** The address of the certificates, for the server's certs_url. */
  public String certsUrl()
  {
    return "http://localhost:" + _server.getAddress().getPort() + "/oauth2/v1/certs";
  }

  /** An ID token for the email, issued to the client id, signed with this service's key. */
  public String idToken(String email, String clientId, boolean emailVerified) throws Exception
  {
    if (email == null || clientId == null)
      throw new IllegalArgumentException("an ID token needs an email and a client id");
    long now = System.currentTimeMillis() / 1000;
    JsonWebSignature.Header header = new JsonWebSignature.Header();
    header.setAlgorithm("RS256");
    header.setKeyId(KEY_ID);
    GoogleIdToken.Payload payload = new GoogleIdToken.Payload();
    payload.setIssuer("https://accounts.google.com");
    payload.setAudience(clientId);
    payload.setAuthorizedParty(clientId);
    payload.setSubject(email);
    payload.setEmail(email);
    payload.setEmailVerified(emailVerified);
    payload.setIssuedAtTimeSeconds(now);
    payload.setExpirationTimeSeconds(now + 3600);
    return JsonWebSignature.signUsingRsaSha256(_keys.getPrivate(),
        JacksonFactory.getDefaultInstance(), header, payload);
  }

  @Override
  public void close()
  {
    _server.stop(0);
  }

  @SuppressWarnings("deprecation")
  private byte[] certificate() throws Exception
  {
    X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
    gen.setSerialNumber(BigInteger.ONE);
    gen.setIssuerDN(new X500Principal("CN=" + KEY_ID));
    gen.setSubjectDN(new X500Principal("CN=" + KEY_ID));
    gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    gen.setPublicKey(_keys.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    return gen.generate(_keys.getPrivate()).getEncoded();
  }

  private static Map<String, String> query(String raw) throws UnsupportedEncodingException
  {
    Map<String, String> q = new HashMap<String, String>();
    for (String pair : raw == null ? new String[0] : raw.split("&"))
    {
      int eq = pair.indexOf('=');
      if (eq > 0)
        q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return q;
  }

  private static void answer(HttpExchange ex, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream os = ex.getResponseBody())
    {
      os.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception
  {
    int port = 5520;
    if (args.length == 2 && args[0].equals("--port"))
      port = Integer.parseInt(args[1]);
    else if (args.length != 0)
    {
      System.err.println("usage: KeyService [--port N]");
      System.exit(2);
    }
    System.out.println("certs_url = " + new KeyService(port).certsUrl());
  }
}
