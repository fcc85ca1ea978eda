// Stand-in for the database server process: listens on localhost on the regular port
// (ConnectBlox.Request -> Response) and the admin port (AdminRequest -> AdminResponse), with the
// framing of com.dalbelix.connect.MyProtoBufSession: 4-byte request id, 4-byte length, payload.
package com.dalbelix.stubs.db;

import com.google.common.primitives.Ints;
import com.google.protobuf.Message;
import com.dalbelix.common.config.Configuration;
import com.dalbelix.common.config.Configurations;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.MyConnectBloxSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The database stand-in. Usage:
 *
 * <pre>
 * DbServer [--port N] [--admin-port N] [--state FOLDER] [--load WORKSPACE=FOLDER]...
 * </pre>
 *
 * Ports not given come from server.port and server.adminPort of lb-server.config, found the way
 * the client finds it ($DALBELIX_HOME/config, then $LB_DEPLOYMENT_HOME/config), else 5518 and
 * 5519; 0 picks a free port. --state keeps the workspaces in a folder between runs (else in
 * memory). --load installs a folder of text-format messages as a workspace (see FolderLoader)
 * before serving.
 */
public final class DbServer implements AutoCloseable
{
  /** Largest payload accepted, the client's own limit. */
  static final int MAX_MESSAGE_SIZE = 128 * 1024 * 1024;

  private final Database _db;
  private final ServerSocket _regular;
  private final ServerSocket _admin;
  private final ExecutorService _pool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "dbstub");
    t.setDaemon(true);
    return t;
  });
  private final Set<Socket> _connections = Collections.synchronizedSet(new HashSet<Socket>());
  private volatile boolean _closed;

  /** Binds both ports on localhost and starts accepting connections. */
  public DbServer(Database db, int port, int adminPort) throws IOException
  {
    _db = db;
    InetAddress localhost = InetAddress.getByName("localhost");
    _regular = new ServerSocket(port, 50, localhost);
    try
    {
      _admin = new ServerSocket(adminPort, 50, localhost);
    }
    catch (IOException e)
    {
      _regular.close();
      throw e;
    }
    _pool.submit(() -> accept(_regular, false));
    _pool.submit(() -> accept(_admin, true));
  }

  public Database getDatabase()
  {
    return _db;
  }

  public int getPort()
  {
    return _regular.getLocalPort();
  }

  public int getAdminPort()
  {
    return _admin.getLocalPort();
  }

  /** Loads a folder of text-format messages into a workspace (see FolderLoader). */
  public void load(String workspace, File folder) throws IOException
  {
    FolderLoader.load(_db, workspace, folder);
  }

  @Override
  public void close() throws IOException
  {
    _closed = true;
    _regular.close();
    _admin.close();
    synchronized (_connections)
    {
      for (Socket s : _connections)
        s.close();
    }
    _pool.shutdownNow();
  }

  private Void accept(ServerSocket server, boolean admin)
  {
    while (!_closed)
    {
      try
      {
        final Socket socket = server.accept();
        _connections.add(socket);
        _pool.submit(() -> serve(socket, admin));
      }
      catch (IOException e)
      {
        if (!_closed)
          System.err.println("dbstub: accept failed: " + e.getMessage());
      }
    }
    return null;
  }

  /**
   * Reads frames until the client goes; each request runs on the pool, so many may be in flight
   * and answers go back in the order they finish, each under its request id.
   */
  private Void serve(Socket socket, boolean admin)
  {
    try
    {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
      while (true)
      {
        final int id;
        try
        {
          id = in.readInt();
        }
        catch (EOFException e)
        {
          break;
        }
        int size = in.readInt();
        if (size < 0 || size > MAX_MESSAGE_SIZE)
          throw new IOException("request " + id + " has size " + size);
        byte[] payload = new byte[size];
        in.readFully(payload);
        if (admin)
        {
          final ConnectBlox.AdminRequest req = ConnectBlox.AdminRequest.parseFrom(payload);
          _pool.submit(() -> reply(out, id, _db.handle(req)));
        }
        else
        {
          final ConnectBlox.Request req = ConnectBlox.Request.parseFrom(payload);
          _pool.submit(() -> reply(out, id, _db.handle(req)));
        }
      }
    }
    catch (SocketException e)
    {
      // closed by either side
    }
    catch (IOException e)
    {
      System.err.println("dbstub: connection dropped: " + e.getMessage());
    }
    finally
    {
      _connections.remove(socket);
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
      }
    }
    return null;
  }

  private static Void reply(OutputStream out, int id, Message response) throws IOException
  {
    byte[] payload = response.toByteArray();
    synchronized (out)
    {
      out.write(Ints.toByteArray(id));
      out.write(Ints.toByteArray(payload.length));
      out.write(payload);
      out.flush();
    }
    return null;
  }

  /** A port from lb-server.config, as the client reads it, or the default. */
  static int configuredPort(String key, int defaultPort)
  {
    Optional<Configuration> config = Configurations.loadConfiguration("lb-server.config");
    if (config.isPresent() && config.get().contains(key))
      return Integer.parseInt(config.get().getString(key).get().trim());
    return defaultPort;
  }

  public static void main(String[] args) throws IOException
  {
    Integer port = null;
    Integer adminPort = null;
    File state = null;
    List<String> loads = new ArrayList<String>();
    for (int i = 0; i < args.length; i++)
    {
      String a = args[i];
      if (a.equals("-h") || a.equals("--help"))
      {
        System.out.println("usage: DbServer [--port N] [--admin-port N] [--state FOLDER]"
            + " [--load WORKSPACE=FOLDER]...");
        return;
      }
      if (i + 1 >= args.length)
        usage("option " + a + " needs a value");
      String v = args[++i];
      if (a.equals("--port"))
        port = Integer.parseInt(v);
      else if (a.equals("--admin-port"))
        adminPort = Integer.parseInt(v);
      else if (a.equals("--state"))
        state = new File(v);
      else if (a.equals("--load"))
        loads.add(v);
      else
        usage("unknown option " + a);
    }

    Database db = new Database(state);
    for (String[] load : FolderLoader.parseLoads(loads))
    {
      FolderLoader.load(db, load[0], new File(load[1]));
      System.out.println("dbstub: loaded " + load[1] + " into workspace " + load[0]);
    }
    DbServer server = new DbServer(db,
        port != null ? port
            : configuredPort("server.port", MyConnectBloxSession.CONNECTBLOX_REGULAR_PORT),
        adminPort != null ? adminPort
            : configuredPort("server.adminPort", MyConnectBloxSession.CONNECTBLOX_ADMIN_PORT));
    System.out.println("dbstub: database stand-in listening on localhost port "
        + server.getPort() + ", admin port " + server.getAdminPort()
        + (state != null ? ", state in " + state : ", state in memory"));
    try
    {
      Thread.currentThread().join();
    }
    catch (InterruptedException e)
    {
      server.close();
    }
  }

  private static void usage(String message)
  {
    System.err.println("dbstub: " + message);
    System.exit(2);
  }
}
