/*
 * Creates one non-daemon dump worker per name in the dumpNameList property, initializes it at once
 * so a JMSException stops startup, and registers it in allThreads; an absent list creates none.
 */
package nl.ns.obis.amqp.copymsgs;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

public class DumpMsgsInit extends CopyMsgs {

    private static List<String> dumpNameList;

    static void initDumpThreads() throws JMSException {
        dumpNameList = props.getL("dumpNameList", new ArrayList<>());

        for (String dumpName : dumpNameList) {
            DumpMsgsDumpWorker dumpWorker = new DumpMsgsDumpWorker();
            dumpWorker.setDaemon(false);
            dumpWorker.dumpName = dumpName;
            dumpWorker.initialize();
            allThreads.add(dumpWorker);
        }
    }
}
