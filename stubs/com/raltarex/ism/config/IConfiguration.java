/*
 * Stand-in for the com.raltarex.ism.config library, which no registry serves: only what
 * UaConfigurationFactory calls, handing the reading on to commons-configuration.
 */
package com.raltarex.ism.config;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;

public interface IConfiguration extends Configuration
{
  void addConfiguration(ConfigurationType type, AbstractConfiguration configuration);
}
