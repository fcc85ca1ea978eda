package com.dalbelix.common.profiling

object TimingProfiler {

  /**
   * A duration in the largest unit that keeps it at 1 or more: 999 gives "999 ns", 1500000 gives
   * "1.500 ms", 2000000000 gives "2.000 s".
   */
  def nanosToString(nanos: Long): String = {
    val abs = math.abs(nanos)
    if (abs < 1000L) s"$nanos ns"
    else if (abs < 1000000L) "%.3f us".formatLocal(java.util.Locale.ROOT, nanos / 1e3)
    else if (abs < 1000000000L) "%.3f ms".formatLocal(java.util.Locale.ROOT, nanos / 1e6)
    else "%.3f s".formatLocal(java.util.Locale.ROOT, nanos / 1e9)
  }
}
