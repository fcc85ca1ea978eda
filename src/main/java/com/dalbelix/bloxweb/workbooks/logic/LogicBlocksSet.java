/*
 * Holds an ordered list of logic blocks, each a clause list with an optional name and an active
 * flag, and turns them into protocol commands for installation or into one readable text listing.
 * Blocks are added with addBlock and later read by install or print, both of which walk the list
 * in the order the blocks were added.
 */
package com.dalbelix.bloxweb.workbooks.logic;

import com.beust.jcommander.internal.Lists;
import com.dalbelix.bloxweb.workbooks.Utils;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.generator.simple.ast.ClauseList;

import java.util.List;

/**
 * Utility class for breaking up a large set of derivation rules and constraints into smaller blocks.
 */
public class LogicBlocksSet {

    private static Logger _logger = SystemDLogger.getLogger("LogicBlocksSet");

    public static class Block {
        private ClauseList _content;
        String _name;
        boolean _active;

        public Block(ClauseList content, String name, boolean active) {
            _content = content;
            _name = name;
            _active = active;
        }

        public Block(ClauseList content, boolean active) {
            _content = content;
            _name = null;
            _active = active;
        }

        public String print()
        {
            return Utils.clausesToString(_content);
        }

        public BloxCommand.Command install()
        {
            BloxCommand.Command.Builder cmd = BloxCommand.Command.newBuilder();
            BloxCommand.AddBlock.Builder add = BloxCommand.AddBlock.newBuilder();
            add.setActive(_active);
            add.setLogic(Utils.clausesToBytes(_content));
            // The block name is set only when present, so a block built with the two-argument
            // constructor leaves it unset in the AddBlock command.
            if (_name != null) {
                add.setBlockName(_name);
            }
            cmd.setAddBlock(add);
            return cmd.build();
        }
    }

    List<Block> _blocks = Lists.newArrayList();

    public void addBlock(Block block)
    {
        _blocks.add(block);
    }

    /**
     * Returns one command per block, in the same order the blocks were added; an empty set yields
     * an empty list.
     */
    public List<BloxCommand.Command> install()
    {
        List<BloxCommand.Command> installed = Lists.newArrayList();
        for (Block block : _blocks) {
            _logger.debug("installing " + block._name);
            BloxCommand.Command cmd = block.install();
            _logger.debug("command " + cmd);
            installed.add(cmd);
        }
        return installed;
    }

    public String print() {
        StringBuilder sb = new StringBuilder();
        for (Block block: _blocks) {
            // Each block is framed by a header line with its name, printed as null for an unnamed
            // block, and an END marker line.
            sb.append("// ----------------------------- ").append(block._name).append("\n");
            sb.append(block.print()).append("// ---------- END ----------").append("\n");
        }
        return sb.toString();
    }
}
