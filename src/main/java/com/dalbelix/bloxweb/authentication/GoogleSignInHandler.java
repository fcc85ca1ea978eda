package com.dalbelix.bloxweb.authentication;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.common.logging.Logger;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs in a user of Google Sign-In. The page posts the ID token it got from Google in the form
 * field 'idtoken'. The token must be signed by Google, issued for the section's 'client_id' and
 * unexpired, and must carry a verified email; that email is then registered as the user in the
 * stateful realm named by 'realm', and the session cookie is set as for a password login.
 * Google's keys are fetched from 'certs_url', by default Google's own address.
 * A missing or bad token answers 401.
 */
public class GoogleSignInHandler extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private final AuthenticationProvider _provider;
  private final Logger _logger;
  private final String _realm;
  private final JsonFactory _jsonFactory = JacksonFactory.getDefaultInstance();
  private final GoogleIdTokenVerifier _verifier;

  public GoogleSignInHandler(AuthenticationProvider provider, Section section, Logger logger)
  {
    _provider = provider;
    _logger = logger;
    _realm = section.getStringError("realm");
    // The verifier fetches Google's public keys, and caches them, only for tokens whose issuer,
    // audience and times already check out.
    _verifier = new GoogleIdTokenVerifier.Builder(new NetHttpTransport(), _jsonFactory)
        .setAudience(Collections.singletonList(section.getStringError("client_id")))
        .setPublicCertsEncodedUrl(section.getString("certs_url",
            GoogleOAuthConstants.DEFAULT_PUBLIC_CERTS_ENCODED_URL))
        .build();
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String token = request.getParameter("idtoken");
    if (token == null || token.isEmpty())
    {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "no ID token");
      return;
    }

    GoogleIdToken idToken;
    try
    {
      idToken = GoogleIdToken.parse(_jsonFactory, token);
    }
    catch (IOException | IllegalArgumentException e)
    {
      _logger.warn("malformed Google ID token");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid ID token");
      return;
    }

    boolean valid;
    try
    {
      valid = _verifier.verify(idToken);
    }
    catch (Exception e)
    {
      // Only fetching or reading Google's keys fails this way; the token itself was not judged.
      _logger.error("could not verify Google ID token", e);
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }

    GoogleIdToken.Payload payload = idToken.getPayload();
    if (!valid || payload.getEmail() == null || !Boolean.TRUE.equals(payload.getEmailVerified()))
    {
      _logger.warn("refused Google ID token for '" + payload.getEmail() + "'");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid ID token");
      return;
    }

    AuthenticationContext context = getRealm().registerContext(payload.getEmail());
    if (context == null)
    {
      response.setStatus(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    response.addCookie(
        CookieUtil.createCookie(context, _provider.isSecureCookies(), _provider.isHttpOnlyCookies()));
    response.setStatus(HttpServletResponse.SC_OK);
  }

  private StatefulAuthenticationRealm getRealm()
  {
    AuthenticationRealm realm = _provider.getRealm(_realm);
    if (null == realm)
      throw new RuntimeException("Could not find realm : " + _realm);
    if (!(realm instanceof StatefulAuthenticationRealm))
      throw new RuntimeException("Realm is not stateful : " + _realm);

    return (StatefulAuthenticationRealm) realm;
  }
}
