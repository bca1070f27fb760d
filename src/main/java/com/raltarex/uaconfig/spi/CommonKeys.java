/*
 * Names of config properties for the OAuth authorization, token and logout URLs, the portal
 * context and the session timeout.
 */
package com.raltarex.uaconfig.spi;

/**
 * Common config keys
 */
public interface CommonKeys
{
  public static final String PROP_OAUTH_GRANT_URL  = "com.raltarex.client.authserver.url.authorize";

  public static final String PROP_OAUTH_TOKEN_URL  = "com.raltarex.client.authserver.url.token";

  public static final String PROP_OAUTH_LOGOUT_URL  = "com.raltarex.client.authserver.url.logout";
  
  public static final String PROP_RBPM_CONTEXT  = "portal.context";
  public static final String PROP_SESSION_TIMEOUT = "com.raltarex.idm.session-timeout";
  
  
  
}
