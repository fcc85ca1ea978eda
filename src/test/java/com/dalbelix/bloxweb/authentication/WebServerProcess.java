package com.dalbelix.bloxweb.authentication;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.dalbelix.stubs.db.Database;
import com.dalbelix.stubs.db.DbServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * The web server as bin/lb-web-server starts it (Main, as its own process, since it finds the
 * database through $DALBELIX_HOME) on free ports (or the given ones), against the database
 * stand-in on free ports with one workspace, named as its folder, loaded from the folder; its
 * sections come from the config text.
 */
public final class WebServerProcess implements AutoCloseable
{
  private final DbServer _db;
  private final Process _server;
  private final int _port;

  public WebServerProcess(File dir, File workspace, String config) throws Exception
  {
    this(dir, workspace, config, 0, 0);
  }

  /** The public and internal ports; 0 picks a free one. */
  public WebServerProcess(File dir, File workspace, String config, int port, int internalPort)
      throws Exception
  {
    _db = new DbServer(new Database(null), 0, 0);
    _db.load(workspace.getName(), workspace);
    write(new File(dir, "config/lb-server.config"), "[server]\nport = " + _db.getPort()
        + "\nadminPort = " + _db.getAdminPort() + "\n");
    _port = port != 0 ? port : freePort();
    File file = new File(dir, "lb-web-server.config");
    write(file, "authentication_cache = " + new File(dir, "sessions") + "\n[tcp:public]\nport = "
        + _port + "\n[tcp:internal]\nport = " + (internalPort != 0 ? internalPort : freePort())
        + "\n" + config);

    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
        "com.dalbelix.bloxweb.Main", file.getPath()).redirectErrorStream(true);
    pb.environment().remove("LB_DEPLOYMENT_HOME");
    pb.environment().put("LB_WEBSERVER_HOME", new File(".").getAbsolutePath());
    pb.environment().put("DALBELIX_HOME", dir.getPath());
    _server = pb.start();
    BufferedReader out = new BufferedReader(
        new InputStreamReader(_server.getInputStream(), StandardCharsets.UTF_8));
    StringBuilder log = new StringBuilder();
    for (String line; (line = out.readLine()) != null && !line.contains("LB_WEB_INIT_COMPLETE");)
      log.append(line).append('\n');
    if (!_server.isAlive())
      throw new IllegalStateException("the server did not start:\n" + log);
    Thread drain = new Thread(() -> { try { while (out.readLine() != null) ; } catch (Exception e) { } });
    drain.setDaemon(true);
    drain.start();
  }

  /** A request to the public endpoint that does not follow redirects. */
  public HttpURLConnection open(String path) throws Exception
  {
    HttpURLConnection c =
        (HttpURLConnection) new URL("http://localhost:" + _port + path).openConnection();
    c.setInstanceFollowRedirects(false);
    return c;
  }

  /** A request to the public endpoint that asks for JSON, with a body of the type if given. */
  public HttpURLConnection send(String method, String path, String type, String body)
      throws Exception
  {
    HttpURLConnection c = open(path);
    c.setRequestMethod(method);
    c.setRequestProperty("Accept", "application/json");
    if (body != null)
    {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      try (OutputStream os = c.getOutputStream())
      {
        os.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    return c;
  }

  /** The body of the response, or of the error. */
  public static String body(HttpURLConnection c) throws Exception
  {
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A"))
    {
      return s.hasNext() ? s.next() : "";
    }
  }

  /** A POST of the form body to the public endpoint. */
  public HttpURLConnection postForm(String path, String body) throws Exception
  {
    HttpURLConnection c = open(path);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream os = c.getOutputStream())
    {
      os.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return c;
  }

  @Override
  public void close() throws Exception
  {
    _server.destroy();
    _server.waitFor(10, TimeUnit.SECONDS);
    _db.close();
  }

  /** Writes the FileDescriptorSet of one file, as protoc -o does. */
  public static void descriptor(File f, Descriptors.FileDescriptor fd) throws Exception
  {
    Files.write(f.toPath(),
        DescriptorProtos.FileDescriptorSet.newBuilder().addFile(fd.toProto()).build().toByteArray());
  }

  public static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  public static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }
}
