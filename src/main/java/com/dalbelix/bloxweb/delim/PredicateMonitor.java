/*
 * Adds monitoring queries to a transaction and logs their results afterwards. The monitored
 * predicate names are the global ones followed by the ones configured for the service.
 * decorateRequest appends an assertions query and a retractions query after fixpoint for each
 * name. processPredicateMonitors expects those 2n queries to be the last commands in the response.
 * It logs each pair under a "+name" or "-name" header and strips the pairs, so callers see the
 * response without them.
 */
package com.dalbelix.bloxweb.delim;

import com.beust.jcommander.internal.Lists;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.LogUtils;
import com.dalbelix.bloxweb.RelationPrinter;
import com.dalbelix.bloxweb.util.LoggingOutputStream;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.connect.BloxCommand.CommandResponse;
import com.dalbelix.connect.BloxCommand.DeltaModifier;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.connect.ConnectBlox.Response;
import com.dalbelix.connect.ConnectBlox.TransactionResponse;

import java.io.PrintWriter;
import java.util.List;

import org.apache.log4j.Level;

public final class PredicateMonitor
{

  private final List<String> _monitoredPredicates;

  private final String _servicePrefix;

  private final Logger _logger;

  public PredicateMonitor(String serviceName,
                          String servicePrefix,
                          Logger logger)
  {
    _monitoredPredicates = getPredicateMonitors(serviceName);
    _servicePrefix = servicePrefix;
    _logger = logger;
  }

  public void decorateRequest(ConnectBlox.Transaction.Builder transaction)
  {
    if (_monitoredPredicates != null)
    {
      for (String predicate : _monitoredPredicates)
      {
        transaction.addCommandAfterFixpoint(
          ConnectBloxUtils.buildQueryPredicate(DeltaModifier.ASSERTIONS,
                                               predicate));
        transaction.addCommandAfterFixpoint(
          ConnectBloxUtils.buildQueryPredicate(DeltaModifier.RETRACTIONS,
                                               predicate));
      }
    }
  }

  /**
   * Concatenates the global list and the service list, skipping either one when it is null; the
   * result may be empty but is a new list.
   */
  private List<String> getPredicateMonitors(String serviceName)
  {
    List globalPredicates = GlobalConfig.getMonitorPredicates();
    List servicePredicates = GlobalConfig.getMonitorPredicates(serviceName);

    List predicates = Lists.newArrayList();

    if (globalPredicates != null)
      predicates.addAll(globalPredicates);
    if (servicePredicates != null)
      predicates.addAll(servicePredicates);

    return predicates;
  }

  public Response processPredicateMonitors(Response response)
  {
    if (_monitoredPredicates == null)
    {
      return response;
    }

    List<CommandResponse> commands =
      response.getTransaction().getCommandAfterFixpointList();

    // With fewer than two trailing commands per predicate the queries cannot all be present, so
    // the response passes through unchanged; for example, two predicates need at least four
    // commands.
    if (commands.size() < _monitoredPredicates.size()*2)
      return response;

    Response.Builder responseBuilder = response.toBuilder();
    TransactionResponse.Builder transactionResponse =
      responseBuilder.getTransactionBuilder();

    // Monitor queries sit at the end in insertion order; with 7 commands and 2 predicates the base
    // is 3, and commands 3, 4, 5 and 6 are the monitor results.
    int commandBase = commands.size() - _monitoredPredicates.size()*2;
    int commandIndex = commandBase;
    for (int i = 0;
         i < _monitoredPredicates.size();
         i++)
    {
      String predicate = _monitoredPredicates.get(i);

      CommandResponse insertedTuplesResponse =
        commands.get(commandIndex++);
      printMonitorResult("+" + predicate, insertedTuplesResponse);
      // Reads come from the original list via commandIndex, while each removal on the builder
      // shifts the rest down, so removing at commandBase every time deletes the whole tail.
      transactionResponse.removeCommandAfterFixpoint(commandBase);

      CommandResponse deletedTuplesResponse =
        commands.get(commandIndex++);
      printMonitorResult("-" + predicate, deletedTuplesResponse);
      transactionResponse.removeCommandAfterFixpoint(commandBase);
    }

    return responseBuilder.build();
  }

  private void printMonitorResult(String predicate,
                                  CommandResponse response)
  {
    // Responses without a query result are not logged, but the caller still removes them.
    if (response.hasQueryPredicate())
    {
      String header = predicate + " (" + _servicePrefix + ")";
      // Locking the shared logger keeps this header, its rows and the footer together when other
      // threads log through the same logger.
      synchronized (_logger)
      {
        LogUtils.logHeader(_logger, header, Level.INFO);
        RelationPrinter printer = new RelationPrinter(
          response.getQueryPredicate().getRelation());
        PrintWriter pw =
          new PrintWriter(new LoggingOutputStream(_logger, Level.INFO));
        printer.print(pw, 3);
        LogUtils.logFooter(_logger, header, Level.INFO);
      }
    }
  }
}
