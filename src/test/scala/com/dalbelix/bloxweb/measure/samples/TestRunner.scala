/*
 * Runs JUnit tests from the command line, prints progress to standard output, and exits the JVM
 * with 0 if the run succeeded or 1 otherwise. With exactly one argument, it names a class or
 * Class#method, and a name without a dot gets defaultPackage prefixed; any other argument count
 * runs defaultClass.
 */
package com.dalbelix.bloxweb.measure.samples

import org.junit.internal.TextListener
import org.junit.runner.JUnitCore

object TestRunner {

  def runTests(defaultPackage: String, defaultClass: Class[_], args: Array[String]) {
    assert (defaultPackage ne null)
    assert (defaultPackage.length > 0)
    assert (defaultClass ne null)
    assert (args ne null)
    
    val core = new JUnitCore
    core.addListener(new TextListener(System.out))
    // For example, with defaultPackage com.x, the argument Foo#bar runs method bar of com.x.Foo,
    // while a.Foo runs every test in class a.Foo.
    val result = if (args.length == 1) {
      val request = if (args(0).contains("#")) {
        val classAndMethod = args(0).split("#")

        if (classAndMethod.length != 2) {
          System.err.println("Argument " + args(0) + " must consistent of a class name followed by # and then a test method name")
          System.exit(1)
          // The compiler does not know System.exit never returns, so this throw gives the branch
          // the type the enclosing expression needs.
          throw new RuntimeException("Unreachable")
        }

        val className = if (classAndMethod(0).contains(".")) {
          classAndMethod(0)
        } else {
          defaultPackage + "." + classAndMethod(0)
        }

        try {
          org.junit.runner.Request.method(Class.forName(className), classAndMethod(1))
        } catch {
          case _: ClassNotFoundException =>
            System.err.println("Could not find class " + className)
            System.exit(1)
            throw new RuntimeException("Unreachable")
        }
      } else {
        try {
          val className = if (args(0).contains(".")) {
            args(0)
          } else {
            defaultPackage + "." + args(0)
          }

          org.junit.runner.Request.classes(Class.forName(className))
        } catch {
          case _: ClassNotFoundException =>
            System.err.println("Could not find class " + args(0))
            System.exit(1)
            throw new RuntimeException("Unreachable")
        }
      }
      core.run(request)
    } else {
      core.run(defaultClass)
    }
    System.exit(if (result.wasSuccessful) 0 else 1)    
  }
}
