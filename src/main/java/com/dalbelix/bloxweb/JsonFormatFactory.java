package com.dalbelix.bloxweb;

import com.googlecode.protobuf.format.JsonFormat;

/**
 * Creates the JsonFormat that prints and parses protobuf messages as JSON.
 */
public class JsonFormatFactory
{
  public static JsonFormat create()
  {
    return new JsonFormat();
  }

  /**
   * JsonFormat's strictness governs parsing (strict parsing rejects what loose parsing lets
   * through); printing is the same in both, so the print strictness changes nothing.
   */
  public static JsonFormat create(JsonFormat.Strictness parseStrictness,
                                  JsonFormat.Strictness printStrictness)
  {
    return new JsonFormat(parseStrictness);
  }
}
