/*
 * Stand-in for the com.raltarex.ism.config library, which no registry serves: only what
 * UaConfigurationFactory calls, handing the reading on to commons-configuration.
 */
package com.raltarex.ism.config.provider;

import com.raltarex.ism.config.ConfigurationException;

import org.apache.commons.configuration.AbstractConfiguration;

public interface IConfigurationProvider
{
  AbstractConfiguration get() throws ConfigurationException;
}
