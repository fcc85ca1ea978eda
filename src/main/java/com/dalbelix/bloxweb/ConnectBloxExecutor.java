/*
 * Runs a request from a ConnectBlox request builder and returns a future of its ConnectBlox
 * response.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.connect.ConnectBlox;

public interface ConnectBloxExecutor
{
  public ListenableFuture<ConnectBlox.Response> execute(ConnectBlox.Request.Builder builder);
}
