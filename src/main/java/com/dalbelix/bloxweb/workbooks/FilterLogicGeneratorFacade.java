package com.dalbelix.bloxweb.workbooks;

import static com.dalbelix.generator.simple.DatalogBuilder.atom;
import static com.dalbelix.generator.simple.DatalogBuilder.conList;
import static com.dalbelix.generator.simple.DatalogBuilder.constraint;
import static com.dalbelix.generator.simple.DatalogBuilder.funAssign;
import static com.dalbelix.generator.simple.DatalogBuilder.insert;
import static com.dalbelix.generator.simple.DatalogBuilder.not;
import static com.dalbelix.generator.simple.DatalogBuilder.op;
import static com.dalbelix.generator.simple.DatalogBuilder.rule;
import static com.dalbelix.generator.simple.DatalogBuilder.stringLiteral;
import static com.dalbelix.generator.simple.DatalogBuilder.var;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.dalbelix.bloxweb.delim.logic.TypeCheckSupport;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.workbooks.Utils.TypingException;
import com.dalbelix.bloxweb.workbooks.Workbooks.BundleImplementation;
import com.dalbelix.bloxweb.workbooks.Workbooks.ColumnBinding;
import com.dalbelix.bloxweb.workbooks.Workbooks.CommitRefreshPolicy;
import com.dalbelix.bloxweb.workbooks.Workbooks.CommitRefreshRequest;
import com.dalbelix.bloxweb.workbooks.Workbooks.CRImplementation;
import com.dalbelix.bloxweb.workbooks.Workbooks.FileBinding;
import com.dalbelix.bloxweb.workbooks.Workbooks.FileDefinition;
import com.dalbelix.bloxweb.workbooks.Workbooks.FilteredPredicate;
import com.dalbelix.bloxweb.workbooks.Workbooks.FilterSeed;
import com.dalbelix.bloxweb.workbooks.Workbooks.PredicateBinding;
import com.dalbelix.bloxweb.workbooks.Workbooks.Workbook;
import com.dalbelix.bloxweb.workbooks.logic.FilterLogicGenerator;
import com.dalbelix.bloxweb.workbooks.logic.FilterLogicGenerator.FilterSetImplementation;
import com.dalbelix.bloxweb.workbooks.logic.FilterLogicGenerator.FilterSignature;
import com.dalbelix.bloxweb.workbooks.logic.LogicBlocksSet;
import com.dalbelix.bloxweb.workbooks.logic.LogicBlocksSet.Block;
import com.dalbelix.bloxweb.workbooks.logic.PositionLabelGenerator;
import com.dalbelix.bloxweb.workbooks.logic.PredicateSignatureBundler;
import com.dalbelix.bloxweb.workbooks.logic.PredicateSignatureBundler.PredicateSignatureBundle;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.BloxCommand.AddBlock;
import com.dalbelix.connect.BloxCommand.Column;
import com.dalbelix.connect.BloxCommand.Relation;
import com.dalbelix.connect.BloxCommand.StringColumn;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.generator.simple.DatalogEnv;
import com.dalbelix.generator.simple.ast.BinaryOp;
import com.dalbelix.generator.simple.ast.Clause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Facade class for the filter logic generation requested by updates to a
 * given workbook.
 *
 */
public class FilterLogicGeneratorFacade {

  public static void generateFilters(ExecutionContext ctx, boolean refresh, boolean commit) {
    FilterLogicGenerator gen = new FilterLogicGenerator(ctx.workbook, ctx.parentEnv, ctx.workbook.getId());

    FilterSetImplementation impl = new FilterSetImplementation();
    String logic = gen.buildActiveBlock(impl);
    // Install dimension positional access logic
    if (ctx.workbook.hasOlapModel() && refresh && ctx.parentIsMaster()) {
      PositionLabelGenerator labelGen = new PositionLabelGenerator(gen._env);
      List<Clause> clauses =
          labelGen.generateFromSpec(ctx.workbook.getOlapModel().getPositionAccess());
      DatalogEnv dEnv = new DatalogEnv(DatalogBuilder.list(clauses).getClauses());
      String labelLogic = dEnv.toString();
      ctx.labelLogic.add(
          BloxCommand.Command.newBuilder().setAddBlock(
              AddBlock.newBuilder().setActive(true)
                  .setLogic(ByteString.copyFrom(labelLogic.getBytes()))).build());
    }

    ctx.filterLogic.add(
        BloxCommand.Command.newBuilder().setAddBlock(
            AddBlock.newBuilder().setActive(true)
                    .setLogic(ByteString.copyFrom(logic.getBytes()))).build());

    // Temporary declarations for hierarchical arguments
    if (ctx.ctx.useTDXTransfer() && ctx.ctx.getSeparateHierarchyBundles()) {
      Map<String, String> allHierPreds =
          getHierarchyPreds(ctx, ctx._predSigs, null);
      BloxCommand.Command cmd = gen.createHierTmpDecls(allHierPreds);
      if (null != cmd) {
        ctx.filterLogic.add(cmd);
      }
    }

    // The pulse filter block is shared by the commit and refresh logic sets.
    if (ctx.ctx.useTDXTransfer() || ctx.isCreatingBackup()) {
      LogicBlocksSet.Block pulseFilterBlock =
              new LogicBlocksSet.Block(DatalogBuilder.list(gen.pulseFilters(impl)),
                                       Utils.getPulseFilterBlockName(ctx.workbook.getId()),
                                       false);
      ctx.commitLogic.addBlock(pulseFilterBlock);
      ctx.refreshLogic.addBlock(pulseFilterBlock);
    }
    // Fill the commit/refresh implementations with bundles and all commit/refresh blocks
    if (commit) {
      for (ACommitRefreshRequest commitRequest : ctx._commitRequests) {
        CRImplementation impl2 = installCRRequest(ctx,
                                                  commitRequest,
                                                  gen,
                                                  ctx.commitLogic,
                                                  true);
        // Non-empty disjunctions from both the commit and refresh implementations are accumulated
        // and written at the end as the bundle_pred relation.
        for (BundleImplementation b : impl2.getBundlesList()) {
          String distjunction = b.getDisjunction(); 
          if (distjunction.length() > 0) {
            ctx.bundlePredicates.add(distjunction);
          }
        }
        ctx._commitImpls.add(impl2);
      }

      // Under TDX transfer or backup, the commit logic also carries a refresh block for each
      // refresh request, and the refresh section below does the reverse.
      if (ctx.ctx.useTDXTransfer() || ctx.isCreatingBackup()) {
        for (ACommitRefreshRequest refreshRequest : ctx._refreshRequests) {
          LogicBlocksSet.Block b = commitBlock(ctx, refreshRequest, gen, false);
          ctx.commitLogic.addBlock(b);
        }
      }
    }

    if (refresh) {
      for (ACommitRefreshRequest request : ctx._refreshRequests) {
        CRImplementation impl2 = installCRRequest(ctx,
                                                  request,
                                                  gen,
                                                  ctx.refreshLogic,
                                                  false);
        for (BundleImplementation b : impl2.getBundlesList()) {
          String distjunction = b.getDisjunction(); 
          if (distjunction.length() > 0) {
            ctx.bundlePredicates.add(distjunction);
          }
        }
        ctx._refreshImpls.add(impl2);
      }

      if (ctx.ctx.useTDXTransfer() || ctx.isCreatingBackup()) {
        for (ACommitRefreshRequest commitRequest : ctx._commitRequests) {
          LogicBlocksSet.Block b = commitBlock(ctx, commitRequest, gen, true);
          ctx.refreshLogic.addBlock(b);
        }
      }
    }

    List<String> preds = Lists.newArrayList();
    List<String> filters = Lists.newArrayList();
    List<String> pfs = Lists.newArrayList();
    List<String> boundArgs = Lists.newArrayList();

    // For each filtered predicate, check whether it has enum args. If
    // so, we need to update the filter map. These are accumulated and
    // then added in the single cmd block at the end.
    for (FilteredPredicate p : ctx.workbook.getDataAccess().getFilteredPredicatesList()) {
      String fb = p.getFilterName(); // The filter name 
      FilterSignature sig = gen.getFilterSignatureByName(fb);
      String pf = sig.pulseFilterName();
      // bindArgs lists the enum argument positions. For example, arity 4 with enums at positions 1
      // and 3 gives "col1,col3".
      int enums = 0;
      List<Boolean> enumDefs = sig.getEnums();
      StringBuffer bindArgs = new StringBuffer();
      for (int i = 0; i < sig.getArity(); i++) {
        if (enumDefs.get(i)) {
          if (enums > 0) {
            bindArgs.append(",");
          }
          bindArgs.append("col" + i);
          enums++;
        }
      }
      // A filter with no enum arguments is left out of the filter map. The four lists stay
      // index-aligned, so each index forms one row.
      if (enums > 0) {
        preds.add(p.getPredicateName());
        filters.add(fb);
        boundArgs.add(bindArgs.toString());
        pfs.add(pf);
      }
    }

    StringColumn.Builder predicates = StringColumn.newBuilder();
    for (String ps: preds) {
      predicates.addValues(ps);
    }

    StringColumn.Builder filterNames = StringColumn.newBuilder();
    for (String f: filters) {
      // The stored name comes from the filter's signature rather than from the name given in the
      // workbook.
      filterNames.addValues(gen.getFilterSignatureByName(f).getFilterName());
    }

    StringColumn.Builder bindings = StringColumn.newBuilder();
    for (String b: boundArgs) {
      bindings.addValues(b.toString());
    }

    Relation.Builder rel = BloxCommand.Relation.newBuilder()
      .addColumn(Column.newBuilder().setStringColumn(predicates))
      .addColumn(Column.newBuilder().setStringColumn(filterNames))
      .addColumn(Column.newBuilder().setStringColumn(bindings));

    // The filter map update is emitted even when no filter qualifies, in which case the columns
    // are empty.
    BloxCommand.Command cmd = Utils.buildUpdatePredicate(gen.filterMapPred(), rel.build());
    ctx.filterLogic.add(cmd);

    BloxCommand.Relation.Builder relBuilder = BloxCommand.Relation.newBuilder();
    relBuilder.addColumn(Column.newBuilder()
            .setStringColumn(BloxCommand.StringColumn.newBuilder()
            .addAllValues(ctx.bundlePredicates)));
    ctx.filterLogic.add(Utils.buildUpdatePredicate("lb:web:workbooks:interface:bundle_pred", relBuilder.build()));
  }

  private static Block commitBlock(ExecutionContext ctx,
                                   ACommitRefreshRequest r,
                                   FilterLogicGenerator gen,
                                   boolean toImport) {
    List<Clause> commitLogic = Lists.newArrayList();

    for (String p : r._req.getPredicatesList()) {
      PredicateSignature sig;
      try {
        sig = r.getEnv().get(p);
        if (shouldBeRefreshed(sig, ctx.workbook.hasSkipNotDerived() &&
                                   ctx.workbook.getSkipNotDerived())) {
          // An entity with a policy gets commit logic only when deleteRemovedEntities is
          // explicitly true. An entity without a policy always gets it.
          if (sig.isEntity()) {
            if (r._predicatePolicies.containsKey(p)) {
              CommitRefreshPolicy pol = r._predicatePolicies.get(p);
              if (pol.hasDeleteRemovedEntities() && pol.getDeleteRemovedEntities()) {
                commitLogic.addAll(gen.buildCommitBlock(sig, r));
              }
            } else {
              commitLogic.addAll(gen.buildCommitBlock(sig, r));
            }
          } else {
            commitLogic.addAll(gen.buildCommitBlock(sig, r));
          }
        }
      } catch (Exception e) {
        // Ignore, the predicate might be defined in a different context
      }
    }

    // The workbook id signalled by the importing predicate is carried into useId.
    commitLogic.add(
      rule(conList(insert(atom("lb:web:workbooks:interface:useId", "id"))),
           conList(insert(atom("lb:web:workbooks:interface:importing", "id")))));

    String block = "commitBlock_" + r._req.getName() + "_" + ctx.workbook.getId();
    // Refresh blocks also announce their pulse group in the refresh group predicate.
    if (!toImport) {
      block = "refreshBlock_" + r._req.getName() + "_" + ctx.workbook.getId();
      commitLogic.add(pulseGroupLogic(r._req.getName(), toImport));
    }
    Block b = new Block(DatalogBuilder.list(commitLogic), block, false);
    return b;
  }

  private static Clause pulseGroupLogic(String name, boolean commit) {
    String commitGroup = "lb:web:workbooks:interface:refresh_group";
    // The request name is stored as the group member, under commit_group or refresh_group.
    if (commit) {
      commitGroup = "lb:web:workbooks:interface:commit_group";
    }
    Clause cr =
            rule(
                    insert(
                            atom(
                                    commitGroup,
                                    stringLiteral(name))));
    return cr;
  }
  public static boolean shouldBeRefreshed(PredicateSignature sig, boolean skipNotDerived) {
    // With skipping off, everything except DERIVED_AND_STORED is moved. With skipping on, this
    // covers entities that are not DERIVED_AND_STORED, and extensional predicates that are neither
    // refmodes nor pulse predicates.
    if (skipNotDerived) {
      if (sig.isEntity() && !sig.getDerivationType().equals("DERIVED_AND_STORED")) {
        return true;
      } else if (sig.getDerivationType().equals("EXTENSIONAL") &&
              !sig.isRefMode() && !sig.isPulsePredicate()) {
        return true;
      } else {
        return false;
      }
    } else {
      return !sig.getDerivationType().equals("DERIVED_AND_STORED");
    }
  }

  private static CRImplementation installCRRequest(ExecutionContext ctx,
                                                   ACommitRefreshRequest r,
                                                   FilterLogicGenerator gen,
                                                   LogicBlocksSet logic,
                                                   boolean toImport) {
    Workbook wb = ctx.workbook;
    String wbId = wb.getId();
    CRImplementation.Builder b = CRImplementation.newBuilder();

    // An unnamed request gets a fresh random name on every call, so its block names differ between
    // runs.
    String crName;
    if (!r._req.hasName()) {
      crName = UUID.randomUUID().toString();
    } else {
      crName = r._req.getName();
    }

    // The suffix keeps the commit and refresh installations of the same request apart for one
    // workbook.
    String crId;
    if (toImport) {
      crId = crName + "_commit_" + wbId;
    } else {
      crId = crName + "_refresh_" + wbId;
    }

    if (wb.hasTemplateId()) {
      b.setTemplateId(wb.getTemplateId());
    }

    if (r._req.hasPostRefreshInactiveBlock()) {
      b.setPostRefreshInactiveBlock(r._req.getPostRefreshInactiveBlock());
    }

    b.setName(crName);
    b.setCommit(toImport);
    b.setId(wbId);

    if (wb.hasSkipNotDerived() && wb.getSkipNotDerived()) {
      b.setSkipNotDerived(true);
    }

    b.setParentId(ctx.parentId);

    Map<String, String> allHierPreds = getHierarchyPreds(ctx, r.getPredicateSigs(), r);
    PredicateSignatureBundler bundler = createPredicateSignatureBundler(ctx, r, gen);

    // The id bundle is always the first bundle of every implementation.
    b.addBundles(wbIdBundle(wbId, r._req, toImport));
    logic.addBlock(new Block(gen.buildActiveBlock(bundler, r),
                             "active_" + crId, true));
    // Installs a block and pulse group definition so we can synchronize on the
    // availability of the active block
    Clause cr = pulseGroupLogic(r._req.getName(), toImport);
    logic.addBlock(new Block(DatalogBuilder.list(cr), Utils.pulseGroupName(r._req.getName(), 
                                                                           toImport, 
                                                                           wbId), false));

    Map<String, String> predToBundleName = new HashMap<String, String>();
    Map<String, Set<String>> hierPredToBundleBlocks = new HashMap<String, Set<String>>();
    for (PredicateSignatureBundle sigBundle : bundler.getBundles()) {
      for (PredicateSignature sig : sigBundle.getPredicates()) {
        predToBundleName.put(sig.getQualifiedName(), sigBundle.getName());
      }
      BundleImplementation.Builder bi = BundleImplementation.newBuilder();
      String name = "CRBlock_" + crId + "_" + sigBundle.getName();
      String dis = sigBundle.getName();
      bi.setBlock(name);
      bi.setDisjunction(dis);
      bi.setName(sigBundle.getName());

      FileBinding fb1 = bundleBinding(ctx, sigBundle, gen, r, true);
      FileBinding fb2 = bundleBinding(ctx, sigBundle, gen, r, false);

      // A bundle missing either binding gets neither a passive block nor a bundle entry, although
      // its predicates are already in predToBundleName.
      if (null == fb1 || null == fb2) {
        continue;
      }

      bi.setExportBinding(fb1);
      bi.setImportBinding(fb2);

      logic.addBlock(new Block(gen.buildPassiveBlock(sigBundle, dis), name, false));

      // A bundle made entirely of hierarchy link predicates is not listed as a bundle of its own,
      // although its passive block was installed above. Its block name is recorded under the group
      // of its first predicate so that it travels with that group's hierarchy bundle.
      if (!bundleHasAllHierPreds(ctx, allHierPreds, sigBundle.getPredicates())) {
        b.addBundles(bi);
      } else {
        // The hierarchical predicates in this bundle belong together
        // with the hierarchical predicates in the bundle for
        // predicate "some_pred". We therefore determine the "name"
        // (as name of the hierPred) of this bundle, and suffix that
        // name with "_bundle". That is the actual bundle name. We add
        // the predicates of this bundle as we also need to add them
        // to the block for "tmp_id|hier_name".
        String hierPred =
            allHierPreds.get(sigBundle.getPredicates().get(0).getQualifiedName());
        if (!hierPredToBundleBlocks.containsKey(hierPred)) {
          hierPredToBundleBlocks.put(hierPred, new HashSet<String>());
        }
        hierPredToBundleBlocks.get(hierPred).add(name);
      }
    }
    // we now handle all hierarchy predicates that still need to be exported
    Map<List<PredicateSignature>, String> hierPreds =
        groupHierPreds(ctx, allHierPreds);
    Set<String> seenHiers = new HashSet<String>();
    int i = 0;
    for (List<PredicateSignature> preds : hierPreds.keySet()) {
      String name = hierPreds.get(preds);
      // Chunks of one group all share the same group name. The running index keeps their block
      // names distinct, and the numbering follows the map's iteration order.
      String tmpHierBlockName = name + "_" + i;
      BundleImplementation.Builder bi =
        createHierBundle(ctx, wbId, r, toImport, crId, preds, tmpHierBlockName);
      i++;
      // TODO: this is ugly and should be fixed
      // That is, the createHierBundle works on the full list of predicates
      // of the bundle, whereas we only need the first block of that bundle.
      // The first block is always the one that's linked to the predicate,
      // all others are shadow blocks.
      // The linkage with the predicate "name" is assumed to be the empty string
      // as otherwise we'd know the block name in advance (as we determine that
      // name ourselves), and could just pick that one
      String firstBlock = bi.getBlock();
      // The block field holds a comma-separated list of block names, and the first entry is the
      // one linked to the predicate. The pulse block below is installed under that first name
      // only, so any names appended later are not installed again here.
      int index = firstBlock.indexOf(',');
      if (index >= 0) {
        firstBlock = firstBlock.substring(0, index);
      }
      // A group split into several chunks passes through this loop once per chunk. seenHiers makes
      // sure the member CRBlock names are appended to only one chunk, whichever the map iteration
      // reaches first.
      if (!seenHiers.contains(name)) {
        seenHiers.add(name);
        // if we seen one of the hierarchy predicates that appeared in one
        // of the actual bundles, we can already add the bundle predicates
        // to the export of this bundle.
        // If this way of translation wouldn't work, we could always look up
        // the bundle by name, as its name --by convention-- is the predicate
        // name this bundle is associated with.
        // We still maintain the list of "seen" bundles to cover the case of
        // a bundle that has multiple hierarchy predicates: We only need to add
        // them once
        if (hierPredToBundleBlocks.containsKey(name)) {
          String bundleBlocks = firstBlock;
          for (String block : hierPredToBundleBlocks.get(name)) {
            bundleBlocks += "," + block;
          }
          bi.setBlock(bundleBlocks);
        }
      }
      List<Clause> clauses = gen.createHierTmpPulseBlock(preds, predToBundleName);
      logic.addBlock(new Block(DatalogBuilder.list(clauses), firstBlock, false));
      b.addBundles(bi);
    }
    return b.build();
  }

  private static Map<String, String> getHierarchyPreds(ExecutionContext ctx,
                                                Collection<PredicateSignature> sigs,
                                                ACommitRefreshRequest r) {
    // Only a predicate with one key and one value counts as a link, and only when both its key and
    // its value are hierarchical entities of the same group. The result is keyed by the link
    // predicate with its group as the value; the entities themselves are never in it. The map is
    // empty under branch transfer or when separate hierarchy bundles are off.
    if (!ctx.ctx.useBranchTransfer() && ctx.ctx.getSeparateHierarchyBundles()) {
      Map<String, String> fullHierPreds = ctx._hierPreds;
      Map<String, String> hierPreds = new HashMap<String, String>();
      for (PredicateSignature sig : sigs) {
        String pred = sig.getQualifiedName();
        // it needs to be hierarchical predicate in order to be treated
        // separately
        if (sig.isEntity() && fullHierPreds.containsKey(pred)) {
          // With no request, every hierarchical entity in sigs is kept. With a request, only those
          // that addHierEntities approves are kept.
          if (null == r) {
            hierPreds.put(pred, fullHierPreds.get(pred));
          } else {
            boolean addEntities =
                addHierEntities(pred, r);
            if (addEntities) {
              hierPreds.put(pred, fullHierPreds.get(pred));
            }
          }
        }
      }

      // now, we go over all the other signatures to check if they have a single-valued
      // argument that matches with one of the hierarchical predicates.
      // If that is the case, we know they are referring to the same tmpHier pred.
      // In that case, we 1. don't need to add that hierarchical predicate to export
      // and 2. add the other predicate to the same hierarchical group.

      Map<String, String> allHierLinks = new HashMap<String, String>();
      for (PredicateSignature sig : sigs) {
        if (sig.getKeyArity() == 1 && sig.getValueArity() == 1) {
          // for now only restrict to single-valued arguments
          // TODO: we can do more with this information by loosening up this restriction
          String key = sig.getKeyArgument(0);
          String val = sig.getValueArgument(0);
          if (key.equals(val)) {
            // ignore the refmode of an entity
            continue;
          }
          if (hierPreds.containsKey(key) && hierPreds.containsKey(val)) {
            String fromGroup = hierPreds.get(key);
            String toGroup = hierPreds.get(val);
            if (fromGroup.equals(toGroup)) {
              allHierLinks.put(sig.getQualifiedName(), fromGroup);
            }
          }
        }
      }
      return allHierLinks;
    }
    return Collections.emptyMap();
  }

  private static PredicateSignatureBundler createPredicateSignatureBundler(ExecutionContext ctx,
                                                                           ACommitRefreshRequest r,
                                                                           FilterLogicGenerator gen) {
    List<PredicateSignature> considered = Lists.newArrayList();

    for (String p : r.getPredicates()) {
      try {
        PredicateSignature sig = r.getEnv().get(p);
        if (shouldBeRefreshed(sig, ctx.workbook.hasSkipNotDerived() &&
                                   ctx.workbook.getSkipNotDerived())) {
          considered.add(sig);
        }
      } catch (Exception e) {
        // Ignore, the predicate might be defined in a different context
      }
    }

    return new PredicateSignatureBundler(considered, ctx.ctx, gen);
  }

  /* Special bundle that communicates the id in the exports of the
   * workbook, as well as importing the file signaling that packaging
   * was completed.
   */
  public static BundleImplementation wbIdBundle(String id,
                                                CommitRefreshRequest origRequest,
                                                boolean commit) {
    BundleImplementation.Builder b = BundleImplementation.newBuilder();
    String block = Utils.getPulseFilterBlockName(id);

    // For commit, the pulse group block is listed alongside the pulse filter block,
    // comma-separated.
    if (commit) {
      String name = origRequest.getName();
      block = block + "," + Utils.pulseGroupName(name, commit, id);
    }

    b.setBlock(block);
    b.setName("wbIdBundle_" + id);
    b.setExportBinding(wbIdBinding());
    b.setImportBinding(wbSignalingBinding());
    return b.build();
  }

  public static FileBinding wbIdBinding() {
    FileBinding.Builder b = FileBinding.newBuilder();
    b.setFile(FileDefinition.newBuilder()
        .setDelimiter("|")
        .setColumnFormats("string")
        .setColumnHeaders("id"));
    b.addBinding(PredicateBinding.newBuilder()
        .setPredicateName("lb:web:workbooks:interface:useId")
        .setPredicateBindingColumns("id"));
    return b.build(); 
  }

  public static FileBinding wbSignalingBinding() {
    FileBinding.Builder b = FileBinding.newBuilder();
    b.setFile(FileDefinition.newBuilder()
        .setDelimiter("|")
        .setColumnFormats("string")
        .setColumnHeaders("id"));
    b.addBinding(PredicateBinding.newBuilder()
        .setPredicateName("lb:web:workbooks:interface:importing")
        .setPredicateBindingColumns("id"));
    return b.build();
  }
  

  /* Creates the export or import file binding for the provided
   * bundle.
   */
  private static FileBinding bundleBinding(ExecutionContext ctx,
                                           PredicateSignatureBundle bundle,
                                           FilterLogicGenerator gen,
                                           ACommitRefreshRequest request,
                                           boolean export ) {
    List<String> keys = bundle.getCanonical().getKeys();
    StringBuffer columnHeaders = new StringBuffer();
    StringBuffer columnFormats = new StringBuffer();

    // Generate datatype and data arguments of the primary key
    for (int i = 0; i < keys.size(); i++) {
      if (i > 0) {
        columnHeaders.append(",");
        columnFormats.append(",");
      }
      // Key columns are named by position and value columns by predicate name. For example, two
      // keys plus a valued predicate p gives "col0,col1,colp".
      columnHeaders.append("col" + i);
      String type = Utils.tdxType(keys.get(i), ctx.parentEnv);
      // A key of type string is written as raw_string in the file format.
      if (type.equals("string")) {
        type = "raw_string";
      }
      columnFormats.append(type);
    }

    String fileHeaderKey = columnHeaders.toString();

    // Generate datatype and data for the value arguments, note that
    // not all values will match with the TDX types. Non matching ones
    // will be skipped.
    int c = 0;
    for (PredicateSignature sig : bundle.getPredicates()) {
      if (!sig.hasValue()) {
        continue;
      }

      String valueType = null;

      try {
        valueType = Utils.tdxType(sig.getValueArgument(0), ctx.parentEnv);
      } catch (TypingException e) {
        continue;
      }
      // A separator is needed whenever a key column or an earlier value column precedes this one.
      if (!keys.isEmpty() || c > 0) {
        columnHeaders.append(",");
        columnFormats.append(",");
      }
      columnHeaders.append("col" + sig.getQualifiedName());
      columnFormats.append(valueType);
      c++;
    }
    FileBinding.Builder b = FileBinding.newBuilder();
    if (!export) {
      b.setIgnoreIdbOnImport(true);
    }

    FileDefinition.Builder fb =
            FileDefinition.newBuilder().setDelimiter("|")
        .setColumnHeaders(columnHeaders.toString())
        .setColumnFormats(columnFormats.toString());

    // we ask for all key arguments to be present (bit of a hack)
    // to implement accumulation: we don't know if it is at the key or value side
    // TODO: we need to find out and set the required file columns
    // properly.
    boolean requiresKeys = false;
    // Only multi-predicate bundles with keys require the key columns. Their bindings then also set
    // noRetractionOnPost.
    if (bundle.getPredicates().size() > 1 && keys.size() > 0) {
      requiresKeys = true;
      fb.setFileColumnsRequired(fileHeaderKey);
    }
    b.setFile(fb);

    for (PredicateSignature sig : bundle.getPredicates()) {
      if (sig.hasValue()) {
        try {
          Utils.tdxType(sig.getValueArgument(0), ctx.parentEnv);
        } catch (TypingException e) {
          continue;
        }
      }
      String pred = sig.getQualifiedName();
      PredicateBinding.Builder pb = PredicateBinding.newBuilder()
          .setPredicateName(pred);
      if (requiresKeys) {
        pb.setNoRetractionOnPost(true);
      }

      StringBuffer args = new StringBuffer();
      boolean first = true;

      // The permutation maps the bundle's canonical key order onto this predicate's own key
      // positions.
      for (int i : bundle.getPermutation(sig)) {
        if (first) {
          first = false;
        } else {
          args.append(",");
        }
        args.append("col" + i);
      }

      if (sig.hasValue()) {
        if (!keys.isEmpty()) {
          args.append(",");
        }
        args.append("col" + sig.getQualifiedName());
      }

      pb.setPredicateBindingColumns(args.toString());
      if (request._predicatePolicies.containsKey(sig.getQualifiedName())) {
        CommitRefreshPolicy pol =
            request._predicatePolicies.get(sig.getQualifiedName());
        if (pol.hasAddNewEntities()) {
          if (!pol.getAddNewEntities() && sig.isEntity()) {
            // When the policy forbids new entities, the import side binds the shadow entity
            // instead, while the export side keeps the real predicate.
            if (!export) {
              pb.setPredicateName(FilterLogicGenerator.shadowEntityName(sig
                  .getQualifiedName()));
            }
          }
        }
      }
      if (request._argumentPolicies.containsKey(sig.getQualifiedName())) {
        Map<Long,CommitRefreshPolicy> policies =
            request._argumentPolicies.get(sig.getQualifiedName());
        for (Map.Entry<Long,CommitRefreshPolicy> e : policies.entrySet()) {
          ColumnBinding.Builder cb = ColumnBinding.newBuilder();
          // The policy is keyed by the predicate's argument index, which is translated into the
          // bundle's file column index.
          cb.setIndex(bundle.getPermutation(sig).get(e.getKey().intValue()));
          if (e.getValue().getAddNewEntities()) {
            cb.setEntityCreation("accumulate");
          } else {
            // this is currently not supported. For field key values,
            // we can only accumulate them.
            cb.setEntityCreation("accumulate");
          }
          pb.addColumn(cb);
        }
      }
      b.addBinding(pb);
    }

    // The bundle's own key predicate, and the force-key-ordering predicate when enabled, are bound
    // on export only and only when the bundle has keys.
    if (export && keys.size() > 0) {
      PredicateBinding.Builder pb = PredicateBinding.newBuilder()
          .setPredicateName(bundle.getName());
      pb.setPredicateBindingColumns(fileHeaderKey);
      b.addBinding(pb);

      // for exporting bundles, we also bind the key-only
      // force-key-ordering predicate of the bundle
      if (ctx.ctx.isForceKeyOrdering()) {
	PredicateBinding.Builder kpb = PredicateBinding.newBuilder()
	  .setPredicateName(bundle.getForceKeyOrderName());
	kpb.setPredicateBindingColumns(fileHeaderKey);
	b.addBinding(kpb);
      }

    }
    return b.build();
  }

  private static boolean bundleHasAllHierPreds(
      ExecutionContext ctx,
      Map<String,String> hierPreds,
      List<PredicateSignature> sigs) {
    if (ctx.ctx.useBranchTransfer() ||
        !ctx.ctx.getSeparateHierarchyBundles()) {
      return false;
    }
    for (PredicateSignature sig : sigs) {
      if (!hierPreds.containsKey(sig.getQualifiedName())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Creates a hierarchy bundle for a given list of hierarchy
   * predicates.
   */
  private static BundleImplementation.Builder createHierBundle(
      ExecutionContext ctx,
      String wbId,
      ACommitRefreshRequest request,
      boolean commit,
      String crId,
      List<PredicateSignature> hierPreds,
      String name) {
    String bundleName = "hier_" + name + "_bundle_" + crId;
    BundleImplementation.Builder b = BundleImplementation.newBuilder();
    b.setBlock(bundleName); 
    b.setName("bundle_" + bundleName);
    FileBinding.Builder fb1 = buildHierBinding(ctx, request, wbId, hierPreds, false);
    FileBinding.Builder fb2 = buildHierBinding(ctx, request, wbId, hierPreds, true);
    b.setExportBinding(fb1);
    b.setImportBinding(fb2);
    return b;
  }
  /**
   * Builds the file binding for the hierarchy bundle
   */
  private static FileBinding.Builder buildHierBinding(
      ExecutionContext ctx,
      ACommitRefreshRequest request, 
      String wbId,
      List<PredicateSignature> hierPreds,
      boolean importing) {
    FileBinding.Builder fb = FileBinding.newBuilder();
    List<String> headers = new ArrayList<String>();
    List<String> formats = new ArrayList<String>();
    Set<String> optionalFileColumns = new HashSet<String>();
    for (PredicateSignature sig : hierPreds) {
      PredicateBinding.Builder pb = PredicateBinding.newBuilder();
      Set<Integer> entityCols = new HashSet<Integer>(); 
      StringBuilder cols = new StringBuilder();
      boolean first = true;

      for (int i = 0; i < sig.getArity(); i++) {
        if (!first) {
          cols.append(",");
        } else {
          first = false;
        }
        // Export columns are raw_string and import columns are string.
        String type = "raw_string";
        if (importing) {
          type = "string";
        }
        // A file column is named after the argument's entity type. A primitive argument is named
        // after the predicate itself. Sharing entity names lets predicates along one hierarchy
        // reuse a single column.
        String arg = sig.getArgument(i); 
        if (TypeCheckSupport.isPrimitive(arg)) {
          arg = sig.getQualifiedName();
        } else if (importing && bindToShadow(ctx, arg, request)) {
          PredicateBinding.Builder spb = PredicateBinding.newBuilder();
          spb.setPredicateBindingColumns(arg);
          spb.setPredicateName(FilterLogicGenerator.shadowEntityName(arg));
          fb.addBinding(spb);
        }
        // Value arguments become optional file columns, which are applied on import only.
        if (i >= sig.getKeyArity()) {
          optionalFileColumns.add(arg);
        }
        cols.append(arg); 
        // Each header appears once, and its format comes from its first occurrence.
        if (!headers.contains(arg)) {
          headers.add(arg);
          formats.add(type);
        }
        // Entity creation by accumulation is requested only on import, for arguments that
        // addHierEntities approves.
        if (importing && addHierEntities(sig.getArgument(i), request)) {
          entityCols.add(i);
        }
      }
      String predName = sig.getQualifiedName(); 
      // Export reads from the workbook's temporary hierarchy predicate, while import writes into
      // the real predicate.
      if (!importing) {
        predName = Utils.tmpHierPredName(sig.getQualifiedName(), wbId);
      }
      pb.setPredicateName(predName);
      pb.setPredicateBindingColumns(cols.toString());
      for (int i : entityCols) {
        ColumnBinding.Builder cb = ColumnBinding.newBuilder();
        cb.setIndex(i);
        cb.setEntityCreation("accumulate");
        pb.addColumn(cb);
      }
      fb.addBinding(pb); 
    }
    StringBuilder colFormats = new StringBuilder();
    StringBuilder colHeaders = new StringBuilder();
    boolean first = true;
    for (int i = 0; i < headers.size(); i++) {
      if (!first) {
        colFormats.append(",");
        colHeaders.append(",");
      } else {
        first = false;
      }
      colFormats.append(formats.get(i));
      colHeaders.append(headers.get(i));
    }
    FileDefinition.Builder fd = FileDefinition.newBuilder().setDelimiter("|")
        .setColumnFormats(colFormats.toString())
        .setColumnHeaders(colHeaders.toString());
    // on import, the value arguments of the hierarchical predicates are
    // set as optional file columns
    String optCols = null;
    if (importing) {
      for (String s : optionalFileColumns) {
        if (null == optCols) {
          optCols = s;
        } else {
          optCols = optCols + "," + s;
        }
      }
    }
    if (null != optCols) {
      fd.setFileColumnsOptional(optCols);
    }
    fb.setFile(fd);
    if (importing) {
      fb.setIgnoreIdbOnImport(true);
    }
    return fb;
  }

  private static boolean bindToShadow(ExecutionContext ctx,
                                      String pred, 
                                      ACommitRefreshRequest request) {
    PredicateSignature sig = ctx.ctx.getEnv().get(pred);
    if (request._predicatePolicies.containsKey(pred)) {
      CommitRefreshPolicy pol =
          request._predicatePolicies.get(pred);
      if (pol.hasAddNewEntities()) {
        // This is true only when the policy explicitly forbids new entities and the predicate is
        // an entity.
        if (!pol.getAddNewEntities() && sig.isEntity()) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean addHierEntities(String argument,
                                         ACommitRefreshRequest request) {
    // An explicit addNewEntities setting wins. Otherwise entities are added only when the argument
    // is itself among the request's predicates.
    if (request.hasPredicatePolicy(argument)) {
      CommitRefreshPolicy policy = request.getPredicatePolicy(argument);
      if (policy.hasAddNewEntities()) {
        return policy.getAddNewEntities();
      }
    }
    Set<String> predicates = request.getPredicates();
    return predicates.contains(argument);
  }

  private static Map<List<PredicateSignature>, String> groupHierPreds(
      ExecutionContext ctx,
      Map<String, String> hierPreds) {
    Map<List<PredicateSignature>, String> groupedPreds =
        new HashMap<List<PredicateSignature>, String>();
    if (ctx.ctx.useBranchTransfer() ||
        !ctx.ctx.getSeparateHierarchyBundles()) {
      return groupedPreds;
    }
    // first, we group hierarchical predicates by group name and drop entities
    Map<String, List<PredicateSignature>> sigsByGroup =
        new HashMap<String, List<PredicateSignature>>();
    for (String pred : hierPreds.keySet()) {
      String group = hierPreds.get(pred);
      PredicateSignature sig = ctx.ctx.getEnv().get(pred);
      // Entities are dropped, so only link predicates are grouped.
      if (!sig.isEntity()) {
        if (!sigsByGroup.containsKey(group)) {
          sigsByGroup.put(group, new ArrayList<PredicateSignature>());
        }
        sigsByGroup.get(group).add(sig);
      }
    }

    // then, we split up the bundles into multiple if needed
    for (String group : sigsByGroup.keySet()) {
      groupedPreds.putAll(splitHierBundles(ctx, sigsByGroup.get(group), group));
    }
    return groupedPreds;
  }

  /*
   * Split up groups to ensure they don't exceed the maximum
   * allowed size as set by the context.
   * Unfortunately, we cannot do it easily by only counting predicates:
   * We need to order them somehow.
   */
  private static Map<List<PredicateSignature>, String> splitHierBundles(
      ExecutionContext ctx, List<PredicateSignature> preds, String name) {

    int maxBundleSize = ctx.ctx.getMaxHierBundleSize();
    // A zero or negative limit means no splitting.
    if (maxBundleSize <= 0) {
      maxBundleSize = Integer.MAX_VALUE;
    }
    Map<List<PredicateSignature>, String> groupedPreds =
        new HashMap<List<PredicateSignature>, String>();
    // A group within the limit, or an empty one, stays a single bundle.
    if (preds.isEmpty() || preds.size() <= maxBundleSize) {
      groupedPreds.put(preds, name);
      return groupedPreds;
    }
    // we will order our predicates using a breadth first search
    // we construct a map of all keys to their signatures
    // in addition, we maintain a set of all keys that need to be processed first in our
    // breadth first search. We keep track of an overall set of all candidates and an
    // "ordered" set of all candidates. These are kept in sync.
    Set<String> values = new HashSet<String>();
    Map<String, List<PredicateSignature>> keyToSigs =
        new HashMap<String, List<PredicateSignature>>();
    Set<PredicateSignature> allCandidates = new HashSet<PredicateSignature>();
    // Every predicate here must have at least one key and one value argument, because the first of
    // each is read.
    for (PredicateSignature sig : preds) {
      allCandidates.add(sig);
      String key = sig.getKeyArgument(0);
      String value = sig.getValueArgument(0);
      values.add(value);
      if (!keyToSigs.containsKey(key)) {
        keyToSigs.put(key, new ArrayList<PredicateSignature>());
      }
      keyToSigs.get(key).add(sig);
    }
    // we determine our first entity to start our search
    List<String> entitiesToVisit = new ArrayList<String>();
    // A key that never appears as a value is a root of the key-to-value chains, and the search
    // starts there. If every key is also a value (a cycle), it starts from the first predicate's
    // key.
    for (String key : keyToSigs.keySet()) {
      if (values.contains(key)) {
        continue;
      } else {
        entitiesToVisit.add(key);
        break;
      }
    }
    if (entitiesToVisit.isEmpty()) {
      entitiesToVisit.add(preds.get(0).getKeyArgument(0));
    }

    List<PredicateSignature> candidates = new ArrayList<PredicateSignature>();
    Set<String> seen = new HashSet<String>();

    while (!allCandidates.isEmpty()) {
      String nextKey = null;
      // When the queue runs dry, an unseen key is taken from the remaining candidates. Once a key
      // is marked seen, all its signatures have been removed, so any remaining candidate has an
      // unseen key and the loop always makes progress.
      if (entitiesToVisit.isEmpty()) {
        for (PredicateSignature sig : allCandidates) {
          String key = sig.getKeyArgument(0);
          if (seen.contains(key)) {
            continue;
          }
          nextKey = key;
          break;
        }
      } else {
        nextKey = entitiesToVisit.remove(0);
        if (seen.contains(nextKey)) {
          continue;
        }
      }
      seen.add(nextKey);
      List<PredicateSignature> startPreds = keyToSigs.get(nextKey);
      // A value entity that is never a key in this group has nothing to contribute.
      if (null == startPreds) {
        continue;
      }
      for (PredicateSignature sig : startPreds) {
        candidates.add(sig);
        allCandidates.remove(sig);
        String value = sig.getValueArgument(0);
        // Primitive values end a chain. Only entity values are followed further.
        if (!TypeCheckSupport.isPrimitive(value)) {
          if (!seen.contains(value)) {
            // add it to the to-visit list if it's not yet visited. In the
            // other case, we've seen it already, so skip it
            entitiesToVisit.add(value);
          }
        }
      }
    }
    int start = 0;
    // The breadth-first order is cut into consecutive slices. For example, maxBundleSize 3 with 7
    // candidates gives slices of 3, 3 and 1, all under the same name.
    while (start < candidates.size()) {
      int end = Math.min(start + maxBundleSize, candidates.size());
      List<PredicateSignature> currentGroup = new ArrayList<PredicateSignature>();
      for (int i = start; i < end; i++) {
        currentGroup.add(candidates.get(i));
      }
      start = end;
      groupedPreds.put(currentGroup, name);
    }
    return groupedPreds;
  }

  static Relation.Builder relation(Workbook wb, boolean includePredicate) {
    Relation.Builder seeds = Relation.newBuilder();

    StringColumn.Builder ids = StringColumn.newBuilder();
    StringColumn.Builder filters = StringColumn.newBuilder();
    StringColumn.Builder vals = StringColumn.newBuilder();
    StringColumn.Builder preds = StringColumn.newBuilder();
    String workbookId = wb.getId();

    // The columns are row-aligned, one row per seed, and are empty when the workbook has no seeds.
    for (FilterSeed fs: wb.getFilterSeedsList()) {
      ids.addValues(workbookId);
      filters.addValues(fs.getFilter());
      vals.addValues(fs.getSeed());
      if (includePredicate) {
        preds.addValues(fs.getPredicate());
      }
    }

    seeds.addColumn(Column.newBuilder().setStringColumn(ids));
    seeds.addColumn(Column.newBuilder().setStringColumn(filters));
    seeds.addColumn(Column.newBuilder().setStringColumn(vals));
    // The predicate column exists only when requested, so the relation has three or four columns.
    if (includePredicate) {
      seeds.addColumn(Column.newBuilder().setStringColumn(preds));
    }
    return seeds;
  }

  static List<Clause> seedingLogic(Environment env,
                                   Workbook wb) {
    List<Clause> xs = Lists.newArrayList();

    // Seed the filteredPredicates in terms of user input. User
    // input is only generated for explicit seed relations at the
    // workbook level. If none are defined, it is assumed that all
    // must be fully defined by the user
    xs.add(rule(conList(insert(atom("lb:web:workbooks:interface:filterNameWbIndex", "id", "filter", "val"))),
                conList(insert(atom("_input", "id", "filter", "val", "_")),
                        not(atom("_mismatch")))));

    // This (temp) predicates contain the user input, signaling a
    // filterBy result.
    xs.add(constraint(atom("_input", "id", "filter", "val", "pred"))
           .implies(conList(atom("string", "id"),
                            atom("string", "filter"),
                            atom("string", "val"),
                            atom("string", "pred"))));

    // Shorthand when the user just seeded something that doesn't
    // correspond to any filter predicate
    xs.add(constraint(atom("_mismatch"))
           .implies(conList()));

    for (FilterSeed s: wb.getFilterSeedsList()) {
      try {
        String pred = s.getPredicate();
        PredicateSignature predSig = env.get(pred);
        String refPred = predSig.getRefModeName();
        PredicateSignature refSig = env.get(refPred);
        String refMode = refSig.getValueArgument(0);

        // A refmode that is not a string is matched by converting the raw refmode value to a
        // string. A string refmode is compared directly.
        if (!refMode.equals("string")) {
          xs.add(rule(conList(atom("_match", "id", "filter", "val", "pred")),
                      conList(atom("_input", "id", "filter", "val", "pred"),
                              funAssign(refPred, "_", "val_raw"),
                              funAssign(refMode + ":string:convert", "val_raw", "val"),
                              op(var("pred"), BinaryOp.Operator.EQ, stringLiteral(pred)))));
        } else {
          xs.add(rule(conList(atom("_match", "id", "filter", "val", "pred")),
                      conList(atom("_input", "id", "filter", "val", "pred"),
                              funAssign(refPred, "seed", "val"),
                              op(var("pred"), BinaryOp.Operator.EQ, stringLiteral(pred)))));
        }

        xs.add(rule(conList(atom("_mismatched", "val", "pred")),
                    conList(atom("_input", "id", "filter", "val", "pred"),
                            not(atom("_match", "id", "filter", "val", "pred")))));
      } catch (Exception e) {
        throw Utils.createServiceEx(500, "WBT_NO_SEEDING_LOGIC", "could not generate seeding logic");
      }
    }

    return xs;
  }
  

  
}
