/*
 * Replaces clear-text passwords in credential write requests with bcrypt hashes before the request
 * is passed on, and marks requests without writes as read-only. transformRequest rewrites the
 * exchange's request message in place, while the builder methods hand the base class
 * CredentialRequest and CredentialResponse builders.
 */
package com.dalbelix.bloxweb.authentication;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.TransformProtoBufHandler;
import com.dalbelix.bloxweb.authentication.Credentials.CredentialRequest;
import com.dalbelix.bloxweb.authentication.Credentials.CredentialResponse;
import com.dalbelix.bloxweb.authentication.Credentials.SetCredentialRequest;
import org.mindrot.jbcrypt.BCrypt;

public class BCryptCredentialsHandler extends TransformProtoBufHandler
{
  @Override
  protected void transformRequest(ProtoBufExchange exchange) 
    throws InvalidProtocolBufferException
  {
    CredentialRequest proto_request = 
      (CredentialRequest)exchange.getRequestMessage();

    // a request becomes a readonly request if there are no setcredentials
    // requests since only those need to transform
    if (! proto_request.getSetList().isEmpty())
    {
      // replace clear text passwords in the set requests with bcrypt hashes
      CredentialRequest.Builder req_builder = CredentialRequest.newBuilder();
      // Entries are added in their original order, so the rebuilt set list lines up index for
      // index with the incoming one.
      for (SetCredentialRequest set : proto_request.getSetList())
      {
        // Entries without a clear-text password are copied as they are.
        if (! set.hasPasswordClear())
          req_builder.addSet(SetCredentialRequest.newBuilder().mergeFrom(set).build());
        else
        {
          // The clear-text field is cleared so only the hash travels on; gensalt makes a fresh
          // salt for each entry and hashpw embeds it in the result, so two equal passwords yield
          // different hashes.
          req_builder.addSet(SetCredentialRequest.newBuilder().mergeFrom(set)
            .clearPasswordClear().setPasswordHash(BCrypt.hashpw(
              set.getPasswordClear(), BCrypt.gensalt())));
        }
      }

      // update the request with the transformed request
      exchange.setRequestMessage(req_builder.build());
    }
    else
      exchange.setReadonly(true);
  }

  @Override
  protected Message.Builder getRequestBuilder()
  {
    return CredentialRequest.newBuilder();
  }

  @Override
  protected Message.Builder getResponseBuilder()
  {
    return CredentialResponse.newBuilder();
  }

  @Override
  public void description(StringBuilder builder)
  {
    builder.append("<li> bcrypt credential handler</li>");
  }

  @Override
  protected boolean isConfidential()
  {
    return true;
  }


  @Override
  public void stop() {}
}
