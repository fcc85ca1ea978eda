/*
 * Holds shared, lazily created SQS resources: one executor and caches of low-level and wrapped
 * queue clients keyed by endpoint and credentials spec, so callers asking for the same pair get
 * the same instance. Every accessor is synchronized on this object, including the nested call from
 * getAmazonQueueClient into getAWSSQSClient.
 */
package com.dalbelix.bloxweb.client;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.mq.sqs.AmazonQueueClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ClientResources
{
  /**
   * Null until the first getSQSExecutor call, then a listening wrapper over a scheduled pool of
   * 100 core threads, kept for the object's lifetime.
   */
  private ListeningExecutorService _sqs_executor = null;
  private final Map<String, AmazonSQSClient> _aws_clients = new HashMap<String, AmazonSQSClient>();
  private final Map<String, AmazonQueueClient> _clients = new HashMap<String, AmazonQueueClient>();

  public synchronized ListeningExecutorService getSQSExecutor()
  {
    if (_sqs_executor == null)
    {
      _sqs_executor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(100));
    }

    return _sqs_executor;
  }

  public synchronized AmazonSQSClient getAWSSQSClient(String endpoint, Batch.AWSCredentials credentials_spec)
  {
    // The key relies on the credentials spec's string form, so two specs that print alike share
    // one client.
    String key = endpoint + "@" + credentials_spec;
    if (! _aws_clients.containsKey(key))
    {
      AWSCredentialsProvider credentials = ClientConfigUtils.getAWSCredentials(credentials_spec);
      AmazonSQSClient client = new AmazonSQSClient(credentials);
      client.setEndpoint(endpoint);
      _aws_clients.put(key, client);
    }

    return _aws_clients.get(key);
  }

  public synchronized AmazonQueueClient getAmazonQueueClient(String endpoint, Batch.AWSCredentials credentials_spec)
  {
    String key = endpoint + "@" + credentials_spec;
    if (! _clients.containsKey(key))
    {
      AmazonSQSClient sqs_client = getAWSSQSClient(endpoint, credentials_spec);
      AmazonQueueClient client = new AmazonQueueClient(endpoint, sqs_client);
      _clients.put(key, client);
    }

    return _clients.get(key);
  }
}
