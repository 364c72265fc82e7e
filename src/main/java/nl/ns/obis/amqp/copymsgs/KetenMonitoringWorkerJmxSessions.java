package nl.ns.obis.amqp.copymsgs;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dumps the broker's sessions as the 'sessions' table, one row per session keyed by "id".
 */
public class KetenMonitoringWorkerJmxSessions extends KetenMonitoringWorkerJmx {

  static final Map<String,Object> listSessionsRequest = new HashMap<String,Object>();

  static final Map<String,JmxPropertyType> sessionProperties = new HashMap<String,JmxPropertyType>();

  protected void initialize() {
    super.initialize();
    initSessionProperties();
    initSessionsRequest();
  }

  void initSessionsRequest() {
    listSessionsRequest.put("type", "exec");
    listSessionsRequest.put("operation", "listSessions(java.lang.String, int, int)");
    listSessionsRequest.put("mbean", mbean);
    // standardArguments supplies the three arguments of listSessions(String, int, int) and must
    // keep that count and order.
    listSessionsRequest.put("arguments", standardArguments);
  }

  static void initSessionProperties() {
    sessionProperties.put("connectionID", JmxPropertyType.PROP_STRING);
    sessionProperties.put("consumerCount", JmxPropertyType.PROP_INTEGER);
    // creationTime holds epoch milliseconds, hence a time type rather than an integer.
    sessionProperties.put("creationTime", JmxPropertyType.PROP_TIME_MS);
    sessionProperties.put("id", JmxPropertyType.PROP_STRING);
    sessionProperties.put("producerCount", JmxPropertyType.PROP_INTEGER);
    sessionProperties.put("user", JmxPropertyType.PROP_STRING);
    sessionProperties.put("validatedUser", JmxPropertyType.PROP_STRING_IGNORE);
  }

  protected void addKetenMonitoringLines(PrintStream pKmFilePs) throws Exception {
    String listSessionsResponse = doRequest(listSessionsRequest,"");
    /* strange: the 'data' for the 'listSessions' is double encoded, first as json string,
       and then each sessionRows element separately... 
       So first get the 'value' string, then gson it as Map, for get the 'data' string, etc.
       This the 'sessions' table dump: */
    Map sessionsInfo = gson.fromJson(listSessionsResponse,Map.class);
    // Here 'value' is itself a JSON string, so it takes a second parse to reach the 'data' array.
    String sessionsJson = (String)sessionsInfo.get("value");
    Map<String,List<Map<String,String>>> sessionsData = gson.fromJson(sessionsJson, Map.class);
    List<Map<String,String>> sessionRows = sessionsData.get("data");
    dumpTable(pKmFilePs,sessionRows,"sessions","id",sessionProperties);
  }

}
