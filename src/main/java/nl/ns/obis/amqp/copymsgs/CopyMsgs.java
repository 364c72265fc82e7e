/*
 * Entry point that takes no options or arguments and reads its settings from the file named by the
 * CONFIG environment variable plus ".properties". It sets up the broker connections, then runs
 * each group initializer in a fixed order, and finally starts every worker queued in allThreads
 * one second apart. Any exception during setup is logged and ends the process with exit code 1.
 */
package nl.ns.obis.amqp.copymsgs;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.jms.JMSException;

@SuppressWarnings("unchecked")
public class CopyMsgs {
  
  /**
   * Only ever switched on, never off: either this environment variable or a DEBUG property in the
   * config file enables it.
   */
  static boolean             DEBUG              = System.getenv("DEBUG")          != null;
  
  static final String        CONFIG             = System.getenv("CONFIG");
  
  private final static long  seed               = System.currentTimeMillis(); 
  private final static Random rnd                = new Random(seed);
  
  private final static long   uniqueLong         = rnd.nextLong();
  /**
   * The cast keeps the low 32 bits, so %08X gives exactly eight hex digits even for negative
   * values. Because the seed is the start time, each run gets a different tag.
   */
  protected final static String uniqueStr          = String.format("%08X", (int)uniqueLong);
  

  static ObisProperties      props;
  
  protected static final Vector<ObisWorker> allThreads = new Vector();
  
  public static void main(String[] pArgs) throws IOException, SecurityException, IllegalArgumentException {
      
      String PROGNAME = CopyMsgs.class.getCanonicalName();
      // The option string is empty, so any option given is unknown; the loop then logs the usage
      // line and exits with code 1.
      Getopt getopt = new Getopt(PROGNAME, pArgs, "");
      String USAGE = "Usage: " + PROGNAME;
      int c;

      while ((c = getopt.getopt()) != -1) {
	  switch(c) {
	  default:
	      ObisUtils.log("main", "ERROR", USAGE);
	      System.exit(1);
	  }
      }

      // Whatever getopt left unparsed counts as positional arguments, and a single one of these
      // makes the program refuse to start.
      String [] args = Arrays.copyOfRange(pArgs, getopt.getOptind(), pArgs.length);

      if(args.length != 0)  {
          ObisUtils.log("main", "ERROR", USAGE);
	  System.exit(1);
      }
      
      if (CONFIG == null)
        throw new RuntimeException("Variable 'CONFIG' is not set");
      ObisUtils.log("main", "INFO", "CONFIG=" + CONFIG);

      props = new ObisProperties(CONFIG + ".properties");
      props.readAllProperties();

      if (props.getS("DEBUG", null) != null) {
        DEBUG = true;
      }
      
      try {
          // Connections are initialised before any of the worker groups below are set up.
          ObisConnection.initConnections();
          
          CopyMsgsInit.initCopyThreads();

          CountMsgsInit.initCountThreads();


          
          TrackMsgsInit.initPublisherThreads();

          TrackMsgsInit.initSubscriberThreads();

          DumpMsgsInit.initDumpThreads();

          
          KetenmonitoringInit.initDumpThreads();
         
        
          // Drains the queue front to back, so workers start in the order they were added, with a
          // one-second pause after each start.
          while (! allThreads.isEmpty()) {
            final ObisWorker thread = allThreads.remove(0);
            thread.log("starting thread '" + thread.getThreadName() + "'");
            thread.start();
            ObisUtils.sleepSeconds(1);
          }
      }
      catch (JMSException ex) {
        String msg = ex.getMessage();
        // A refused connection is logged with only its short text, other JMS failures with the
        // full exception; both paths exit with code 1.
        if (msg.contains("Connection refused")) {
          ObisUtils.log("main", "ERROR", ex.toString());
          System.exit(1);
        }
        ObisUtils.log("main", "ERROR", ex);
        System.exit(1);
      }
      catch (Exception ex) {
        ObisUtils.log("main", "ERROR", ex);
        System.exit(1);
      }
      
      ObisUtils.log("main", "INFO", "all threads are started");
 
  }
  
}
