/*
 * Stand-in for the com.raltarex.ism.config library, which no registry serves: only what
 * UaConfigurationFactory calls, handing the reading on to commons-configuration.
 */
package com.raltarex.ism.config.impl;

import com.raltarex.ism.config.ConfigurationType;
import com.raltarex.ism.config.IConfiguration;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;

public class ConfigurationImpl extends CompositeConfiguration implements IConfiguration
{
  public void addConfiguration(ConfigurationType type, AbstractConfiguration configuration)
  {
    addConfiguration(configuration);
  }
}
