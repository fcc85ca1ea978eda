package com.dalbelix.bloxweb.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.common.logging.SystemDLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Refused tokens never create a session, and a token whose claims fail is refused before Google is
 * asked for its keys. Any HTTP(S) connection goes to a closed local port, so a fetch would show as
 * 503 instead of 401.
 */
public class GoogleSignInHandlerTest
{
  private static final String CLIENT_ID = "test-client.apps.googleusercontent.com";
  private final JsonFactory _json = JacksonFactory.getDefaultInstance();
  private Properties _saved;
  private GoogleSignInHandler _handler;
  private PrivateKey _key;

  @Before
  public void setUp() throws Exception
  {
    _saved = (Properties) System.getProperties().clone();
    int closedPort;
    try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
    for (String scheme : new String[] {"http", "https"})
    {
      System.setProperty(scheme + ".proxyHost", "127.0.0.1");
      System.setProperty(scheme + ".proxyPort", Integer.toString(closedPort));
      System.setProperty(scheme + ".nonProxyHosts", "");
    }

    Config config = new Config("[google-signin:test]\nclient_id = " + CLIENT_ID + "\nrealm = google\n");
    _handler = new GoogleSignInHandler(new AuthenticationProvider(null, new Config("")),
        config.getSection("google-signin:test"), SystemDLogger.getLogger("GoogleSignInHandlerTest"));
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    _key = gen.generateKeyPair().getPrivate();
  }

  @After
  public void tearDown()
  {
    System.setProperties(_saved);
  }

  private String token(String audience, long expiresSeconds) throws Exception
  {
    long now = System.currentTimeMillis() / 1000;
    JsonWebSignature.Header header = new JsonWebSignature.Header();
    header.setAlgorithm("RS256");
    header.setKeyId("test-key");
    GoogleIdToken.Payload payload = new GoogleIdToken.Payload();
    payload.setIssuer("https://accounts.google.com");
    payload.setAudience(audience);
    payload.setSubject("1234567890");
    payload.setEmail("alice@example.org");
    payload.setEmailVerified(true);
    payload.setIssuedAtTimeSeconds(now - 60);
    payload.setExpirationTimeSeconds(now + expiresSeconds);
    return JsonWebSignature.signUsingRsaSha256(_key, _json, header, payload);
  }

  @Test
  public void refusesMissingAndMalformedTokens() throws Exception
  {
    assertEquals(401, post(null).status);
    assertEquals(401, post("").status);
    assertEquals(401, post("not.a.token").status);
  }

  @Test
  public void refusesTokenForOtherClientWithoutFetchingKeys() throws Exception
  {
    Result r = post(token("other-client.apps.googleusercontent.com", 3600));
    assertEquals(401, r.status);
    assertTrue(r.cookies.isEmpty());
  }

  @Test
  public void refusesExpiredTokenWithoutFetchingKeys() throws Exception
  {
    Result r = post(token(CLIENT_ID, -3600));
    assertEquals(401, r.status);
    assertTrue(r.cookies.isEmpty());
  }

  @Test
  public void neverAcceptsTokenNotSignedByGoogle() throws Exception
  {
    // The claims pass, so only Google's keys can decide; they cannot be had here.
    Result r = post(token(CLIENT_ID, 3600));
    assertTrue(r.status != 200);
    assertTrue(r.cookies.isEmpty());
  }

  private static class Result
  {
    int status = 200;
    final List<Cookie> cookies = new ArrayList<Cookie>();
  }

  private Result post(final String idtoken) throws Exception
  {
    final Result result = new Result();
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        new InvocationHandler()
        {
          public Object invoke(Object proxy, Method m, Object[] args)
          {
            if (m.getName().equals("getParameter") && "idtoken".equals(args[0]))
              return idtoken;
            if (m.getName().equals("getMethod"))
              return "POST";
            return null;
          }
        });
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
        new InvocationHandler()
        {
          public Object invoke(Object proxy, Method m, Object[] args)
          {
            if (m.getName().equals("sendError") || m.getName().equals("setStatus"))
              result.status = (Integer) args[0];
            else if (m.getName().equals("addCookie"))
              result.cookies.add((Cookie) args[0]);
            return null;
          }
        });
    _handler.doPost(request, response);
    return result;
  }
}
