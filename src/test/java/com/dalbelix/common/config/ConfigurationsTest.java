/*
 * Checks that Configurations.loadConfiguration, given a file name, a list of environment variable
 * names and a lookup function, reads that file from the config folder under each named home
 * directory and merges them. Later directories override earlier ones key by key. When no directory
 * holds the file, the result is an empty Optional.
 */
package com.dalbelix.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the text to NAME/config/lb-measure-service.config in the temporary folder and returns
   * NAME's path, the parent of the config folder, which is the form a home variable is expected to
   * hold.
   */
  private String home(String name, String config) throws Exception
  {
    File dir = tmp.newFolder(name, "config");
    Files.write(new File(dir, "lb-measure-service.config").toPath(),
        config.getBytes(StandardCharsets.UTF_8));
    return dir.getParent();
  }

  @Test
  public void laterDirectoryOverridesEarlierOneKeyByKey() throws Exception
  {
    Map<String, String> env = new HashMap<String, String>();
    env.put("LB_MEASURE_SERVICE_HOME",
        home("service", "log_level = debug\ncode_format = logiql\n[server]\nport = 1\n"));
    env.put("LB_DEPLOYMENT_HOME", home("deployment", "log_level = warn\n"));
    env.put("UNUSED", tmp.newFolder("empty").getPath());

    // UNSET has no entry, so env::get returns null for it, and UNUSED points at a folder without
    // the file; the test expects both to be skipped. LB_DEPLOYMENT_HOME comes last, so its
    // log_level overrides the service's "debug" while the keys it lacks survive.
    Configuration c = Configurations.loadConfiguration("lb-measure-service.config",
        new String[] { "UNSET", "UNUSED", "LB_MEASURE_SERVICE_HOME", "LB_DEPLOYMENT_HOME" },
        env::get).get();

    assertEquals("warn", c.getString("log_level").get());
    assertEquals("logiql", c.getString("code_format").get());
    // The port key under the [server] section is read back with a dotted name.
    assertEquals("1", c.getString("server.port").get());
    assertFalse(c.contains("server.adminPort"));
  }

  @Test
  public void noFileGivesEmpty()
  {
    assertEquals(Optional.empty(), Configurations.loadConfiguration("lb-server.config",
        new String[] { "UNSET" }, name -> null));
  }
}
