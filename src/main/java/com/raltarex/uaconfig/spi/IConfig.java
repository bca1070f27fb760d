package com.raltarex.uaconfig.spi;

public interface IConfig
{
  void shutDown();

  void add(String key, String value, boolean renewable);

  void addEncoded(String key, String value, boolean renewable);

  void addEncrypted(String key, String value, boolean renewable);

  void update(String key, String value);
  
  void delete(String key);

  /**
   * This method will return the value in "key=value" combination. It can contain the containerized value
   * @param key String
   * @return String
   */
  String get(String key);

  /**
   * This methods returns the actual value, even if containerized
   * @param key String
   * @return String
   */
  String getValue(String key);

  /**
   * This method returns the set of keys in the IConfig
   * @return String[]
   */
  String[] getKeys();

  boolean isRenewable(String key);

  public static enum Encoding
  {
    NONE,
    PLAIN,
    ENCRYPT ;
  }

  Encoding getEncoding(String key);

  /**
   * This method registers a notifier with the IConfig.
   * @param notifier INotifier
   */
  void registerNotifier(INotifier notifier);

  
}
