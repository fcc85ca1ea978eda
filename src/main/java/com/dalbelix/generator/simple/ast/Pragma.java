package com.dalbelix.generator.simple.ast;

/**
 * A compiler or predicate property: "name[`arg] = value." for a predicate argument, "name[] = value."
 * without one, and "name(`arg)." when there is no value (as in "lang:pulse(`p).").
 */
public final class Pragma implements Clause {

  private final String _name;
  private final String _arg;
  private final String _value;

  public Pragma(String name, String arg, String value) {
    this._name = name;
    this._arg = arg;
    this._value = value;
  }

  @Override
  public void print(StringBuilder sb) {
    String arg = (_arg == null || _arg.isEmpty()) ? "" : (_arg.startsWith("`") ? _arg : "`" + _arg);
    if (_value == null) {
      sb.append(_name).append('(').append(arg).append(").");
    } else {
      sb.append(_name).append('[').append(arg).append("] = ").append(_value).append('.');
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    print(sb);
    return sb.toString();
  }
}
