/*
 * Serves the service provider's SAML metadata on GET by handing the whole response to the shared
 * processor from the SAML configuration. Any failure, including errors, is logged and answered
 * with status 500.
 */
package com.dalbelix.bloxweb.authentication.saml;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.saml.ServiceProviderProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hosts the SAML service provider metadata.
 */
public class SAMLMetaServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private final Logger _logger;
	private final ServiceProviderProcessor _processor;

	public SAMLMetaServlet(SAMLConfig config, Logger logger)
		throws Exception
	{
		_logger = logger;
		_processor = config.getServiceProviderProcessor();
	}

	@Override
	public void doGet(HttpServletRequest request,
		HttpServletResponse response)
		throws IOException
	{
		try
		{
			// The processor writes the metadata document into the response itself; nothing else is
			// written here.
			_processor.processMetadataRequest
				(response);
		}
		catch (Throwable t)
		{
			_logger.error("internal error while attempting to host metadata", t);
			response.setStatus(500);
		}
	}

}
