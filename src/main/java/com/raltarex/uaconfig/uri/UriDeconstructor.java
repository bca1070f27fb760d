package com.raltarex.uaconfig.uri;

import java.util.List;
import java.util.Map;

/**
 * Read access to the parts of a parsed URI.
 */
public interface UriDeconstructor
{
  //get every piece 
  public String getScheme();
  
  public String getUserInfo();
  
  public String getHost();
  
  public int getPort();
  
  public List<String> getPathComponents();
  
  public Map<String, List<String>> getQueryItems();
  
  public String getFragment();
}
