package com.dalbelix.bloxweb;

import com.google.common.io.ByteStreams;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Served at /echofile: answers a POST or PUT with the file it carries, byte for byte and with the
 * same content type, so that a client can check an upload end to end.
 */
public class EchoFileServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    echo(request, response);
  }

  @Override
  protected void doPut(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    echo(request, response);
  }

  private void echo(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String contentType = request.getContentType();
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType(contentType == null ? "application/octet-stream" : contentType);
    ByteStreams.copy(request.getInputStream(), response.getOutputStream());
    response.getOutputStream().flush();
  }
}
