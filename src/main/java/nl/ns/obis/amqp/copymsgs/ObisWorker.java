/*
 * Base for long-running worker threads. run names the thread, waits the startup delay, then calls
 * action in an endless loop, setting now before each call and sleeping the interval after it.
 * Subclasses must be initialized before start, because run reads the delay and interval once. Any
 * exception ends the loop and is logged, and by default the whole program then exits with status
 * 1.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.regex.Pattern;

public abstract class ObisWorker extends Thread {
  
  
  
  /**
   * Wall-clock milliseconds taken just before each action call, giving the action one consistent
   * time.
   */
  protected long now;
  
  
  

  protected static String OBIS_RSU_NR = System.getenv("OBIS_RSU_NR");
  protected static String OBIS_SHORE_NR = System.getenv("OBIS_SHORE_NR");
  /**
   * Matches everything up to and including the last slash of a path.
   */
  protected static Pattern pathLeadingPartPattern = Pattern.compile(".*/");
  




  
  
  
  
  @Override
  public void run() {
    currentThread().setName(getThreadName());
    try {
      log("starting");
      int startupDelayInSeconds = getStartupDelayInSeconds();
      // Read once, so later changes do not affect the running loop; zero or less means no pause
      // between actions.
      int intervalInSeconds = getIntervalInSeconds();
      if (startupDelayInSeconds > 0) {
        log("waiting " + startupDelayInSeconds + " seconds before starting main loop");
        ObisUtils.sleepSeconds(startupDelayInSeconds);
      }
      log("starting main loop");
      while (true) {
        now = System.currentTimeMillis();
        action();
        if (intervalInSeconds > 0) {
          debug("waiting " + intervalInSeconds + " seconds" + " before starting next action");
          ObisUtils.sleepSeconds(intervalInSeconds);
        }
      }
    } catch (Exception ex) {
      error("exception in ObisWorker.run", ex);
      String exceptionClassName = ex.getClass().getCanonicalName();
      // Compares exact class names, so a JMSException subclass with another name falls to default
      // and gets its stack trace.
      switch (exceptionClassName) {
        case "org.apache.qpid.jms.JmsConnectionRemotelyClosedException":
        case "javax.jms.JMSSecurityException":
          break;
        // Falls through to default when the message matches neither text, so the stack trace is
        // printed.
        case "javax.jms.JMSException":  // no stacktrace for "Connection reset" or "Connection timed out"
          if (   ex.getMessage().compareTo("Connection reset") == 0
              || ex.getMessage().startsWith("Connection timed out:"))
            break;
        default:
          ObisUtils.log(getThreadName(), "ERROR", ex);
          break;
      }
      
      if (isExitApplicationOnFailure()) {
        warning("ending program");
        System.exit(1);
      }
      warning("ending thread");
    }
    
  } // method run()
  
  
  
  /**
   * Performs one unit of work; called repeatedly from the main loop in run().
   */
  protected abstract void action() throws Exception;
  
  
  
  /**
   * Subclasses return false to end only this thread on failure instead of the whole program.
   */
  protected boolean isExitApplicationOnFailure() {
    return true;
  }

  
  
  protected final void log(String pLogLine) {
    ObisUtils.log(getThreadName(), "INFO", pLogLine);
  }
  
  
  
  protected final void debug(String pDebugLine) {
    if (!CopyMsgs.DEBUG)
      return;
    ObisUtils.log(getThreadName(), "DEBUG", pDebugLine);
  }
  
  
  
  protected final void debugVar(String pVarName, Object pVarValue) {
    debug(pVarName + " ==> " + pVarValue.getClass().getCanonicalName() + " ==> " + pVarValue);
  }
  
  
  
  protected final void warning(String pWarningLine) {
    ObisUtils.log(getThreadName(), "WARNING", pWarningLine);
  }
  
  
  
  protected final void error(String pErrorLine) {
    ObisUtils.log(getThreadName(), "ERROR", pErrorLine);
  }
  
  
  
  protected final void error(String pErrorLine, Exception pException) {
    ObisUtils.log(getThreadName(), "ERROR", pErrorLine);
    ObisUtils.log(getThreadName(), "ERROR EXCEPTION", pException.toString());
  }
  

  
  protected String getThreadName() {
    return getClass().getSimpleName();
  }
  
  
  
  protected int getStartupDelayInSeconds() {
    return 0;
  }
  
  
  
  protected int getIntervalInSeconds() {
    return 0;
  }
  
  
  
  protected abstract void initialize() throws Exception;
  
  
}
