package com.dalbelix.generator.simple.ast;

/**
 * A per-tuple script: for each tuple of the body, the header delta is applied and the inner
 * clauses run with current:v[] bound to the tuple's value of v. Printed as
 * "script header { clauses } <- body."
 */
public final class Script implements Clause {

  private final ConList _header;
  private final ClauseList _clauses;
  private final ConList _body;

  public Script(ConList header, ClauseList clauses, ConList body) {
    this._header = header;
    this._clauses = clauses;
    this._body = body;
  }

  public ConList getHeader() {
    return _header;
  }

  public ClauseList getClauses() {
    return _clauses;
  }

  public ConList getBody() {
    return _body;
  }

  @Override
  public void print(StringBuilder sb) {
    sb.append("script ");
    _header.print(sb);
    sb.append(" {\n");
    for (Clause c : _clauses.getClauses()) {
      StringBuilder inner = new StringBuilder();
      c.print(inner);
      sb.append("  ").append(inner.toString().replace("\n", "\n  ")).append('\n');
    }
    sb.append('}');
    if (!_body.isEmpty()) {
      sb.append(" <-\n  ");
      _body.printLines(sb, ",\n  ");
    }
    sb.append('.');
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    print(sb);
    return sb.toString();
  }
}
