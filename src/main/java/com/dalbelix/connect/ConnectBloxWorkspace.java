package com.dalbelix.connect;

import com.dalbelix.bloxweb.ConnectBloxUtils;

import java.io.IOException;

/**
 * A workspace that a client program creates on the database server and works on through the
 * server's session; close() ends the session.
 */
public class ConnectBloxWorkspace extends Workspace
{
  private ConnectBloxWorkspace(String name)
  {
    super(name);
  }

  public void close()
  {
    ConnectBloxUtils.closeConnectBloxSession();
  }

  /** Creates the workspace; build() fails when it exists and overwrite is off. */
  public static final class CreateBuilder
  {
    private final String _name;
    private boolean _overwrite;

    private CreateBuilder(String name)
    {
      _name = name;
    }

    public static CreateBuilder newInstance(String name)
    {
      return new CreateBuilder(name);
    }

    public CreateBuilder setOverwrite(boolean overwrite)
    {
      _overwrite = overwrite;
      return this;
    }

    public ConnectBloxWorkspace build() throws IOException
    {
      ConnectBlox.Response response = ConnectBloxUtils.call(ConnectBlox.Request.newBuilder()
          .setCreate(ConnectBlox.CreateWorkSpace.newBuilder().setName(_name)
              .setOverwrite(_overwrite)).build());
      if (response.hasException())
        throw new IOException("could not create workspace '" + _name + "': "
            + response.getException().getMessage());
      return new ConnectBloxWorkspace(_name);
    }
  }
}
