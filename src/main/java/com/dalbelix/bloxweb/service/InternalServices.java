package com.dalbelix.bloxweb.service;

import com.dalbelix.bloxweb.Admin;
import com.dalbelix.bloxweb.Protocol;
import com.dalbelix.bloxweb.internal.Specification;

/**
 * Services the server installs itself, outside of any workspace.
 */
class InternalServices
{
  /** Handler id of the admin service: the [handler:admin] section of lb-web-server.config. */
  static final String ADMIN_HANDLER = "admin";
  /** Path of the admin service, as AdminClient calls it. */
  static final String ADMIN_PREFIX = "/lb-web/admin";
  /** Only endpoints with this group (the internal one) serve the admin service. */
  static final String INTERNAL_GROUP = "lb:web:internal";
  static final String ADMIN_PROTOCOL = "lb_web_admin";

  private InternalServices()
  {
  }

  static ServiceConfig createAdminService(ServiceContext ctx)
  {
    Specification.Service service = Specification.Service.newBuilder()
        .setPrefix(ADMIN_PREFIX)
        .setHttpMethod("POST")
        .setHandler(ADMIN_HANDLER)
        .setRequestProtocol(ADMIN_PROTOCOL)
        .setRequestMessage(Admin.Request.getDescriptor().getFullName())
        .setResponseProtocol(ADMIN_PROTOCOL)
        .setResponseMessage(Admin.Response.getDescriptor().getFullName())
        .addGroup(INTERNAL_GROUP)
        .setDescription("Administration of the web server")
        .build();
    return new ServiceConfig(ctx, service, new Protocol(ADMIN_PROTOCOL, Admin.getDescriptor()));
  }
}
