// Stand-in for the credentials store that the database keeps for the credentials service
// (BCryptCredentialsHandler): the logic that answers an imported CredentialRequest is not
// evaluated, so this class does its work on the branch's predicates. Sets store users, password
// hashes and change tokens; emails, public keys, roles and the permissions of roles are facts of
// the predicates below (load them with NAME.relation.txt files, see FolderLoader). Gets, and the
// roles and permissions that an empty request asks for, are answered from those facts.
package com.dalbelix.stubs.db;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalbelix.bloxweb.authentication.Credentials;
import com.dalbelix.bloxweb.authorization.Authorization;
import com.dalbelix.common.protocol.CommonProto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Answers the credentials service's requests from the facts of one branch. */
final class CredentialsStore
{
  static final String REQUEST = Credentials.CredentialRequest.getDescriptor().getFullName();
  static final String RESPONSE = Credentials.CredentialResponse.getDescriptor().getFullName();

  /** user(name) */
  static final String USER = "lb:web:credentials:user";
  /** password_hash[name] = hash */
  static final String PASSWORD_HASH = "lb:web:credentials:password_hash";
  /** email[name] = address */
  static final String EMAIL = "lb:web:credentials:email";
  /** public_key[name] = key */
  static final String PUBLIC_KEY = "lb:web:credentials:public_key";
  /** change_token[name, token] = valid until, UTC yyyy-MM-ddTHH:mm:ssZ */
  static final String CHANGE_TOKEN = "lb:web:credentials:change_token";
  /** user_role(name, role) */
  static final String USER_ROLE = "lb:web:credentials:user_role";
  /** role_permission(role, permission) */
  static final String ROLE_PERMISSION = "lb:web:credentials:role_permission";
  /** permission_operation(permission, operation) */
  static final String PERMISSION_OPERATION = "lb:web:credentials:permission_operation";

  private final State.Branch _branch;

  CredentialsStore(State.Branch branch)
  {
    _branch = branch;
  }

  /**
   * The answer to a CredentialRequest. A request with neither gets nor sets is the empty
   * GetAuthorizationRequest that the credentials client posts to the same service: it is answered
   * with the roles and permissions, a GetAuthorizationResponse.
   */
  byte[] answer(byte[] message)
  {
    Credentials.CredentialRequest request;
    try
    {
      request = Credentials.CredentialRequest.parseFrom(message);
    }
    catch (InvalidProtocolBufferException e)
    {
      throw new DbException("Could not parse the credential request: " + e.getMessage());
    }
    if (request.getGetCount() == 0 && request.getSetCount() == 0)
      return authorization().toByteArray();

    Credentials.CredentialResponse.Builder response = Credentials.CredentialResponse.newBuilder();
    for (Credentials.SetCredentialRequest set : request.getSetList())
    {
      if (set.getUserName().isEmpty())
        return response.clear().setError("A set request names no user").build().toByteArray();
      set(set);
    }
    for (Credentials.GetCredentialRequest get : request.getGetList())
    {
      String user = find(get);
      if (user != null)
        response.addGet(user(user, get));
    }
    return response.build().toByteArray();
  }

  private void set(Credentials.SetCredentialRequest set)
  {
    String user = set.getUserName();
    put(USER, 1, user);
    if (set.hasPasswordHash())
      put(PASSWORD_HASH, 1, user, set.getPasswordHash());
    if (set.getDeleteChangeTokens())
      remove(CHANGE_TOKEN, user);
    if (set.hasChangeToken())
      put(CHANGE_TOKEN, 2, user, set.getChangeToken(), set.getChangeTokenValidUntil());
  }

  /** The user that a get names by user name, email or a change token still valid; else null. */
  private String find(Credentials.GetCredentialRequest get)
  {
    if (get.hasUserName())
      return users().contains(get.getUserName()) ? get.getUserName() : null;
    if (get.hasEmail())
    {
      for (String[] f : facts(EMAIL))
        if (f[1].equals(get.getEmail()))
          return f[0];
      return null;
    }
    if (get.hasChangeToken())
    {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      String now = format.format(new Date());
      for (String[] f : facts(CHANGE_TOKEN))
        if (f[1].equals(get.getChangeToken()) && f[2].compareTo(now) > 0)
          return f[0];
    }
    return null;
  }

  private Credentials.GetCredentialResponse user(String user, Credentials.GetCredentialRequest get)
  {
    Credentials.GetCredentialResponse.Builder r =
        Credentials.GetCredentialResponse.newBuilder().setUserName(user);
    String email = value(EMAIL, user);
    if (email != null)
      r.setEmail(email);
    String hash = value(PASSWORD_HASH, user);
    if (hash != null && get.getIncludePasswordHash())
      r.setPasswordHash(hash);
    String key = value(PUBLIC_KEY, user);
    if (key != null && get.getIncludePublicKey())
      r.setPublicKey(key);
    for (String[] f : facts(USER_ROLE))
      if (f[0].equals(user))
        r.addRoles(f[1]);
    return r.build();
  }

  private Authorization.GetAuthorizationResponse authorization()
  {
    Authorization.GetAuthorizationResponse.Builder r =
        Authorization.GetAuthorizationResponse.newBuilder();
    for (Map.Entry<String, List<String>> e : grouped(PERMISSION_OPERATION).entrySet())
      r.addPermissions(Authorization.Permission.newBuilder().setName(e.getKey())
          .addAllOperations(e.getValue()));
    for (Map.Entry<String, List<String>> e : grouped(ROLE_PERMISSION).entrySet())
      r.addRoles(Authorization.Role.newBuilder().setName(e.getKey())
          .addAllPermissions(e.getValue()));
    return r.build();
  }

  // ---------------------------------------------------------------- facts, all strings

  /** Everyone set, or named by a fact about users. */
  private List<String> users()
  {
    List<String> users = new ArrayList<String>();
    for (String p : new String[] { USER, PASSWORD_HASH, EMAIL, PUBLIC_KEY, USER_ROLE })
      for (String[] f : facts(p))
        if (!users.contains(f[0]))
          users.add(f[0]);
    return users;
  }

  private List<String[]> facts(String predicate)
  {
    List<String[]> facts = new ArrayList<String[]>();
    State.Predicate p = _branch.predicates.get(predicate);
    if (p != null)
      for (Relations.Row row : p.rows)
      {
        String[] f = new String[row.cells.length];
        for (int i = 0; i < f.length; i++)
          f[i] = String.valueOf(row.cells[i].value);
        facts.add(f);
      }
    return facts;
  }

  private String value(String predicate, String user)
  {
    for (String[] f : facts(predicate))
      if (f[0].equals(user))
        return f[f.length - 1];
    return null;
  }

  private Map<String, List<String>> grouped(String predicate)
  {
    Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
    for (String[] f : facts(predicate))
    {
      if (!groups.containsKey(f[0]))
        groups.put(f[0], new ArrayList<String>());
      groups.get(f[0]).add(f[1]);
    }
    return groups;
  }

  /** Adds a fact, replacing the one with the same first keys columns; declares the predicate. */
  private void put(String predicate, int keys, String... values)
  {
    State.Predicate p = _branch.predicates.get(predicate);
    if (p == null)
    {
      CommonProto.PredicateInfo.Builder info = CommonProto.PredicateInfo.newBuilder()
          .setQualifiedName(predicate).setDisplayName(predicate)
          .setDerivationType(CommonProto.PredicateInfo.DerivationType.EXTENSIONAL);
      for (int i = 0; i < values.length; i++)
        if (i < keys || keys == values.length)
          info.addKeyArgument("string");
        else
          info.addValueArgument("string");
      p = new State.Predicate(info.build(), Relations.kinds(info.build()));
      _branch.predicates.put(predicate, p);
    }
    Relations.Cell[] cells = new Relations.Cell[values.length];
    for (int i = 0; i < cells.length; i++)
      cells[i] = new Relations.Cell(Relations.STRING, values[i]);
    Relations.Row row = new Relations.Row(cells);
    for (Iterator<Relations.Row> it = p.rows.iterator(); it.hasNext();)
      if (it.next().prefix(keys).equals(row.prefix(keys)))
        it.remove();
    p.rows.add(row);
  }

  /** Removes the facts whose first column is the user. */
  private void remove(String predicate, String user)
  {
    State.Predicate p = _branch.predicates.get(predicate);
    if (p != null)
      for (Iterator<Relations.Row> it = p.rows.iterator(); it.hasNext();)
        if (String.valueOf(it.next().cells[0].value).equals(user))
          it.remove();
  }
}
