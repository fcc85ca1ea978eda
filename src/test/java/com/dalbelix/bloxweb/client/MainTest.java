/*
 * Checks the client from two sides. client launches Main in a child JVM with this JVM's java
 * binary and class path and captures the exit code and both output streams through temporary
 * files. batch instead parses a text-format spec and runs it in this JVM through BatchDriver,
 * using the config at config/lb-web-client.config. MainServerTest reuses client and Run with its
 * own TemporaryFolder.
 */
package com.dalbelix.bloxweb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.TextFormat;
import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.batch.BatchDriver;
import com.dalbelix.bloxweb.config.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mindrot.jbcrypt.BCrypt;

/** lb-web-client (Main) run in its own JVM as the launcher runs it, with the default config. */
public class MainTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /** Exit code, standard output and standard error of one client run (files in tmp). */
  static class Run
  {
    int code;
    String out;
    String err;
  }

  /**
   * Each call creates two new temporary files for the streams, so runs never read each other's
   * output. exitValue is read only after waitFor returned true, when the process has ended.
   */
  static Run client(TemporaryFolder tmp, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.environment().put("LB_WEBCLIENT_HOME", new File("").getAbsolutePath());
    pb.environment().put("LB_DEPLOYMENT_HOME", tmp.getRoot().getPath());
    File out = tmp.newFile(), err = tmp.newFile();
    Process p = pb.redirectOutput(out).redirectError(err).start();
    assertTrue("client timed out", p.waitFor(60, TimeUnit.SECONDS));
    Run r = new Run();
    r.code = p.exitValue();
    r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    r.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
    return r;
  }

  @Test
  public void usageErrorsExitOneWithError() throws Exception
  {
    // An unknown command, call with no arguments, and call with -m and a URL; each must exit 1 and
    // print "error: " on stderr.
    String[][] cases = {
        { "frobnicate" },
        { "call" },
        { "call", "-m", "post", "http://localhost:1/x" } };
    for (String[] args : cases)
    {
      Run r = client(tmp, args);
      assertEquals(Arrays.toString(args), 1, r.code);
      assertTrue(r.err, r.err.contains("error: "));
    }
  }

  @Test
  public void bcryptHashesEachLine() throws Exception
  {
    File in = tmp.newFile(), out = tmp.newFile();
    // The second line has spaces around it, yet its hash must check against "two words", so lines
    // are trimmed; two input lines give two hashes in order.
    Files.write(in.toPath(), "secret\n  two words  \n".getBytes(StandardCharsets.UTF_8));
    Run r = client(tmp, "bcrypt", "-i", in.getPath(), "-o", out.getPath());
    assertEquals(r.err, 0, r.code);
    List<String> hashes = Files.readAllLines(out.toPath());
    assertEquals(2, hashes.size());
    assertTrue(BCrypt.checkpw("secret", hashes.get(0)));
    assertTrue(BCrypt.checkpw("two words", hashes.get(1)));
  }

  private static Batch.Spec batch(String spec) throws Exception
  {
    Batch.Spec.Builder b = Batch.Spec.newBuilder();
    TextFormat.merge(spec, b);
    // The relative config path resolves against the working folder, the same folder client passes
    // as LB_WEBCLIENT_HOME.
    return BatchDriver.execute(new Config(new File("config/lb-web-client.config")), b.build());
  }

  @Test
  public void parallelWithOneFailureIsPartial() throws Exception
  {
    // One of two parallel children fails, so the parallel is ERROR_PARTIAL rather than ERROR, and
    // the failing child records the fail text as its exception.
    Batch.Spec r = batch("stm { parallel { stm { simple { noop {} } }"
        + " stm { simple { fail { text: 'boom' } } } } }");
    assertEquals(Batch.Status.ERROR_PARTIAL, r.getStm().getStatus());
    assertEquals("boom", r.getStm().getParallel().getStm(1).getException());
  }

  @Test
  public void retryRunsAFailedStatementAgain() throws Exception
  {
    File marker = new File(tmp.getRoot(), "marker");
    // First run: the marker is absent, so the shell touches it and exits 3, a failure. retry: 1
    // runs once more; the marker now exists, test -f succeeds and the status is SUCCESS. The
    // marker sits in the shared class folder, so this relies on no other test creating it.
    Batch.Spec r = batch("stm { simple { exec_stm { command: 'sh' command: '-c' command: 'test -f "
        + marker + " || { touch " + marker + "; exit 3; }' } retry: 1 } }");
    assertEquals(r.toString(), Batch.Status.SUCCESS, r.getStm().getStatus());
  }
}
