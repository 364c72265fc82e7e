/*
 * Base for workers that periodically write a metrics file. action writes a header line and then
 * the subclass lines from addKetenMonitoringLines into "<dir>/<prefix><baseName>.txt.new", and
 * only after that file is closed deletes "<baseName>.txt" and renames the new file to it, so the
 * final file is never half written. initialize must run first, since it sets the static directory
 * and prefix that action uses.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.File;
import java.io.PrintStream;

public abstract class KetenMonitoringWorker extends ObisWorker {

    protected static String ketenMonitoringDirName;
    protected static String ketenMonitoringFilePrefix;

    @Override
    protected void initialize() {
	ketenMonitoringDirName = CopyMsgs.props.getS("ketenmonitoringDir");
	ketenMonitoringFilePrefix = CopyMsgs.props.getS("ketenmonitoringFilePrefix", "");
    }
    
    @Override
    protected final void action() {
	String className = this.getClass().getSimpleName();
	// Strips the worker part of the class name, e.g. KetenMonitoringWorkerCopyMsgs becomes
	// CopyMsgs and KetenMonitoringWorkerFiles becomes Files.
	String baseName = className.replaceFirst("(KetenMonitoring)?Worker(Jmx)?", "");

	File newKetenMonitoringFile = new File(ketenMonitoringDirName + "/" + ketenMonitoringFilePrefix + baseName + ".txt.new");
	try (PrintStream kmFilePs = new PrintStream(newKetenMonitoringFile)) {
	    kmFilePs.println("<<<ns_generic_metrics>>>");
	    addKetenMonitoringLines(kmFilePs);
	} catch (Exception ex) {
	    // Any write failure is rethrown unchecked, and the rename below is then skipped, leaving
	    // the previous final file in place.
	    throw new RuntimeException("cannot run KetenMonitoring action", ex);
	}
	File finalKetenMonitoringFile = new File(ketenMonitoringDirName + "/" + ketenMonitoringFilePrefix  + baseName + ".txt");
	finalKetenMonitoringFile.delete();
	newKetenMonitoringFile.renameTo(finalKetenMonitoringFile);
    }

    @Override
    protected boolean isExitApplicationOnFailure() {
	// On an RSU a failing monitoring worker does not stop the application; everywhere else it
	// does.
	if (OBIS_RSU_NR != null) {
	    return false;
	} else
	    return true;
    }
   
    protected abstract void addKetenMonitoringLines(PrintStream pKmFilePs) throws Exception;

    /**
     * Values are space-separated tokens in a line, so e.g. "a b&c" becomes "a_b+c"; null stays
     * null.
     */
    protected static String makeKetenMonitoringValue(Object pValue) {
	if (pValue == null) {
	    return null;
	}
	String strValue = pValue.toString();
	strValue = strValue.replaceAll(" ", "_");
	strValue = strValue.replaceAll("&", "+");
	return strValue;
    }

    protected static String shortenFieldValue(Object pFieldValue) {
	if (pFieldValue == null) {
	    return null;
	}
	String ret = pFieldValue.toString();
	// Only a leading prefix is shortened, e.g. "pubsub/obis/x" becomes "p/o/x".
	ret = ret.replaceFirst("^pubsub/obis/", "p/o/");
	return ret;
    }
}
