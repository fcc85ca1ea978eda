// Stand-in for the database server's request handling: answers ConnectBlox.Request (workspaces,
// branches, transactions, batch scripts, cancellation) and ConnectBlox.AdminRequest from the
// state it keeps, in memory or under a state folder.
package com.dalbelix.stubs.db;

import com.google.protobuf.ByteString;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ProtoBufException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * The workspaces and everything that answers requests about them. Requests run one at a time;
 * a transaction works on a copy of its branch, which replaces the branch only when the
 * transaction is not read-only and every command succeeded.
 */
public final class Database
{
  /** File that holds one workspace, inside its folder (state folder, export, import). */
  static final String WORKSPACE_FILE = "workspace.dbstub";

  private final Map<String, State.Workspace> _workspaces = new TreeMap<String, State.Workspace>();
  private final File _stateDir;
  private final Set<String> _cancelled = Collections.synchronizedSet(new LinkedHashSet<String>());

  /**
   * @param stateDir folder that keeps the workspaces between runs, one folder each; null keeps
   *          them in memory only
   */
  public Database(File stateDir) throws IOException
  {
    _stateDir = stateDir;
    if (stateDir == null)
      return;
    if (!stateDir.isDirectory() && !stateDir.mkdirs())
      throw new IOException("Could not create state folder " + stateDir);
    File[] dirs = stateDir.listFiles();
    if (dirs == null)
      return;
    for (File dir : dirs)
    {
      File file = new File(dir, WORKSPACE_FILE);
      if (file.isFile())
        _workspaces.put(decode(dir.getName()), read(file));
    }
  }

  // ---------------------------------------------------------------- admin port

  public synchronized ConnectBlox.AdminResponse handle(ConnectBlox.AdminRequest request)
  {
    ConnectBlox.AdminResponse.Builder response = ConnectBlox.AdminResponse.newBuilder();
    if (request.getListWorkspaces())
      response.setListWorkspaces(
          ConnectBlox.ListWorkSpacesResponse.newBuilder().addAllName(workspaceNames()));
    return response.build();
  }

  public synchronized List<String> workspaceNames()
  {
    return new ArrayList<String>(_workspaces.keySet());
  }

  /** The logic text of the blocks installed on a workspace's default branch, by block name. */
  public synchronized Map<String, String> blockLogic(String workspace)
  {
    Map<String, String> logic = new TreeMap<String, String>();
    for (State.Block block : existing(workspace).branches.get(State.DEFAULT_BRANCH).blocks.values())
      logic.put(block.name, block.logic);
    return logic;
  }

  // ---------------------------------------------------------------- regular port

  /**
   * Cancellation is recorded here, outside the lock, so that it reaches requests still waiting
   * for their turn.
   */
  public ConnectBlox.Response handle(ConnectBlox.Request request)
  {
    StringBuilder log = new StringBuilder();
    ConnectBlox.Response.Builder response = ConnectBlox.Response.newBuilder();
    if (request.hasCancelRequests())
    {
      _cancelled.addAll(request.getCancelRequests().getReqGuidList());
      log.append("cancel requested for ").append(request.getCancelRequests().getReqGuidList())
          .append('\n');
    }
    else
    {
      try
      {
        if (request.hasGuid() && _cancelled.remove(request.getGuid()))
          throw new DbException("Request " + request.getGuid() + " was cancelled");
        handleLocked(request, response, log);
      }
      catch (DbException e)
      {
        response = ConnectBlox.Response.newBuilder().setException(
            ProtoBufException.ExceptionInfo.newBuilder().setMessage(e.getMessage()));
        log.append("error: ").append(e.getMessage()).append('\n');
      }
      catch (IOException e)
      {
        response = ConnectBlox.Response.newBuilder().setException(
            ProtoBufException.ExceptionInfo.newBuilder().setMessage("I/O error: " + e.getMessage()));
        log.append("error: ").append(e.getMessage()).append('\n');
      }
      catch (RuntimeException e)
      {
        response = ConnectBlox.Response.newBuilder().setException(
            ProtoBufException.ExceptionInfo.newBuilder().setMessage("Internal error: " + e));
        log.append("error: ").append(e).append('\n');
      }
    }
    if (request.getReturnLog())
      response.setCompressedLog(gzip(log.toString()));
    return response.build();
  }

  private synchronized void handleLocked(ConnectBlox.Request request,
      ConnectBlox.Response.Builder response, StringBuilder log) throws IOException
  {
    if (request.hasTransaction())
      response.setTransaction(transaction(request.getTransaction(), log));
    else if (request.hasCreate())
      response.setCreate(create(request.getCreate(), log));
    else if (request.hasDelete())
      response.setDelete(delete(request.getDelete(), log));
    else if (request.hasImportws())
      response.setImportws(importWorkspace(request.getImportws(), log));
    else if (request.hasExportws())
      response.setExportws(exportWorkspace(request.getExportws(), log));
    else if (request.hasGetWsPath())
      response.setGetWsPath(ConnectBlox.GetWorkSpacePathResponse.newBuilder()
          .setFilepath(path(checkExists(request.getGetWsPath().getName()))));
    else if (request.hasCreateNamedBranch())
      response.setCreateNamedBranch(createBranch(request.getCreateNamedBranch(), log));
    else if (request.hasCloseNamedBranch())
      response.setCloseNamedBranch(closeBranch(request.getCloseNamedBranch(), log));
    else if (request.hasGetBranchNames())
      response.setGetBranchNames(ConnectBlox.GetBranchNamesResponse.newBuilder()
          .addAllNames(existing(request.getGetBranchNames().getWorkspace()).branches.keySet()));
    else if (request.hasRevertDatabase())
      response.setRevertDatabase(revert(request.getRevertDatabase(), log));
    else if (request.hasExecuteBatchScript())
      response.setExecuteBatchScript(batchScript(request.getExecuteBatchScript(), log));
    else
      throw new DbException("The request names no operation");
  }

  private ConnectBlox.TransactionResponse transaction(ConnectBlox.Transaction txn,
      StringBuilder log) throws IOException
  {
    String name = txn.getWorkspace();
    int at = name.indexOf('@');
    String wsName = at > 0 ? name.substring(0, at) : name;
    String branchName = at > 0 ? name.substring(at + 1) : State.DEFAULT_BRANCH;
    State.Workspace ws = existing(wsName);
    State.Branch branch = ws.branches.get(branchName);
    if (branch == null)
      throw new DbException("Branch '" + branchName + "' of workspace '" + wsName
          + "' does not exist");

    State.Branch work = branch.copy();
    Commands commands = new Commands(ws, work, log);
    ConnectBlox.TransactionResponse.Builder response = ConnectBlox.TransactionResponse.newBuilder();
    log.append("transaction on ").append(name).append(txn.getReadonly() ? " (read-only)" : "")
        .append('\n');
    for (com.dalbelix.connect.BloxCommand.Command c : txn.getCommandList())
      response.addCommand(commands.run(c));
    for (com.dalbelix.connect.BloxCommand.Command c : txn.getCommandAfterFixpointList())
      response.addCommandAfterFixpoint(commands.run(c));
    commands.dropLocals();

    if (!txn.getReadonly())
    {
      ws.branches.put(branchName, work);
      save(wsName);
    }
    return response.build();
  }

  private ConnectBlox.CreateWorkSpaceResponse create(ConnectBlox.CreateWorkSpace req,
      StringBuilder log) throws IOException
  {
    String name = checkName(req.getName());
    if (_workspaces.containsKey(name) && !req.getOverwrite())
      throw new DbException("Workspace '" + name + "' already exists");
    putWorkspace(name, new State.Workspace());
    log.append("created workspace ").append(name).append('\n');
    return ConnectBlox.CreateWorkSpaceResponse.getDefaultInstance();
  }

  private ConnectBlox.DeleteWorkSpaceResponse delete(ConnectBlox.DeleteWorkSpace req,
      StringBuilder log) throws IOException
  {
    existing(req.getName());
    _workspaces.remove(req.getName());
    if (_stateDir != null)
    {
      File dir = new File(_stateDir, encode(req.getName()));
      new File(dir, WORKSPACE_FILE).delete();
      dir.delete();
    }
    log.append("deleted workspace ").append(req.getName()).append('\n');
    return ConnectBlox.DeleteWorkSpaceResponse.getDefaultInstance();
  }

  /** With unique set, the name is a prefix that gets a number until no workspace has it. */
  private ConnectBlox.ImportWorkSpaceResponse importWorkspace(ConnectBlox.ImportWorkSpace req,
      StringBuilder log) throws IOException
  {
    String name = checkName(req.getName());
    if (req.getUnique())
    {
      for (int i = 1; _workspaces.containsKey(name); i++)
        name = req.getName() + "_" + i;
    }
    else if (_workspaces.containsKey(name))
      throw new DbException("Workspace '" + name + "' already exists");

    String src = req.getSrcFilepath();
    State.Workspace ws = null;
    for (Map.Entry<String, State.Workspace> e : _workspaces.entrySet())
      if (path(e.getKey()).equals(src))
        ws = e.getValue().copy();
    if (ws == null)
    {
      File file = new File(src);
      if (file.isDirectory())
        file = new File(file, WORKSPACE_FILE);
      if (!file.isFile())
        throw new DbException("Workspace source '" + src + "' does not exist");
      ws = read(file);
    }
    putWorkspace(name, ws);
    log.append("imported workspace ").append(name).append(" from ").append(src).append('\n');
    return ConnectBlox.ImportWorkSpaceResponse.newBuilder().setName(name).build();
  }

  private ConnectBlox.ExportWorkSpaceResponse exportWorkspace(ConnectBlox.ExportWorkSpace req,
      StringBuilder log) throws IOException
  {
    State.Workspace ws = existing(req.getName());
    if (req.getDestFilepath().isEmpty())
      throw new DbException("No destination given to export workspace '" + req.getName() + "'");
    File dir = new File(req.getDestFilepath());
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new DbException("Could not create folder " + dir);
    write(new File(dir, WORKSPACE_FILE), ws);
    log.append("exported workspace ").append(req.getName()).append(" to ").append(dir)
        .append('\n');
    return ConnectBlox.ExportWorkSpaceResponse.getDefaultInstance();
  }

  private ConnectBlox.CreateNamedBranchResponse createBranch(ConnectBlox.CreateNamedBranch req,
      StringBuilder log) throws IOException
  {
    State.Workspace ws = existing(req.getWorkspace());
    String branch = req.getBranch();
    if (branch.isEmpty())
      throw new DbException("No branch name given");
    if (ws.branches.containsKey(branch))
      throw new DbException("Branch '" + branch + "' of workspace '" + req.getWorkspace()
          + "' already exists");
    String from = req.hasFromBranch() ? req.getFromBranch() : State.DEFAULT_BRANCH;
    State.Branch source = ws.branches.get(from);
    if (source == null)
      throw new DbException("Branch '" + from + "' of workspace '" + req.getWorkspace()
          + "' does not exist");
    ws.branches.put(branch, source.copy());
    save(req.getWorkspace());
    log.append("created branch ").append(branch).append(" from ").append(from).append('\n');
    return ConnectBlox.CreateNamedBranchResponse.getDefaultInstance();
  }

  private ConnectBlox.CloseNamedBranchResponse closeBranch(ConnectBlox.CloseNamedBranch req,
      StringBuilder log) throws IOException
  {
    State.Workspace ws = existing(req.getWorkspace());
    if (State.DEFAULT_BRANCH.equals(req.getBranch()))
      throw new DbException("The default branch of workspace '" + req.getWorkspace()
          + "' cannot be closed");
    if (ws.branches.remove(req.getBranch()) == null)
      throw new DbException("Branch '" + req.getBranch() + "' of workspace '"
          + req.getWorkspace() + "' does not exist");
    save(req.getWorkspace());
    log.append("closed branch ").append(req.getBranch()).append('\n');
    return ConnectBlox.CloseNamedBranchResponse.getDefaultInstance();
  }

  /** The default branch takes over a copy of the named branch, which stays. */
  private ConnectBlox.RevertDatabaseResponse revert(ConnectBlox.RevertDatabase req,
      StringBuilder log) throws IOException
  {
    State.Workspace ws = existing(req.getWorkspace());
    State.Branch older = ws.branches.get(req.getOlderBranch());
    if (older == null)
      throw new DbException("Branch '" + req.getOlderBranch() + "' of workspace '"
          + req.getWorkspace() + "' does not exist");
    ws.branches.put(State.DEFAULT_BRANCH, older.copy());
    save(req.getWorkspace());
    log.append("default branch replaced by ").append(req.getOlderBranch()).append('\n');
    return ConnectBlox.RevertDatabaseResponse.getDefaultInstance();
  }

  /**
   * Understands one script command, the block summary, which lists one installed block per line;
   * blank lines and lines starting with // are skipped, anything else is refused.
   */
  private ConnectBlox.ExecuteBatchScriptResponse batchScript(ConnectBlox.ExecuteBatchScript req,
      StringBuilder log)
  {
    String name = req.getWorkspace();
    int at = name.indexOf('@');
    State.Workspace ws = existing(at > 0 ? name.substring(0, at) : name);
    State.Branch branch = ws.branches.get(at > 0 ? name.substring(at + 1) : State.DEFAULT_BRANCH);
    if (branch == null)
      throw new DbException("Branch of workspace '" + name + "' does not exist");
    StringBuilder out = new StringBuilder();
    for (String line : req.getScript().split("\n"))
    {
      String l = line.trim();
      if (l.isEmpty() || l.startsWith("//"))
        continue;
      List<String> words = java.util.Arrays.asList(l.split("\\s+"));
      int kind = words.indexOf("--kind");
      if (words.get(0).equals("summary") && kind > 0 && kind + 1 < words.size()
          && words.get(kind + 1).equalsIgnoreCase("BLOCKS"))
      {
        for (String block : branch.blocks.keySet())
          out.append(block).append('\n');
      }
      else
        throw new DbException("Unsupported script command: " + l);
    }
    log.append("ran batch script on ").append(name).append('\n');
    return ConnectBlox.ExecuteBatchScriptResponse.newBuilder().setOutput(out.toString()).build();
  }

  // ---------------------------------------------------------------- state

  /** Adds or replaces a workspace (the folder loader uses this too). */
  synchronized void putWorkspace(String name, State.Workspace ws) throws IOException
  {
    _workspaces.put(name, ws);
    save(name);
  }

  private State.Workspace existing(String name)
  {
    State.Workspace ws = _workspaces.get(name);
    if (ws == null)
      throw new DbException("Workspace '" + name + "' does not exist");
    return ws;
  }

  private String checkExists(String name)
  {
    existing(name);
    return name;
  }

  private static String checkName(String name)
  {
    if (name.isEmpty() || name.indexOf('@') >= 0)
      throw new DbException("Invalid workspace name '" + name + "'");
    return name;
  }

  /** Where a workspace lives: its folder under the state folder, or a memory: name. */
  private String path(String name)
  {
    if (_stateDir == null)
      return "memory:" + name;
    return new File(_stateDir, encode(name)).getAbsolutePath();
  }

  private void save(String name) throws IOException
  {
    if (_stateDir == null)
      return;
    File dir = new File(_stateDir, encode(name));
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("Could not create folder " + dir);
    write(new File(dir, WORKSPACE_FILE), _workspaces.get(name));
  }

  private static void write(File file, State.Workspace ws) throws IOException
  {
    File tmp = new File(file.getPath() + ".tmp");
    ObjectOutputStream out =
        new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
    try
    {
      out.writeObject(ws);
    }
    finally
    {
      out.close();
    }
    if (!tmp.renameTo(file))
    {
      file.delete();
      if (!tmp.renameTo(file))
        throw new IOException("Could not write " + file);
    }
  }

  private static State.Workspace read(File file) throws IOException
  {
    ObjectInputStream in =
        new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
    try
    {
      return (State.Workspace) in.readObject();
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException("Not a workspace file: " + file, e);
    }
    catch (ClassCastException e)
    {
      throw new IOException("Not a workspace file: " + file, e);
    }
    finally
    {
      in.close();
    }
  }

  private static String encode(String name)
  {
    try
    {
      return URLEncoder.encode(name, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String decode(String name)
  {
    try
    {
      return URLDecoder.decode(name, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static ByteString gzip(String text)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      GZIPOutputStream out = new GZIPOutputStream(bytes);
      out.write(text.getBytes(StandardCharsets.UTF_8));
      out.close();
      return ByteString.copyFrom(bytes.toByteArray());
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
