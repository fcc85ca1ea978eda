/*
 * Implements the service-provider side of SAML 2.0 web sign-on with OpenSAML. It serves SP
 * metadata, sends signed authentication requests to the identity provider over the configured POST
 * or Redirect binding, and decodes, validates and unpacks the identity provider's response. Each
 * outgoing AuthnRequest is held in a bounded, time-limited cache under its ID. A response is only
 * accepted if its InResponseTo removes a matching entry, so processAuthenticationRequest must come
 * before processAuthenticationResponse. Accepted attributes are collected into maps by SAML name
 * and by configured local name, and logging of marshalled XML is gated by the LogLevel parsed in
 * the constructor.
 */
package com.dalbelix.saml;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.dalbelix.common.logging.Logger;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPPostSimpleSignDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.BasicCredential;
import org.opensaml.xml.security.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.opensaml.xml.validation.ValidatorSuite;

public final class ServiceProviderProcessor {

  private final ServiceProviderConfig config;
  private final Logger logger;
  /**
   * Parsed once from the constructor's string and consulted before every XML log call.
   */
  public final LogLevel level;
  /**
   * Created lazily by getEngine and shared by every POST-binding send, so it is only read or set
   * through that synchronized method.
   */
  private VelocityEngine engine = null;
  /**
   * Holds sent AuthnRequests by ID until a response claims them. It keeps at most 100 entries, and
   * an entry left untouched for 10 minutes is dropped, after which lookupRequest rejects its
   * response.
   */
  private final Cache<String, AuthnRequest> cache = CacheBuilder.newBuilder()
      .maximumSize(100)
      .expireAfterAccess(10, TimeUnit.MINUTES)
      .build();

  public ServiceProviderProcessor(ServiceProviderConfig config, Logger logger, String logLevel) {
    this.config = config;
    this.logger = logger;
    LogLevel logLevelEnum = null;

    // valueOf is case-sensitive and the constants are lower case, so "debug" parses but "DEBUG"
    // does not; an unknown or null string lands in the catch and gives off.
    try {
      logLevelEnum = LogLevel.valueOf(logLevel);
    } catch (Exception e) {
      logger.warn("Invalid log_level '" + logLevel + "'. Falling back to 'off'.");
      logLevelEnum = LogLevel.off;
    }

    level = logLevelEnum;
  }

  public enum LogLevel {
    off,
    info,
    message,
    debug;

    /**
     * Tells whether the configured level (this) includes the requested one, in the order off <
     * info < message < debug. For example debug.atLeast(message) is true, info.atLeast(message) is
     * false, and every level passes atLeast(off).
     */
    boolean atLeast(LogLevel level) {
      return level == off || level == this
          || (level == message && this == debug)
          || (level == info && this == message)
          || (level == info && this == debug);
    }
  }

  /**
   * Write the service provider metadata as XML to the response.
   */
  public void processMetadataRequest(HttpServletResponse httpServletResponse)
      throws IOException, CertificateEncodingException, MarshallingException, TransformerException {
    EntityDescriptor md = createMetadata();
    if (level.atLeast(LogLevel.message)) {
      info("SAML generated metadata", md);
    }

    //write a metadata response
    httpServletResponse.setContentType("text/xml");
    httpServletResponse.setHeader("Pragma", "no-cache");
    // This replaces the content type set just above, adding the UTF-8 charset that the writer then
    // uses.
    httpServletResponse.setContentType("text/xml; charset=utf-8");
    httpServletResponse.getWriter().print(OpenSAMLIO.toXML(md));
  }

  EntityDescriptor createMetadata() throws CertificateEncodingException {
    return ServiceProviderConfig2OpenSAML.createServiceProviderMetadata(config);
  }

  /**
   * Create the HTML response for the user's browser to send a SAML authentication request message
   * to the Identity Provider.
   */
  public void processAuthenticationRequest(HttpServletResponse httpServletResponse, Optional<String> relayState)
      throws MessageEncodingException {
    // The ID of this request is what the later response must echo, both in its InResponseTo and in
    // the subject confirmation data.
    AuthnRequest authnRequest = ServiceProviderConfig2OpenSAML.createSAMLRequest(config);

    if (level.atLeast(LogLevel.message)) {
      info("SAML Request Message", authnRequest);
    }

    // create context
    Endpoint ssoEndpoint = OpenSAMLObjectBuilder.buildEndpoint();
    // The encoder sends to the endpoint's location, taken here from the request's own Destination;
    // the response location names the ACS URL where the IdP should reply.
    ssoEndpoint.setLocation(authnRequest.getDestination());
    ssoEndpoint.setResponseLocation(config.getAssertionConsumerService().toString());

    BasicSAMLMessageContext samlMessageContext = new BasicSAMLMessageContext();
    // The false argument is the adapter's secure-transport flag.
    samlMessageContext.setOutboundMessageTransport(new HttpServletResponseAdapter(httpServletResponse, false));
    samlMessageContext.setOutboundSAMLMessage(authnRequest);
    samlMessageContext.setPeerEntityEndpoint(ssoEndpoint);
    // The SP key pair signs the outgoing request.
    samlMessageContext.setOutboundSAMLMessageSigningCredential(SecurityHelper.getSimpleCredential(
        config.getServiceProviderPublicKey(),
        config.getServiceProviderPrivateKey()));
    // Relay state is only set when the caller supplies one; it returns with the response, and
    // processAuthenticationResponse hands it back.
    if (relayState.isPresent()) {
      samlMessageContext.setRelayState(relayState.get());
    }

    // send message to IDP
    switch (config.getIdentityProviderServiceBinding()) {
      case POST:
        HTTPPostEncoder encoder = new HTTPPostEncoder(getEngine(), "/templates/saml2-post-binding.vm");
        encoder.encode(samlMessageContext);
        break;
      case Redirect:
        HTTPRedirectDeflateEncoder redirectEncoder = new HTTPRedirectDeflateEncoder();
        redirectEncoder.encode(samlMessageContext);
        break;
      default:
        // not implemented
        break;
    }

    //cache request so we can verify inResponseTo in response (lookupRequest)
    cache.put(authnRequest.getID(), authnRequest);
  }

  /**
   * Builds a single engine on first use. Being synchronized, two concurrent first calls cannot
   * both create one. Templates resolve through the classpath loader, matching the path the POST
   * encoder is given.
   */
  private synchronized VelocityEngine getEngine() {
    if (engine == null) {
      engine = new VelocityEngine();
      engine.setProperty("input.encoding", "UTF-8");
      engine.setProperty("output.encoding", "UTF-8");
      engine.setProperty("resource.loader", "classpath");
      engine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource" +
          ".loader.ClasspathResourceLoader");
      // init comes last because the engine reads the properties set above when it initializes.
      engine.init();
    }
    return engine;
  }

  /**
   * Process the HTTP request after the user authenticates. Extract the SAML assertion and its
   * attributes.
   */
  public SAMLResponseInfo processAuthenticationResponse(HttpServletRequest httpServletRequest)
      throws MessageDecodingException, org.opensaml.xml.security.SecurityException, ValidationException,
      DecryptionException {
    // decode HTTPRequest
    BasicSAMLMessageContext samlMessageContext = new BasicSAMLMessageContext();
    samlMessageContext.setInboundMessageTransport(new HttpServletRequestAdapter(httpServletRequest));

    // The decoder is chosen by the SP's own binding, not the IdP's; it fills the context's inbound
    // message and relay state from the request.
    switch (config.getServiceProviderServiceBinding()) {
      case POST:
        // The subclass decodes like its parent but does not run the endpoint URI check.
        HTTPPostSimpleSignDecoder simpleSignDecoder = new SimpleHTTPPostDecoder();
        simpleSignDecoder.decode(samlMessageContext);
        break;
      case Redirect:
        HTTPRedirectDeflateDecoder redirectDecoder = new HTTPRedirectDeflateDecoder();
        redirectDecoder.decode(samlMessageContext);
        break;
      default:
        // not implemented
        break;
    }

    // The inbound message must be a SAML Response; any other message type fails this cast with
    // ClassCastException.
    Response samlResponse = (Response) samlMessageContext.getInboundSAMLMessage();

    // Declared outside the try so the finally block can log the assertion once extraction has
    // produced one.
    Assertion assertion = null;
    // Order matters here. The request is looked up and removed from the cache first, so an unknown
    // or replayed InResponseTo fails before any decryption. Status is checked before an assertion
    // is extracted, and validation needs both the request ID and the assertion.
    try {
      // verify inResponseTo
      AuthnRequest authnRequest = lookupRequest(samlResponse);

      // validate response and extract assertion
      samlResponse = validateStatus(samlResponse);
      assertion = extractAssertion(samlResponse);
      validate(samlResponse, authnRequest, assertion);

      // Maps a SAML attribute name to a local name; names missing from it appear only in
      // attributeByName.
      Map<String, String> attributeMap = config.getAttributeMap();
      ImmutableMap.Builder<String, SAMLResponseAttribute> attributeByNameBuilder = ImmutableMap.builder();
      ImmutableMap.Builder<String, SAMLResponseAttribute> attributeByLocalNameBuilder = ImmutableMap.builder();
      for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
        for (org.opensaml.saml2.core.Attribute samlAttribute : attributeStatement.getAttributes()) {
          // A set, so duplicate values collapse into one, and an attribute without values yields
          // an empty set.
          ImmutableSet.Builder<String> valuesBuilder = ImmutableSet.builder();
          for (XMLObject value : samlAttribute.getAttributeValues()) {
            // String and any-typed values contribute their text, with null text stored as an empty
            // string; other types fall back to toString().
            if (value instanceof XSString) {
              String stringValue = ((XSString) value).getValue();
              valuesBuilder.add(stringValue == null ? "" : stringValue);
            } else if (value instanceof XSAny) {
              String strVal = ((XSAny) value).getTextContent();
              valuesBuilder.add(strVal == null ? "" : strVal);
            } else {
              logger.warn("Unsupported attribute value type detected, using default serialization: " +
                  value.getClass());
              valuesBuilder.add(value.toString());
            }
          }
          String name = samlAttribute.getName();
          SAMLResponseAttribute responseAttribute = new SAMLResponseAttribute(
              name,
              samlAttribute.getFriendlyName(),
              valuesBuilder.build());
          // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys. An
          // attribute name repeated across statements, or two names mapped to one local name,
          // therefore makes the whole call fail.
          attributeByNameBuilder.put(name, responseAttribute);
          if (attributeMap.containsKey(name)) {
            attributeByLocalNameBuilder.put(attributeMap.get(name), responseAttribute);
          }
        }
      }

      // Relay state is empty when the request carried none.
      return new SAMLResponseInfo(
          attributeByNameBuilder.build(),
          attributeByLocalNameBuilder.build(),
          Optional.ofNullable(samlMessageContext.getRelayState()),
          assertion);
    } finally {
      // log the message and assertion received for debugging.
      if (level.atLeast(LogLevel.message)) {
        // Runs whether processing succeeded or threw, so a rejected response is still logged at
        // message level.
        info("SAML Response Message", samlResponse);
      }
      // The decrypted assertion needs debug level and is logged only if extraction got that far.
      if (level.atLeast(LogLevel.debug) && assertion != null) {
        info("SAML Decrypted Assertion", assertion);
      }
    }
  }

  /**
   * Result of a validated response: attributes keyed by SAML name and by configured local name,
   * the relay state, and the assertion the attributes came from.
   */
  public static class SAMLResponseInfo {
    public final ImmutableMap<String, SAMLResponseAttribute> attributeByName;
    public final ImmutableMap<String, SAMLResponseAttribute> attributeByLocalName;
    public final Optional<String> relayState;
    public final Assertion assertion;

    SAMLResponseInfo(
        ImmutableMap<String, SAMLResponseAttribute> attributeByName,
        ImmutableMap<String, SAMLResponseAttribute> attributeByLocalName,
        Optional<String> relayState,
        Assertion assertion) {
      this.attributeByName = attributeByName;
      this.attributeByLocalName = attributeByLocalName;
      this.relayState = relayState;
      this.assertion = assertion;
    }
  }

  /**
   * One SAML attribute; oid holds the attribute's Name exactly as sent.
   */
  public static class SAMLResponseAttribute {
    public final String oid;
    public final String friendlyName;
    public final ImmutableSet<String> values;

    public SAMLResponseAttribute(String oid, String friendlyName, ImmutableSet<String> values) {
      this.oid = oid;
      this.friendlyName = friendlyName;
      this.values = values;
    }
  }

  //
  // Private Helper Methods
  //

  /**
   * Returns a string summarizing the result of a status object. This helper method helps avoid
   * null pointer exceptions when creating log messages and exceptions.
   */
  private String getStatusErrorMessage(Status status) {
    // Example: status message "Denied" with code value "X" gives "SAML Response has invalid
    // status: Denied(X)"; a null status returns only this prefix.
    StringBuffer errorString = new StringBuffer("SAML Response has invalid status");
    if (null == status) {
      return errorString.toString();
    }

    if (null != status.getStatusMessage()) {
      errorString.append(": ");
      errorString.append(status.getStatusMessage().getMessage());
    }

    if (null != status.getStatusCode()) {
      errorString.append("(");
      errorString.append(status.getStatusCode().getValue());
      errorString.append(")");
    }

    // The detail is only appended when it still has a DOM to pretty-print.
    if (null != status.getStatusDetail()  && null != status.getStatusDetail().getDOM()) {
      errorString.append(". Detail: ");
      errorString.append(XMLHelper.prettyPrintXML(status.getStatusDetail().getDOM()));
    }

    return errorString.toString();
  }

  private AuthnRequest lookupRequest(Response samlResponse) throws ValidationException {
    // remove, not get, lets each request be answered by one response only; an evicted or
    // never-sent ID yields null here.
    AuthnRequest authnRequest = cache.asMap().remove(samlResponse.getInResponseTo());
    if (null == authnRequest) {
      throw new ValidationException(
          "SAML InResponseTo refers to authentication request that does not exist or expired.");
    }
    return authnRequest;
  }

  private Response validateStatus(Response samlResponse) throws ValidationException {
    // Success means a status with a status code equal to the SAML success URI; a missing status or
    // code, or any other value, is rejected with the summary from getStatusErrorMessage.
    if (null == samlResponse.getStatus()
        || null == samlResponse.getStatus().getStatusCode()
        || !StatusCode.SUCCESS_URI.equals(samlResponse.getStatus().getStatusCode().getValue())) {
      throw new ValidationException(getStatusErrorMessage(samlResponse.getStatus()));
    }

    return samlResponse;
  }

  private Assertion extractAssertion(Response samlResponse) throws ValidationException,
      DecryptionException {
    // Decrypt the assertion if necessary.
    if (!samlResponse.getEncryptedAssertions().isEmpty()) {
      // An encrypted assertion takes precedence over a plain one, and only the first entry of
      // either list is used.
      EncryptedAssertion encryptedAssertion = samlResponse.getEncryptedAssertions().get(0);
      // The SP key pair decrypts. The key-encryption key comes from the SP credential and the
      // encrypted key from inline EncryptedKey elements, and no data-encryption key resolver is
      // given.
      BasicCredential spCredential = SecurityHelper.getSimpleCredential(config.getServiceProviderPublicKey(),
          config.getServiceProviderPrivateKey());
      KeyInfoCredentialResolver spCredResolver = new StaticKeyInfoCredentialResolver(spCredential);
      Decrypter decrypter  = new Decrypter(null, spCredResolver, new InlineEncryptedKeyResolver());
      // Places the decrypted assertion at the root of a new DOM document instead of inside the
      // response's document.
      decrypter.setRootInNewDocument(true);

      return decrypter.decrypt(encryptedAssertion);
    }

    // If there isn't an encrypted assertion, then there should be an assertion.
    if (!samlResponse.getAssertions().isEmpty()) {
      return samlResponse.getAssertions().get(0);
    }

    throw new ValidationException("IDP SAML Response does not contain an assertion");
  }

  /**
   * Throws ValidationException at the first failed check. The order runs: signature profile,
   * signature against the IdP certificate's public key, schema and spec validators on the
   * response, then destination, issuer, AuthnStatement, bearer confirmation, time window and
   * audience.
   */
  private void validate(Response samlResponse, AuthnRequest authnRequest, Assertion assertion)
      throws ValidationException {
    // verify signature on the assertion
    Signature signature = assertion.getSignature();
    // The signature must be on the assertion itself; a signature on the enclosing response is not
    // consulted here.
    if (signature == null) {
      throw new ValidationException("SAML Response has unsigned assertions, which is not acceptable.");
    }
    SAMLSignatureProfileValidator signatureProfileValidator = new SAMLSignatureProfileValidator();
    // Checks the signature's form against the SAML signature profile; the cryptographic check
    // follows below.
    signatureProfileValidator.validate(signature);

    // validate signature
    BasicCredential credential = new BasicCredential();
    credential.setPublicKey(config.getIdentityProviderCertificate().getPublicKey());

    SignatureValidator signatureValidator = new SignatureValidator(credential);
    signatureValidator.validate(signature);

    ValidatorSuite metadataSchemaValidators = Configuration.getValidatorSuite("saml2-core-schema-validator");
    metadataSchemaValidators.validate(samlResponse);

    ValidatorSuite metadataValidators = Configuration.getValidatorSuite("saml2-core-spec-validator");
    metadataValidators.validate(samlResponse);

    // verify destination
    if ((samlResponse.getDestination() != null) && (!config.getAssertionConsumerService().toString().equals(samlResponse.getDestination()))) {
      // Reached only when a Destination is present and differs from the ACS URL string; an absent
      // Destination passes.
      throw new ValidationException("SAML Response has invalid destination: "
          + samlResponse.getDestination());
    }

    // verify issuer
    if (!config.getIdentityProviderEntityId().equals(assertion.getIssuer().getValue())) {
      // The issuer compared is the assertion's, not the response's.
      throw new ValidationException("SAML Response has invalid issuer: "
          + assertion.getIssuer().getValue());
    }

    // verify at least one AuthnStatement is present
    if (assertion.getAuthnStatements().isEmpty()) {
      throw new ValidationException("SAML Response assertion must have at least one " +
          "AuthnStatement.");
    }

    // verify there is at least one confirmation for bearer method that is a match
    boolean hasValidConfirmation = false;
    // Only bearer confirmations count, and the first one passing every test ends the search.
    for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
      if (!SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod())) {
        continue;
      }

      SubjectConfirmationData confirmationData = confirmation.getSubjectConfirmationData();
      // A confirmation lacking Recipient, NotOnOrAfter or InResponseTo is skipped, as is one
      // carrying NotBefore. The rest must quote this request's ID, name the ACS URL as recipient,
      // and not yet be expired.
      if ((null != confirmationData.getRecipient()) &&
          (null != confirmationData.getNotOnOrAfter()) &&
          (null != confirmationData.getInResponseTo())) {

        if (confirmationData.getNotBefore() != null) {
          continue;
        }

        if (!authnRequest.getID().equals(confirmationData.getInResponseTo())) {
          continue;
        }

        String acs = config.getAssertionConsumerService().toString();
        if (!acs.equals(confirmationData.getRecipient())) {
          continue;
        }

        if (confirmationData.getNotOnOrAfter().isBeforeNow()) {
          continue;
        }

        // if it gets here, it's a match
        hasValidConfirmation = true;
        break;
      }
    }

    if (!hasValidConfirmation) {
      throw new ValidationException("SAML Response assertion does not have a valid " +
          "SubjectConfirmation.");
    }

    // verify all conditions in Condition element

    Conditions conditions = assertion.getConditions();
    if (null == conditions) {
      throw new ValidationException("SAML Response conditions is invalid.");
    }

    // verify timeliness
    if ((null != conditions.getNotBefore() && conditions.getNotBefore().isAfterNow()) ||
        (null != conditions.getNotOnOrAfter() && conditions.getNotOnOrAfter().isBeforeNow())) {
      // Either bound may be absent, but a present NotBefore must not lie in the future and a
      // present NotOnOrAfter must not lie in the past.
      throw new ValidationException("SAML Response conditions is invalid.");
    }

    // verify audience restriction
    boolean hasValidAudience = false;
    // Passes if any Audience in any AudienceRestriction equals the SP entity ID; with no
    // restrictions at all the flag stays false and validation fails.
    for (AudienceRestriction audienceRestriction : conditions.getAudienceRestrictions()) {
      for (Audience audience : audienceRestriction.getAudiences()) {
        if (config.getServiceProviderEntityId().equals(audience.getAudienceURI())) {
          hasValidAudience = true;
          break;
        }
      }
      if (hasValidAudience) {
        break;
      }
    }
    if (!hasValidAudience) {
      throw new ValidationException("SAML Response assertion does not have a valid Audience.");
    }
  }

  /**
   * Marshalling failures are swallowed so that logging cannot abort a request or response; the
   * message is simply not logged.
   */
  private void info(String header, XMLObject xml) {
    try {
      logger.info(header + ":\n" +
          XMLHelper.prettyPrintXML(OpenSAMLIO.marshall(xml)));
    } catch (MarshallingException e) {
      //do nothing
    }
  }
}
