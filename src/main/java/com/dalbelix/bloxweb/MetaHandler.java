/*
 * Serves HTML pages that describe the configured services. handle reads the service, method,
 * endpoint and message query parameters and picks one of three pages. Without a service it lists
 * every endpoint's services grouped by prefix. With a service it shows that service's settings,
 * or, given a message, the fields of a protobuf message from its request or response protocol.
 * Page links point back to /meta with service, method and endpoint parameters, so a reader can
 * walk from the listing to services and on to message types. Each page is written synchronously
 * and returned as an already completed future.
 */
package com.dalbelix.bloxweb;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Descriptors.Descriptor;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.handler.ServiceHandler;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class MetaHandler extends AbstractHandler {

    /**
     * Set in init; handle reads endpoints and the service map from it, so init must run before any
     * request is handled.
     */
    private ServiceContext _ctx;

    public MetaHandler() {
        super("MetaHandler");
    }

    @Override
    public void description(StringBuilder b) {
        b.append("<li>Meta Listing Handler</li>");
    }

    @Override
    public void stop() {
    }

    @Override
    public void init(Section conf, ServiceConfig serviceConf) {
        super.init(conf, serviceConf);
        _ctx = serviceConf.getContext();
    }

    @Override
    public ListenableFuture<HttpServletResponse> handle(HttpServletRequest request,
                                    HttpServletResponse response)
            throws ServletException, IOException {
        // The cast assumes Jetty's Request; the connection's endpoint identifies which server
        // endpoint received the request, and that endpoint is used when no endpoint parameter is
        // given.
        Request r = (Request) request;
        BloxWebServerEndpoint endpoint =
          _ctx.getEndpoint(r.getConnection().getEndPoint());

        String name = request.getParameter("service");
        if (name == null) {
            doGetList(request, response);
        } else {
            String method = request.getParameter("method");
            // A missing method parameter falls back to the request's own HTTP method, so a plain
            // GET looks up the GET service at that prefix.
            method = (method == null ? request.getMethod():method);
            // An explicit endpoint id overrides the receiving endpoint; links built by
            // getServiceLinkPrefix always pass it.
            BloxWebServerEndpoint e2 = request.getParameter("endpoint") == null ?
              endpoint :
              _ctx.getEndpointById(request.getParameter("endpoint"));
            ServiceConfig config = _ctx.getServiceMap().findConfig(e2, name,
                    method);
            // No service matching this endpoint, prefix and method gives a 404 with an empty body.
            if (config == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else {
                String message = request.getParameter("message");
                String host = request.getServerName();
                if (message == null) {
                    doGetService(config, e2, host, response);
                } else {
                    doGetMessage(config, e2, host, message, response);
                }
            }
        }

        return Futures.immediateFuture(response);
    }

    /**
     * Collects the services that share one URL prefix, keyed by HTTP method in a sorted map so the
     * listing shows methods in string order, e.g. GET before POST.
     */
    class ServicesAtPrefix {
        final String prefix;
        final Map<String, ServiceConfig> serviceByMethod = Maps.newTreeMap();

        public ServicesAtPrefix(String prefix) {
            this.prefix = prefix;
        }
    }

    private void doGetList(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
        response.setContentType("text/html");

        PrintWriter p = response.getWriter();

        p.println("<html>");
        p.println("  <head><title>DalbeLix web-server service listing</title></head>");
        p.println("  <body>");

        p.println("    <h2>DalbeLix web-server service listing</h2>");

        // Endpoints are sorted by id so the listing order is stable; two endpoints with equal ids
        // would collapse into one entry of the set.
        Set<BloxWebServerEndpoint> endpointSet = new TreeSet<>(new Comparator<BloxWebServerEndpoint>() {
            public int compare(BloxWebServerEndpoint first, BloxWebServerEndpoint second) {
                return first.getId().compareTo(second.getId());
            }
        });
        endpointSet.addAll(_ctx.getEndpoints());

        String host = request.getServerName();
        for (BloxWebServerEndpoint endpoint: endpointSet) {
            // group the services by prefix
            Map<String, ServicesAtPrefix> servicesByPrefix
              = new TreeMap<>();

            for (ServiceConfig serviceConfig : _ctx.getServiceMap().findAll(endpoint)) {
                String prefix = serviceConfig.getPrefix();

                ServicesAtPrefix servicesAtPrefix;
                if (servicesByPrefix.containsKey(prefix)) {
                    servicesAtPrefix = servicesByPrefix.get(prefix);
                } else {
                    servicesAtPrefix = new ServicesAtPrefix(prefix);
                    servicesByPrefix.put(prefix, servicesAtPrefix);
                }

                // If two configs share a prefix and method on one endpoint, the later one replaces
                // the earlier in the listing.
                servicesAtPrefix.serviceByMethod.put(serviceConfig.getHttpMethod(),
                        serviceConfig);
            }

            p.println("    <h3>Endpoint: " + endpoint.getDescription() + "</h3>");
            p.println("    <ul>");
            // show them
            for (ServicesAtPrefix servicesAtPrefix : servicesByPrefix.values()) {
                p.println("      <li>");
                p.println("        " + links(servicesAtPrefix, endpoint, host));
                p.println("      </li>");
            }
            p.println("      </ul>");
        }

        p.println("   </body>");
        p.println("</html>");

        p.close();
    }

    /**
     * Builds the whole page in a StringBuilder before writing, because a handler's
     * description(StringBuilder) appends straight into the same builder.
     */
    public static void doGetService(ServiceConfig config,
                                    BloxWebServerEndpoint endpoint,
                                    String host,
                                    HttpServletResponse response) throws IOException {
        response.setContentType("text/html");

        StringBuilder b = new StringBuilder();

        b.append("<html>\n");
        b.append("  <head><title>Service ").append(
                config.getPrefix()).append("</title></head>\n");
        b.append("  <body>\n");

        b.append("    <p>Service ").append(config.getPrefix()).append("</p>\n");
        if (config.hasDescription()) {
            b.append("    <p>").append(config.getDescription()).append("</p>\n");
        }
        b.append("    <ul>\n");
        b.append("      <li>workspace: ").append(config.getWorkspaceString()).append("</li>\n");
        b.append("      <li>readonly: ").append(config.isReadOnly()).append("</li>\n");
        b.append("      <li>exclusive: ").append(config.isExclusive()).append("</li>\n");

        if (config.hasRequestProtocol()) {
            b.append("      <li>request format: ").append(
                    link(config, endpoint, host, config.getRequestDescriptor())).append("</li>\n");
        }

        if (config.hasResponseProtocol()) {
            b.append("      <li>response format: ").append(
                    link(config, endpoint, host, config.getResponseDescriptor())).append("</li>\n");
        }

        if (config.hasBlockName()) {
            for (String blockName : config.getBlockNames()) {
                b.append("      <li>block name: ").append(blockName).append(
                        "</li>\n");
            }
        }

        if (config.hasAfterFixpointBlockName()) {
            for (String blockName : config.getAfterFixpointBlockNames()) {
                b.append(
                        "      <li>after fixpoint block name: ").append(blockName).append("</li>\n");
            }
        }

        // A non-default handler whose handler object is null is reported as an uninitialized lazy
        // service instead of calling description on it.
        if (config.hasNonDefaultHandler()) {
            b.append("      <li>handler: ").append(config.getHandlerId()).append("</li>\n");
            ServiceHandler h = config.getHandler();

            b.append("        <ul>");
            if (h == null) {
            b.append("uninitialized lazy service.");
            }
            else {
                h.description(b);
            }
            b.append("        </ul>");
        }

        b.append("    </ul>\n");
        b.append("   </body>\n");
        b.append("</html>\n");

        PrintWriter p = response.getWriter();
        p.print(b.toString());
        p.close();
    }

    /**
     * Looks up the named message in the service's protocols; an unknown name gives a 404 with no
     * content type set. The field listing comes from DescriptorUtils, which is given this
     * service's link prefix so it can build links in the same form.
     */
    public void doGetMessage(ServiceConfig config,
                             BloxWebServerEndpoint endpoint,
                             String host,
                             String message,
                             HttpServletResponse response) throws IOException {
        Descriptor d = findDescriptor(config, message);
        if (d == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("text/html");

        PrintWriter p = response.getWriter();

        p.println("<html>");
        p.println(
                "  <head><title>Message " + d.getName() + "</title></head>");
        p.println("  <body>");

        p.println("    <p>Message " + d.getName() + "</p>");
        p.println("<p>Fields:</p>");

        String linkPrefix = getServiceLinkPrefix(config, endpoint, host);
        p.println(DescriptorUtils.getHtml(d, linkPrefix));
        p.println("   </body>");
        p.println("</html>");

        p.close();
    }

    /**
     * Searches the request protocol first and then the response protocol, so a name present in
     * both resolves to the request one; returns null when neither protocol exists or contains the
     * name.
     */
    private Descriptor findDescriptor(ServiceConfig config, String message) {
        Protocol protocol;
        protocol = config.getRequestProtocol();
        if (protocol != null && protocol.hasDescriptor(message)) {
            return protocol.getDescriptor(message);
        }
        protocol = config.getResponseProtocol();
        if (protocol != null && protocol.hasDescriptor(message)) {
            return protocol.getDescriptor(message);
        }
        return null;
    }


    /**
     * Completes the open anchor from getServiceLinkPrefix with a message parameter, closes it, and
     * uses the message's full name as both the parameter value and the link text.
     */
    private static String link(ServiceConfig config,
                               BloxWebServerEndpoint endpoint,
                               String host,
                               Descriptor d) {
        return getServiceLinkPrefix(config, endpoint, host) + "&message=" + d.getFullName() + "\">" + d.getFullName()
                                                                                                     + "</a>";
    }

    private String link(ServiceConfig config, BloxWebServerEndpoint endpoint, String host) {
        return "<pre style=\"display: inline\">" + LogUtils.padRight(7, ' ', config.getHttpMethod()) + "</pre>" +
                 getServiceLinkPrefix(config, endpoint, host) +
                 "\">" +
                 config.getPrefix() + "</a>";
    }

    /**
     * Renders one listing row. The prefix is passed through padRight with width 50 in a
     * preformatted span, followed by one link per HTTP method, separated by commas inside
     * parentheses, e.g. (GET, POST).
     */
    private String links(ServicesAtPrefix servicesAtPrefix,
                         BloxWebServerEndpoint endpoint,
                         String host) {
        StringBuilder b = new StringBuilder();
        b.append("<pre style=\"display: inline\">").append(LogUtils.padRight(50, ' ', servicesAtPrefix.prefix));
        b.append("</pre> (");

        // first suppresses the separator before the initial method link.
        boolean first = true;
        for (String method : servicesAtPrefix.serviceByMethod.keySet()) {
            if (first) {
                first = false;
            } else {
                b.append(", ");
            }
            ServiceConfig sc =  servicesAtPrefix.serviceByMethod.get(method);

            b.append(getServiceLinkPrefix(sc, endpoint, host))
             .append("\">").append(method).append("</a>");
        }

        b.append(")");

        return b.toString();
    }

    private String getServiceLinkPrefixToService(ServiceConfig config,
                                                 BloxWebServerEndpoint endpoint,
                                                 String host) {
        return "<a href=\"http://" + host + ":" + endpoint.getPort() + config.getPrefix() + "?meta=true";
    }

    /**
     * Returns an unfinished anchor tag; callers append any extra query parameters, then the
     * closing quote and bracket, the link text and </a>.
     */
    private static String getServiceLinkPrefix(ServiceConfig config,
                                               BloxWebServerEndpoint endpoint,
                                               String host) {
        return "<a href=\"/meta?service=" +
                config.getPrefix() + "&method=" +
                config.getHttpMethod() + "&endpoint=" + endpoint.getId();
    }

}
