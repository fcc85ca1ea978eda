/*
 * Decodes SAML messages from HTTP POST like its parent decoder, except that the endpoint URI check
 * is overridden with an empty body and so does nothing.
 */
package com.dalbelix.saml;

import org.opensaml.common.binding.SAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPPostSimpleSignDecoder;
import org.opensaml.ws.message.decoder.MessageDecodingException;

public class SimpleHTTPPostDecoder extends HTTPPostSimpleSignDecoder {

  @Override
  protected void checkEndpointURI(SAMLMessageContext samlMessageContext)
      throws org.opensaml.xml.security.SecurityException, MessageDecodingException {
    // The endpoint URI check is skipped.
  }

}
