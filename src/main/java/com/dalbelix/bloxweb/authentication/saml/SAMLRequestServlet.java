/*
 * Starts SAML sign-on on GET by having the shared processor write an authentication request for
 * the identity provider into the response. An optional RelayState query parameter goes along with
 * that request so the response handler can send the user back there. Failures are logged and
 * answered with 500.
 */
package com.dalbelix.bloxweb.authentication.saml;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.saml.ServiceProviderProcessor;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SAMLRequestServlet initiates a request to the SAML IDP.
 */
public class SAMLRequestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Logger _logger;
	private final ServiceProviderProcessor _processor;

	public SAMLRequestServlet(SAMLConfig config, Logger logger) throws Exception {
		_logger = logger;
		_processor = config.getServiceProviderProcessor();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// A missing RelayState parameter becomes an empty Optional rather than null.
			_processor.processAuthenticationRequest(response, Optional.ofNullable(request.getParameter("RelayState")));
		} catch (Throwable t) {
			_logger.error("internal error while creating SAML request to IDP",
				t);
			response.setStatus(500);
		}
	}

}
