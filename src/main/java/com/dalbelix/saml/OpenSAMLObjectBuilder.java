/*
 * Creates empty OpenSAML objects for SAML 2.0 requests, metadata and XML signature key info. Each
 * is made by looking up the builder for the element's default name in one shared builder factory.
 * The static initializer bootstraps OpenSAML's default configuration before the factory field is
 * read, so every build method depends on that step having run when the class loaded. Callers then
 * fill in and assemble the returned objects.
 */
package com.dalbelix.saml;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameIDPolicy;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.AttributeConsumingService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.RequestedAttribute;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.ServiceName;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.KeyName;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;

public class OpenSAMLObjectBuilder {
	static {
		// Static initializers run in textual order, so bootstrapping here happens before factory
		// is assigned below, and the factory then holds the builders that the bootstrap registers.
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException cex) {
			cex.printStackTrace();
		}
	}

	/**
	 * Shared by every build method; each call asks it for the builder of one element name.
	 */
	public final static XMLObjectBuilderFactory factory = Configuration.getBuilderFactory();

	public final static AuthnRequest buildAuthnRequest() {
		// getBuilder returns a general XML object builder, so it is cast to the SAML builder type,
		// whose no-argument buildObject creates the element under its default name.
		SAMLObjectBuilder<AuthnRequest> builder = (SAMLObjectBuilder<AuthnRequest>) factory
				.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static Issuer buildIssuer() {
		SAMLObjectBuilder<Issuer> builder = (SAMLObjectBuilder<Issuer>) factory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static NameIDPolicy buildNameIDPolicy() {
		SAMLObjectBuilder<NameIDPolicy> builder = (SAMLObjectBuilder<NameIDPolicy>) factory
				.getBuilder(NameIDPolicy.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static EntityDescriptor buildEntityDescriptor() {
		SAMLObjectBuilder<EntityDescriptor> builder = (SAMLObjectBuilder<EntityDescriptor>) factory
				.getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	/**
	 * The returned descriptor is empty; createServiceProviderMetadata adds the protocol, key
	 * descriptor, assertion consumer service and attribute consuming service to it.
	 */
	public final static SPSSODescriptor buildSPSSODescriptor() {
		SAMLObjectBuilder<SPSSODescriptor> builder = (SAMLObjectBuilder<SPSSODescriptor>) factory
				.getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static KeyDescriptor buildKeyDescriptor() {
		SAMLObjectBuilder<KeyDescriptor> builder = (SAMLObjectBuilder<KeyDescriptor>) factory
				.getBuilder(KeyDescriptor.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	/**
	 * Used for the metadata's assertion consumer endpoint, whose index, default flag, location and
	 * binding are set by the caller.
	 */
	public final static AssertionConsumerService buildAssertionConsumerService() {
		SAMLObjectBuilder<AssertionConsumerService> builder = (SAMLObjectBuilder<AssertionConsumerService>) factory
				.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static ServiceName buildServiceName() {
		SAMLObjectBuilder<ServiceName> builder = (SAMLObjectBuilder<ServiceName>) factory
				.getBuilder(ServiceName.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static AttributeConsumingService buildAttributeConsumingService() {
		SAMLObjectBuilder<AttributeConsumingService> builder = (SAMLObjectBuilder<AttributeConsumingService>) factory
				.getBuilder(AttributeConsumingService.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	/**
	 * Called once per attribute map entry by createServiceProviderMetadata, and each call yields a
	 * separate object that is added to the consuming service.
	 */
	public final static RequestedAttribute buildRequestedAttribute() {
		SAMLObjectBuilder<RequestedAttribute> builder = (SAMLObjectBuilder<RequestedAttribute>) factory
				.getBuilder(RequestedAttribute.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static Endpoint buildEndpoint() {
		SAMLObjectBuilder<Endpoint> builder = (SAMLObjectBuilder<Endpoint>) factory
				.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
		return builder.buildObject();
	}

	public final static KeyInfo buildKeyInfo() {
		// The signature-side builders are used without the SAML builder cast, so the element name
		// is passed to buildObject explicitly and the result is cast to the concrete type.
		return (KeyInfo) factory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME).buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
	}

	public final static KeyName buildKeyName() {
		return (KeyName) factory.getBuilder(KeyName.DEFAULT_ELEMENT_NAME).buildObject(KeyName.DEFAULT_ELEMENT_NAME);
	}

	public final static X509Certificate buildX509Certificate() {
		return (X509Certificate) factory.getBuilder(X509Certificate.DEFAULT_ELEMENT_NAME).buildObject(X509Certificate.DEFAULT_ELEMENT_NAME);
	}

	public final static X509Data buildX509Data() {
		return (X509Data) factory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME).buildObject(X509Data.DEFAULT_ELEMENT_NAME);
	}

}
