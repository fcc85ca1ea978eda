// Stand-in for a SAML 2.0 identity provider's single sign-on service (HTTP-POST binding), which is
// a sign-in service and is not rebuilt: it takes the form that the server's SAML request path
// hands the browser, signs the user in without asking anything, and answers with the form that
// posts the signed SAMLResponse to the server's response path.
package com.dalbelix.stubs.saml;

import com.dalbelix.s3lib.DirectoryKeyProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * The identity provider signs with ALIAS.key of its key folder (ALIAS.pem, its certificate, is
 * what the server's alias_idp names). Its entity ID is the address the request was sent to (the
 * server's sso_service), so the server's entity_id_idp must be that address. The answer is a
 * Response to the request's ID for its AssertionConsumerServiceURL, whose assertion, signed, has
 * the user as NameID and as attribute "uid", the request's issuer as audience, and is valid for
 * five minutes; a RelayState of the request comes back as it was.
 *
 * <pre>
 * IdentityProvider KEYDIR ALIAS USER &lt; request-form.html &gt; response-form.html
 * </pre>
 */
public final class IdentityProvider
{
  private static final Pattern FIELD =
      Pattern.compile("name=\"(SAMLRequest|RelayState)\" value=\"([^\"]*)\"");

  private final PrivateKey _private;
  private final PublicKey _public;

  public IdentityProvider(File keyDir, String alias) throws Exception
  {
    DefaultBootstrap.bootstrap();
    DirectoryKeyProvider keys = new DirectoryKeyProvider(keyDir);
    _private = keys.getPrivateKey(alias);
    _public = keys.getPublicKey(alias);
  }

  /** The form that posts the signed answer to the request form's request for the user. */
  public String respond(String requestForm, String user) throws Exception
  {
    String samlRequest = null;
    String relayState = null;
    for (Matcher m = FIELD.matcher(requestForm); m.find();)
    {
      if (m.group(1).equals("SAMLRequest"))
        samlRequest = m.group(2);
      else
        relayState = m.group(2);
    }
    if (samlRequest == null)
      throw new IllegalArgumentException("the form has no SAMLRequest field");
    Element dom = new BasicParserPool().parse(new ByteArrayInputStream(
        Base64.getMimeDecoder().decode(samlRequest))).getDocumentElement();
    AuthnRequest request = (AuthnRequest)
        Configuration.getUnmarshallerFactory().getUnmarshaller(dom).unmarshall(dom);

    String acs = request.getAssertionConsumerServiceURL();
    String response = XMLHelper.nodeToString(signedResponse(request.getID(), acs,
        request.getDestination(), request.getIssuer().getValue(), user).getDOM());
    return "<html><body onload=\"document.forms[0].submit()\">\n<form action=\""
        + acs.replace("&", "&amp;").replace("\"", "&quot;") + "\" method=\"post\">\n"
        + (relayState == null ? ""
            : "<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState + "\"/>\n")
        + "<input type=\"hidden\" name=\"SAMLResponse\" value=\""
        + Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8))
        + "\"/>\n</form>\n</body></html>\n";
  }

  private Response signedResponse(String inResponseTo, String acs, String idp, String sp,
      String user) throws Exception
  {
    DateTime now = new DateTime();
    Response response = build(Response.DEFAULT_ELEMENT_NAME);
    response.setID("_r" + System.nanoTime());
    response.setIssueInstant(now);
    response.setInResponseTo(inResponseTo);
    response.setDestination(acs);
    response.setIssuer(issuer(idp));
    Status status = build(Status.DEFAULT_ELEMENT_NAME);
    StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
    code.setValue(StatusCode.SUCCESS_URI);
    status.setStatusCode(code);
    response.setStatus(status);

    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_a" + System.nanoTime());
    assertion.setIssueInstant(now);
    assertion.setIssuer(issuer(idp));
    Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setValue(user);
    subject.setNameID(nameId);
    SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
    SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
    data.setRecipient(acs);
    data.setInResponseTo(inResponseTo);
    data.setNotOnOrAfter(now.plusMinutes(5));
    confirmation.setSubjectConfirmationData(data);
    subject.getSubjectConfirmations().add(confirmation);
    assertion.setSubject(subject);

    Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
    conditions.setNotBefore(now.minusMinutes(1));
    conditions.setNotOnOrAfter(now.plusMinutes(5));
    AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
    Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
    audience.setAudienceURI(sp);
    restriction.getAudiences().add(audience);
    conditions.getAudienceRestrictions().add(restriction);
    assertion.setConditions(conditions);

    AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
    authn.setAuthnInstant(now);
    AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
    AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
    classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
    authnContext.setAuthnContextClassRef(classRef);
    authn.setAuthnContext(authnContext);
    assertion.getAuthnStatements().add(authn);

    AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
    Attribute uid = build(Attribute.DEFAULT_ELEMENT_NAME);
    uid.setName("uid");
    XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
    value.setValue(user);
    uid.getAttributeValues().add(value);
    attributes.getAttributes().add(uid);
    assertion.getAttributeStatements().add(attributes);

    Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
    signature.setSigningCredential(SecurityHelper.getSimpleCredential(_public, _private));
    signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    assertion.setSignature(signature);
    response.getAssertions().add(assertion);

    Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
    Signer.signObject(signature);
    return response;
  }

  private static Issuer issuer(String value)
  {
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(value);
    return issuer;
  }

  @SuppressWarnings("unchecked")
  private static <T extends XMLObject> T build(QName name)
  {
    return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length != 3)
    {
      System.err.println("usage: IdentityProvider KEYDIR ALIAS USER < request-form.html");
      System.exit(2);
    }
    String form;
    try (Scanner in = new Scanner(System.in, "UTF-8"))
    {
      form = in.useDelimiter("\\A").hasNext() ? in.next() : "";
    }
    System.out.print(new IdentityProvider(new File(args[0]), args[1]).respond(form, args[2]));
  }
}
