/*
 * Generates datalog rules that fill in a position's label value from its level's label predicate.
 * One rule is built for each position access in an output spec whose level names both a predicate
 * and a label predicate. The predicate's refmode name is looked up in the Environment given to the
 * constructor.
 */
package com.dalbelix.bloxweb.workbooks.logic;

import com.google.api.client.util.Lists;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.workbooks.Workbooks;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.Delta;
import com.dalbelix.generator.simple.ast.Expr;

import java.util.List;

public class PositionLabelGenerator {

    public static Logger _logger = SystemDLogger.getLogger("PositionLabelGenerator");

    final Environment _env;

    public PositionLabelGenerator(Environment env) {
        _env = env;
    }

    /**
     * spec should be an output spec, that contains references to a set positions.
     */
    public List<Clause> generateFromSpec(Workbooks.PositionAccessSpec spec)
    {
        List<Clause> clauses = Lists.newArrayList();
        clauses.add(DatalogBuilder.comment("Logic to update label_value field in PositionIdentifier"));

        for (Workbooks.PositionAccess access : spec.getPositionAccessList()) {
            Workbooks.Level level = access.getPosition().getLevel();
            _logger.debug("Generating logic for label value for " + level);
            // Levels lacking either predicate are skipped silently, so the result may hold only
            // the leading comment clause.
            if (level.hasLabelPredicate() && level.hasPredicate()) {
                clauses.add(generateForLevel(level));
            }
        }
        return clauses;
    }

    private Clause generateForLevel(Workbooks.Level level)
    {
        String labelPredicate = level.getLabelPredicate();
        String predicate = level.getPredicate();
        // The refmode and the label predicate are joined through the same member variable, which
        // links a position's stored value to its label.
        String refMode = _env.get(predicate).getRefModeName();

        // The rule inserts label_value[pId]=label when pId's level, label predicate and value are
        // matched as insertions, and some member has that refmode value and that label; for label
        // predicate L the level atom compares against the quoted string "L".
        Delta head = DatalogBuilder.insert(DatalogBuilder.funAssign("lb:web:workbooks:output:PositionIdentifier_label_value", "pId", "label"));
        List<Expr> body = Lists.newArrayList();
        body.add(DatalogBuilder.insert(DatalogBuilder.funAssign("lb:web:workbooks:output:PositionIdentifier_level", "pId", "level")));
        body.add(DatalogBuilder.insert(DatalogBuilder.funAssign("lb:web:workbooks:output:Level_label_predicate", "level", "\""+labelPredicate+"\"")));
        body.add(DatalogBuilder.insert(DatalogBuilder.funAssign("lb:web:workbooks:output:PositionIdentifier_value", "pId", "value")));
        // TODO(?): identify refMode from label.  This only works when refmode and label are
        // functionally dependent.
        body.add(DatalogBuilder.funAssign(refMode, "member", "value"));
        body.add(DatalogBuilder.funAssign(labelPredicate, "member", "label"));

        return DatalogBuilder.rule(DatalogBuilder.conList(head), DatalogBuilder.conList(body, new Expr[0]));
    }


}
