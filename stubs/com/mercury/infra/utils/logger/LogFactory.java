/*
 * Stand-in for the outside logging library, which no registry serves: hands out a Log named after
 * the class, backed by java.util.logging.
 */
package com.mercury.infra.utils.logger;

public class LogFactory
{
  public static Log getEasyLog(Class c)
  {
    return new Log(c.getName());
  }
}
