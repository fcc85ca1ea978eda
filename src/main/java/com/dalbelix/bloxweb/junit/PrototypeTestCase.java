package com.dalbelix.bloxweb.junit;

import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.client.AdminClient;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBlox.CloseNamedBranch;
import com.dalbelix.connect.ConnectBlox.CreateNamedBranch;
import com.dalbelix.connect.ConnectBlox.DeleteWorkSpace;
import com.dalbelix.connect.ConnectBlox.GetWorkSpacePath;
import com.dalbelix.connect.ConnectBlox.ImportWorkSpace;
import com.dalbelix.connect.ConnectBlox.Request;
import com.dalbelix.connect.ConnectBlox.Response;

import java.io.IOException;
import java.util.UUID;

/**
 * Extend this class in order to create a branch of a prototype
 * workspace before your test runs.
 */
public abstract class PrototypeTestCase
{
    /**
     * When true, tearDownPrototype leaves the branch in place so it can be inspected after the
     * test.
     */
    protected static boolean MANUAL_DEBUG = false;

    /**
     * This client is static and shared by every test in the JVM. Each setUpPrototype points it at
     * the newest branch.
     */
    protected static AdminClient _adminClient = new AdminClient();
    protected String _workspace;
    protected String _branch;

    /**
     * The name of the prototype to clone in each branch
     */
    protected abstract String getPrototype();

    /**
     * The workspace and branch that the prototype will be
     * cloned into.
     */
    protected String getWorkspaceBranch()
    {
        // By default each test gets a fresh random branch name. Override this to use a fixed name.
        return unique();
    }

    /**
     * Execute the given request and returns the corresponding
     * response. The exceptions thrown match responses with exceptions.
     */
    public Response call(Request r) throws IOException
    {
        // Responses that carry an exception are turned into IOException, so callers only ever
        // receive responses without one.
        Response response = ConnectBloxUtils.call(r);
        if (response.hasException())
            throw new IOException("Runtime exception: " + response.getException().getMessage());

        return response;
    }

    /**
     * Returns the filepath for an imported workspace
     *
     * @throws IOException
     */
    public String getFilePath(String path) throws IOException
    {
        // The argument is a workspace name. The result is that workspace's file path on the
        // server.
        return call(Request.newBuilder().setGetWsPath(GetWorkSpacePath.newBuilder()
                    .setName(path).build()).build()).getGetWsPath().getFilepath();

    }

    /**
     * Imports a workspace from a local file
     *
     * @param workspace a unique identifier for the workspace
     * @param source path to the directory of a .lbdb on the server filesystem
     * @param cloneExisting whether to clone an imported existing workspace
     *
     * @return the name of the imported workspace
     * @throws IOException
     */
    public String importWorkspace(String workspace, String source, boolean cloneExisting)
        throws IOException
    {
        // Returns the name reported in the response rather than the argument.
        return call(Request.newBuilder()
                .setImportws(ImportWorkSpace.newBuilder()
                                            .setName(workspace)
                                            .setSrcFilepath(source)
                                            .setUnique(cloneExisting)
                                            .build())
                                            .build()).getImportws().getName();

    }

    /**
     * Exports a workspace into a local file.
     *
     * @param workspace a unique identifier for the workspace to export
     * @param destination the target directory on the server filesystem
     *
     * @throws IOException
     */
    public void exportWorkspace(String workspace, String destination)
        throws IOException
    {
        // These assertions run only with -ea. Without it, null or empty arguments go on to the
        // server.
        assert workspace != null;
        assert workspace.length() > 0;
        assert destination != null;
        assert destination.length() > 0;

        call(Request.newBuilder()
                .setExportws(ConnectBlox.ExportWorkSpace.newBuilder()
                                            .setName(workspace)
                                            .setDestFilepath(destination)
                                            .build())
                                            .build());

    }

    /**
     * Delete a workspace, returns the name.
     *
     * @throws IOException
     */
    public String deleteWorkspace(String name) throws IOException
    {
        call(Request.newBuilder().setDelete(DeleteWorkSpace.newBuilder()
                            .setName(name).build()).build());
        return name;
    }

    /**
     * Creates a random string suitable as a test database or branch name.
     */
    protected String unique()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Creates branch from the prototype
     *
     * @throws IOException
     */
    public void setUpPrototype() throws IOException
    {
        // Evaluated once so that the branch request and _workspace both use the same name.
        String workspace=getWorkspaceBranch();

        // clone the branch
        call(Request.newBuilder()
                .setCreateNamedBranch(CreateNamedBranch.newBuilder()
                        .setWorkspace(getPrototype()).setBranch(workspace)).build());

        _branch = workspace;
        // The workspace name has the form prototype@branch, for example "shop@b1".
        _workspace = getPrototype()+"@"+_branch;

        // Directs the shared admin client at this branch only.
        _adminClient.setSingleWorkspace(_workspace);
    }

    /**
     * Deletes the branch of the prototype
     */
    public void tearDownPrototype()
    {
        // Does nothing if setUpPrototype did not finish, if teardown already ran, or in
        // MANUAL_DEBUG mode.
        if ((_workspace != null) && !MANUAL_DEBUG)
        {
            Request r = Request.newBuilder().setCloseNamedBranch(
                        CloseNamedBranch.newBuilder().setWorkspace(getPrototype()).setBranch(_branch)).build();
            try
            {
                call(r);
            }
            catch (IOException e)
            {
                // A failure is only reported, so teardown never throws.
                System.err.println("WARNING: could not delete branch " + _workspace + ": " + e.getMessage());
            }
            finally
            {
                // The fields are cleared even on failure, so calling teardown again does nothing.
                _branch = null;
                _workspace  = null;
            }
        }
    }
}
