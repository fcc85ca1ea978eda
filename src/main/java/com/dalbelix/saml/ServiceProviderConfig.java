/*
 * Holds a SAML service provider configuration: entity IDs, endpoint URLs, key material, attribute
 * mapping, flags and message bindings for both the service provider and the identity provider,
 * with no setters of its own. A Builder mutates one private instance through chained setters, and
 * build() hands out a field-by-field copy. Configurations already built are therefore unaffected
 * by later setter calls. ServiceProviderConfig2OpenSAML reads the getters to produce the metadata
 * descriptor and the authentication request.
 */
package com.dalbelix.saml;

import com.google.common.collect.ImmutableMap;

import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Optional;

/**
 * This represents the configuration of a SAML Service Provider.
 * 
 * In order to invoke a remote service with SAML authentication,
 * this object is created using a builder. Once created, it can be
 * transformed in to an OpenSAML EntityDescriptor (the service provider
 * metadata) and an OpenSAML AuthnRequest (the SAML authentication request)
 * object.
 */
public final class ServiceProviderConfig  {
	/*
	 * Service Provider configuration items.
	 */
	private String serviceProviderEntityId = null;
	/**
	 * Unset reference fields stay null, and their getters return null.
	 * createServiceProviderMetadata and createSAMLRequest call toString or getEncoded on several
	 * of them, so the assertion consumer URL, the service provider certificate and the identity
	 * provider service must be set before those methods are used.
	 */
	private URL assertionConsumerService = null;
	private String serviceProviderKeyName = null;
	private Certificate serviceProviderCertificate = null;
	private PrivateKey serviceProviderPrivateKey = null;
	private PublicKey serviceProviderPublicKey = null;
	private String identityProviderEntityId = null;
	private URL identityProviderService = null;
	private Certificate identityProviderCertificate = null;
	/**
	 * Copied into the request's ForceAuthn flag; false unless the builder sets it.
	 */
	private boolean forceAuthentication = false;
        /**
         * Defaults to true; when false, createSAMLRequest omits the NameIDPolicy element entirely.
         */
        private boolean includeNameIDPolicy = true;
	
	/**
	 * Contains the mapping from the SAML 2.0 attribute identifiers (OID's)
	 * to the attribute names.
	 */
	private ImmutableMap<String, String> attributeMap = ImmutableMap.<String, String>of(
			"urn:oid:0.9.2342.19200300.100.1.1", "uid"
			);

	/**
	 * SAML 2.0 service interaction protocols.
	 */
	public static enum SAMLBinding {
		/**
		 * These constant names are what the String setters accept, case-sensitively: "POST" or
		 * "Redirect".
		 */
		POST("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"),
		Redirect("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");

		private final String uri;

		SAMLBinding(String _uri) {
			this.uri = _uri;
		}

		/**
		 * @return the URI defining this protocol in the SAML 2.0 standard.
		 */
		public String getURI() {
			return this.uri;
		}
	}
	
	/**
	 * Defaults used when the builder does not set a binding: POST for the service provider and
	 * Redirect for the identity provider.
	 */
	private SAMLBinding serviceProviderServiceBinding = SAMLBinding.POST;
	private SAMLBinding identityProviderServiceBinding = SAMLBinding.Redirect;

	/**
	 * Builder for a Service Provider configuration.
	 */
	public static class Builder {
		/**
		 * The single instance that every setter mutates; it is never handed out directly, only as
		 * copies from build().
		 */
		final ServiceProviderConfig building = new ServiceProviderConfig();
		
		public Builder setServiceProviderEntityId(String _spEntityId) {
			building.serviceProviderEntityId = _spEntityId;
			return this;
		}
		
		public Builder setAssertionConsumerService(URL _acs) {
			building.assertionConsumerService = _acs;
			return this;
		}
		
		public Builder setServiceProviderKeyName(String _spKeyName) {
			building.serviceProviderKeyName = _spKeyName;
			return this;
		}
		
		public Builder setServiceProviderCertificate(Certificate _spCertificate) {
			building.serviceProviderCertificate = _spCertificate;
			return this;
		}

		public Builder setServiceProviderPrivateKey(PrivateKey _spPrivatKey) {
			building.serviceProviderPrivateKey = _spPrivatKey;
			return this;
		}
				
		public Builder setServiceProviderPublicKey(PublicKey _spPublicKey) {
			building.serviceProviderPublicKey = _spPublicKey;
			return this;
		}
		
		public Builder setIdentityProviderEntityId(String _idpEntityId) {
			building.identityProviderEntityId = _idpEntityId;
			return this;
		}
		
		public Builder setIdentityProviderService(URL _idpService) {
			building.identityProviderService = _idpService;
			return this;
		}
		
		public Builder setIdentityProviderCertificate(Certificate _idpCertificate) {
			building.identityProviderCertificate = _idpCertificate;
			return this;
		}
		
		public Builder setAttributeMap(ImmutableMap<String, String> _attributeMap) {
			building.attributeMap = _attributeMap;
			return this;
		}

		/**
		 * An empty Optional leaves the current map in place. That is the one-entry default unless
		 * an earlier call replaced it.
		 */
		public Builder setAttributeMap(Optional<ImmutableMap<String, String>> _attributeMap) {
			if (_attributeMap.isPresent()) {
				building.attributeMap = _attributeMap.get();
			}
			return this;
		}

		public Builder setServiceProviderServiceBinding(SAMLBinding _binding) {
			building.serviceProviderServiceBinding = _binding;
			return this;
		}

		public Builder setIdentityProviderServiceBinding(SAMLBinding _binding) {
			building.identityProviderServiceBinding = _binding;
			return this;
		}
		
		public Builder setForceAuthentication(boolean _force) {
			building.forceAuthentication = _force;
			return this;
		}

                public Builder setIncludeNameIDPolicy(boolean _includeNameIDPolicy) {
                  building.includeNameIDPolicy = _includeNameIDPolicy;
                  return this;
                }
		
		public Builder setServiceProviderServiceBinding(String _binding) {
			if (null != _binding) {
				// valueOf needs the exact constant name, so "POST" works, but "post" or a URI
				// throws IllegalArgumentException and leaves the binding unchanged. A null
				// argument is ignored and keeps the current value.
				building.serviceProviderServiceBinding = SAMLBinding.valueOf(_binding);
			}
			return this;
		}

		public Builder setIdentityProviderServiceBinding(String _binding) {
			if (null != _binding) {
				building.identityProviderServiceBinding = SAMLBinding.valueOf(_binding);
			}
			return this;
		}
		
		public ServiceProviderConfig build() {
			// Returning a copy lets one builder produce several configurations, since setters
			// called after build() change only later results. The copy is shallow, so
			// certificates, keys, URLs and the map are shared by reference.
			return building.clone();
		}
	}
	
	/**
	 * Private, so instances come only from the Builder or from clone.
	 */
	private ServiceProviderConfig() {
		
	}

	@Override
	public ServiceProviderConfig clone() {
		// Every field is copied by hand, so a new field not added here would keep its default in
		// every built configuration.
		ServiceProviderConfig cloned = new ServiceProviderConfig();
		cloned.serviceProviderEntityId						= serviceProviderEntityId;
		cloned.assertionConsumerService						= assertionConsumerService;
		cloned.serviceProviderKeyName						= serviceProviderKeyName;
		cloned.serviceProviderCertificate					= serviceProviderCertificate;
		cloned.serviceProviderPrivateKey					= serviceProviderPrivateKey;
		cloned.serviceProviderPublicKey						= serviceProviderPublicKey;
		cloned.identityProviderEntityId						= identityProviderEntityId;
		cloned.identityProviderService						= identityProviderService;
		cloned.identityProviderCertificate					= identityProviderCertificate;
                cloned.forceAuthentication                                              = forceAuthentication;
                cloned.includeNameIDPolicy                                              = includeNameIDPolicy;
		cloned.attributeMap									= attributeMap;
		cloned.serviceProviderServiceBinding				= serviceProviderServiceBinding;
		cloned.identityProviderServiceBinding				= identityProviderServiceBinding;
		return cloned;
	}
	
	public String getServiceProviderEntityId() {
		return serviceProviderEntityId;
	}
	
	public URL getAssertionConsumerService() {
		return assertionConsumerService;
	}
	
	public String getServiceProviderKeyName() {
		return serviceProviderKeyName;
	}
	
	public Certificate getServiceProviderCertificate() {
		return serviceProviderCertificate;
	}
	
	public PrivateKey getServiceProviderPrivateKey() {
		return serviceProviderPrivateKey;
	}
	
	public PublicKey getServiceProviderPublicKey() {
		return serviceProviderPublicKey;
	}
	
	public String getIdentityProviderEntityId() {
		return identityProviderEntityId;
	}
	
	public URL getIdentityProviderService() {
		return identityProviderService;
	}
	
	public Certificate getIdentityProviderCertificate() {
		return identityProviderCertificate;
	}
	
	public boolean getForceAuthentication() {
		return forceAuthentication;
	}

        public boolean getIncludeNameIDPolicy() {
          return includeNameIDPolicy;
        }
	
	/**
	 * Entries map attribute identifiers to names. Metadata generation writes each key as a
	 * requested attribute's Name and its value as FriendlyName.
	 */
	public ImmutableMap<String, String> getAttributeMap() {
		return attributeMap;
	}
	
	/**
	 * @return the SAML 2.0 binding used to exchange SAML messages with a service provider.
	 */
	public SAMLBinding getServiceProviderServiceBinding() {
		return serviceProviderServiceBinding;
	}

	/**
	 * @return the SAML 2.0 binding used to exchange SAML messages with an identity provider.
	 */
	public SAMLBinding getIdentityProviderServiceBinding() {
		return identityProviderServiceBinding;
	}
}
