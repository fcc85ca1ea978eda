package com.dalbelix.bloxweb.authentication.saml;

import com.dalbelix.bloxweb.authentication.AuthenticationMechanism;
import com.dalbelix.bloxweb.authentication.AuthenticationRealm;
import com.dalbelix.bloxweb.config.ConfigMap;
import com.dalbelix.bloxweb.internal.Specification;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** 
 * The authentication mechanism stored in an
 * {@link com.dalbelix.bloxweb.authentication.AuthenticationProvider} for
 * SAML V2.0 Web Single Sign On (without Single Logout).  BloxWeb vends a SAML
 * 2.0 realm if you specify an authentication section with this mechanism.
 * The authentication section also needs to refer to a section that uses the
 * {@linkplain com.dalbelix.bloxweb.authentication.saml.SAMLConfig}.  
 * <p> When configured properly BloxWeb can handle requests using SAML 2.0 web
 * SSO by implementing the functionality to:
 * <ul>
 *    <li> authenticate against a SAML 2.0 IDP (Identity Provider) </li>
 *    <li> hosts SAML 2.0 SP (Service Provider) metadata</li>
 * </ul>
 * <p>
 * Depending on the request binding this implementation needs three controllers
 * paths: a request controller, a response controller, and a metadata 
 * controller.
 * <p>
 * <b>Redirect Bindings</b> requires services, controlled in bloxweb.conf, such
 * as:
 * <blockquote><pre>
 * saml_auth      = Section("import_section", source="%match%")
 * saml_request   = Controller("/application/saml/login",   connect_realm="saml", handler="bloxweb.authentication.saml.SAMLRequestServlet")
 * saml_response  = Controller("/application/saml/process", connect_realm="saml", handler="bloxweb.authentication.saml.SAMLResponseServlet")
 * saml_metadata  = Controller("/saml/metadata",            connect_realm="anon", handler="bloxweb.authentication.saml.SAMLMetaServlet")
 * </pre></blockquote>
 *
 * <p> <b>POST Bindings </b> also hosts a POST to the SAMLResponseServlet 
 * For example:
 * <blockquote><pre>
 * saml_request   = Controller("/application/saml/login",   connect_realm="anon", handler="bloxweb.authentication.saml.SAMLRequestServlet")
 * saml_response  = Controller("/application/saml/process", connect_realm="anon", handler="bloxweb.authentication.saml.SAMLResponseServlet")
 * saml_meta      = Controller("/saml/metadata",            connect_realm="anon", handler="bloxweb.authentication.saml.SAMLMetaServlet")
 * </pre></blockquote>
 * <p>
 * To utilize SAML 2.0 WebSSO, when authentication through the SAML IdP succeeds
 * the {@link SAMLResponseServlet} will add a cookie corresponding to the 
 * {@link com.dalbelix.bloxweb.authentication.StatefulAuthenticationRealm}.
 *
 * <p>
 * For POST bindings the {@link SAMLResponseServlet} expects a POST with the
 * form "SAMLResponse". 
 * </p>
 * 
 * <p>
 * The {@link SAMLRequestServlet} handles 'RelayState' as follows:
 * <ul>
 *   <li>
 *     if the request get parameter contains a 'RelayState' then that value
 *     is placed in the outgoing SAML request.
 *   </li>
 *   <li>
 *     when a valid SAML response is recieved,
 *     <ol>
 *       <li> if 'RelayState' was present on the SAML response it should
 *            redirect to that value. </li>
 *       <li> if 'RelayState' was not present on the SAML response it should
 *            redirect to the 'redirect' value configured in bloxweb.conf</li>
 *     </ol>
 *   </li>
 * </ul>
 * 
 * <p>
 * The configuration for the realm, and a corresponding BloxWeb section.  The
 * authentication mechanism was discussed above.   
 * To use SAML authentication we add
 * a 'realms' entries to the 'authentication' section of the bloxweb.conf as
 * follows. (<b> {@linkplain SAMLConfig} </b> describes how to use 
 * those sections.)
 * <p>
 * <blockquote><pre>
 * [main]
 * authentication[] = @import sections/authentication.conf@
 *
 * ; realms describe the required SSO implementations
 * auth_provider = AuthenticationProvider(realms={
 *    'saml':  Mechanism('saml')
 * })
 *
 * SAMLConfig = {
 *    "entity_id_sp": "[local ip]:[port]/client",
 *    "force_authn" : "false",
 *    "keydir" : "etc/[key directory]",
 *    "sso_service" : "[IdP SSO service url]",
 *    "sso_binding" : "HTTP-Redirect",
 *    "entity_id_idp": "%samlIdP%"",
 *    "binding_sp" : "Redirect",
 *    "binding_idp" : "Redirect",
 *    "attribute_map" :  "uid\nmail",
 *    "assertion_consumer_service": "[local ip]:[port]/application/demo/saml",
 *    "alias_sp" : "[sp alias]",
 *    "alias_idp" : "[idp alias]",
 *    "realm" : "saml"
 * }
 *
 * authentication = Section("optional", \
 *	__file__ = "sections/authentication.conf", \
 *	saml     = SAMLConfig
 * );
 * </pre></blockquote>
 *   The realm 'saml' is connected to using
 * <blockquote><pre>
 * saml_request   = Controller("/application/saml/login",   connect_realm="anon", handler="bloxweb.authentication.saml.SAMLRequestServlet")
 * saml_response  = Controller("/application/saml/process", connect_realm="anon", handler="bloxweb.authentication.saml.SAMLResponseServlet")
 * saml_metadata  = Controller("/saml/metadata",            connect_realm="anon", handler="bloxweb.authentication.saml.SAMLMetaServlet")
 * </pre></blockquote>
 *
 * <table>
 *   <tr>
 *     <td> /application/saml/login </td>
 *     <td> Forwards the client to the SAML IdP with login information.  On
 *          success the IdP should then forward back to the 
 *     /application/saml/response endpoint.</td>
 *   </tr>
 *   <tr>
 *     <td> /application/saml/process </td>
 *     <td> Validates the request returned by the IdP and uses the form field
 *     'RelayState' as the forward value, or the configured 'redirect' if it
 *     is absent.</td>
 *   </tr>
 *   <tr>
 *     <td> /saml/metadata </td>
 *     <td> Returns the metadata formated as SAML. </td>
 *   </tr>
 * </table>
 *
 */
public class SAMLMechanism
	implements AuthenticationMechanism
{

	private final ConcurrentMap<String, String> _attributes = 
		new ConcurrentHashMap<String, String>();

	@Override
	public void setAttribute(String key, String value)
	{
		_attributes.put(key, value);
	}

	@Override
	public AuthenticationRealm createRealm(Specification.Realm realm, ConfigMap map)
	{
		return new SAMLRealm(realm.getName(),this);
	}

	@Override
	public String getAttribute(String key)
	{
		return _attributes.get(key);
	}

}
