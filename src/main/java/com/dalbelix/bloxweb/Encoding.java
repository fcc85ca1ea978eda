package com.dalbelix.bloxweb;

/**
 * How a service's protobuf messages travel over HTTP: not at all, as protobuf binary, as JSON, or
 * as whichever of the two the request's content type names.
 */
public enum Encoding
{
  NONE,
  BINARY,
  JSON,
  AUTO
}
