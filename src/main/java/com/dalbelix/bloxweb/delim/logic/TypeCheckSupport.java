/*
 * Decides whether a LogiQL primitive type can be bound to a delimited-file column format, and
 * builds the Datalog constraints that a format implies. A static block fills three lookup tables
 * once: which primitive types convert into which, which format ids each type accepts, and the
 * reverse map from a format id to its type. typeCheck first tries a direct type-to-format match.
 * If that fails, it falls back to a conversion from the signature type to the format's own type,
 * and returns the type the column is read as. getConvertFunction names the conversion, and
 * addFormatChecks adds the value constraints.
 */
package com.dalbelix.bloxweb.delim.logic;

import com.beust.jcommander.internal.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.generator.simple.ast.BinaryOp;
import com.dalbelix.generator.simple.ast.Expr;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dalbelix.generator.simple.DatalogBuilder.atom;
import static com.dalbelix.generator.simple.DatalogBuilder.fun;
import static com.dalbelix.generator.simple.DatalogBuilder.literal;
import static com.dalbelix.generator.simple.DatalogBuilder.op;
import static com.dalbelix.generator.simple.DatalogBuilder.stringLiteral;

public final class TypeCheckSupport
{
    private final static Map<String, Set<String>> _typeToFormat;
    private final static Map<String, String> _formatToType;
    /**
     * Conversions are one-way and no type lists itself: int reaches decimal, but decimal does not
     * reach int, and int to int is false.
     */
    private final static Map<String, Set<String>> _primitiveConversions = Maps.newConcurrentMap();

    static {
        _primitiveConversions.put("int", makeSet("float","decimal","string"));
        _primitiveConversions.put("float", makeSet("int","decimal","string"));
        _primitiveConversions.put("decimal", makeSet("float","string"));
        _primitiveConversions.put("string", makeSet("int","float","decimal","datetime","int128","boolean"));
        _primitiveConversions.put("datetime", makeSet("string"));
        _primitiveConversions.put("boolean", makeSet("string"));
        _primitiveConversions.put("int128", makeSet("string","uuid"));
        _primitiveConversions.put("uuid", makeSet("int128"));

        // Both maps must exist before the first register call below, because register writes into
        // both.
        _typeToFormat = Maps.newConcurrentMap();
        _formatToType = Maps.newConcurrentMap();
        register("int", makeSet("INTEGER", "NONNEGATIVE_INTEGER", "POSITIVE_INTEGER", "0+", "1+", ">0"));
        register("float", makeSet("FLOAT", "NONNEGATIVE_FLOAT", "POSITIVE_FLOAT", "0.0f+", ">0.0f"));
        register("decimal", makeSet("DECIMAL", "NONNEGATIVE_DECIMAL", "POSITIVE_DECIMAL", "0.0+", ">0.0"));
        register("string", makeSet("RAW_STRING", "STRING", "EMPTY_STRING", "ALPHA_NUMERIC", "CHAR", "UUID"));
        register("boolean", makeSet("BOOLEAN"));
        register("datetime", makeSet("DATE", "DATETIME"));
        // UUID also sits in the string set above. Because int128 registers last, the reverse map
        // sends UUID to int128, while typeChecks still accepts UUID for both string and int128.
        register("int128", makeSet("UUID"));
    }

    /**
     * Later calls overwrite earlier entries, so a format listed under two types maps back to
     * whichever type registered last.
     */
    private static void register(String type, Set<String> formats)
    {
        _typeToFormat.put(type, formats);
        for (String format : formats)
            _formatToType.put(format, type);
    }

    /**
     * An unknown from type yields false. Examples: ("uuid","int128") is true, ("int128","uuid") is
     * true, and ("uuid","string") is false.
     */
    public static boolean isPrimitiveConvertable (String from, String to)
    {
        Set<String> targets = _primitiveConversions.get(from);
        return targets!=null && targets.contains(to);
    }

    /**
     * Reads only the format table, so uuid, which has conversions but no formats, is not
     * primitive.
     */
    public static boolean isPrimitive (String type)
    {
        return _typeToFormat.containsKey(type);
    }


    /**
     * Needs an exact, case-sensitive format id in the type's registered set; an unregistered type
     * gives false.
     */
    public static boolean typeChecks (String type, String format)
    {
        Set<String> formats = _typeToFormat.get(type);
        return formats !=null && formats.contains(format);
    }

    /**
     * The signature's qualified name is the type key, so only signatures named like int or string
     * can ever match.
     */
    public static boolean typeChecks (PredicateSignature signature, DelimitedFile.Format format)
    {
        return typeChecks(signature.getQualifiedName(), format.getId());
    }

    /**
     * Returns the type the column's text is parsed as. Example: signature int with format
     * POSITIVE_INTEGER matches directly and returns int. With format STRING it falls back to
     * STRING's type, string, which int converts to, so string is returned and the caller must
     * convert. When neither case holds, a TDXBindingException carrying the type, column and format
     * is thrown.
     */
    public static String typeCheck(PredicateSignature signature, DelimitedFile.FileColumn column)
    {
        DelimitedFile.Format format = column.getFormat();

        if (typeChecks(signature, format))
        {
            return signature.getQualifiedName();
        }
        else
        {

            // For UUID this lookup yields int128, not string.
            String column_type = _formatToType.get(format.getId());

            if (isPrimitiveConvertable(signature.getQualifiedName(), column_type))
            {
                return column_type;
            }

            throw TDXBindingException.of("Cannot bind this LogiQL type to this column format.")
                                     .type(signature)
                                     .column(column)
                                     .format(column.getFormat());
        }
    }

    /**
     * The uuid checks win over the generic pattern: ("uuid","int128") gives
     * int128:from_uuid_string, ("int128","uuid") gives int128:to_uuid_string, and ("int","string")
     * gives int:string:convert.
     */
    public static String getConvertFunction (String from, String to)
    {
        if ("uuid".equals(from))
            return "int128:from_uuid_string";
        if ("uuid".equals(to))
            return "int128:to_uuid_string";
        return (from + ":" +to +":convert").intern();
    }

    /**
     * Only these two formats allow an empty cell; every other format, STRING included, does not.
     */
    public static boolean canBeEmpty (DelimitedFile.Format format)
    {
        String format_id = format.getId();
        return "RAW_STRING".equals(format_id) ||"EMPTY_STRING".equals(format_id);
    }

    /**
     * Numeric bounds apply to value, while the string checks apply to source. Formats with no case
     * here, such as INTEGER, DECIMAL, BOOLEAN or DATE, yield an empty list. Each symbolic id like
     * 1+ shares a case with its named equivalent.
     */
    public static List<Expr> addFormatChecks(Expr value, Expr source, DelimitedFile.Format format)
    {
        List<Expr> expressions = Lists.newArrayList();
        switch (format.getId()) {
            case "1+": // INTEGER + 1+
            case "POSITIVE_INTEGER":
                expressions.add(op(value, BinaryOp.Operator.GT, literal("0")));
                break;
            case "0+": // INTEGER + 0+
            case "NONNEGATIVE_INTEGER":
                expressions.add(op(value, BinaryOp.Operator.GE, literal("0")));
                break;
            case ">0.0": // DECIMAL + > 0.0
            case "POSITIVE_DECIMAL":
                expressions.add(op(value, BinaryOp.Operator.GT, literal("0.0")));
                break;
            case "0.0+": // DECIMAL + 0.0+
            case "NONNEGATIVE_DECIMAL":
                expressions.add(op(value, BinaryOp.Operator.GE, literal("0.0")));
                break;
            case ">0.0f": // FLOAT + >0.0f
            case "POSITIVE_FLOAT":
                expressions.add(op(value, BinaryOp.Operator.GT, literal("0.0f")));
                break;
            case "0.0f+": // FLOAT + 0.0f+
            case "NONNEGATIVE_FLOAT":
                expressions.add(op(value, BinaryOp.Operator.GE, literal("0.0f")));
                break;
            case "ALPHA_NUMERIC":// STRING + ALPHA_NUMERIC
                // ALPHA_NUMERIC adds two entries: the string:alpha_num atom and a non-empty check
                // on source.
                expressions.add(atom("string:alpha_num",source));
                expressions.add(nonEmpty(source));
                break;
            case "STRING":// STRING + STRING
                expressions.add(nonEmpty(source));
                break;
            case "CHAR":// STRING + CHAR
                // The length must be exactly 1, so both empty and longer strings fail.
                expressions.add(op(fun("string:length",source), BinaryOp.Operator.EQ, literal("1")));
                break;
            case "UUID":
                expressions.add(op(fun("int128:from_uuid_string",source), BinaryOp.Operator.EQ, literal("_")));
            default:
        }
        return expressions;
    }

    private static Set<String> makeSet (String... strings)
    {
        Set<String> result = Sets.newConcurrentHashSet();
        for (String s: strings)
            result.add(s);
        return result;
    }

    /**
     * Compares expr as unequal to an empty string literal; it is used by STRING and ALPHA_NUMERIC.
     */
    private static BinaryOp nonEmpty (Expr expr)
    {
        return op(expr, BinaryOp.Operator.NE, stringLiteral(""));
    }
}
