/*
 * Creates one non-daemon count worker per name in counterNameList, initializes it, which opens its
 * consumer, and adds it to the shared allThreads list.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.List;

import javax.jms.JMSException;

public class CountMsgsInit extends CopyMsgs {

	private static List<String> counterNameList;

	static void initCountThreads() throws JMSException {

		counterNameList = props.getL("counterNameList");
		for (String counterName : counterNameList) {
			CountMsgsCountWorker worker = new CountMsgsCountWorker();
			worker.setDaemon(false); // keep running!
			worker.counterName = counterName;
			worker.initialize();
			allThreads.add(worker);
		}

	}

}
