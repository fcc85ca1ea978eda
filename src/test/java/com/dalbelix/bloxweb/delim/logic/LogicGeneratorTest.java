/*
 * Checks the Datalog text produced by the import and export logic generators, using substring
 * assertions on the output. An in-memory Environment answers predicate signatures from SIGS.
 * generate builds a FileBinding and a LogicGeneratorRequest from a binding builder, then runs the
 * export generator when the request is an export and the import generator otherwise. The
 * one-argument overload supplies the default SKU,PRICE binding, while the two-argument one takes
 * the test's own columns and predicate bindings. The last test instead validates a hand-built rule
 * with DatalogEnv.
 */
package com.dalbelix.bloxweb.delim.logic;

import static com.dalbelix.generator.simple.DatalogBuilder.atom;
import static com.dalbelix.generator.simple.DatalogBuilder.list;
import static com.dalbelix.generator.simple.DatalogBuilder.rule;
import static org.junit.Assert.assertTrue;

import com.dalbelix.bloxweb.delim.DelimitedFile;
import com.dalbelix.bloxweb.delim.FileBinding;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.generator.simple.DatalogEnv;
import com.dalbelix.net.HttpMethod;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The TDX import and export logic for one file binding "SKU,PRICE" onto test:price[sku] = price.
 */
public class LogicGeneratorTest {

  /**
   * Holds signatures by name: the primitive type names plus three test predicates. test:price maps
   * string to float, test:item has only a string key, and test:sku maps string to string.
   */
  static final Map<String, PredicateSignature> SIGS = new HashMap<>();
  static {
    for (String p : new String[] {"string", "float", "int", "decimal", "boolean", "datetime"}) {
      SIGS.put(p, new PredicateSignature(p));
    }
    SIGS.put("test:price", new PredicateSignature(CommonProto.PredicateInfo.newBuilder()
        .setQualifiedName("test:price").addKeyArgument("string").addValueArgument("float")
        .setDerivationType(CommonProto.PredicateInfo.DerivationType.EXTENSIONAL).build()));
    SIGS.put("test:item", new PredicateSignature(CommonProto.PredicateInfo.newBuilder()
        .setQualifiedName("test:item").addKeyArgument("string")
        .setDerivationType(CommonProto.PredicateInfo.DerivationType.EXTENSIONAL).build()));
    SIGS.put("test:sku", new PredicateSignature(CommonProto.PredicateInfo.newBuilder()
        .setQualifiedName("test:sku").addKeyArgument("string").addValueArgument("string")
        .setDerivationType(CommonProto.PredicateInfo.DerivationType.EXTENSIONAL).build()));
  }

  /**
   * invalidateAll does nothing, and getAll ignores the names it is asked for and returns the whole
   * SIGS map.
   */
  static final Environment ENV = new Environment() {
    public void invalidateAll(Iterable<String> names) {}
    public PredicateSignature get(String pred) { return SIGS.get(pred); }
    public Map<String, PredicateSignature> getAll(Iterable<String> preds) { return SIGS; }
  };

  /**
   * Marks every column required; a test makes a column optional with
   * toBuilder().setRequired(false).
   */
  static DelimitedFile.FileColumn column(String header, String format) {
    return DelimitedFile.FileColumn.newBuilder().setHeader(header).setRequired(true)
        .setFormat(DelimitedFile.Format.newBuilder().setId(format)).build();
  }

  /**
   * Adds one ColumnBinding per header, in the order given. As the import test shows, the order
   * maps SKU to the key s and PRICE to the value f. The builder is returned so callers can pass it
   * to addPredicate.
   */
  static DelimitedFile.PredicateBinding.Builder binding(String predicate, String... headers) {
    DelimitedFile.PredicateBinding.Builder b =
        DelimitedFile.PredicateBinding.newBuilder().setPredicateName(predicate);
    for (String header : headers) {
      b.addColumn(DelimitedFile.ColumnBinding.newBuilder().addHeader(header));
    }
    return b;
  }

  static String generate(HttpMethod method) throws Exception {
    return generate(method, DelimitedFile.FileBinding.newBuilder()
        .setFile(DelimitedFile.FileDefinition.newBuilder().setName("prices").setDelimiter(",")
            .addColumn(column("SKU", "STRING")).addColumn(column("PRICE", "FLOAT")))
        .addPredicate(binding("test:price", "SKU", "PRICE")));
  }

  static String generate(HttpMethod method, DelimitedFile.FileBinding.Builder binding)
      throws Exception {
    // Setting the name here means both overloads produce a binding named "prices", whatever the
    // caller set.
    DelimitedFile.FileBinding proto = binding.setName("prices").build();
    LogicGeneratorRequest.Builder b = new LogicGeneratorRequest.Builder();
    b.env = ENV;
    b.binding = new FileBinding(ENV, proto);
    b.method = method;
    // The block name and data file path reappear in the generated text as tdx1:_file and as the
    // lang:physical:filePath value.
    b.blockName = "tdx1";
    b.dataFile = new File("/tmp/prices.csv");
    LogicGeneratorRequest request = b.build();
    // The request for GET is an export and the one for POST an import, as the two tests below
    // check.
    return (request.isExport() ? new ExportLogicGenerator(request) : new ImportLogicGenerator(request)).generate();
  }

  static void assertContains(String text, String part) {
    assertTrue("expected <" + part + "> in:\n" + text, text.contains(part));
  }

  @Test
  public void importLogic() throws Exception {
    String logic = generate(HttpMethod.POST);
    // On import, every file column is declared as string next to an int TDX_OFFSET. Typed values
    // come only from the trim and convert steps in the rule.
    assertContains(logic, "_file(TDX_OFFSET, SKU, PRICE) -> int(TDX_OFFSET), string(SKU), string(PRICE).");
    assertContains(logic, "lang:physical:filePath[`_file] = \"/tmp/prices.csv\".");
    assertContains(logic, "lang:physical:fileMode[`_file] = \"import\".");
    assertContains(logic, "string:trim[SKU] = s");
    assertContains(logic, "string:float:convert[PRICE] = f");
    assertContains(logic, "^test:price[s] = f <-");
  }

  @Test
  public void exportLogic() throws Exception {
    String logic = generate(HttpMethod.GET);
    // The export file predicate has no offset column.
    assertContains(logic, "_file(SKU, PRICE) -> string(SKU), string(PRICE).");
    assertContains(logic, "lang:physical:fileMode[`_file] = \"export\".");
    assertContains(logic, "test:price[s] = f");
    assertContains(logic, "float:string:convert[f] = PRICE");
    // Export fills the block-qualified file predicate from the current column values.
    assertContains(logic, "+tdx1:_file(current:SKU[], current:PRICE[])");
  }

  @Test
  public void optionalValueIsReadAtTheRowsOptionalStringKey() throws Exception {
    // SKU and PRICE are optional and bound only by optional bindings: PRICE is the price of the
    // row's SKU.
    String logic = generate(HttpMethod.GET, DelimitedFile.FileBinding.newBuilder()
        .setFile(DelimitedFile.FileDefinition.newBuilder().setName("prices").setDelimiter(",")
            .addColumn(column("ID", "STRING"))
            .addColumn(column("SKU", "STRING").toBuilder().setRequired(false))
            .addColumn(column("PRICE", "FLOAT").toBuilder().setRequired(false)))
        .addPredicate(binding("test:item", "ID"))
        .addPredicate(binding("test:sku", "ID", "SKU"))
        .addPredicate(binding("test:price", "SKU", "PRICE")));
    // The optional PRICE is found by looking up test:price at v, the row's optional SKU value. The
    // match is a plain substring, so the newlines and four-space indents must be exact.
    assertContains(logic, "_opt_PRICE[] = PRICE <-\n    test:price[v] = f,\n"
        + "    float:string:convert[f] = PRICE,\n    _opt_SKU[] = v.");
  }

  @Test(expected = IllegalStateException.class)
  public void undeclaredVariableIsRejected() {
    // The head variable x does not occur in the body atom q(y), so validateEnv must throw
    // IllegalStateException.
    new DatalogEnv(list(rule(atom("p", "x"), atom("q", "y")))).validateEnv();
  }
}
