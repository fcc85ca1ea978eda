/*
 * Empty ScalaTest spec run through JUnit; it defines no tests.
 */
package com.dalbelix.bloxweb.measure.cubiql

import org.scalatest.junit.JUnitRunner
import org.scalatest.{BeforeAndAfter, FunSpec}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class ModelSpec extends FunSpec with BeforeAndAfter {
}
