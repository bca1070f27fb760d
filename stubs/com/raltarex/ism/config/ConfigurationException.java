/*
 * Stand-in for the com.raltarex.ism.config library, which no registry serves: only what
 * UaConfigurationFactory calls, handing the reading on to commons-configuration.
 */
package com.raltarex.ism.config;

public class ConfigurationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ConfigurationException(String message)
  {
    super(message);
  }
}
