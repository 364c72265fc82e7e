/*
 * Builds the ketenmonitoring worker threads named in configuration. For each entry of the
 * ketenmonitoringTypes list, initDumpThreads resolves a class by name in this package, creates it
 * through its public no-argument constructor, initializes it and appends it to allThreads. A
 * reflective failure is logged as an ERROR and only that entry is skipped, so the remaining types
 * are still set up.
 */
package nl.ns.obis.amqp.copymsgs;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class KetenmonitoringInit extends CopyMsgs {

  /**
   * Create KetenmonitoringWorker-like dump threads, based on the 'ketenmonitoringTypes' property list:
   * for each "<Foo>" in the ketenmonitoringTypes the subclass "KetenMonitoringWorker<Foo>"
   * of this package is instantiated, initialized and added to the threads.
   */
  public static void initDumpThreads() {
    List<String> ketenmonitoringTypes = props.getL("ketenmonitoringTypes");
    for (String ketenmonitoringType : ketenmonitoringTypes) {
      Class<? extends KetenMonitoringWorker> ketenMonitoringWorkerClass;
      try {
        String packageName = KetenmonitoringInit.class.getPackageName();
        // Example: the type JmxUsers gives nl.ns.obis.amqp.copymsgs.KetenMonitoringWorkerJmxUsers.
        // The type is appended without a separator and must match the class name's case.
        String className = packageName+".KetenMonitoringWorker"+ketenmonitoringType;
        ketenMonitoringWorkerClass = (Class<? extends KetenMonitoringWorker>)Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
        ObisUtils.log("KetenmonitoringInit", "ERROR", ex.toString());
        continue;
      }
      Constructor c;
      try {
        // getConstructor finds only a public constructor that takes no arguments.
        c = ketenMonitoringWorkerClass.getConstructor();
      }
      catch (NoSuchMethodException ex) {
        ObisUtils.log("KetenmonitoringInit", "ERROR", ex.toString());
        continue;
      }
      catch (SecurityException ex) {
        ObisUtils.log("KetenmonitoringInit", "ERROR", ex.toString());
        continue;
      }
      KetenMonitoringWorker worker;
      try {
        worker = (KetenMonitoringWorker)c.newInstance();
      }
      catch (InstantiationException ex) {
        ObisUtils.log("KetenmonitoringInit", "ERROR", ex.toString());
        continue;
      }
      catch (IllegalAccessException ex) {
        ObisUtils.log("KetenmonitoringInit", "ERROR", ex.toString());
        continue;
      }
      catch (IllegalArgumentException ex) {
        ObisUtils.log("KetenmonitoringInit", "ERROR", ex.toString());
        continue;
      }
      catch (InvocationTargetException ex) {
        ObisUtils.log("KetenmonitoringInit", "ERROR", ex.toString());
        continue;
      }
      // Non-daemon, so a running worker keeps the JVM alive. initialize runs here, before the
      // worker is added, and the thread is not started in this method.
      worker.setDaemon(false);
      worker.initialize();
      allThreads.add(worker);
    }
  }

}
