/*
 * Declares a rewrite rule that adds no overrides to inherited Rewrite behaviour.
 */
package com.dalbelix.bloxweb.measure.optimization.rules

import com.dalbelix.bloxweb.measure.Environment
import com.dalbelix.bloxweb.measure.rewriting.Rewrite

class AggDecompose(env: Environment) extends Rewrite
