package com.dalbelix.bloxweb;

/**
 * An error a service reports: a code for programs, the HTTP status of the response, and a
 * description for people.
 */
public interface ErrorCode
{
  String getCode();

  String getDescription();

  int getHttpStatus();
}
