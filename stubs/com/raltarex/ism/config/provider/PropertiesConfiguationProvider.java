/*
 * Stand-in for the com.raltarex.ism.config library, which no registry serves: only what
 * UaConfigurationFactory calls, handing the reading on to commons-configuration.
 */
package com.raltarex.ism.config.provider;

import com.raltarex.ism.config.ConfigurationException;

import java.io.File;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

public class PropertiesConfiguationProvider implements IConfigurationProvider
{
  private final String path;

  public PropertiesConfiguationProvider(String path)
  {
    this.path = path;
  }

  public AbstractConfiguration get() throws ConfigurationException
  {
    PropertiesConfiguration configuration = new PropertiesConfiguration();
    try
    {
      configuration.load(new File(path));
    }
    catch (org.apache.commons.configuration.ConfigurationException e)
    {
      ConfigurationException failure = new ConfigurationException(e.getMessage());
      failure.initCause(e);
      throw failure;
    }
    return configuration;
  }
}
