package com.dalbelix.saml;

import java.security.cert.CertificateEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.LocalizedString;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyName;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;

/**
 * Transformations from a SAML Service Provider specification to OpenSAML
 * objects.
 */
public class ServiceProviderConfig2OpenSAML {
	/**
	 * Takes the Service Provider configuration and transforms it in to a set of
	 * OpenSAML objects which represent the Service Provider metadata. In this
	 * case that is SAML entity & role descriptors, and related elements.
	 * 
	 * @param serviceProviderConfig
	 *            the service provider configuration
	 * 
	 * @return the constructed entity descriptor which contains all of the
	 *         service provider metadata
	 */
	public static EntityDescriptor createServiceProviderMetadata(final ServiceProviderConfig serviceProviderConfig)
			throws CertificateEncodingException {

		/**
		 * Here is where we set the Service Provider key name and certificate
		 * in the key descriptor.
		 */
		final KeyName keyName = OpenSAMLObjectBuilder.buildKeyName();
		keyName.setValue(serviceProviderConfig.getServiceProviderKeyName());
		final X509Certificate cert = OpenSAMLObjectBuilder.buildX509Certificate();
		// The certificate's encoded bytes are stored Base64-encoded. A null certificate throws
		// NullPointerException. CertificateEncodingException from getEncoded propagates to the
		// caller.
		cert.setValue(Base64.encodeBase64String(serviceProviderConfig.getServiceProviderCertificate()
				.getEncoded()));
		final X509Data data = OpenSAMLObjectBuilder.buildX509Data();
		data.getX509Certificates().add(cert);
		final KeyInfo keyInfo = OpenSAMLObjectBuilder.buildKeyInfo();
		keyInfo.getKeyNames().add(keyName);
		keyInfo.getX509Datas().add(data);
		final KeyDescriptor keyDescriptor = OpenSAMLObjectBuilder.buildKeyDescriptor();
		keyDescriptor.setKeyInfo(keyInfo);

		/**
		 * Configure the Assertion Consumer Service endpoint as specified in the
		 * input configuration.
		 */
		final AssertionConsumerService assertionConsumerService = OpenSAMLObjectBuilder
				.buildAssertionConsumerService();
		// This is the single, default endpoint. Its location and binding must equal the
		// AssertionConsumerServiceURL and ProtocolBinding that createSAMLRequest sends.
		assertionConsumerService.setIndex(0);
		assertionConsumerService.setIsDefault(true);
		assertionConsumerService.setLocation(serviceProviderConfig.getAssertionConsumerService().toString());
		assertionConsumerService.setBinding(serviceProviderConfig.getServiceProviderServiceBinding().getURI());

		final ServiceName name = OpenSAMLObjectBuilder.buildServiceName();
		name.setName(new LocalizedString("Service Attributes", "en"));

		/**
		 * Here is where we set the attributes that the Service Provider wants
		 * the Identity Provider to send back as part of the SAML 2.0 Response.
		 * The attributes (i.e. attribute values) map to the attributes in
		 * user repositories that the Identity Provider has, as described in
		 * the attribute map.
		 */
		final AttributeConsumingService spAttributeConsumingService = OpenSAMLObjectBuilder
				.buildAttributeConsumingService();
		// createSAMLRequest asks for attribute consuming service index 0, so this index and that
		// one must change together.
		spAttributeConsumingService.setIndex(0);
		spAttributeConsumingService.setIsDefault(true);
		spAttributeConsumingService.getNames().add(name);

		// Each entry becomes one required attribute, in map order. The key is written as
		// Name and the value as FriendlyName. An empty map yields a service with no requested
		// attributes.
		Iterator<Map.Entry<String, String>> it = serviceProviderConfig.getAttributeMap().entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			RequestedAttribute spRequestedAttribute = OpenSAMLObjectBuilder.buildRequestedAttribute();
			spRequestedAttribute.setIsRequired(true);
			spRequestedAttribute.setFriendlyName(entry.getValue());
			spRequestedAttribute.setName(entry.getKey());
			spAttributeConsumingService.getRequestAttributes().add(spRequestedAttribute);
		}

		/**
		 * Here we configure the Service Provider with the necessary protocol
		 * information, key descriptors and location details related to the
		 * incoming SAML requests and outgoing responses.
		 */
		final SPSSODescriptor serviceProviderSPSSODescriptor = OpenSAMLObjectBuilder.buildSPSSODescriptor();
		serviceProviderSPSSODescriptor.setAuthnRequestsSigned(true);
		serviceProviderSPSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
		serviceProviderSPSSODescriptor.getKeyDescriptors().add(keyDescriptor);
		serviceProviderSPSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);
		serviceProviderSPSSODescriptor.getAttributeConsumingServices().add(spAttributeConsumingService);
		
		/**
		 * Finally the descriptor (roles), and ID are combined to create the SP
		 * metadata descriptor.
		 */
		final EntityDescriptor serviceProviderEntityDescriptor = OpenSAMLObjectBuilder.buildEntityDescriptor();
		// The same entity ID is sent as Issuer and as NameIDPolicy SPNameQualifier in
		// createSAMLRequest, so both must agree.
		serviceProviderEntityDescriptor.setEntityID(serviceProviderConfig.getServiceProviderEntityId());
		serviceProviderEntityDescriptor.getRoleDescriptors().add(serviceProviderSPSSODescriptor);
		
		return serviceProviderEntityDescriptor;
	}
	
	/**
	 * This method provides a way to create a SAML request object which contains
	 * all of the information necessary to formulate a redirect to an Identity
	 * Provider for a user to login.
	 * 
	 * @param serviceProviderConfig
	 *            The client instance's SP configuration
	 * 
	 * @return An OpenSAML AuthnRequest object
	 */
	public static AuthnRequest createSAMLRequest(final ServiceProviderConfig serviceProviderConfig) {
		final Issuer requestIssuer = OpenSAMLObjectBuilder.buildIssuer();
		requestIssuer.setValue(serviceProviderConfig.getServiceProviderEntityId());
		AuthnRequest spSAMLRequest = OpenSAMLObjectBuilder.buildAuthnRequest();
		// XML ID values may not start with a digit, and a UUID string can. The underscore prefix
		// keeps every ID valid. Each call produces a new ID and issue instant.
		spSAMLRequest.setID("_" + UUID.randomUUID().toString());
		spSAMLRequest.setVersion(SAMLVersion.VERSION_20);
		// UTC keeps the timestamp independent of the server's time zone.
		spSAMLRequest.setIssueInstant(DateTime.now(DateTimeZone.UTC));

		// The Destination is the identity provider service URL. It must be set, or this throws
		// NullPointerException.
		spSAMLRequest.setDestination(serviceProviderConfig.getIdentityProviderService().toString());

		/**
		 * A flag which indicates to the Identity Provider that the user really
		 * wants to login rather than simply SSO through to the Service Provider
		 * (i.e. whether the session on the Identity Provider should be reused
		 * or not).
		 */
		spSAMLRequest.setForceAuthn(serviceProviderConfig.getForceAuthentication());
		/**
		 * A flag which indicates to the Identity Provider that it should not
		 * request user interaction (i.e. attempt to SSO through to the service
		 * provider enabling the service to run in the background).
		 */
		spSAMLRequest.setIsPassive(false);
		// Asks the identity provider to answer with the service provider's binding, the same one
		// the metadata advertises for the assertion consumer service.
		spSAMLRequest.setProtocolBinding(serviceProviderConfig.getServiceProviderServiceBinding().getURI());
		spSAMLRequest.setAssertionConsumerServiceURL(serviceProviderConfig.getAssertionConsumerService().toString());
		spSAMLRequest.setIssuer(requestIssuer);
		/**
		 * Here we ask the Identity Provider for the attributes (as a list of
		 * attribute value elements) associated with the user that the Service
		 * Provider wants as part of the authentication response. The
		 * corresponding configuration on the Identity Provider side defines the
		 * mapping to the attributes in the attribute repository.
		 */
		spSAMLRequest.setAttributeConsumingServiceIndex(0);

                // When the flag is false, no NameIDPolicy element is sent at all.
                if (serviceProviderConfig.getIncludeNameIDPolicy()) {
                  final NameIDPolicy idPolicy = OpenSAMLObjectBuilder.buildNameIDPolicy();
                  // Asks for a transient identifier qualified by this service provider's entity
                  // ID, and allows the identity provider to create one.
                  idPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
                  idPolicy.setSPNameQualifier(serviceProviderConfig.getServiceProviderEntityId());
                  idPolicy.setAllowCreate(true);

                  spSAMLRequest.setNameIDPolicy(idPolicy);
                }

		return spSAMLRequest;
	}
}
