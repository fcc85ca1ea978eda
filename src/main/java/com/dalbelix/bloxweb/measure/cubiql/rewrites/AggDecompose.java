package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.ast.Name;
import com.dalbelix.bloxweb.InvalidRequestException;
import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Grouping;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Method;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AggExpr.Method.Primitive;
import com.dalbelix.bloxweb.measure.MeasureProtocol.CastExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.DiceExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Intersection;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.QualifiedLevel;
import com.dalbelix.bloxweb.measure.MeasureProtocol.Type;
import com.dalbelix.bloxweb.measure.MeasureProtocol.WidenExpr;
import com.dalbelix.bloxweb.measure.cubiql.AnalysisCompat;
import com.dalbelix.bloxweb.measure.cubiql.Helper;
import com.dalbelix.bloxweb.measure.parser.CubiQLUtil;
import com.dalbelix.bloxweb.measure.semantic.Point;
import com.dalbelix.bloxweb.measure.semantic.ProtobufConversion;
import com.dalbelix.bloxweb.measure.semantic.Types;
import com.dalbelix.common.Tuple2;
import com.dalbelix.common.Tuples;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import scala.collection.JavaConversions;

/**
 * Splits an aggregation over a conjunctive dice of a widened expression into two parts. The main
 * part is the expression diced by the remaining dicers. The other part counts the combinations of
 * aggregated-over levels that pass the dicers confined to those levels. The two are combined by
 * multiplication (TOTAL, COUNT) or by filtering (MAX).
 */
public class AggDecompose
  extends Rewrite
{
  public AggDecompose(Environment env) 
  {
    super(env);
  }

  /**
   * Nested dice with the same disjunction flag merge into one, outer dicers first. For example,
   * dice(dice(dice(x,a),b),c) becomes dice(x,c,b,a). With mixed flags the flattened inner dice
   * stays nested.
   */
  private MeasureExpr
    flattenArg(MeasureExpr e)
  { // flatten dice expressions
    if (!e.getKind().equals(MeasureExpr.Kind.DICE))
    {
      return e;
    }
    DiceExpr die = e.getDice();
    MeasureExpr sub = flattenArg(die.getExpr());
    if (sub.getKind().equals(MeasureExpr.Kind.DICE))
    {
      DiceExpr b = sub.getDice();
      if(die.getIsDisjunction() == b.getIsDisjunction())
      {
        return e.toBuilder()
          .setDice(die.toBuilder()
                   .setExpr(b.getExpr())
                   .addAllDicer(b.getDicerList()))
          .build();           
      }
    } 
    return e.toBuilder().setDice(die.toBuilder().setExpr(sub)).build();
  }

  private 
    Optional<Tuple2<MeasureExpr, MeasureExpr> >
    decomposeExpr(MeasureExpr e, 
                  Set<String> aggregatedScope)
  {
    // Returns a pair of expressions that capture a split that will be
    // aggregated separately.  If the option is empty, then no valid pair of
    // sub-expressions has been found.

    assert e!= null;
    assert aggregatedScope!= null;
    // rewriteAggregation returns before calling this when no ALL grouping exists.
    assert !aggregatedScope.isEmpty();

    // pull all dice expressions to the top
    e = flattenArg(e);
    // only dice expressions are decomposed
    if (!e.getKind().equals(MeasureExpr.Kind.DICE))
    {
      return Optional.empty();
    }

    DiceExpr dice = e.getDice();
    MeasureExpr eIn = dice.getExpr();

    // don't decompose disjunction expressions
    if (dice.getIsDisjunction() )
    {
      return Optional.empty();
    }

    // if the diced expression is not a widen expression, then there is no
    // level of aggregation
    if (!eIn.getKind().equals(MeasureExpr.Kind.WIDEN))
    {
      return Optional.empty();
    }

    WidenExpr w = eIn.getWiden();
    // From here e is the widened inner expression. It becomes the main part when no widen levels
    // remain.
    e = w.getExpr();

    // constants don't need to be decomposed
    if (e.getKind().equals(MeasureExpr.Kind.LITERAL))      
    {
      return Optional.empty();
    }

    Intersection i = w.getInter();

    Set<Name> levels = new LinkedHashSet<>();

    // collect the levels that appear on the given aggregated scope; those are
    // interesting to us (i.e., levels that we are aggregating on)
    Point p = AnalysisCompat.point(w.getExpr(), _env); 
    Point dicedP = AnalysisCompat.point(eIn, _env); 
    // Only levels that the widen adds, and that are also aggregated over, are candidates for
    // splitting off.
    for(QualifiedLevel l: i.getQualifiedLevelList())
    {
      String label = l.hasLabel() ? l.getLabel() : l.getDimension();
      Name levelName = Name.of(label);
      if (p.levels().contains(levelName))
      {
        continue;
      }
      if (aggregatedScope.contains(label))
      {
        levels.add(levelName);
      }
    }

    Set<MeasureExpr> dicers0 = new LinkedHashSet<>();
    Set<MeasureExpr> dicers1 = new LinkedHashSet<>();

    boolean finished = false;
    // Each pass classifies every dicer. A dicer that touches both candidate levels and levels of
    // the diced expression removes those candidate levels and restarts the pass with empty sets.
    // Every restart removes at least one level, so the loop ends.
    while (!finished && !levels.isEmpty())
    {
      // Rebuilt on each pass because levels may have shrunk.
      scala.collection.mutable.Set<Name> levelsScalaSet = 
        JavaConversions.asScalaSet(levels);

      finished = true;
      for(MeasureExpr dicer : dice.getDicerList())
      {
        Point dP = AnalysisCompat.point(dicer, _env);
        scala.collection.Set<Name> dLevels = dP.levels().keySet();

        // if a dicer is on a subscope of levels, then it can be separated out
        // as filter on the lifted part of the expression
        if (dLevels.subsetOf(levelsScalaSet))
        {
          dicers1.add(dicer);
          continue;
        }
        boolean partialDecomposable = false;

        Set<Name> decomposedLevels = new LinkedHashSet<>();
        // if a dicer is not fully defined on the levels of interest, then we
        // need to check whether it overlaps with the decomposed levels and
        // also uses levels of the diced expression.
        for( Name lvl : JavaConversions.asJavaCollection( dLevels))
        {
          if (levelsScalaSet.contains(lvl))
          {
            // dicer level is one of the decomposed levels
            decomposedLevels.add(lvl);
          }
          else if (dicedP.levels().keySet().contains(lvl))
          {
            partialDecomposable = true;
            // we will not decompose this dimension
          }
        }
        // if we have decomposed levels and non-decomposed levels, then discard
        // the decomposed levels. If however we don't have any decomposed
        // levels, then that means that the dicer must be kept as-is.
        if (partialDecomposable && !decomposedLevels.isEmpty() )
        {
          for ( Name lvl: decomposedLevels )
          {
            levels.remove(lvl);
          }

          // the pass restarts with the remaining levels after discarding levels
          dicers1   = new LinkedHashSet<>();
          dicers0   = new LinkedHashSet<>();
          finished  = false;
          break;
        }
        else 
        {
          // Any other dicer stays with the main expression.
          dicers0.add(dicer);
        }
      }
    } 
    // we found some pivot point (all dice expressions on decomposable levels
    // are now on dicers1 and everything else is on dicers0)

    if (!dicers1.isEmpty())
    {
      // if we did indeed find something to pull out as a filter on lifted, then
      // we create the respective left and right hand sides of our
      // decomposition.
      Intersection.Builder i0 = Intersection.newBuilder();
      Intersection.Builder i1 = Intersection.newBuilder();

      // Levels still decomposable go to the counted side. All other widen levels stay with the
      // main expression.
      for(QualifiedLevel l1 : i.getQualifiedLevelList())
      {
        String label = l1.hasLabel() ? l1.getLabel() : l1.getDimension();
        Name name = Name.of(label);
        if (levels.contains(name))
        {
          i1.addQualifiedLevel(l1);
        }
        else
        {
          i0.addQualifiedLevel(l1);
        }
      }

      MeasureExpr e0;
      if (i0.getQualifiedLevelCount() == 0)
      {
        e0 = e;        
      }
      else
      {
        e0 = MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.WIDEN)
          .setWiden(w.toBuilder()
                    .setInter(i0))                     
          .build();
      }

      MeasureExpr e00;
      if (dicers0.isEmpty())
      {
        e00 = e0;
      }
      else
      {
        e00 = MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.DICE)
          .setDice(DiceExpr.newBuilder()
                   .setExpr(e0)
                   .addAllDicer(dicers0)
                   .setIsDisjunction(dice.getIsDisjunction()))
          .build();

      }

      // The literal 0 only supplies a point over the decomposable levels, diced by dicers1. Its
      // value is irrelevant because this side is only counted.
      return Optional.of(Tuples.create(e00, 
                                       MeasureExpr.newBuilder()
                                       .setKind(MeasureExpr.Kind.DICE)
                                       .setDice(DiceExpr.newBuilder()
                                                .setExpr(
                                                  MeasureExpr.newBuilder()
                                                  .setKind(MeasureExpr.
                                                    Kind.WIDEN)
                                                  .setWiden(
                                                    WidenExpr.newBuilder()
                                                    .setExpr(
                                                      CubiQLUtil.
                                                      buildScalarMeasureExpr(
                                                        CubiQLUtil.intScalar(0)
                                                       )
                                                     )
                                                    .setInter(i1)))
                                                .addAllDicer(dicers1)
                                                .setIsDisjunction(
                                                  dice.getIsDisjunction()))
                                       .build()
                                      ));
    }
    return Optional.empty();
  }


  @Override
  protected MeasureExpr rewriteAggregation(MeasureExpr e)
    throws InvalidRequestException
  {
    assert e.getKind().equals(MeasureExpr.Kind.AGGREGATION);
    AggExpr agg = e.getAggregation();
    MeasureExpr aggExpr = agg.getExpr();
    Method method = agg.getMethod();

    // only deal with primitive aggregations
    if (!method.hasPrimitive())
    {
      return e;
    }

    Primitive p = method.getPrimitive();
    // only COUNT, TOTAL and MAX aggregations are decomposed
    if (p != Primitive.COUNT && 
        p != Primitive.TOTAL && 
        p != Primitive.MAX)
    {
      return e;
    }

    // collect the levels that are aggregated over (ALL groupings)
    Set<String> levels = new LinkedHashSet<>();
    for(final Grouping group : agg.getGroupingList())
    {
      Grouping.Kind k = group.getKind();
      if (k.equals(Grouping.Kind.ALL))
      {
        // A grouping is matched by its label if present, else by its dimension, the same rule
        // decomposeExpr uses for qualified levels.
        levels.add(group.hasLabel() ? group.getLabel() : group.getDimension());
      }
    }
    if (levels.isEmpty())
    {
      return e;
    }

    
    Optional<Tuple2<MeasureExpr, MeasureExpr> > decomposition = 
      decomposeExpr(aggExpr, levels);
    if (!decomposition.isPresent())
    {// we cannot do much
      return e;
    }

    Tuple2<MeasureExpr, MeasureExpr> decomposed = decomposition.get();

    MeasureExpr ddd0 = decomposed.get1();
    MeasureExpr ddd1 = decomposed.get2();

    Point decomposingPoint0 = AnalysisCompat.point( ddd0, _env);
    Point decomposingPoint1 = AnalysisCompat.point( ddd1, _env);

    Point decomposedPoint = AnalysisCompat.point(e, _env);
    // The main part is aggregated with the original method to the original result scope.
    ddd0 = Helper.aggregateToLevel(ddd0, decomposingPoint0, decomposedPoint, method);
    // The counted part collapses to the top, giving the number of passing level combinations.
    // Example: TOTAL of x widened over 3 stores, where a store-only dicer passes 2, becomes
    // total(x) * 2.
    ddd1 = Helper.aggregateToLevel(ddd1, 
                                   decomposingPoint1,
                                   Point.top(),
                                   Method.newBuilder()
                                   .setPrimitive(Primitive.COUNT)
                                   .build());

    // A maximum is unchanged by repeating the same value, so ddd1 only has to exist and acts as a
    // filter.
    switch(p)
    {
      case MIN:
      case MAX:
        // we can just arrange things as a sequential filtering
        return MeasureExpr.newBuilder()
          .setKind(MeasureExpr.Kind.DICE)
          .setDice(DiceExpr.newBuilder()
                   .setExpr(ddd0)
                   .addDicer(ddd1))
          .build();
      case TOTAL:
      case COUNT:
      {
        // we are adding up the count/total and need to multiply that with the
        // count kept in ddd1.
        Types.T ty = AnalysisCompat.typeOf(ddd0, _env).get();
        // The count is cast to ddd0's type so both multiplication operands agree. The get above
        // throws if ddd0 has no type.
        Type t = ProtobufConversion.convert(ty);
        return Helper.binOp(MeasureProtocol.Op.Kind.MULTIPLY, 
                            ddd0, MeasureExpr.newBuilder()
                            .setKind(MeasureExpr.Kind.CAST)
                            .setCast(CastExpr.newBuilder()
                                     .setExpr(ddd1)
                                     .setType(t))
                            .build())
          .build();
      }
      default:
        return e;
    }
  }
}
