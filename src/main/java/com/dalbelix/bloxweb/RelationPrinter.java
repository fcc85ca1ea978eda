/*
 * Prints a relation result as text rows. One printer is built per column from its typed value
 * list, and row i is written by asking each column printer for its i-th value, with a delimiter
 * between columns and an indent of spaces. Entity columns print through nested printers for their
 * refmode and index values. The printer type is chosen by which field the column message has set,
 * and any other kind of column throws.
 */
package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.util.TimeUtils;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.Conversions;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class RelationPrinter
{
  final protected BloxCommand.Relation _rel;
  final protected List<ColumnPrinter> _columns;
  /**
   * Number of rows print writes; each column in turn overwrites it, so the last column's size is
   * the one kept, and a relation with no columns keeps 0 and prints nothing.
   */
  private int _size;
  
  public RelationPrinter(BloxCommand.Relation relation)
  {
    super();
    _rel = relation;
    _columns = new ArrayList<ColumnPrinter>();
    for (BloxCommand.Column column : relation.getColumnList()) {
      ColumnPrinter columnPrinter = getColumnPrinter(column);
      _size = columnPrinter.size();
      _columns.add(columnPrinter);
    }
  }
  
  public int size()
  {
    return _size;
  }
  
  public void print(PrintWriter out)
  {
    print(out, 0);
  }
  
  public void print(PrintWriter out, int start)
  {
    print(out, start, ", ");
  }
  
  /**
   * Example: with start 2, delimiter ", " and columns holding (1, 2) and ("a", "b"), it writes "
   * 1, a" and "  2, b", each ending in a newline; flush runs once after all rows.
   */
  public void print(PrintWriter out, int start, String delim)
  {
    for (int i = 0; i < _size; ++i) {
      for (int j=0; j<start; ++j) {
        out.print(' ');
      }
      for (int idx = 0; idx < _columns.size(); ++idx) {
        if (idx != 0) {
          out.print(delim);
        }
        _columns.get(idx).print(out, i);
      }
      out.print('\n');
    }
    out.flush();
  }
  
  /**
   * Checks entity, bool, int64, uint64, float64, decimal128, string and datetime in that order and
   * uses the first one that is set.
   */
  private ColumnPrinter getColumnPrinter(BloxCommand.Column column)
  {
    if (column.hasEntityColumn()) {
      BloxCommand.EntityColumn entityColumn = column.getEntityColumn();
      
      // An entity column needs at least one value list to print from and to take its size from.
      if (!entityColumn.hasIndexValues() && 
            !entityColumn.hasRefmodeValues())
      {
        throw new RuntimeException("Entity column must have at least one of "
            + "index or refmode values: " + column.toString());
      }

      final Optional<ColumnPrinter> index = entityColumn.hasIndexValues() 
          ? Optional.of(getColumnPrinter(entityColumn.getIndexValues()))
          : Optional.empty();
      
      final Optional<ColumnPrinter> refmode = entityColumn.hasRefmodeValues() 
              ? Optional.of(getColumnPrinter(entityColumn.getRefmodeValues()))
              : Optional.empty();
      
      // The index list gives the row count when both lists exist; the refmode list is used only
      // when there is no index list, and the check above ensures it exists then.
      final int size = index.isPresent() 
          ? index.get().size()
          : refmode.get().size();
      
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return size;
        }

        @Override
        public void print(PrintWriter out, int i)
        {
          // Output is the refmode value followed by the index in brackets, such as "abc[7]", or
          // only one of the two when only that list exists.
          if (refmode.isPresent()) {
            refmode.get().print(out, i);
          }
          
          if (index.isPresent()) {
            out.print('[');
            index.get().print(out, i);        
            out.print(']');
          }
        }
      };
    } else if (column.hasBoolColumn()) {
      final BloxCommand.BoolColumn c = column.getBoolColumn();
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return c.getValuesCount();
        }
        
        @Override
        public void print(PrintWriter out, int i)
        {
          out.print(c.getValues(i));
        }
      };
    } else if (column.hasInt64Column()) {
      final BloxCommand.Int64Column c = column.getInt64Column();
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return c.getValuesCount();
        }

        @Override
        public void print(PrintWriter out, int i)
        {
          out.print(c.getValues(i));
        }
      };
    } else if (column.hasUint64Column()) {
      final BloxCommand.UInt64Column c = column.getUint64Column();
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return c.getValuesCount();
        }

        @Override
        public void print(PrintWriter out, int i)
        {
          out.print(c.getValues(i));
        }
      };

    } else if (column.hasFloat64Column()) {
      final BloxCommand.Float64Column c = column.getFloat64Column();
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return c.getValuesCount();
        }

        @Override
        public void print(PrintWriter out, int i)
        {
          out.print(c.getValues(i));
        }
      };
    } else if (column.hasDecimal128Column()) {
      final BloxCommand.Decimal128Column c = column.getDecimal128Column();
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return c.getNegativeCount();
        }

        @Override
        public void print(PrintWriter out, int i)
        {
          out.print(Conversions.convert(c, i).toString());
        }
      };
    } else if (column.hasStringColumn()) {
      final BloxCommand.StringColumn c = column.getStringColumn();
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return c.getValuesCount();
        }

        @Override
        public void print(PrintWriter out, int i)
        {
          out.print(c.getValues(i));
        }
      };
    } else if (column.hasDatetimeColumn()) {
      final BloxCommand.DateTimeColumn c = column.getDatetimeColumn();
      return new ColumnPrinter()
      {
        @Override
        public int size()
        {
          return c.getValuesCount();
        }

        @Override
        public void print(PrintWriter out, int i)
        {
          // Values are seconds since the epoch; multiplying by 1000L yields the milliseconds Date
          // expects in long arithmetic, so 60 becomes 60000 ms, one minute past the epoch, which
          // TimeUtils.formatUTC then formats.
          out.print(TimeUtils.formatUTC(new Date(c.getValues(i) * 1000L)));
        }
      };
    }
    throw new RuntimeException("Unsupported column: " + column.toString());
  }  
  
  /**
   * Uniform view of one column: size is its row count, and print writes the value at row i with no
   * delimiter or newline.
   */
  private interface ColumnPrinter
  {
    int size();
    void print(PrintWriter out, int i);
  }
}
