/*
 * Collects the commands of one unit of delimited-file work into four ordered groups and copies
 * them into a ConnectBlox transaction builder. Each body command is preceded by a log command for
 * its namespace. The export flag decides whether the body runs in the main command list or after
 * the fixpoint.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.collect.Lists;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;

import java.util.List;

public class DelimWork {

  private List<BloxCommand.Command> _before = Lists.newArrayList();
  private List<BloxCommand.Command> _body = Lists.newArrayList();
  private List<BloxCommand.Command> _custom = Lists.newArrayList();
  private List<BloxCommand.Command> _customAfterFixpoint = Lists.newArrayList();
  private final boolean _export;

  public DelimWork(boolean export) {
    _export = export;
  }

  public void addBefore(BloxCommand.Command command) {
    _before.add(command);
  }

  public void addBody(String namespace, BloxCommand.Command command) {
    _body.add(ConnectBloxUtils.buildLog(namespace));
    // Adds two entries per call, the log command first, so the body list always holds log and
    // command pairs.
    _body.add(command);
  }

  public void addCustom(BloxCommand.Command command) {
    _custom.add(command);
  }

  public void addCustomAfterFixpoint(BloxCommand.Command command) {
    _customAfterFixpoint.add(command);
  }

  /**
   * Order is fixed: before, then body, then custom in the main list, while after-fixpoint custom
   * commands follow any exported body commands. Calling it twice adds every command again.
   */
  public void addToTransaction(ConnectBlox.Transaction.Builder transaction) {
    for (BloxCommand.Command cmd : _before) {
      transaction.addCommand(cmd);
    }
    if (_export) {
      for (BloxCommand.Command cmd : _body) {
        transaction.addCommandAfterFixpoint(cmd);
      }
    } else {
      for (BloxCommand.Command cmd : _body) {
        transaction.addCommand(cmd);
      }
    }
    for (BloxCommand.Command cmd : _custom) {
      transaction.addCommand(cmd);
    }
    for (BloxCommand.Command cmd : _customAfterFixpoint) {
      transaction.addCommandAfterFixpoint(cmd);
    }
  }
}
