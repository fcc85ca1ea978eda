/*
 * Mixes workspace lifecycle helpers into prototype tests, where each helper builds one ConnectBlox
 * Request and sends it through call, which turns a reported exception into an IOException.
 * setUpPrototype creates a branch named by instance on the getPrototype workspace, records that
 * workspace in optWorkspace, then points adminClient at it. tearDownPrototype reverts the
 * workspace to that branch and closes it. optWorkspace is the shared state between the two: until
 * setUpWorkspace succeeds, setUpServices only warns and teardown does nothing.
 */
package com.dalbelix.bloxweb.measure.samples

import java.io.IOException
import com.dalbelix.bloxweb.client.AdminClient
import com.dalbelix.connect.ConnectBlox._
import com.dalbelix.bloxweb.ConnectBloxUtils

/**
 * Workspace setup/teardown for prototests. All
 * changes are made to temporary branches which are destroyed at tear down time.
 */
trait PrototypeTestCase {
  protected val adminClient = new AdminClient
  protected var optWorkspace: Option[String] = None
  /**
   * A random number is appended so each mixing-in object names its own branch; the same name is
   * used when creating, reverting and closing it.
   */
  val instance = "measure_test" + scala.util.Random.nextInt.abs

  protected def getPrototype:String

  /**
   * Every helper sends through here, so an exception carried in the response reaches callers as an
   * IOException instead of a normal return value.
   */
  def call(request:Request) = {
    val response = ConnectBloxUtils.call(request)

    if(response.hasException)
      throw new IOException("Runtime exception: " + response.getException.getMessage)

    response
  }

  def getFilePath(workspace:String) = {
    val request = Request.newBuilder().
      setGetWsPath(
      GetWorkSpacePath.newBuilder().
        setName(workspace).
        build()
    ).
      build()

    call(request).getGetWsPath.getFilepath
  }

  def importWorkspace(prefix:String, sourceFilePath:String, unique:Boolean) = {
    val request = Request.newBuilder().
      setImportws(
      ImportWorkSpace.newBuilder().
        setName(prefix).
        setSrcFilepath(sourceFilePath).
        setUnique(unique).
        build()
    ).
      build()

    call(request).getImportws.getName
  }

  def exportWorkspace(name:String, filePath:String) {
    val request = Request.newBuilder().
      setExportws(
      ExportWorkSpace.newBuilder().
        setName(name).
        setDestFilepath(filePath).
        build()
    ).
      build()

    call(request)
  }

  def deleteWorkspace(name:String) = {
    val request = Request.newBuilder().
      setDelete(
      DeleteWorkSpace.newBuilder().
        setName(name).
        build()
    ).
      build()

    call(request)
    name
  }

  def createBranch(name:String, branch:String) {
    val request = Request.newBuilder.
      setCreateNamedBranch(
      CreateNamedBranch.newBuilder.
        setWorkspace(name).
        setBranch(branch)
    ).
      build

    call(request)
  }

  def deleteBranch(name:String, branch:String) {
    val request = Request.newBuilder.
      setCloseNamedBranch(
      CloseNamedBranch.newBuilder.
        setWorkspace(name).
        setBranch(branch)
    ).
      build

    call(request)
  }

  def revertWorkspace(name:String, branch:String) {
    val request = Request.newBuilder.
      setRevertDatabase(
      RevertDatabase.newBuilder.
        setWorkspace(name).
        setOlderBranch(branch)
    )
      .build

    call(request)
  }

  def setUpPrototype() {
    setUpWorkspace()
    setUpServices()
  }

  def setUpWorkspace() {
    createBranch(getPrototype, instance)
    // Set only after createBranch returns, so if the branch request throws, optWorkspace stays
    // None and teardown has nothing to revert.
    optWorkspace = Some(getPrototype)
  }

  def setUpServices() {
    optWorkspace match {
      case Some(workspace) =>
        adminClient.setSingleWorkspace(workspace)

      case None =>
        System.err.println("WARNING: could not start services as the workspace has not been set up.")
    }
  }

  def tearDownPrototype() {
    for (workspace <- optWorkspace) {
      try {
        // Reverts the workspace to the instance branch, then closes that branch; an IOException
        // from either is only printed, so teardown itself never throws it.
        revertWorkspace(workspace, instance)
        deleteBranch(workspace, instance)
      } catch {
        case ex:IOException =>
          System.err.println("WARNING: could not delete workspace " + workspace + ": " + ex.getMessage)
      }
    }
  }

}
