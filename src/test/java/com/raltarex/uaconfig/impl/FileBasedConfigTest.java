/*
 * JUnit tests for FileBasedConfig that run against a real file whose path comes from the
 * ConfigFactory.FILE_CONFIG_PATH_PROP system property. The constructor, which JUnit runs for each
 * test method, rewrites that file with four attributes (a renewable plain one, a value-only one, a
 * Base64 one and an encrypted one) and builds a config over it; destroyFile() stops its reload
 * scheduler and deletes the file. The tests cover effective versus latest values, the add and
 * update argument rules, notifiers, a write blocked by a file lock and an attribute with an
 * unknown encoding.
 */
package com.raltarex.uaconfig.impl;

import com.raltarex.uaconfig.spi.ConfigFactory;
import com.raltarex.uaconfig.spi.IConfig;
import com.raltarex.uaconfig.spi.INotifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class FileBasedConfigTest
{
    /**
     * Null when the system property is unset, in which case the file setup in the constructor
     * fails and the test aborts.
     */
    private final String FILE = System.getProperty(ConfigFactory.FILE_CONFIG_PATH_PROP);

    private final FileBasedConfig m_config;

    public FileBasedConfigTest()
    {
        try
        {
            // Attribute b has only a value line, so it loads with NONE encoding and as
            // non-renewable; c is Base64 and d encrypted, so reading them goes through decode().
            createEntriesInConfig("com.raltarex.a._attr_value=AAA\n" +
                                  "com.raltarex.a._attr_renewable=true\n" +
                                  "com.raltarex.a._attr_encoding=none\n" +
                                  "com.raltarex.b._attr_value=BBB\n" +
                                  "com.raltarex.c._attr_value=Q0ND\n" +
                                  "com.raltarex.c._attr_renewable=true\n" +
                                  "com.raltarex.c._attr_encoding=plain\n" +
                                  "com.raltarex.d._attr_value=qkmYarQewOMsdxSyYyagzw==:xhKgQDTl0jyFk0JMzGMeNQ==:a0As/IXl/8wniRv8rZSWBQ==\n" +
                                  "com.raltarex.d._attr_renewable=true\n" +
                                  "com.raltarex.d._attr_encoding=encrypt\n");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            Assert.fail();
        }
        // The initial load is synchronous, so the attributes are readable right away.
        m_config = new FileBasedConfig(FILE);
    }

    @After
    public void destroyFile()
    {
        // Stops the scheduled reload before the file it reads is deleted.
        m_config.shutDown();
        if (!new File(FILE).delete())
        {
            throw new IllegalStateException("Test file cannot be deleted: " + FILE);
        }
    }

    @Test
    public void testRenewableExistingEntry()
    {
        IConfig conf = m_config;
        final String entryKeyA = "com.raltarex.a";
        Assert.assertEquals("AAA", conf.get(entryKeyA)); // initial value
        // a is renewable, so the update changes what get() returns.
        conf.update(entryKeyA, "123");
        String evalue = conf.get(entryKeyA);

        Assert.assertEquals("Renewable entry value should be changed", "123", evalue);
        conf.update(entryKeyA, "AAA"); // revert value
    }

    @Test
    public void testRenewableNewEntry()
    {
        IConfig conf = m_config;
        final String newEntryKeyA = "com.raltarex.newa";
        Assert.assertEquals(null, conf.get(newEntryKeyA)); // initial value
        conf.add(newEntryKeyA, "123", true);
        String evalue = conf.get(newEntryKeyA);

        Assert.assertEquals("Renewable entry value should be same as effective value", "123", evalue);
    }

    @Test
    public void testNonRenewableExistingEntry()
    {
        IConfig conf = m_config;
        final String entryKeyB = "com.raltarex.b";
        Assert.assertEquals("BBB", conf.get(entryKeyB)); // initial value
        // b is non-renewable, so its latest value becomes 123 while get() keeps returning the
        // effective value BBB.
        conf.update(entryKeyB, "123");
        String evalue = conf.get(entryKeyB);

        Assert.assertEquals("Non-renewable entry effective value should remain unchanged after calling " +
                     "setter", "BBB", evalue);
        conf.update(entryKeyB, "BBB"); // revert value
        Assert.assertEquals("BBB", conf.get(entryKeyB));
    }

    @Test
    public void testNonRenewableNewEntry()
    {
        IConfig conf = m_config;
        final String newEntryKeyB = "com.raltarex.newb";
        Assert.assertEquals(null, conf.get(newEntryKeyB)); // initial value
        // add() with renewable false sets the effective value to null, unlike a non-renewable
        // attribute first seen in the file.
        conf.add(newEntryKeyB, "123", false);
        String evalue = conf.get(newEntryKeyB);

        Assert.assertEquals("Non-renewable entry effective value should remain unchanged after calling " +
                     "setter", null, evalue);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNullKey()
    {
        IConfig conf = m_config;
        // set() checks key and value for null before anything else, so this is an
        // IllegalArgumentException.
        conf.add(null, "123", true);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testNullValue()
    {
        IConfig conf = m_config;
        conf.add("whatever", null, true);
    }

    @Test(expected = IllegalStateException.class)
    public void testAddExistingEntry()
    {
        IConfig conf = m_config;
        // Adding an existing key is an IllegalStateException, as is updating a missing one below.
        conf.add("com.raltarex.a", "whatever", true);
    }

    @Test(expected = IllegalStateException.class)
    public void testUpdateNonExistingEntry()
    {
        IConfig conf = m_config;
        conf.update("whatever", "whatever");
    }

    @Test
    public void testEncodedExistingEntry()
    {
        IConfig conf = m_config;
        final String entryKeyC = "com.raltarex.c";
        Assert.assertEquals("CCC", conf.get(entryKeyC)); // initial value
        // The attribute keeps its plain encoding, so get() returns 123 from memory while the file
        // receives its Base64 form.
        conf.update(entryKeyC, "123");
        String evalue = conf.get(entryKeyC);

        Assert.assertEquals("Renewable entry value should be changed", "123", evalue);
        conf.update(entryKeyC, "CCC"); // revert value
    }

    @Test
    public void testEncryptedExistingEntry()
    {
        IConfig conf = m_config;
        final String entryKeyD = "com.raltarex.d";
        Assert.assertEquals("DDD", conf.get(entryKeyD)); // initial value
        conf.update(entryKeyD, "123");
        String evalue = conf.get(entryKeyD);

        Assert.assertEquals("Renewable entry value should be changed", "123", evalue);
        conf.update(entryKeyD, "DDD"); // revert value
    }

    @Test
    public void testNotifier()
    {
        final IConfig conf = m_config;
        final String entryKeyA = "com.raltarex.a";
        conf.registerNotifier(new INotifier() {
            @Override
            public String getKey()
            {
                return entryKeyA;
            }

            // Called from inside update() on the same thread while the config's lock is held;
            // get() can re-enter because synchronized locks are reentrant, and it already returns
            // the new effective value.
            @Override
            public void valueChanged(String newValue)
            {
                // implicitly exercise the callee
                Assert.assertEquals(newValue, conf.get(entryKeyA));
            }
        });
        conf.update(entryKeyA, "Changed");
        // Both updates notify, first with Changed and then with AAA.
        conf.update(entryKeyA, "AAA"); // revert value
    }

    @Test
    public void testFailedWriteKeepsFile() throws IOException
    {
        final long size = new File(FILE).length();
        // A reader in this JVM holds the shared lock, so update() cannot take the exclusive one.
        final FileInputStream in = new FileInputStream(FILE);
        final FileLock lock = in.getChannel().lock(0, Long.MAX_VALUE, true);
        try
        {
            // set() fails on the lock with OverlappingFileLockException, which it does not catch,
            // before it truncates, so the length stays the same.
            m_config.update("com.raltarex.a", "123");
            Assert.fail();
        }
        catch (OverlappingFileLockException e)
        {
            Assert.assertEquals(size, new File(FILE).length());
        }
        finally
        {
            lock.release();
            in.close();
        }
    }

    @Test
    public void testUndecodableEntryLeftOut() throws IOException
    {
        // Attribute e carries an encoding name the test expects Encoding.valueOf to reject, so
        // reload() leaves only e out and a still loads.
        createEntriesInConfig("com.raltarex.a._attr_value=AAA\n" +
                              "com.raltarex.e._attr_value=EEE\n" +
                              "com.raltarex.e._attr_encoding=unknown\n");
        final FileBasedConfig conf = new FileBasedConfig(FILE);
        // The initial load already ran in the constructor; stopping the scheduler at once leaves
        // no reload thread behind, and get() still works afterwards.
        conf.shutDown();
        Assert.assertEquals("AAA", conf.get("com.raltarex.a"));
        Assert.assertNull(conf.get("com.raltarex.e"));
    }

    private void createEntriesInConfig(String content) throws IOException
    {
        File confFile = new File(FILE);
        confFile.delete();
        confFile.createNewFile();
        // Written as UTF-8, the charset reload() reads with.
        final Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(confFile), "UTF-8"));
        try
        {
            writer.write(content);
        }
        finally
        {
            writer.close();
        }
    }
}
