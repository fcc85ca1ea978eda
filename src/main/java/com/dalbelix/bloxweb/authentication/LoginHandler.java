/*
 * Serves login and logout requests carried as Login protobuf messages against stateful realms.
 * handle wraps the work in a task on a ten-thread pool and returns that task's future. The task
 * calls authenticate, which resolves the requested realm and then either logs the user out or
 * checks the password and yields an AuthenticationContext. Failures become a response with success
 * false and an HTTP status on the exchange, while a successful login also sets a username request
 * attribute and a session cookie. stop shuts the pool down, so no request should arrive after it.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.Login;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.ProtoBufHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public class LoginHandler extends ProtoBufHandler
{

  /**
   * Pool on which every request's task runs; it is created once per handler and released only by
   * stop.
   */
  ListeningExecutorService _executor;

  public LoginHandler()
  {
    super("Login");
    _executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(10));
  }

  /**
   * Fills the response builder and returns the new context on login, or null after a logout; every
   * rejection is thrown as an HttpException carrying 401, which handle turns into the exchange
   * status.
   */
  private AuthenticationContext authenticate(
      final Login.Request request, Login.Response.Builder response,
      Map<String, String> headerMap) throws IOException
  {
    AuthenticationRealm checkedRealm =
        _service.getContext().getAuthenticationProvider()
            .getRealm(request.getRealm());
    AuthenticationContext context = null;

    // check that realm name exists
    if (checkedRealm == null)
      throw new HttpException(
          HttpServletResponse.SC_UNAUTHORIZED,
          "Could not find realm : " + request.getRealm());

    // check that realm is stateful AuthenticationRealm
    if (!(checkedRealm instanceof StatefulAuthenticationRealm))
      throw new HttpException(
          HttpServletResponse.SC_UNAUTHORIZED,
          "Realm is not stateful : " + request.getRealm());

    // process logout
    StatefulAuthenticationRealm realm =
        (StatefulAuthenticationRealm) checkedRealm;
    // Logout is handled before the password-realm test, so a stateful realm over any wrapped kind
    // can log out, using only the request headers.
    if (request.getLogout())
    {
      realm.logout(headerMap);
      // Drops the named user from the realm's user cache so later requests reload that user's
      // data; this happens on both logout and login.
      invalidateUser(checkedRealm, request.getUsername());
      response.setSuccess(true);
      return null;
    }

    // check that wrapped realm is password realm
    if (!(realm._wrapped instanceof PasswordAuthenticationRealm))
      throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED,
          "Realm is not password-based : " + request.getRealm());

    // attempt login
    context = realm.login(request.getUsername(), request.getPassword());
    if (context != null)
    {
      invalidateUser(checkedRealm, request.getUsername());
      response.setSuccess(true);
      // The context key goes back in the response body as well as in the cookie set by handle.
      response.setKey(context.getContextKey());
    }
    else
      throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED,
          "Login failed for user '" + request.getUsername() + "'");

    return context;
  }

  private void invalidateUser(AuthenticationRealm checkedRealm,
      String username)
  {
    _service.getContext()
        .getUserCache(checkedRealm).invalidateUser(username);
  }

  @Override
  protected ListenableFuture<ProtoBufExchange> handle(
      final HttpServletRequest httpRequest,
      final HttpServletResponse httpResponse, final ProtoBufExchange protoExchange)
      throws ServletException, IOException, InvalidProtocolBufferException,
      InvalidRequestException
  {
    Callable<ProtoBufExchange> task =
        new Callable<ProtoBufExchange>()
        {
          @Override
          public ProtoBufExchange call() throws Exception
          {
            final Login.Request requestMessage =
                (Login.Request) protoExchange.getRequestMessage();

            HashMap<String, String> headerMap = new HashMap<String, String>();
            HandlerUtils.populateHeaderMap(httpRequest, headerMap);

            Login.Response.Builder responseMessage = Login.Response.newBuilder();
            AuthenticationContext context = null;

            try
            {
              context = authenticate(requestMessage, responseMessage,
                  headerMap);
            }
            catch (HttpException e)
            {
              // Expected rejections are logged at info with their status, and any other exception
              // below is logged at error with status 500; in both cases context stays null, so no
              // cookie is set.
              _logger.info("Error while attempting login (status "
                  + e.getStatus() + "): " + e.getReason());
              responseMessage.setSuccess(false);
              protoExchange.setStatus(e.getStatus());
            }
            catch (Exception e)
            {
              _logger.error(
                  "Internal Error while attempting login: " + e.getMessage(),
                  e);
              responseMessage.setSuccess(false);
              protoExchange.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

            // Context is null both after logout and after any failure, so only a successful login
            // reaches this block.
            if (context != null)
            {
              httpRequest.setAttribute(
                  "x-dalbelix-username", context.getUser());
              // Cookie flags follow the provider's secure and HttpOnly settings.
              Cookie cookie = CookieUtil.createCookie(context,
                  _service.getContext().getAuthenticationProvider()
                      .isSecureCookies(),
                  _service.getContext().getAuthenticationProvider()
                      .isHttpOnlyCookies());
              httpResponse.addCookie(cookie);
            }

            // The response message is set on every path, including failures.
            protoExchange.setResponseMessage(responseMessage.build());
            return protoExchange;
          }
        };

    return _executor.submit(task);

  }

  @Override
  public void description(StringBuilder out)
  {
    out.append("<li>login handler</li>");
  }
  
  @Override
  public void stop()
  {
    _executor.shutdown();
  }

  @Override
  protected boolean isConfidential()
  {
    return true;
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return Login.Request.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return Login.Response.newBuilder();
  }

  @Override
  public DescriptorProtos.FileDescriptorSet getRequestProtocolDescriptor()
  {
    return createFileDescriptorSet(Login.getDescriptor());
  }

  @Override
  public DescriptorProtos.FileDescriptorSet getResponseProtocolDescriptor()
  {
    // Request and response types share the Login descriptor, so one set serves both.
    return getRequestProtocolDescriptor();
  }
}
