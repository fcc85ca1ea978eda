/*
 * Answers each request only after sleeping for a configured number of milliseconds, then completes
 * with the untouched response. All sleeps run on the single worker thread created in init, so
 * requests that arrive together wait in turn: with the default 5000, three of them complete after
 * about 5, 10 and 15 seconds.
 */
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to keep the HTTP connection waiting for a period of time, 
 * represented by the timeout parameter in milliseconds.
 */
public class WaitHandler implements Handler{

  private ListeningExecutorService _scheduler;
  private int timeout = 5000;
	  	  
  @Override
  public void init(Section section, ServiceConfig config)
  {
    // Re-initialising replaces the worker; shutdown still lets sleeps already submitted to the old
    // one finish.
    if (_scheduler != null) {
      _scheduler.shutdown();
    }
    _scheduler = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    if (config.hasParameterKey("timeout")) 
    {
      // A value that does not parse as an integer is ignored, leaving the previous timeout, which
      // is 5000 unless an earlier init set it.
      try {
        this.timeout = Integer.parseInt(config.getParameterValue("timeout"));
      } catch (NumberFormatException e) {
      }
    }
  }
  
  @Override
  public void description(StringBuilder builder)
  {
  }

  @Override
  public ListenableFuture<HttpServletResponse> handle(final HttpServletRequest request,
      final HttpServletResponse response) throws ServletException, IOException 
  {
    Callable<HttpServletResponse> task = new Callable<HttpServletResponse>()
    {
      @Override
      public HttpServletResponse call() throws InterruptedException
      {
        // An interrupt ends the sleep early, and the task then fails with InterruptedException
        // instead of returning the response.
        Thread.sleep(timeout);
        return response;
      }
    };
        
    return _scheduler.submit(task);
  }
  
  @Override
  public void stop()
  {
    if (_scheduler != null) {
      _scheduler.shutdown();
    }
  }
}
