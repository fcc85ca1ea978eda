/*
 * Identifies a database workspace, optionally with a branch written as name@branch, and sends
 * requests to it through ConnectBloxUtils. Equality and hashing use the full name, while the
 * workspace and branch parts are kept separately for callers. It also looks up predicate metadata
 * and, caching the answer under its lock, finds whether the workspace holds a service
 * configuration version predicate.
 */
package com.dalbelix.bloxweb;

import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.ConnectBlox;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public class Workspace
{
  private final boolean _static;
  private final String _wsname;

  private final String _workspace;
  private final Optional<String> _branch;
  
  @Override
  public String toString()
  {
    return "Workspace [_static=" + _static + ", "
           + "_wsname=" + _wsname + "]";
  }

  /**
   * null means not yet computed; an empty Optional means the workspace has no version predicate; a
   * value is the stored version. Once set, it is not recomputed.
   */
  private Optional<Integer> _serviceConfigVersion = null;
  
  public Workspace(String name)
  {
    this(name, false);
  }

  public Workspace(String name, boolean isStatic)
  {
    _wsname = name;
    _static = isStatic;
    
    // Examples: "db" gives workspace "db" and no branch; "db@dev" gives "db" and branch "dev";
    // "db@" throws because the branch is empty, and "db@a@b" throws because of the second '@'.
    int idx = _wsname.indexOf('@');
    if (idx < 0) {
      _workspace = _wsname;
      _branch = Optional.empty();
    } else {
      if (idx == name.length() - 1) {
        throw new RuntimeException("Invalid workspace name.");
      }
      
      _workspace = _wsname.substring(0, idx);
      
      String branch = _wsname.substring(idx + 1);
      if (branch.indexOf('@') >= 0) {
        throw new RuntimeException("Invalid workspace name.");
      }
      
      _branch = Optional.ofNullable(branch);
    }
  }
  
  public Workspace(String workspace, String branch)
  {
    this(workspace, branch, false);
  }
  
  public Workspace(String workspace, String branch, boolean isStatic)
  {    
    // A null branch gives a name without '@', so ("db", null) is named "db" and equals new
    // Workspace("db"); no '@' check is made on either part here.
    _branch = Optional.ofNullable(branch);
    _wsname = (_branch.isPresent()) ? workspace +'@'+ branch : workspace;
    _workspace = workspace;
    _static = isStatic;
  }

  final public String getName()
  {
    return _wsname;
  }
  
  final public String getWorkspaceName()
  {
    return _workspace;
  }
  
  final public Optional<String> getBranchName()
  {
    return _branch;
  }
  
  final public boolean hasBranch()
  {
    return _branch.isPresent();
  }
  
  final public boolean branchEquals(String branch)
  {
    // False whenever there is no branch, even if the argument is null.
    return _branch.isPresent() && _branch.get().equals(branch);
  }
  
  final public boolean isStatic()
  {
    return _static;
  }
  
  public ConnectBlox.Response call(ConnectBlox.Request request) throws IOException
  {
    return ConnectBloxUtils.call(request);
  }
  
  /**
   * Queries metadata for all the given predicates in one read-only transaction; a reported
   * exception becomes a RuntimeException with its message, and the result comes from the first
   * command.
   */
  public List<CommonProto.PredicateInfo> getPredicateInfo(List<String> predNames)
      throws IOException
  {
    ConnectBlox.Response response = call(ConnectBloxUtils.buildTransactionReadOnly(this,
        ConnectBloxUtils.buildPredicateInfoBulk(predNames)).build());
    if (response.hasException()) {
      throw new RuntimeException (response.getException().getMessage());
    }
    
    return ConnectBloxUtils.extractPredicateInfoBulk(response.getTransaction().getCommand(0));
  }
  
  public boolean supportsServices(Logger logger) throws IOException
  {
    return computeServiceConfigVersion(logger).isPresent();
  }
  
  /**
   * Precondition: supportsServices must be true, because get on an empty result throws
   * NoSuchElementException.
   */
  public int getServiceConfigVersion(Logger logger) throws IOException
  {
    return computeServiceConfigVersion(logger).get().intValue();
  }
  
  public synchronized Optional<Integer> computeServiceConfigVersion(Logger logger) throws IOException
  {
    if (_serviceConfigVersion == null) {
      ConnectBlox.Response response = call(ConnectBloxUtils.buildTransactionReadOnly(this,
              ConnectBloxUtils.buildQueryPredicate("lb:web:config:version:version")).build());
      
      // Only a missing predicate is taken as no service support and cached; a missing workspace
      // becomes UsageException and any other error IOException, and both leave the cache unset so
      // a later call queries again.
      if (response.hasException()) {
        String msg = response.getException().getMessage(); 
        if (msg.contains("does not exist")) {
          throw new UsageException(msg);
        } else if (!msg.contains("not find predicate")) {
          throw new IOException("workspace '" + this.getName()
              + "': " + response.getException().getMessage());
        }
        
        _serviceConfigVersion = Optional.empty();
      } else {
        _serviceConfigVersion = Optional.of((int) ConnectBloxUtils.extractLong(
            response.getTransaction().getCommand(0)));
      }
    }
    
    return _serviceConfigVersion;
  }
  
  /**
   * Compares the full name only, so two instances that differ only in the static flag are equal;
   * hashCode uses the same field so the two stay consistent.
   */
  @Override
  public boolean equals(Object obj)
  {
      if (this == obj)
          return true;
      if (obj == null || getClass() != obj.getClass())
          return false;
      Workspace other = (Workspace) obj;
      if (!_wsname.equals(other._wsname)) {
          return false;
      }
      return true;
  }
  
  @Override
  public int hashCode()
  {
    return _wsname.hashCode();
  }
}
