/*
 * Receives the identity provider's SAML response, validates it through the shared processor, and
 * turns a single uid attribute into a session in the configured stateful realm. The session is
 * returned as a cookie, and the browser is then redirected to the relay state or to the configured
 * redirect. The configured service provider binding decides which HTTP method is accepted, and
 * failures end with a 403 or 500 status rather than a thrown exception.
 */
package com.dalbelix.bloxweb.authentication.saml;

import com.dalbelix.bloxweb.authentication.AuthenticationContext;
import com.dalbelix.bloxweb.authentication.AuthenticationProvider;
import com.dalbelix.bloxweb.authentication.AuthenticationRealm;
import com.dalbelix.bloxweb.authentication.CookieUtil;
import com.dalbelix.bloxweb.authentication.StatefulAuthenticationRealm;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.saml.ServiceProviderConfig;
import com.dalbelix.saml.ServiceProviderProcessor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.validation.ValidationException;

/**
 * This is called by the IdP in response to the SAMLRequestServlet. If the
 * SAMLResponse is good information the SAML response is sent in the form field
 * 'SAMLResponse', if that SAML response was initialized through the
 * SAMLRequestServlet the form field 'RelayState' also contains the original
 * URI; if not present the configured 'redirect' is used.
 * 
 */
public class SAMLResponseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Logger _logger;
	private final ServiceProviderProcessor _processor;
	private final ServiceProviderConfig _spConfig;
	private final SAMLConfig _config;
	private final AuthenticationProvider _provider;

	public SAMLResponseServlet(AuthenticationProvider provider, SAMLConfig config, Logger logger) {
		_logger = logger;
		_provider = provider;
		_config = config;
		_spConfig = config.getServiceProviderConfig();
		_processor = config.getServiceProviderProcessor();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// With the Redirect binding the response arrives as a GET and is processed; with the POST
		// binding a GET is refused with 405.
		switch (_spConfig.getServiceProviderServiceBinding()) {
		case POST:
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			break;
		case Redirect:
			process(request, response);
			break;
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Mirror of doGet: the POST binding processes a POST, while the Redirect binding refuses
		// it with 405.
		switch (_spConfig.getServiceProviderServiceBinding()) {
		case POST:
			process(request, response);
			break;
		case Redirect:
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			break;
		}
	}

	private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			ServiceProviderProcessor.SAMLResponseInfo info = _processor.processAuthenticationResponse(request);
			// The attribute tables are logged only when the processor's log level, set from
			// log_level, is not off.
			if (_processor.level != ServiceProviderProcessor.LogLevel.off) {
				printInfo(info);
			}

			// we have a response ; use the stateful realm to register the user
			Optional<String> name = extractUserName(info.attributeByLocalName);
			// A response without exactly one uid value is refused with 403 and no session is
			// created.
			if (!name.isPresent()) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			} else {
				// getRealm throws if the configured realm is missing or is not stateful; that
				// exception reaches the Throwable handler and yields 500.
				AuthenticationContext context = getRealm().registerContext(name.get());
				if (context == null) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				} else {
					// The cookie carries the new context so later requests authenticate against
					// the stateful realm; its secure and HttpOnly flags follow the provider's
					// settings.
					response.addCookie(
							CookieUtil.createCookie(context, _provider.isSecureCookies(), _provider.isHttpOnlyCookies()));
					// The relay state is followed only if it passes isLocalRedirect; otherwise, or
					// when it is absent, the configured redirect is used.
					if (info.relayState.isPresent() && isLocalRedirect(info.relayState.get(), request))
						response.sendRedirect(info.relayState.get());
					else
						response.sendRedirect(_config.getRedirect());
				}
			}
		} catch (MessageDecodingException | org.opensaml.xml.security.SecurityException | ValidationException
				| DecryptionException e) {
			// These failures come from a response that cannot be decoded, verified, validated or
			// decrypted, so they are logged as warnings and answered with 403.
			_logger.warn("error while processing SAML response from IDP", e);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		} catch (Throwable t) {
			_logger.error("internal error while processing SAML response from IDP", t);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Reads the user name from the attributes keyed by local name; the uid entry must exist and
	 * hold exactly one value. Two uid values, for example, give an empty result, which the caller
	 * turns into 403.
	 */
	private Optional<String> extractUserName(Map<String, ServiceProviderProcessor.SAMLResponseAttribute> attributes) {
		if (!attributes.containsKey("uid")) {
			_logger.warn("uid not found in attribute map.");
			return Optional.empty();
		}

		ServiceProviderProcessor.SAMLResponseAttribute att = attributes.get("uid");
		if (att.values.size() != 1) {
			_logger.warn("expected to retrieve a single username: " + att.values);
			return Optional.empty();
		}
		return Optional.of(att.values.asList().get(0));
	}

	/**
	 * Accepts a relative target that has neither a scheme nor an authority, such as a plain path.
	 * An absolute target must use http or https and name a host equal, ignoring case, to the
	 * request's server name or to the configured redirect's host. A target like //host/path has an
	 * authority but no scheme and is rejected, as is any unparseable target.
	 */
	private boolean isLocalRedirect(String target, HttpServletRequest request) {
		try {
			URI uri = new URI(target);
			String scheme = uri.getScheme();
			if (scheme == null && uri.getRawAuthority() == null)
				return true;
			if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
				return false;
			String host = uri.getHost();
			if (host == null)
				return false;
			if (host.equalsIgnoreCase(request.getServerName()))
				return true;
			return host.equalsIgnoreCase(new URI(_config.getRedirect()).getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Looks up the realm by its configured name on every call, so it must be registered with the
	 * provider by the time a response arrives.
	 */
	private StatefulAuthenticationRealm getRealm() {
		AuthenticationRealm realm = _provider.getRealm(_config.getRealm());
		if (null == realm)
			throw new RuntimeException("Could not find realm : " + _config.getRealm());
		if (!(realm instanceof StatefulAuthenticationRealm))
			throw new RuntimeException("Realm is not stateful : " + _config.getRealm());

		return (StatefulAuthenticationRealm) realm;
	}

	private void printInfo(ServiceProviderProcessor.SAMLResponseInfo info) {
		_logger.info("SSO successful with IDP: " + _spConfig.getIdentityProviderEntityId());
		_logger.info(printRequestedAttributes(info));
		_logger.info(printReturnedAttributes(info));
	}

	/**
	 * Builds a two-column table with one row per value for the attributes keyed by local name; the
	 * key appears only on each attribute's first row. A value longer than 43 characters is cut to
	 * 40 plus "...", exactly 43, so it fills the value column.
	 */
	private String printRequestedAttributes(ServiceProviderProcessor.SAMLResponseInfo info) {
		StringBuilder builder = new StringBuilder();
		builder.append('\n');
		builder.append("|------------------------------------------------------------------------------|");
		builder.append('\n');
		builder.append(String.format("| %-30s | %-43s |%n", "name", "value"));
		builder.append("|------------------------------------------------------------------------------|");
		builder.append('\n');

		for (Map.Entry<String, ServiceProviderProcessor.SAMLResponseAttribute> entry : info.attributeByLocalName
				.entrySet()) {
			boolean first = true;
			for (String value : entry.getValue().values) {
				// chop off long values
				if (value.length() > 43) {
					value = value.substring(0, 40) + "...";
				}
				builder.append(String.format("| %-30s | %-43s |%n", first ? entry.getKey() : "", value));
				first = false;
			}
		}

		builder.append("|------------------------------------------------------------------------------|");
		return builder.toString();
	}

	/**
	 * Uses the same layout with three columns for the attributes keyed by full name: oid and
	 * friendly name appear on each attribute's first row, followed by each value, truncated as
	 * above.
	 */
	private String printReturnedAttributes(ServiceProviderProcessor.SAMLResponseInfo info) {
		StringBuilder builder = new StringBuilder();
		builder.append('\n');
		builder.append(
				"|-------------------------------------------------------------------------------------------------------------------------|");
		builder.append('\n');

		builder.append(String.format("| %-40s | %-30s | %-43s |%n", "oid", "friendly name", "value"));
		builder.append(
				"|-------------------------------------------------------------------------------------------------------------------------|");
		builder.append('\n');

		for (ServiceProviderProcessor.SAMLResponseAttribute att : info.attributeByName.values()) {
			boolean first = true;
			for (String value : att.values) {
				// chop off long values
				if (value.length() > 43) {
					value = value.substring(0, 40) + "...";
				}
				builder.append(String.format("| %-40s | %-30s | %-43s |%n", first ? att.oid : "",
						first ? att.friendlyName : "", value));
				first = false;
			}
		}

		builder.append(
				"|-------------------------------------------------------------------------------------------------------------------------|");
		return builder.toString();
	}

}
