/*
 * Translates signatures and anonymous metrics between the surface cubiql syntax and the semantic
 * model, in both directions. Going inward, a surface signature becomes a semantic signature plus
 * the key order that the premodel gives for its intersection. Going outward, that key order is
 * needed again to rebuild the surface intersection from the point. Metrics carry the optional
 * signature and the optional key order side by side.
 */
package com.dalbelix.bloxweb.measure.semantic

import com.dalbelix.bloxweb.measure.cubiql.{Analysis => SA, Surface}

// converts between the surface syntax version of cubiql idl and the
// "proper" semantic version
object CubiqlConversion {
  def convert(sig: Surface.Signature, premodel: PreModel): (Signature, KeyOrder) =
    sig match {
      case Surface.BaseSignature(inter, typ) =>
        val sig = Signature.baseSignature(Point.of(inter)(premodel), typ)
        val keyOrd = SA.intersectionKeyOrder(inter, premodel)
        (sig, keyOrd)
    }

  def convert(metric: Surface.MetricAnon, premodel: PreModel): Metric = {
    val Surface.MetricAnon(sigOpt, impl, aux) = metric

    // Signature and key order are converted together, so both are present or both are absent.
    val (sigOpt1, keyOrdOpt) =
      sigOpt match {
        case Some(sig) =>
          val (sig1, keyOrd) = convert(sig, premodel)
          (Some(sig1), Some(keyOrd))

        case None =>
          (None, None)
      }

    Metric(
      sigOpt = sigOpt1,
      keyOrderOpt = keyOrdOpt,
      impl = impl,
      aux = aux)
  }

  def convertBaseSignature
      (sig: BaseSignature,
       keyOrder: KeyOrder): Surface.BaseSignature =
  {
    val BaseSignature(point, typ) = sig
    // The key order sets the order of the keys in the rebuilt intersection.
    val inter = point.intersectionWithKeyOrder(keyOrder)
    Surface.Signature.baseSignature(inter, typ)
  }

  def convert
      (sig: Signature,
       keyOrder: KeyOrder): Surface.Signature =
  {
    val bsig: BaseSignature =
      sig match {
        case bsig: BaseSignature => bsig
      }

    convertBaseSignature(bsig, keyOrder)
  }

  def convert(metric: Metric):Surface.MetricAnon = {
    val sigOpt1 =
      (metric.sigOpt, metric.keyOrderOpt) match {
        case (Some(sig), Some(keyOrd)) =>
          Some(convert(metric.sig, metric.keyOrder))

        case (None, None) => None
        case _ => ???
      }

    Surface.MetricAnon(
      optSig = sigOpt1,
      impl = metric.impl,
      aux = metric.aux)
  }
}
