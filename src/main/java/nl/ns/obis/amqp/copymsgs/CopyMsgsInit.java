/*
 * Builds the copy workers from configuration: for each name in copyNameList it creates as many
 * worker threads as gen.<name>.threadCount asks for (default 1), initializes each one and adds it
 * to the shared allThreads list.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.List;

import javax.jms.JMSException;

public class CopyMsgsInit extends CopyMsgs {

	private static List<String> copyNameList;

	protected static void initCopyThreads() throws JMSException {
		copyNameList = props.getL("copyNameList");
		for (String copyName : copyNameList) {
			int threadCount = props.getI("gen." + copyName + ".threadCount", 1);
		    ObisUtils.log(CopyMsgsCopyWorker.class.getSimpleName() + "-" + copyName, "INFO", "threadCount=" + threadCount);
			for (int threadNr = 1; threadNr <= threadCount; threadNr++) {
				CopyMsgsCopyWorker worker = new CopyMsgsCopyWorker();
				// Non-daemon, so once started these threads keep the JVM alive.
				worker.setDaemon(false); // keep running!
				worker.copyName = copyName;
				worker.threadNr = threadNr;
				worker.threadCount = threadCount;
				worker.initialize();
				allThreads.add(worker);
			}
		}

	}

}
