package com.dalbelix.bloxweb;

/**
 * The handler of services that name none (handler id default-protobuf): the request message is
 * imported into the workspace, the service's blocks run, and the response message is exported.
 */
public class DefaultProtoBufHandler extends TransformProtoBufHandler
{
  public DefaultProtoBufHandler()
  {
    super("DefaultProtoBuf");
  }

  public DefaultProtoBufHandler(String loggerName)
  {
    super(loggerName);
  }
}
