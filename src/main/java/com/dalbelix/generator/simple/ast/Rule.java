package com.dalbelix.generator.simple.ast;

/**
 * "head <- body." with one body conjunct per line, or the fact "head." when the body is empty.
 */
public final class Rule implements Clause {

  private final ConList _head;
  private final ConList _body;

  public Rule(ConList head, ConList body) {
    this._head = head;
    this._body = body;
  }

  public ConList getHead() {
    return _head;
  }

  public ConList getBody() {
    return _body;
  }

  @Override
  public void print(StringBuilder sb) {
    _head.print(sb);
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
