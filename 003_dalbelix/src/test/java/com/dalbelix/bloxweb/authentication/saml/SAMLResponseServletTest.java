package com.dalbelix.bloxweb.authentication.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbelix.bloxweb.authentication.AuthenticationProvider;
import com.dalbelix.bloxweb.authentication.ContextStore;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.internal.Specification;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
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
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;

/**
 * The SAML request and response servlets, mounted as the server mounts them for a [saml:X]
 * section. The test plays the IdP with a key pair of its own: a response that it signs logs the
 * user in to the stateful realm; the same response with the user changed after signing is refused.
 */
public class SAMLResponseServletTest
{
  private static final String ACS = "http://localhost/saml/response";
  private static final String IDP = "http://idp.test/idp";
  private static final String SP = "http://sp.test/sp";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Server _server;
  private int _port;
  private KeyPair _idp;

  @Before
  public void start() throws Exception
  {
    File keys = tmp.newFolder("keys");
    KeyPair sp = keyPair();
    _idp = keyPair();
    pem(new File(keys, "sp.key"), "PRIVATE KEY", sp.getPrivate().getEncoded());
    pem(new File(keys, "sp.pem"), "CERTIFICATE", certificate(sp, "sp").getEncoded());
    pem(new File(keys, "idp.pem"), "CERTIFICATE", certificate(_idp, "idp").getEncoded());

    Config config = new Config("authentication_cache = " + new File(tmp.getRoot(), "sessions")
        + "\n[saml:test]\nkeydir = " + keys + "\nentity_id_sp = " + SP
        + "\nassertion_consumer_service = " + ACS + "\nentity_id_idp = " + IDP
        + "\nsso_service = http://localhost:1/sso\nalias_sp = sp\nalias_idp = idp\nrealm = saml"
        + "\nredirect = /home\nattribute_map = uid uid\nbinding_sp = POST\nbinding_idp = POST\n");
    Logger logger = SystemDLogger.getLogger("SAMLResponseServletTest");
    AuthenticationProvider provider =
        new AuthenticationProvider(new ContextStore(config, logger), config);
    provider.addRealm(Specification.Realm.newBuilder().setName("saml").setStateful(true)
        .setSessionKey("saml_session")
        .addOptions(Specification.Option.newBuilder().setKey("seconds_to_live").setValue("600"))
        .setMechanism(Specification.Mechanism.newBuilder()
            .setClazz(SAMLMechanism.class.getName())).build());

    SAMLConfig saml = SAMLConfig.fromConfig(config.getSection("saml:test"));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new SAMLRequestServlet(saml, logger)), "/saml/login");
    context.addServlet(new ServletHolder(new SAMLResponseServlet(provider, saml, logger)),
        "/saml/response");
    _server = new Server(0);
    _server.setHandler(context);
    _server.start();
    _port = _server.getConnectors()[0].getLocalPort();
  }

  @After
  public void stop() throws Exception
  {
    _server.stop();
  }

  @Test
  public void acceptsSignedResponseAndRefusesTamperedOne() throws Exception
  {
    String xml = signedResponse(requestId(), "alice");

    HttpURLConnection accepted = post(xml);
    assertEquals(302, accepted.getResponseCode());
    assertTrue(accepted.getHeaderField("Set-Cookie").startsWith("saml_session="));
    assertTrue(accepted.getHeaderField("Location").endsWith("/home"));

    HttpURLConnection tampered = post(xml.replace(">alice<", ">mallory<"));
    assertEquals(403, tampered.getResponseCode());
    assertNull(tampered.getHeaderField("Set-Cookie"));
  }

  /** The ID of the AuthnRequest in the form that the request servlet hands the browser. */
  private String requestId() throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)
        new URL("http://localhost:" + _port + "/saml/login").openConnection();
    String form;
    try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
    {
      form = s.useDelimiter("\\A").next();
    }
    Matcher m = Pattern.compile("name=\"SAMLRequest\" value=\"([^\"]+)\"").matcher(form);
    assertTrue(form, m.find());
    String request = new String(Base64.getMimeDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
    Matcher id = Pattern.compile(" ID=\"([^\"]+)\"").matcher(request);
    assertTrue(request, id.find());
    return id.group(1);
  }

  private String signedResponse(String inResponseTo, String user) throws Exception
  {
    DateTime now = new DateTime();
    Response response = build(Response.DEFAULT_ELEMENT_NAME);
    response.setID("_r" + System.nanoTime());
    response.setIssueInstant(now);
    response.setInResponseTo(inResponseTo);
    response.setDestination(ACS);
    response.setIssuer(issuer());
    Status status = build(Status.DEFAULT_ELEMENT_NAME);
    StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
    code.setValue(StatusCode.SUCCESS_URI);
    status.setStatusCode(code);
    response.setStatus(status);

    Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
    assertion.setID("_a" + System.nanoTime());
    assertion.setIssueInstant(now);
    assertion.setIssuer(issuer());
    Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
    NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
    nameId.setValue(user);
    subject.setNameID(nameId);
    SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
    SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
    data.setRecipient(ACS);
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
    audience.setAudienceURI(SP);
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
    signature.setSigningCredential(
        SecurityHelper.getSimpleCredential(_idp.getPublic(), _idp.getPrivate()));
    signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
    signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
    assertion.setSignature(signature);
    response.getAssertions().add(assertion);

    Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
    Signer.signObject(signature);
    return XMLHelper.nodeToString(response.getDOM());
  }

  private HttpURLConnection post(String xml) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection)
        new URL("http://localhost:" + _port + "/saml/response").openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    String body = "SAMLResponse=" + URLEncoder.encode(
        Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
    try (OutputStream os = c.getOutputStream())
    {
      os.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return c;
  }

  private static Issuer issuer()
  {
    Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
    issuer.setValue(IDP);
    return issuer;
  }

  @SuppressWarnings("unchecked")
  private static <T extends XMLObject> T build(QName name)
  {
    return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
  }

  private static KeyPair keyPair() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    return gen.generateKeyPair();
  }

  @SuppressWarnings("deprecation")
  private static X509Certificate certificate(KeyPair keys, String name) throws Exception
  {
    X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
    gen.setSerialNumber(BigInteger.ONE);
    gen.setIssuerDN(new X500Principal("CN=" + name));
    gen.setSubjectDN(new X500Principal("CN=" + name));
    gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
    gen.setPublicKey(keys.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    return gen.generate(keys.getPrivate());
  }

  private static void pem(File f, String type, byte[] der) throws Exception
  {
    Files.write(f.toPath(), ("-----BEGIN " + type + "-----\n"
        + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n")
        .getBytes(StandardCharsets.US_ASCII));
  }
}
