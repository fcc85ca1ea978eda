package com.dalbelix.connect;

import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.google.protobuf.Message;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A workspace of the database server that a client program runs transactions on: the server's
 * workspace (name, branch, call) with the commands of a transaction built by Command.
 */
public class Workspace extends com.dalbelix.bloxweb.Workspace
{
  public Workspace(String name)
  {
    super(name);
  }

  /**
   * Runs the commands, in order, in one transaction that is committed when all of them succeed.
   * A database error is thrown as an IOException.
   */
  public ConnectBlox.TransactionResponse transaction(List<BloxCommand.Command> commands)
      throws IOException
  {
    ConnectBlox.Response response = call(ConnectBloxUtils.buildTransaction(this,
        commands.toArray(new BloxCommand.Command[commands.size()])).build());
    if (response.hasException())
      throw new IOException("workspace '" + getName() + "': "
          + response.getException().getMessage());
    return response.getTransaction();
  }

  /** The commands of a transaction. */
  public static final class Command
  {
    private Command()
    {
    }

    /** Installs the compiled project in folder dir, whose libraries are found in libPath. */
    public static BloxCommand.Command addProject(File dir, boolean active, boolean overwrite,
        String libPath)
    {
      BloxCommand.AddProject.Builder add = BloxCommand.AddProject.newBuilder()
          .setProjectDir(dir.getPath()).setActive(active).setOverwrite(overwrite);
      if (libPath != null)
        add.setLibPath(libPath);
      return BloxCommand.Command.newBuilder().setAddProject(add).build();
    }

    /** Imports the message into the protocol, under its type's name. */
    public static BloxCommand.Command protoImport(String protocol, Message message)
    {
      return ConnectBloxUtils.buildImportProtoBuf(protocol,
          message.getDescriptorForType().getName(), message.toByteArray());
    }
  }
}
