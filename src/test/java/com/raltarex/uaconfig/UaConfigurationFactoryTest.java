/*
 * Checks that UaConfigurationFactory reads a properties file from a given path or from the path in
 * a system property, and returns one cached configuration per file. It also checks that an
 * IllegalStateException follows when the file is missing or no path is set.
 */
package com.raltarex.uaconfig;

import com.raltarex.ism.config.IConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UaConfigurationFactoryTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile fails if the name already exists, so each test can write this file
     * only once.
     */
    private File writeProperties(String content) throws IOException
    {
        File file = m_folder.newFile(UaConfigurationFactory.CONFIG_FILE_NAME);
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(content.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
        return file;
    }

    @Test
    public void testGetInstanceOfPath() throws IOException
    {
        String path = writeProperties("ism.key=value\n").getAbsolutePath();
        IConfiguration config = UaConfigurationFactory.getInstance(path);
        Assert.assertEquals("value", config.getString("ism.key"));
        // The same instance for the same path shows configurations are cached per path.
        Assert.assertSame(config, UaConfigurationFactory.getInstance(path));
        try
        {
            UaConfigurationFactory.getInstance(new File(m_folder.getRoot(), "missing.properties").getAbsolutePath());
            Assert.fail();
        }
        catch (IllegalStateException e)
        {
            // expected
        }
    }

    @Test
    public void testGetInstanceFromProperty() throws IOException
    {
        File file = writeProperties("ism.key=from property\n");
        System.setProperty(UaConfigurationFactory.PROP_CONFIG_FILE, file.getPath());
        try
        {
            // reinitialize is called after setting the property so the factory reads the new path.
            UaConfigurationFactory.reinitialize();
            Assert.assertTrue(UaConfigurationFactory.isAvailable());
            IConfiguration config = UaConfigurationFactory.getInstance();
            Assert.assertEquals("from property", config.getString("ism.key"));
            // The configuration found through the property is the same object that the absolute
            // path gives.
            Assert.assertSame(config, UaConfigurationFactory.getInstance(file.getAbsolutePath()));
        }
        finally
        {
            // The property is cleared and the factory reinitialized in finally, so a failed
            // assertion does not leave the path set for other tests.
            System.clearProperty(UaConfigurationFactory.PROP_CONFIG_FILE);
            UaConfigurationFactory.reinitialize();
        }
        Assert.assertFalse(UaConfigurationFactory.isAvailable());
        try
        {
            UaConfigurationFactory.getInstance();
            Assert.fail();
        }
        catch (IllegalStateException e)
        {
            // expected
        }
    }
}
