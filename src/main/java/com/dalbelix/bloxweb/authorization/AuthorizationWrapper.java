/*
 * Request check that, when the service is configured with an operation, lets a request through
 * only if the requesting user holds a role granting that operation. It takes the username from a
 * request attribute and looks the user up through the UserCache. It then passes the user's roles
 * to the AuthorizationCache and checks whether the configured operation is in the returned set.
 * Missing username or unknown user gives 401, and a missing operation gives 403.
 */
package com.dalbelix.bloxweb.authorization;

import com.dalbelix.bloxweb.authentication.Credentials;
import com.dalbelix.bloxweb.handler.HandlerWrapper;
import com.dalbelix.bloxweb.handler.ServiceHandler;
import com.dalbelix.bloxweb.handler.WebSocketHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpException;

public class AuthorizationWrapper extends HandlerWrapper {
  private final UserCache _userCache;
  private final AuthorizationCache _authorizationCache;

  public AuthorizationWrapper(ServiceHandler handler, UserCache userCache, AuthorizationCache authorizationCache) {
    super(handler);
    assert handler != null;
    assert userCache != null;
    assert authorizationCache != null;
    _userCache = userCache;
    _authorizationCache = authorizationCache;
  }

  @Override
  public void validate(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException {

    // Services with no configured operation skip every check here, so any request passes this
    // stage.
    if(_serviceConfig.hasOperation()) {
      // The username must already be stored on the request under this attribute before this runs.
      String username = (String) req.getAttribute("x-dalbelix-username");

      if (username == null) {
        throw new HttpException(401, "No username found when attempting authorization.");
      }

      Optional<Credentials.GetCredentialResponse> user = _userCache.getUser(username);

      if(!user.isPresent()) {
        throw new HttpException(401, "Username " + username + " not found in authentication realm.");
      }

      // Roles are copied into a set because the cache expects a Set; duplicate role names collapse
      // harmlessly.
      if (!isAuthorized(new HashSet<String>(user.get().getRolesList()))) {
        throw new HttpException(403, "User is not authorized for this service.");
      }
    }

    // Only WebSocket handlers are passed on to the inherited validation from here.
    if(_handler instanceof WebSocketHandler) {
      super.validate(req, resp);
    }
  }

  private boolean isAuthorized(Set<String> roles) {
    return _authorizationCache.getOperationsForRoles(roles).contains(_serviceConfig.getOperation());
  }
}
