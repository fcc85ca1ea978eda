/*
 * Exposes email sending as a protobuf service handler. init picks the SMTP or SES sender from the
 * "type" setting and gives it a single-thread executor, so sends run one at a time in the order
 * they arrive. handle passes the decoded request to that sender, and once its future succeeds it
 * fills the exchange with an empty VoidResponse. A sender failure passes through as the failure of
 * the returned future. stop shuts the executor down.
 */
package com.dalbelix.bloxweb.email;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.ProtoBufExchange;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.UsageException;
import com.dalbelix.bloxweb.config.Config;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendEmailHandler extends ProtoBufHandler
{
  private ListeningExecutorService _executor;
  private SendEmail _impl;

  public SendEmailHandler()
  {
    super("SendEmail");
  }

  @Override
  public void init(Section config, ServiceConfig svcconfig)
  {
    super.init(config, svcconfig);

    // A single thread means sends never overlap. init must run before handle, since both fields
    // stay null until then.
    _executor =
      MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    Config emailConfig = new Config(config);
    // The service parameters are combined with the handler's own section into the one config that
    // the senders read.
    Config svcConfig = new Config(svcconfig.getParameters(), emailConfig);

    // The value is lowercased, so "SMTP" and "SES" are accepted as well as their lower-case forms.
    String type = svcConfig.getStringError("type").toLowerCase();
    if ("smtp".equals(type))
    {
      _impl = new SMTPSendEmail(svcConfig, _executor, _logger);
    }
    else if ("ses".equals(type))
    {
      _impl = new AWSSendEmail(svcConfig, _executor, _logger);
    }
    else
    {
      throw new UsageException("invalid type specified for email. should be " +
                               "SMTP or SES");
    }
  }

  protected Message.Builder getRequestBuilder()
  {
    return Email.SendEmailRequest.newBuilder();
  }

  protected Message.Builder getResponseBuilder()
  {
    return Email.VoidResponse.newBuilder();
  }

  protected ListenableFuture<ProtoBufExchange> handle(
      final HttpServletRequest httpRequest,
      final HttpServletResponse httpResponse,
      final ProtoBufExchange protoExchange)
	  throws ServletException, IOException, InvalidProtocolBufferException,
      InvalidRequestException
  {
    Email.SendEmailRequest protoRequest = (Email.SendEmailRequest)
      protoExchange.getRequestMessage();

    // The transform runs only when the send succeeds and ignores its result; a failed send skips
    // it and fails the returned future.
    return Futures.transform(_impl.send(protoRequest),
      new Function<Object, ProtoBufExchange>()
    {
      public ProtoBufExchange apply(Object ord)
      {
        // Every successful send gets the same shared empty response.
        protoExchange.setResponseMessage(_constResponse);

        return protoExchange;
      }
    });
  }

  public DescriptorProtos.FileDescriptorSet getRequestProtocolDescriptor()
  {
    return createFileDescriptorSet(new Descriptors.FileDescriptor[] {
      Email.getDescriptor()});
  }

  public DescriptorProtos.FileDescriptorSet getResponseProtocolDescriptor()
  {
    // Request and response messages come from the same proto file, so both use one descriptor set.
    return getRequestProtocolDescriptor();
  }

  public void description(StringBuilder sb)
  {
    sb.append("<li>send email handler</li>");
  }

  public void stop()
  {
    // Sends already queued still run, but new ones are refused from here on.
    _executor.shutdown();
  }

  /**
   * Built once; a built protobuf message cannot change, so every exchange can share it.
   */
  private static final Email.VoidResponse _constResponse =
      Email.VoidResponse.newBuilder().build();
}
