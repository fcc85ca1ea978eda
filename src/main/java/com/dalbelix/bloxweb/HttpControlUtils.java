/*
 * Builds HttpControl.Request protobuf messages that describe an incoming HTTP request for a
 * service, and optionally a command that records the caller's username. createRequest copies the
 * method, a RequestURI built by createRequestURI, client headers and request attributes, skipping
 * any name found in the shared ignore set. The ignore set, request descriptor and protocol are
 * static values built once when the class loads and are only read afterwards.
 */
package com.dalbelix.bloxweb;

import com.google.protobuf.Descriptors;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.net.InternetMessage;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class HttpControlUtils
{
  /**
   * Holds lowercase names only, so lookups must lowercase the name first.
   */
  private static Set<String> IGNORE_HEADERS = createIgnoreHeaderSet();

  private static Descriptors.Descriptor BLOXWEB_REQUEST_DESCRIPTOR =
    HttpControl.Request.getDescriptor();

  private static Protocol BLOXWEB_PROTOCOL =
    new Protocol("bloxweb_http_control");

  private static Set<String> createIgnoreHeaderSet()
  {
    Set<String> s = new HashSet<String>();

    s.add("user-agent");
    s.add("content-length");
    s.add("content-encoding");
    s.add("accept-encoding");
    s.add("connection");
    s.add("accept");
    s.add("cookie");
    s.add("authorization");
    s.add("date");
    s.add("digest");
    s.add("x-dalbelix-nonce");
    s.add("x-dalbelix-authkey");

    //Load balancer headers. Valid HTTP headers that should be ignored.
    s.add("via");
    s.add("x-forwarded-for");
    s.add("x-forwarded-proto");
    s.add("x-forwarded-host");
    s.add("x-forwarded-server");

    return s;
  }

  public static Descriptors.Descriptor getRequestDescriptor()
  {
    return BLOXWEB_REQUEST_DESCRIPTOR;
  }

  public static Protocol getBloxWebProtocol()
  {
    return BLOXWEB_PROTOCOL;
  }

  public static HttpControl.Request createRequest(ServiceConfig config,
    HttpRequest request, InternetMessage clientRequest)
  {
    // Only an explicit "false" value disables the message; a missing key or any other value lets
    // it be built. Callers get null in the disabled case.
    if(config.hasParameterKey("enable_http_control")
      && config.getParameterValue("enable_http_control").equals("false"))
    {
      return null;
    }

    HttpControl.Request.Builder builder = HttpControl.Request.newBuilder();

    //METHOD
    builder.setMethod(request.getMethod().toString());

    //REQUEST URI
    builder.setUri(createRequestURI(config, request));

    //HEADER
    for(String header : clientRequest.getHeaderNames())
    {
      // Matching is case-insensitive, so "Cookie" and "cookie" are both dropped; a header with
      // several values becomes one Field with each value in order.
      if(IGNORE_HEADERS.contains(header.toLowerCase())) continue;

      HttpControl.Field.Builder header_builder =
        HttpControl.Field.newBuilder();
      header_builder.setName(header);
      for(String value : clientRequest.getHeaderValues(header))
      {
        header_builder.addValue(value);
      }
      builder.addHeader(header_builder);
    }

    //ATTRIBUTES
    for(String attribute : request.getAttributeNames())
    {
      // Attributes go through the same ignore set and land in the header list as single-value
      // Fields holding the value's toString.
      if(IGNORE_HEADERS.contains(attribute.toLowerCase())) continue;

      HttpControl.Field.Builder attr_builder =
        HttpControl.Field.newBuilder();
      attr_builder.setName(attribute);
      attr_builder.addValue(
        request.getAttributeValue(attribute).toString());
      builder.addHeader(attr_builder);
    }

    return builder.build();
  }

  private static HttpControl.RequestURI createRequestURI(
    ServiceConfig config, HttpRequest request)
  {
    String pathInfo = request.getRequestURI();

    String prefix = config.getPrefix();

    HttpControl.RequestURI.Builder builder =
      HttpControl.RequestURI.newBuilder();

    builder.setFull(request.getFullRequestURI());
    builder.setServicePrefix(config.getPrefix());

    if(!((pathInfo.length() < prefix.length())
      || !(prefix.endsWith("*"))))
    {
      builder.setExtraPath(pathInfo.substring(prefix.length() - 1));
    }

    for(String parameter : request.getParameterNames())
    {
      HttpControl.Field.Builder param_builder =
        HttpControl.Field.newBuilder();

      param_builder.setName(parameter);
      for(String value : request.getParameterValues(parameter))
      {
        param_builder.addValue(value);
      }

      builder.addParameter(param_builder);
    }

    return builder.build();
  }

  /**
   * Returns empty unless enable_pulse_auth is present and not "false".
   */
  public static Optional<BloxCommand.Command> createAuthCommand(ServiceConfig config,
    HttpRequest request)
  {
    if(!config.hasParameterKey("enable_pulse_auth"))
    {
      return Optional.empty();
    }


    if(config.getParameterValue("enable_pulse_auth").equals("false"))
    {
      return Optional.empty();
    }

    String username = null;
    // With an authenticator the username comes only from a String request attribute; otherwise it
    // comes from the client header of the same name.
    if(config.hasAuthenticator())
    {
      Object usernameAttribute =
        request.getAttributeValue("x-dalbelix-username");
      if(usernameAttribute != null
        && usernameAttribute instanceof String)
      {
        username = (String)usernameAttribute;
      }
    }
    else
    {
      String usernameHeader =
        request.getHeaderValue("x-dalbelix-username");
      if(usernameHeader != null)
      {
        username = usernameHeader;
      }
    }

    // No username found, from either source, yields empty rather than a command.
    if(username != null)
    {
      return Optional.<BloxCommand.Command>of(
        ConnectBloxUtils.buildUpdateScalarStringPredicate(
          "lb:web:auth:username", username));
    }
    else
    {
      return Optional.empty();
    }
  }
}
