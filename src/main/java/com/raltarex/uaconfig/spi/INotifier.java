package com.raltarex.uaconfig.spi;

/**
 * Receives the new value when the value of its key changes.
 */
public interface INotifier
{
  String getKey();
  void valueChanged(String newValue);
}
