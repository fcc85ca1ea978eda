// Stand-in for the database server's storage of predicate facts: typed cells and rows, converted
// from and to the column form (BloxCommand.Relation) that the database protocol carries.
package com.dalbelix.stubs.db;

import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.connect.BloxCommand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facts are kept as rows of cells. A cell remembers the kind of column it came from, so a query
 * hands back the same column types that were stored.
 */
final class Relations
{
  static final char BOOL = 'b';
  static final char INT = 'i';
  static final char UINT = 'u';
  static final char FLOAT = 'f';
  static final char DECIMAL = 'd';
  static final char STRING = 's';
  static final char DATETIME = 't';
  static final char ENTITY = 'e';

  private Relations()
  {
  }

  /** One value of a column. Decimals keep their three wire parts; entities an index and a refmode. */
  static final class Cell implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final char kind;
    final Object value;

    Cell(char kind, Object value)
    {
      this.kind = kind;
      this.value = value;
    }

    @Override
    public boolean equals(Object o)
    {
      if (!(o instanceof Cell))
        return false;
      Cell c = (Cell) o;
      return kind == c.kind && Arrays.deepEquals(new Object[] { value }, new Object[] { c.value });
    }

    @Override
    public int hashCode()
    {
      return kind * 31 + Arrays.deepHashCode(new Object[] { value });
    }

    @Override
    public String toString()
    {
      if (value instanceof long[])
        return Arrays.toString((long[]) value);
      if (value instanceof Cell[])
        return Arrays.toString((Cell[]) value);
      return String.valueOf(value);
    }
  }

  /** One fact: a tuple of cells, compared by value. */
  static final class Row implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final Cell[] cells;

    Row(Cell[] cells)
    {
      this.cells = cells;
    }

    Row prefix(int n)
    {
      return new Row(Arrays.copyOf(cells, n));
    }

    @Override
    public boolean equals(Object o)
    {
      return o instanceof Row && Arrays.equals(cells, ((Row) o).cells);
    }

    @Override
    public int hashCode()
    {
      return Arrays.hashCode(cells);
    }

    @Override
    public String toString()
    {
      return Arrays.toString(cells);
    }
  }

  /** The kind of every column of a relation, in order. */
  static char[] kinds(BloxCommand.Relation relation)
  {
    char[] kinds = new char[relation.getColumnCount()];
    for (int i = 0; i < kinds.length; i++)
      kinds[i] = kind(relation.getColumn(i));
    return kinds;
  }

  static char kind(BloxCommand.Column c)
  {
    if (c.hasBoolColumn()) return BOOL;
    if (c.hasInt64Column()) return INT;
    if (c.hasUint64Column()) return UINT;
    if (c.hasFloat64Column()) return FLOAT;
    if (c.hasDecimal128Column()) return DECIMAL;
    if (c.hasStringColumn()) return STRING;
    if (c.hasDatetimeColumn()) return DATETIME;
    if (c.hasEntityColumn()) return ENTITY;
    throw new DbException("A column of the relation has no typed values");
  }

  static List<Cell> cells(BloxCommand.Column c)
  {
    List<Cell> out = new ArrayList<Cell>();
    char kind = kind(c);
    switch (kind)
    {
      case BOOL:
        for (Boolean v : c.getBoolColumn().getValuesList()) out.add(new Cell(kind, v));
        break;
      case INT:
        for (Long v : c.getInt64Column().getValuesList()) out.add(new Cell(kind, v));
        break;
      case UINT:
        for (Long v : c.getUint64Column().getValuesList()) out.add(new Cell(kind, v));
        break;
      case FLOAT:
        for (Double v : c.getFloat64Column().getValuesList()) out.add(new Cell(kind, v));
        break;
      case STRING:
        for (String v : c.getStringColumn().getValuesList()) out.add(new Cell(kind, v));
        break;
      case DATETIME:
        for (Long v : c.getDatetimeColumn().getValuesList()) out.add(new Cell(kind, v));
        break;
      case DECIMAL:
      {
        BloxCommand.Decimal128Column d = c.getDecimal128Column();
        int n = Math.max(d.getNegativeCount(),
            Math.max(d.getIntegralDigitsCount(), d.getFractionDigitsCount()));
        for (int i = 0; i < n; i++)
          out.add(new Cell(kind, new long[] {
              i < d.getNegativeCount() && d.getNegative(i) ? 1 : 0,
              i < d.getIntegralDigitsCount() ? d.getIntegralDigits(i) : 0,
              i < d.getFractionDigitsCount() ? d.getFractionDigits(i) : 0 }));
        break;
      }
      default:
      {
        BloxCommand.EntityColumn e = c.getEntityColumn();
        List<Cell> index = e.hasIndexValues() ? cells(e.getIndexValues()) : new ArrayList<Cell>();
        List<Cell> refmode =
            e.hasRefmodeValues() ? cells(e.getRefmodeValues()) : new ArrayList<Cell>();
        int n = Math.max(index.size(), refmode.size());
        for (int i = 0; i < n; i++)
          out.add(new Cell(kind, new Cell[] { i < index.size() ? index.get(i) : null,
              i < refmode.size() ? refmode.get(i) : null }));
      }
    }
    return out;
  }

  /** The rows of a relation; every column must hold as many values as the first. */
  static List<Row> rows(BloxCommand.Relation relation)
  {
    List<List<Cell>> columns = new ArrayList<List<Cell>>();
    for (BloxCommand.Column c : relation.getColumnList())
      columns.add(cells(c));
    List<Row> rows = new ArrayList<Row>();
    if (columns.isEmpty())
      return rows;
    int n = columns.get(0).size();
    for (List<Cell> col : columns)
      if (col.size() != n)
        throw new DbException("The columns of relation '" + relation.getName()
            + "' have different lengths");
    for (int i = 0; i < n; i++)
    {
      Cell[] cells = new Cell[columns.size()];
      for (int j = 0; j < cells.length; j++)
        cells[j] = columns.get(j).get(i);
      rows.add(new Row(cells));
    }
    return rows;
  }

  /** Builds the column form of the given rows; kinds give the column types when there are none. */
  static BloxCommand.Relation relation(String name, char[] kinds, List<Row> rows)
  {
    BloxCommand.Relation.Builder r = BloxCommand.Relation.newBuilder().setName(name);
    if (kinds.length == 0) // a nullary predicate: one bool column, true when it holds
      r.addColumn(column(BOOL, rows.isEmpty() ? new ArrayList<Cell>()
          : Arrays.asList(new Cell(BOOL, Boolean.TRUE))));
    for (int j = 0; j < kinds.length; j++)
    {
      List<Cell> col = new ArrayList<Cell>();
      for (Row row : rows)
        col.add(row.cells[j]);
      r.addColumn(column(kinds[j], col));
    }
    return r.build();
  }

  static BloxCommand.Column column(char kind, List<Cell> col)
  {
    BloxCommand.Column.Builder c = BloxCommand.Column.newBuilder();
    switch (kind)
    {
      case BOOL:
      {
        BloxCommand.BoolColumn.Builder b = BloxCommand.BoolColumn.newBuilder();
        for (Cell x : col) b.addValues((Boolean) x.value);
        return c.setBoolColumn(b).build();
      }
      case INT:
      {
        BloxCommand.Int64Column.Builder b = BloxCommand.Int64Column.newBuilder();
        for (Cell x : col) b.addValues((Long) x.value);
        return c.setInt64Column(b).build();
      }
      case UINT:
      {
        BloxCommand.UInt64Column.Builder b = BloxCommand.UInt64Column.newBuilder();
        for (Cell x : col) b.addValues((Long) x.value);
        return c.setUint64Column(b).build();
      }
      case FLOAT:
      {
        BloxCommand.Float64Column.Builder b = BloxCommand.Float64Column.newBuilder();
        for (Cell x : col) b.addValues((Double) x.value);
        return c.setFloat64Column(b).build();
      }
      case STRING:
      {
        BloxCommand.StringColumn.Builder b = BloxCommand.StringColumn.newBuilder();
        for (Cell x : col) b.addValues((String) x.value);
        return c.setStringColumn(b).build();
      }
      case DATETIME:
      {
        BloxCommand.DateTimeColumn.Builder b = BloxCommand.DateTimeColumn.newBuilder();
        for (Cell x : col) b.addValues((Long) x.value);
        return c.setDatetimeColumn(b).build();
      }
      case DECIMAL:
      {
        BloxCommand.Decimal128Column.Builder b = BloxCommand.Decimal128Column.newBuilder();
        for (Cell x : col)
        {
          long[] v = (long[]) x.value;
          b.addNegative(v[0] != 0).addIntegralDigits(v[1]).addFractionDigits(v[2]);
        }
        return c.setDecimal128Column(b).build();
      }
      default:
      {
        BloxCommand.EntityColumn.Builder b = BloxCommand.EntityColumn.newBuilder();
        List<Cell> index = new ArrayList<Cell>();
        List<Cell> refmode = new ArrayList<Cell>();
        for (Cell x : col)
        {
          Cell[] pair = (Cell[]) x.value;
          if (pair[0] != null) index.add(pair[0]);
          if (pair[1] != null) refmode.add(pair[1]);
        }
        if (!index.isEmpty())
          b.setIndexValues(column(index.get(0).kind, index));
        if (!refmode.isEmpty())
          b.setRefmodeValues(column(refmode.get(0).kind, refmode));
        if (col.isEmpty())
          b.setIndexValues(column(UINT, index));
        return c.setEntityColumn(b).build();
      }
    }
  }

  /** The type name a predicate's signature gives a column of this kind. */
  static String typeName(char kind)
  {
    switch (kind)
    {
      case BOOL: return "boolean";
      case INT: return "int";
      case UINT: return "uint";
      case FLOAT: return "float";
      case DECIMAL: return "decimal";
      case STRING: return "string";
      case DATETIME: return "datetime";
      default: return "entity";
    }
  }

  /** The column kind of a signature type name; any other name is an entity type. */
  static char kindOf(String typeName)
  {
    String t = typeName.replaceAll("\\[.*\\]$", "");
    if (t.equals("boolean")) return BOOL;
    if (t.equals("int")) return INT;
    if (t.equals("uint")) return UINT;
    if (t.equals("float")) return FLOAT;
    if (t.equals("decimal")) return DECIMAL;
    if (t.equals("string")) return STRING;
    if (t.equals("datetime")) return DATETIME;
    return ENTITY;
  }

  /** The column kinds that a predicate's info declares: keys, then values. */
  static char[] kinds(CommonProto.PredicateInfo info)
  {
    char[] kinds = new char[info.getKeyArgumentCount() + info.getValueArgumentCount()];
    int i = 0;
    for (String t : info.getKeyArgumentList()) kinds[i++] = kindOf(t);
    for (String t : info.getValueArgumentList()) kinds[i++] = kindOf(t);
    return kinds;
  }
}
