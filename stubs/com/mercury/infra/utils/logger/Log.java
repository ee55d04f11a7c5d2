/*
 * Stand-in for the outside logging library, which no registry serves: only the members that this
 * project calls, handing on to java.util.logging.
 */
package com.mercury.infra.utils.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
  private final Logger logger;

  Log(String name)
  {
    logger = Logger.getLogger(name);
  }

  public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }

  public void debug(String message) { logger.log(Level.FINE, message); }

  public void debug(String message, Throwable t) { logger.log(Level.FINE, message, t); }

  public void error(String message) { logger.log(Level.SEVERE, message); }

  public void error(String message, Throwable t) { logger.log(Level.SEVERE, message, t); }
}
