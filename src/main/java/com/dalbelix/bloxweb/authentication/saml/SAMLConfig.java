package com.dalbelix.bloxweb.authentication.saml;

import com.google.common.collect.ImmutableMap;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.s3lib.DirectoryKeyProvider;
import com.dalbelix.s3lib.KeyProvider;
import com.dalbelix.saml.ServiceProviderConfig;
import com.dalbelix.saml.ServiceProviderProcessor;

import java.util.Map;
import java.util.Optional;

/**
 * Creates the ServiceProviderProcessor from the provided configuration section.
 *
 * <h3>Required Entries</h3>
 *   <ul>
 *     <li> entity_id_sp </li>
 *     <li> entity_id_idp</li>
 *     <li> assertion_consumer_service</li>
 *     <li> sso_service</li>
 *     <li> keydir</li>
 *     <li> alias_sp</li>
 *     <li> alias_idp</li>
 *     <li> realm</li>
 *     <li> redirect</li>
 *   </ul>
 *
 * <h3>Optional Entries</h3>
 *   <ul>
 *     <li> log_level = off [off|info|fine|finest]</li>
 *     <li> binding_sp (service provider binding) [POST|Redirect]</li>
 *     <li> binding_idp (identity provider binding) [POST|Redirect]</li>
 *     <li> force_authn = false [true|false]</li>
 *     <li> include_name_id_policy = true [true|false]</li>
 *     <li> attribute_map (a space separated list of Open ID->SAML pairs) = empty </li>
 *   </ul>
 *
 * <h3>Required Files</h3>
 *   These files are in the directory described by 'keydir'
 *   <ul>
 *     <li> alias_sp.key (the SP's private key)</li>
 *     <li> alias_sp.pem (the SP's certificate)</li>
 *     <li> alias_idp.pem (the IDP's certificate as a .pem file)</li>
 *   </ul>
 * 
 * <h3>See Also</h3>
 * <ul>
 *     <li>{@link com.dalbelix.saml.ServiceProviderConfig}</li>
 * </ul>
 */

public class SAMLConfig
{
	private final ServiceProviderConfig _config;
	private final Section _section;
	private final Logger _logger;
	private final KeyProvider _keyProvider;
	private final ServiceProviderProcessor _processor;

	public SAMLConfig(Section section, Logger log) throws Exception
	{
		_section = section;
		_logger = log;
		_keyProvider = new DirectoryKeyProvider(_section.getFileError("keydir"));
		_config = constructServiceProviderConfig();
		_processor = new ServiceProviderProcessor(_config, log,
			_section.getString("log_level","off"));
	}

	public static SAMLConfig fromConfig(Section section) throws Exception
	{
		return new SAMLConfig(section, SystemDLogger.getLogger("SAML"));
	}

	private ServiceProviderConfig constructServiceProviderConfig()
		throws Exception
	{
		Optional<ImmutableMap<String, String>> attributeMap = Optional.empty();
		String attributeMapString = _section.getString("attribute_map");
		if (null != attributeMapString)
		{
			ImmutableMap.Builder<String, String> builder =
				ImmutableMap.builder();
			String[] split = attributeMapString.trim().split("\\s+");
			for (int i = 0; i < split.length - 1 ; i+=2)
				builder.put(split[i+1], split[i]);
			attributeMap = Optional.of(builder.build());
		}

		String aliasSP = _section.getStringError("alias_sp");
		String aliasIdP = _section.getStringError("alias_idp");
		boolean forceAuthn = _section.getBool("force_authn", false);
		boolean includeNameID = _section.getBool("include_name_id_policy", true);
		return new ServiceProviderConfig.Builder()
			.setServiceProviderEntityId
				(_section.getStringError("entity_id_sp"))
			.setAssertionConsumerService
				(_section.getURLError("assertion_consumer_service"))
			.setServiceProviderKeyName(aliasSP)
			.setServiceProviderCertificate
				(_keyProvider.getCertificate(aliasSP))
			.setServiceProviderPrivateKey
				(_keyProvider.getPrivateKey(aliasSP))
			.setServiceProviderPublicKey(_keyProvider.getPublicKey(aliasSP))

			.setIdentityProviderEntityId
				(_section.getStringError("entity_id_idp"))
			.setIdentityProviderService
				(_section.getURLError("sso_service"))
			.setIdentityProviderCertificate
					(_keyProvider.getCertificate(aliasIdP))
			.setForceAuthentication(forceAuthn)
			.setIncludeNameIDPolicy(includeNameID)

			.setAttributeMap(attributeMap)
			.setServiceProviderServiceBinding
				(_section.getString("binding_sp"))
			.setIdentityProviderServiceBinding
				(_section.getString("binding_idp"))
			.build();
	}

	public ServiceProviderConfig getServiceProviderConfig()
	{
		return _config;
	}

	public ServiceProviderProcessor getServiceProviderProcessor()
	{
		return _processor;
	}

	public Logger getLogger()
	{
		return _logger;
	}

	public String getIdpAlias()
	{
		return _section.getStringError("alias_idp");
	}

	public String getSpAlias()
	{
		return _section.getStringError("alias_sp");
	}

	public String getIdpEntityId()
	{
		return _section.getStringError("entity_id_idp");
	}

	public String getSpEntityId()
	{
		return _section.getStringError("entity_id_sp");
	}

	public KeyProvider getKeyProvider()
	{
		return _keyProvider;
	}

	public ConfigMap getSection()
	{
		return _section;
	}

	public String getRealm()
	{
		return _section.getStringError("realm");
	}

	public String getRedirect()
	{
		return _section.getStringError("redirect");
	}

	public String getAssertionConsumerService()
	{
		return _section.getStringError("assertion_consumer_service");
	}
}
