package com.raltarex.uaconfig;

import com.raltarex.ism.config.ConfigurationException;
import com.raltarex.ism.config.ConfigurationType;
import com.raltarex.ism.config.IConfiguration;
import com.raltarex.ism.config.impl.ConfigurationImpl;
import com.raltarex.ism.config.provider.IConfigurationProvider;
import com.raltarex.ism.config.provider.PropertiesConfiguationProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 *
 * A factory for the IConfiguration service. If the factory cannot obtain an IConfiguration,
 * then an exception will be thrown from getInstance()
 *
 * IsmConfigurationImpl Properties file settings are cached at runtime.<br>
 *
 * Order of configuration properties location determination:<br>
 *
 * 1.ism-configuration.properties from -Dcom.raltarex.ism.config (absolute path)<br>
 * 2.ism-configuration.properties from the conf directory of -Djboss.server.home.dir<br>
 * 3.ism-configuration.properties from -Dextend.local.config.dir.<br>
 * 4.ism-configuration.properties from current directory<br>
 *
 */
public class UaConfigurationFactory
{
    public static final String PROP_CONFIG_FILE = "com.raltarex.ism.config";

    public static final String CONFIG_FILE_NAME = "ism-configuration.properties";

    private static final String PROP_JBOSS_HOME = "jboss.server.home.dir";

    private static final String PROP_CONF_DIR = "extend.local.config.dir";

    private static ConfigHolder INSTANCE = null;

    private static String INSTANCE_PATH = null;

    private static final Map<String, ConfigHolder> CONFIGS = new HashMap<String, ConfigHolder>();

    /**
     * The static block runs initialize() once, at class load. A failure is not thrown here. It is
     * stored in INSTANCE, so the class still loads and getInstance() throws it later.
     */
    static
    {
        initialize();
    }

    private static void initialize()
    {
        IConfiguration config = null;
        IllegalStateException ex = null;
        String path = null;

        try
        {
            if (!isAvailable())
            {
                throw new ConfigurationException("No configuration found.");
            }

            // Either config or ex ends up set, never both. getInstance() relies on that to decide
            // between throwing and returning.
            path = getPropertiesPath().getAbsolutePath();
            config = constructIsmConfig(new File(path));
        }
        catch (ConfigurationException e)
        {
            ex = new IllegalStateException(e);
        }
        INSTANCE_PATH = path;
        INSTANCE = new ConfigHolder(config, ex);
    }

    /**
     * Reinitializes configuration properties.
     */
    public static void reinitialize()
    {
        // This replaces INSTANCE only. Holders already cached in CONFIGS for explicit paths are
        // kept.
        initialize();
    }

    /**
     * Gets local config dir.
     *
     * @return the local config dir
     */
    public static File getLocalConfigDir()
    {
        String dirName = System.getProperty(PROP_JBOSS_HOME);
        // The server home directory wins over PROP_CONF_DIR. An empty value counts as unset. With
        // neither property set, the current directory "." is used.
        if ((null != dirName) && (!dirName.isEmpty()))
        {
            return new File(new File(dirName), "conf");
        }
        else
        {
            return new File(System.getProperty(PROP_CONF_DIR, "."));
        }
    }

    /**
     * Gets properties path.
     *
     * @return the properties path
     */
    private static File getPropertiesPath()
    {
        String path = System.getProperty(PROP_CONFIG_FILE);
        File propertiesFile;
        // An explicitly set PROP_CONFIG_FILE names the file itself, not a directory. If that file
        // is not readable there is no fallback to the directory lookup.
        if (path != null) // First try property path, ism-configuration.properties from -Dcom.raltarex.ism.config.
        {
            propertiesFile = new File(path);
        }
        else
        // Second try, jboss.server.home.dir or extend.local.config.dir, current directory
        {
            File confDir = getLocalConfigDir();
            propertiesFile = new File(confDir, CONFIG_FILE_NAME);
        }
        // Returns null for a missing file, a directory, or an unreadable file.
        if (propertiesFile.isFile() && propertiesFile.canRead())
        {
            return propertiesFile;
        }
        else
        {
            return null;
        }
    }

    /**
     * Is available boolean.
     *
     * @return the boolean
     */
    public static boolean isAvailable()
    {
        // This is evaluated anew on each call from the current system properties. It can disagree
        // with the state INSTANCE was built from.
        return (getPropertiesPath() != null);
    }

    /**
     * Gets ism configuration from com.raltarex.ism.config property.
     *
     * @throws IllegalStateException
     *             if configuration cannot be returned.
     * @return the ism configuration
     */
    public static IConfiguration getInstance()
    {
        // Read once, so a reinitialize() on another thread cannot swap the holder in between.
        final ConfigHolder h = INSTANCE;
        if (h.getException() != null)
        {
            // The same exception instance is rethrown on every call until reinitialize() succeeds.
            throw h.getException();
        }
        return h.getConfig();
    }

    /**
     * Gets ism configuration from given path.
     *
     * @param path Absolute path to configuration file.
     * @throws IllegalStateException if configuration cannot be returned.
     * @return the ism configuration
     */
    public static IConfiguration getInstance(String path)
    {
        // The path string is the cache key as given. Two spellings of one file get separate
        // configurations.
        ConfigHolder h;
        if ((INSTANCE_PATH != null) && (INSTANCE_PATH.equals(path)))
        {
            h = INSTANCE;
        }
        else
        {
            // Lookup and insert use separate locks, so construction runs outside the lock. Two
            // threads may both build a holder. The re-check below keeps the first one stored, so
            // every caller gets the same instance.
            synchronized(CONFIGS)
            {
                h = CONFIGS.get(path);
            }
            if (h == null)
            {
                IConfiguration config = null;
                try
                {
                    config = constructIsmConfig(new File(path));
                }
                catch (ConfigurationException e)
                {
                    // Failures are not cached. The next call with this path tries again.
                    throw new IllegalStateException(e);
                }
                h = new ConfigHolder(config, null);
                synchronized(CONFIGS)
                {
                    ConfigHolder temp = CONFIGS.get(path);
                    if (temp == null)
                    {
                        CONFIGS.put(path, h);
                    }
                    else
                    {
                        h = temp;
                    }
                }
            }
        }
        // Holders stored in CONFIGS are always built with a null exception. Only INSTANCE can
        // carry one.
        if (h.getException() != null)
        {
            throw h.getException();
        }
        return h.getConfig();
    }

    /**
     * Construct ism configuration.
     *
     * @param path the path
     * @return the ism configuration
     * @throws ConfigurationException the configuration exception
     */
    private static IConfiguration constructIsmConfig(File path) throws ConfigurationException
    {

        // Create configuration.
        IConfiguration config = new ConfigurationImpl();

        // Create node provider.
        IConfigurationProvider provider = new PropertiesConfiguationProvider(path.getAbsolutePath());
        AbstractConfiguration configImpl = provider.get();
        // Add providers to configuration.
        config.addConfiguration(ConfigurationType.NODE, configImpl);

        return config;

    }

    /**
     * Holds the configuration and the exception (if any).
     * The exception is set only if the configuration could not be obtained.
     */
    private static class ConfigHolder
    {
        private final IConfiguration m_config;

        private final IllegalStateException m_exception;

        ConfigHolder(IConfiguration config, IllegalStateException exception)
        {
            m_config = config;
            m_exception = exception;
        }

        public IConfiguration getConfig()
        {
            return m_config;
        }

        public IllegalStateException getException()
        {
            return m_exception;
        }
    }

}
