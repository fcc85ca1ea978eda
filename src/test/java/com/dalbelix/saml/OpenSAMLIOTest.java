/*
 * Builds an AuthnRequest with a fixed ID, instant, destination, consumer URL and issuer, then
 * writes it with OpenSAMLIO. The XML is parsed back with a namespace-aware parser and
 * unmarshalled. Every field must survive, and writing the result again must give identical XML.
 */
package com.dalbelix.saml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.w3c.dom.Element;

/**
 * The AuthnRequest sent to the IdP is written by OpenSAMLIO: its XML must read back as the same
 * request.
 */
public class OpenSAMLIOTest {
	@Test
	public void authnRequestRoundTrips() throws Exception {
		AuthnRequest request = OpenSAMLObjectBuilder.buildAuthnRequest();
		request.setID("_a1b2c3");
		// The fixed UTC instant is later compared in milliseconds, so the time zone of the parsed
		// value does not matter.
		request.setIssueInstant(new DateTime(2020, 1, 2, 3, 4, 5, DateTimeZone.UTC));
		request.setDestination("https://idp.example.org/sso");
		request.setAssertionConsumerServiceURL("https://sp.example.org/saml/response");
		Issuer issuer = OpenSAMLObjectBuilder.buildIssuer();
		issuer.setValue("https://sp.example.org/saml/meta");
		request.setIssuer(issuer);

		Element element = OpenSAMLIO.marshall(request);
		assertEquals(AuthnRequest.DEFAULT_ELEMENT_LOCAL_NAME, element.getLocalName());
		String xml = OpenSAMLIO.toXML(request);

		BasicParserPool pool = new BasicParserPool();
		// Namespace awareness lets the unmarshaller factory find the AuthnRequest unmarshaller by
		// the element's qualified name.
		pool.setNamespaceAware(true);
		Element parsed = pool.parse(new StringReader(xml)).getDocumentElement();
		AuthnRequest back = (AuthnRequest) Configuration.getUnmarshallerFactory()
				.getUnmarshaller(parsed).unmarshall(parsed);

		assertEquals("_a1b2c3", back.getID());
		assertEquals(request.getIssueInstant().getMillis(), back.getIssueInstant().getMillis());
		assertEquals("https://idp.example.org/sso", back.getDestination());
		assertEquals("https://sp.example.org/saml/response", back.getAssertionConsumerServiceURL());
		assertEquals("https://sp.example.org/saml/meta", back.getIssuer().getValue());
		// Comparing the whole text catches any attribute or element that the field checks above
		// miss.
		assertEquals(xml, OpenSAMLIO.toXML(back));
	}
}
