/*
 * Servlet context listener that only logs fine-level messages when the web application's context
 * starts and when it shuts down, keeping no other state.
 */
package com.ralvelor.authentization.test;

import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class  AuthContextListener implements ServletContextListener
{
  /**
   * Fine messages appear only when this logger, or a parent, is set to FINE or lower.
   */
  static final Logger LOGGER = Logger.getLogger(AuthContextListener.class.getName());


  public void contextDestroyed(final ServletContextEvent sce) {
            LOGGER.fine("AuthContextListener destroy");

  }



  public void contextInitialized(final ServletContextEvent sce) {
            LOGGER.fine("AuthContextListener context init");
  }


}
