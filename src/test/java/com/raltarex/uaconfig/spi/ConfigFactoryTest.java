/*
 * Writes a configuration through ConfigFactory, then reads the file as text and through a fresh
 * FileBasedConfig. It checks that keys are sorted, values are stored encoded or encrypted, a
 * deleted key is gone, and that a null path is rejected.
 */
package com.raltarex.uaconfig.spi;

import com.raltarex.uaconfig.impl.FileBasedConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFactoryTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testValuesStoredEncodedAndReadBack() throws IOException
  {
    String path = new File(folder.getRoot(), "test.conf").getPath();
    // The file does not exist yet; a second call with the same path gives the same cached object.
    IConfig config = ConfigFactory.getConfig(path);
    Assert.assertSame(config, ConfigFactory.getConfig(path));
    config.addEncrypted("k.secret", "s\u00e9cret", true);
    config.addEncoded("k.encoded", "plain text", false);
    config.add("k.gone", "x", true);
    config.delete("k.gone");
    // The file is read only after shutDown, which the test relies on to write it.
    config.shutDown();

    List<String> lines = new ArrayList<String>();
    Scanner scanner = new Scanner(new File(path), "UTF-8");
    while (scanner.hasNextLine())
    {
      String line = scanner.nextLine();
      if (!line.startsWith("#"))
        lines.add(line);
    }
    scanner.close();
    List<String> sorted = new ArrayList<String>(lines);
    Collections.sort(sorted);
    // The lines that are not comments must already be in sorted order.
    Assert.assertEquals(sorted, lines);
    // The encoded value is not the plain text, and each '=' in it is escaped as "\=".
    Assert.assertTrue(lines.contains("k.encoded._attr_value=cGxhaW4gdGV4dA\\=\\="));
    // The plain secret appears nowhere in the file.
    Assert.assertFalse(lines.toString().contains("s\u00e9cret"));

    FileBasedConfig reread = new FileBasedConfig(path);
    Assert.assertEquals("s\u00e9cret", reread.get("k.secret"));
    Assert.assertEquals(IConfig.Encoding.ENCRYPT, reread.getEncoding("k.secret"));
    Assert.assertEquals("plain text", reread.get("k.encoded"));
    // The last argument of addEncoded comes back as isRenewable.
    Assert.assertFalse(reread.isRenewable("k.encoded"));
    Assert.assertNull(reread.get("k.gone"));
    // Only the two keys that were not deleted remain.
    Assert.assertEquals(2, reread.getKeys().length);
    reread.shutDown();
  }

  @Test
  public void testNoPath()
  {
    try
    {
      ConfigFactory.getConfig(null);
      Assert.fail();
    }
    catch (IllegalStateException e)
    {
      Assert.assertEquals("Configuration file is not specified.", e.getMessage());
    }
  }
}
