/*
 * Answers a current-user protobuf request by authenticating the request headers against one
 * configured realm and reporting the user name held in that realm's session context. init must run
 * before handle, because it sets the provider and realm name that handle reads. The response is
 * built synchronously and returned as an already completed future.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.ErrorCodes;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserInfoHandler extends ProtoBufHandler {

	private AuthenticationProvider _provider;
	/**
	 * Name of the realm to authenticate against, taken from the service config's authenticator
	 * setting and looked up again on every request.
	 */
	private String _realm;

	@Override
	public void stop() {
	}

	@Override
	protected User.CurrentUserRequest.Builder getRequestBuilder() {
		return User.CurrentUserRequest.newBuilder();
	}

	@Override
	protected User.CurrentUserResponse.Builder getResponseBuilder() {
		return User.CurrentUserResponse.newBuilder();
	}

	@Override
	public void init(Section config, ServiceConfig servicesConfig) {
		super.init(config, servicesConfig);
		_provider = servicesConfig.getContext().getAuthenticationProvider();
		_realm = servicesConfig.getAuthenticator();
	}

	@Override
	protected ListenableFuture<ProtoBufExchange> handle(HttpServletRequest request, HttpServletResponse response,
			ProtoBufExchange exchange)
			throws ServletException, IOException, InvalidProtocolBufferException, InvalidRequestException {

		Map<String, String> headers = new HashMap<String, String>();
		HandlerUtils.populateHeaderMap(request, headers);

		AuthenticationRealm authenticationRealm = _provider.getRealm(_realm);

		// A failed check ends the request with an access-denied service error before any response
		// is built.
		if (!authenticationRealm.authenticate(headers)) {
			throw new ServiceException(ErrorCodes.ACCESS_DENIED);
		}

		AuthenticationContext context = null;
		// Only a stateful realm keeps a context holding the user; with any other realm the context
		// stays null and the response carries no username.
		if (authenticationRealm instanceof StatefulAuthenticationRealm) {
			context = ((StatefulAuthenticationRealm) authenticationRealm).getContext(headers);
		}

		User.CurrentUserResponse.Builder responseBuilder = getResponseBuilder();

		if (context != null) {
			responseBuilder.setUsername(context.getUser());
		}

		exchange.setResponseMessage(responseBuilder.build());
		return Futures.immediateFuture(exchange);
	}

	@Override
	public void description(StringBuilder builder) {
		builder.append("<li>current user handler</li>");
	}

}
