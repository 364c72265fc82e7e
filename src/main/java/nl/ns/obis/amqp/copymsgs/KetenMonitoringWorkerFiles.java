/*
 * Every 300 seconds after a 30-second delay, reports the number and total size of files with a
 * given suffix under subdirectories of the broker instance directory. addKetenMonitoringLines
 * calls addFilesInfo once per group, and each call walks its directory tree and writes FileCount
 * and TotalSize lines, plus ErrorCount and ErrorMessage lines when reading failed.
 * artemisInstanceDir is set in initialize and must be set before any walk.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class KetenMonitoringWorkerFiles extends KetenMonitoringWorker {

    private static String artemisInstanceDir;

    @Override
    protected void initialize() {
	super.initialize();
	artemisInstanceDir = CopyMsgs.props.getS("artemisInstanceDir");
    }

    @Override
    protected int getStartupDelayInSeconds() {
	return 30;
    }

    @Override
    protected int getIntervalInSeconds() {
	return 300;
    }

    final static Map<String, String> fileInfo = new HashMap<String, String>();

    static void addFilesInfo(PrintStream pKmFilePs, String subdir, String fileNameExtension, String kmname, boolean alwaysReport) {
	// One-element arrays let the anonymous Consumer update the counts, since captured locals must
	// be effectively final.
	int fileCount[] = new int[1];
	// A long total, since journal and paging files add up to more than 2 GiB in normal use.
	long totalSize[] = new long[1];
	int errorCount[] = new int[1];
	// Only the last error seen is kept.
	String errorMessage[] = new String[1];

	
	Path path = Path.of(artemisInstanceDir, subdir);
	// Files.walk descends recursively; the stream is closed by try-with-resources to release
	// directory handles.
	try (Stream<Path> filesWalkStream  = Files.walk(path)) {
	    filesWalkStream.forEach(new Consumer<Path>() {
		@Override
		public void accept(Path acceptPath) {
		    // Matched on the whole path string's suffix, e.g. ".log" matches "log/x.log".
		    if (!acceptPath.toString().endsWith(fileNameExtension)) {
			return;
		    }
		    fileCount[0]++;
		    try {
			// A file that vanishes between listing and sizing is counted as found but adds an
			// error instead of a size.
			totalSize[0] += Files.size(acceptPath);
		    } catch (IOException ioex) {
			errorCount[0]++;
			errorMessage[0] = ioex.toString();
		    }
		}
	    });
	}
	// A file or directory that the broker deletes during the walk gives an UncheckedIOException.
	catch (IOException | UncheckedIOException ioex) {
	    // A missing subdirectory also lands here, giving ErrorCount 1 with FileCount 0.
	    errorCount[0]++;
	    errorMessage[0] = ioex.toString();
	}

	String kmkey = "AMQP_files";
	// Groups with no files are omitted unless alwaysReport; empty files still count through
	// fileCount.
	if (fileCount[0] != 0 || totalSize[0] != 0 || alwaysReport ) {
	    pKmFilePs.println(kmkey + " multi,gauge " + kmname + ",FileCount " + fileCount[0]);
	    pKmFilePs.println(kmkey + " multi,gauge:B " + kmname + ",TotalSize " + totalSize[0]);
	}	

	if (errorCount[0] > 0) {
	    pKmFilePs.println(kmkey + " multi,gauge " + kmname + ",ErrorCount " + errorCount[0]);
	}
	if (errorMessage[0] != null) {
	    // The exception text contains spaces, which would split the value token.
	    String errorMessageValue = makeKetenMonitoringValue(errorMessage[0]);
	    pKmFilePs.println(kmkey + " multi,string " + kmname + ",ErrorMessage " + errorMessageValue);
	}
    }

    @Override
    protected void addKetenMonitoringLines(PrintStream pKmFilePs) throws Exception {
	// On a shore broker all five groups are always reported, on an RSU only journal and log, and
	// with neither set only non-empty groups.
	boolean onShoreFlag = (OBIS_SHORE_NR != null);
	boolean onRsuFlag = (OBIS_RSU_NR != null);
	addFilesInfo(pKmFilePs, "data/large-messages", ".msg", "largeDurableMsg", onShoreFlag);
	addFilesInfo(pKmFilePs, "data/large-messages", ".tmp", "largeNonDurableMsg", onShoreFlag);
	addFilesInfo(pKmFilePs, "data/journal", ".amq", "journal", onRsuFlag || onShoreFlag);
	addFilesInfo(pKmFilePs, "data/paging", ".page", "paging", onShoreFlag);
	addFilesInfo(pKmFilePs, "log", ".log", "log", onRsuFlag || onShoreFlag);
    }
}
