/*
 * Three singleton answers, Yes, No and Maybe, share the Constraint base class.
 */
package com.dalbelix.common.relationship

class Constraint
case object Yes extends Constraint
case object No extends Constraint
case object Maybe extends Constraint
