/*
 * Hands out one FileBasedConfig per file path and caches the outcome of loading it.
 * getFileBasedConfig probes a new config once and stores either the config or the
 * IllegalStateException from the probe in a ConfigHolder keyed by path. Later calls for that path
 * replay the stored result. getDefaultConfig reads the path from the FILE_CONFIG_PATH_PROP system
 * property, while getConfig takes it directly. The CONFIGS map is the shared state and is read and
 * written only under its own lock.
 */
package com.raltarex.uaconfig.spi;

import com.raltarex.uaconfig.impl.FileBasedConfig;

import java.util.HashMap;
import java.util.Map;

public final class ConfigFactory
{
  /**
   * The system property must point to a file containing the default config properties.
   */
  public static final String FILE_CONFIG_PATH_PROP = "com.raltarex.uaconfig.impl.filebasedconfig.filepath";

  public static final String FILE_CONFIG_PATH_NO_LIE_PROP = "com.raltarex.uaconfig.impl.filebasedconfig.filepath.no.lie";

  public static final String CUSTOM_CLIENT_DEFS = "com.raltarex.uaconfig.impl.custom.clients";

  private ConfigFactory()
  {
  }

  /**
   * Maps a path to its holder. A cached failure is rethrown on each lookup, so a path that failed
   * once is not loaded again.
   */
  private static final Map<String, ConfigHolder> CONFIGS =
    new HashMap<String, ConfigHolder>();

  //caches either the loaded config or the failure to load it
  private static final class ConfigHolder
  {
    private final IConfig m_config;
    private final IllegalStateException m_exception;
    ConfigHolder(IConfig config, IllegalStateException e)
    {
      m_config = config;
      m_exception = e;
    }
    public IConfig getConfig()
    {
      return m_config;
    }
    public IllegalStateException getException()
    {
      return m_exception;
    }
  }
  
  private static IConfig getFileBasedConfig(String path)
  {
    ConfigHolder h;
    synchronized(CONFIGS)
    {
      h = CONFIGS.get(path);
    }

    //only 1 instance of fileBasedConfig per path
    if (h == null)
    {
      FileBasedConfig conf = new FileBasedConfig(path);
      IllegalStateException ex = null;

      try
      {
        // The probe key is throwaway. Its role is to surface an IllegalStateException from loading
        // here, so that it can be cached.
        conf.get("dummy");
      }
      catch (IllegalStateException e)
      {
        conf = null;
        ex = e;
      }
      h = new ConfigHolder(conf, ex);
      // Construction ran outside the lock, so two threads may both build a config for one path.
      // The first holder stored wins, and the later thread adopts it and discards its own.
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

    if (h.getException() != null)
    {
      throw h.getException();
    }
    return h.getConfig();
  }

  public static IConfig getDefaultConfig()
  {
    //delegate to the impl
    return getFileBasedConfig(System.getProperty(FILE_CONFIG_PATH_PROP));
  }

  public static IConfig getConfig(String path)
  {
    //delegate to the impl
    return getFileBasedConfig(path);
  }
  
  
}
