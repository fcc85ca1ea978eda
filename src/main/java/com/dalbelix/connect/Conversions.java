package com.dalbelix.connect;

import com.dalbelix.common.Tuple3;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts decimals between Java and the database's Decimal128 form: a sign, the integral digits
 * and the fraction digits, each digit group a long. The fraction holds 18 decimal places, so
 * 1.5 is (false, 1, 500000000000000000).
 */
public final class Conversions
{
  /** Decimal places of the fraction digits. */
  public static final int FRACTION_SCALE = 18;

  private static final BigDecimal FRACTION_UNIT = BigDecimal.ONE.scaleByPowerOfTen(FRACTION_SCALE);

  private Conversions()
  {
  }

  public static int size(BloxCommand.Decimal128Column column)
  {
    return column.getNegativeCount();
  }

  /** The i-th value of the column. */
  public static BigDecimal convert(BloxCommand.Decimal128Column column, int i)
  {
    return convert(column.getNegative(i), column.getIntegralDigits(i),
        column.getFractionDigits(i));
  }

  public static BigDecimal convert(boolean negative, long integral, long fraction)
  {
    BigDecimal value = BigDecimal.valueOf(integral)
        .add(BigDecimal.valueOf(fraction, FRACTION_SCALE));
    return negative ? value.negate() : value;
  }

  /**
   * The sign, integral digits and fraction digits of a decimal. Places beyond the 18th are cut
   * off; an integral part that does not fit a long is an error.
   */
  public static Tuple3<Boolean, Long, Long> convert(BigDecimal value)
  {
    boolean negative = value.signum() < 0;
    BigDecimal abs = value.abs();
    BigInteger integral = abs.toBigInteger();
    long fraction = abs.subtract(new BigDecimal(integral)).multiply(FRACTION_UNIT)
        .toBigInteger().longValue();
    return new Tuple3<Boolean, Long, Long>(negative, integral.longValueExact(), fraction);
  }

  /** Appends a decimal to the column. */
  public static void convert(BloxCommand.Decimal128Column.Builder column, BigDecimal value)
  {
    Tuple3<Boolean, Long, Long> parts = convert(value);
    column.addNegative(parts.get1()).addIntegralDigits(parts.get2())
        .addFractionDigits(parts.get3());
  }
}
