/*
 * Stand-in for the com.raltarex.ism.config library, which no registry serves: only what
 * UaConfigurationFactory calls, handing the reading on to commons-configuration.
 */
package com.raltarex.ism.config;

public enum ConfigurationType
{
  NODE
}
