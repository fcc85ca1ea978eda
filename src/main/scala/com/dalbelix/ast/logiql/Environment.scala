package com.dalbelix.ast.logiql

import com.dalbelix.ast.Name
import com.dalbelix.common.{LevenshteinDFA, Trie}
import com.dalbelix.common.protocol.CommonProto

import scala.collection.JavaConverters._

/**
 * The predicates and entity types of a workspace, by name. constructors holds, for each entity
 * type, the constructor predicates that build its members.
 */
case class Environment(predicates: Map[Name, Predicate],
                       types: Map[Name, Type.T],
                       constructors: Map[Name, Set[Predicate]]) {

  def getPredicate(name: Name): Predicate =
    predicates.getOrElse(name, throw new NoSuchElementException(s"Unknown predicate ${name.text}"))

  def getType(name: Name): Type.T =
    types.getOrElse(name, throw new NoSuchElementException(s"Unknown type ${name.text}"))

  /** Predicate names within three edits of name, for "did you mean" messages. */
  def similarPredicates(name: Name): Set[Name] =
    Trie.empty.insertAll(predicates.keys.map(_.text)).filter(LevenshteinDFA.create(name.text, 3))
      .map(Name.of).toSet

  /**
   * This environment with the given predicates added (replacing those of the same name). Entity
   * predicates add their type, constructors their entry under the type they construct.
   */
  def extendPredicates(preds: Seq[Predicate]): Environment = {
    val newTypes = preds.collect {
      case Predicate(name, Seq(e: Type.Entity), Seq(), _, _, _, _, _, _) if e.name == name => name -> e
    }
    val newConstructors = preds.filter(_.constructor).flatMap(p => p.values match {
      case Seq(e: Type.Entity) => Seq(e.name -> p)
      case _ => Seq()
    })
    Environment(
      predicates ++ preds.map(p => p.name -> p),
      types ++ newTypes,
      newConstructors.foldLeft(constructors) { case (m, (t, p)) => m + (t -> (m.getOrElse(t, Set()) + p)) })
  }

  /**
   * This environment with the predicates the database describes. Argument types are named as the
   * database names them ("int", "string", an entity type's name); an entity's refmode comes from
   * its ref_mode_name. EXTENSIONAL and NOT_DERIVED predicates are EDB, DERIVED_AND_STORED IDB,
   * and a predicate without a derivation type is Unknown.
   */
  def extend(infos: java.util.List[CommonProto.PredicateInfo]): Environment = {
    val all = infos.asScala.toList
    val refmodes = all.filter(i => i.getIsEntity && i.getRefModeName.nonEmpty)
      .map(i => Name.of(i.getQualifiedName) -> Name.of(i.getRefModeName)).toMap
    def typ(name: String) = Type.fromName(name, refmodes)
    val preds = all.map { info =>
      val derv =
        if (!info.hasDerivationType) DerivationType.Unknown
        else info.getDerivationType match {
          case CommonProto.PredicateInfo.DerivationType.DERIVED_AND_STORED => DerivationType.IDB
          case _ => DerivationType.EDB
        }
      Predicate(Name.of(info.getQualifiedName),
        info.getKeyArgumentList.asScala.map(typ).toList,
        info.getValueArgumentList.asScala.map(typ).toList,
        derv,
        pulse = info.getIsPulsePredicate,
        defaultValue = if (info.getHasDefaultValue) constant(info.getActualDefaultValue) else None,
        refmode = info.getIsRefMode)
    }
    val entityTypes = all.filter(_.getIsEntity).map(i => typ(i.getQualifiedName))
    val withPreds = extendPredicates(preds)
    withPreds.copy(types = withPreds.types ++ entityTypes.collect { case e: Type.Entity => e.name -> e })
  }

  private def constant(c: CommonProto.Constant): Option[Term.Constant] = {
    import CommonProto.Constant.Kind._
    c.getKind match {
      case BOOL => Some(Term.BoolConstant(c.getBoolConstant.getValue))
      case INT => Some(Term.IntConstant(c.getIntConstant.getValue))
      case UINT => Some(Term.IntConstant(c.getUintConstant.getValue))
      case FLOAT => Some(Term.FloatConstant(c.getFloatConstant.getValue))
      case DECIMAL => Some(Term.DecimalConstant(BigDecimal(c.getDecimalConstant.getValue)))
      case STRING => Some(Term.StringConstant(c.getStringConstant.getValue))
      case _ => None
    }
  }
}

object Environment {
  val empty = Environment(Map(), Map(), Map())
}
