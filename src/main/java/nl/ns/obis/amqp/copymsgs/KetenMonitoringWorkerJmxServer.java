/*
 * Reads the broker's server-level attributes with one JMX "read" request and writes them out as
 * three tables: a one-row server table, an acceptors table and a connectors table. initialize
 * fills the shared static request map and the property-type maps. It has to run before
 * addKetenMonitoringLines, which sends the request through doRequest, parses the reply with gson
 * and hands each table to dumpTable together with its property-type map. The acceptor and
 * connector rows are not fetched by separate requests. They come from JSON strings nested inside
 * the server attributes, so all three tables are built from the same reply.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the request and the per-table property types are defined here; the request sending, the
 * JSON parsing and the table writing are inherited.
 */
public class KetenMonitoringWorkerJmxServer extends KetenMonitoringWorkerJmx {

  /**
   * Static, so every instance shares this one request map. Each initialize call puts the same
   * three keys again, overwriting the earlier values, so the mbean left in it is that of the
   * instance that ran initialize last.
   */
  static final Map<String,Object> serverInfoRequest = new HashMap<String,Object>();

  /**
   * Maps each attribute name of the server row to the JmxPropertyType that dumpTable is given for
   * it. The two maps below do the same for acceptor rows and connector rows.
   */
  static final Map<String,JmxPropertyType> serverInfoProperties = new HashMap<String,JmxPropertyType>();

  static final Map<String,JmxPropertyType> serverInfoAcceptorProperties = new HashMap<String,JmxPropertyType>();
  
  static final Map<String,JmxPropertyType> serverInfoConnectorProperties = new HashMap<String,JmxPropertyType>();

  /**
   * Must run before addKetenMonitoringLines; until then the request map has no type or mbean and
   * the property maps are empty.
   */
  protected void initialize() {
    super.initialize();
    initServerInfoProperties();
    initServerInfoAcceptorProperties();
    initServerInfoConnectorProperties();
    initServerInfoRequest();
  }

  /**
   * Replaces the inherited startup delay with zero seconds.
   */
  protected int getStartupDelayInSeconds() {
    return 0; // don't wait
  }

  void initServerInfoRequest() {
    // The 'serverInfo' consists of 3 tables:
    // The 'server' table itself, the 'acceptor' table and the 'connector' table.
    // The 'serverInfo' json string has the property 'AcceptorsAsJSON' whose value
    // is a JSON string containing an array of the acceptors.
    // And similarly for 'ConnectorsAsJSON'.
    serverInfoRequest.put("type", "read");
    // mbean is the inherited field naming the MBean to read. The reply's value entry must hold the
    // attribute map that addKetenMonitoringLines parses.
    serverInfoRequest.put("mbean", mbean);
    // The arguments array is empty, and unlike the exec requests built by the sessions and users
    // workers, no operation is named here.
    serverInfoRequest.put("arguments", new String[0]);
  }

  /**
   * Static, yet called from each instance's initialize. Because put replaces an existing key,
   * repeated calls leave the map with the same entries.
   */
  static void initServerInfoProperties() {
    serverInfoProperties.put("Acceptors", JmxPropertyType.PROP_STRING_IGNORE);
    // Both the plain and the AsJSON forms of acceptors and connectors are listed.
    // addKetenMonitoringLines reads the AsJSON strings directly to build the acceptor and
    // connector tables.
    serverInfoProperties.put("AcceptorsAsJSON", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("ActivationSequence", JmxPropertyType.PROP_INTEGER_IGNORE);
    serverInfoProperties.put("Active", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("AddressCount", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("AddressMemoryUsage", JmxPropertyType.PROP_BYTES);
    serverInfoProperties.put("AddressMemoryUsagePercentage", JmxPropertyType.PROP_PERCENTAGE);
    serverInfoProperties.put("AddressNames", JmxPropertyType.PROP_LIST_IGNORE);
    serverInfoProperties.put("AsyncConnectionExecutionEnabled", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("AuthenticationCacheSize", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("AuthorizationCacheSize", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("Backup", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("BindingsDirectory", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("BridgeNames", JmxPropertyType.PROP_LIST);
    serverInfoProperties.put("ClusterConnectionNames", JmxPropertyType.PROP_LIST);
    serverInfoProperties.put("Clustered", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("ConnectionCount", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("ConnectionTTLOverride", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("ConnectorServices", JmxPropertyType.PROP_LIST);
    // Connectors is the only entry typed PROP_OBJECT_IGNORE, while Acceptors is typed as a string.
    serverInfoProperties.put("Connectors", JmxPropertyType.PROP_OBJECT_IGNORE);
    serverInfoProperties.put("ConnectorsAsJSON", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("CreateBindingsDir", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("CreateJournalDir", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("DiskScanPeriod", JmxPropertyType.PROP_DURATION_MS);
    serverInfoProperties.put("DiskStoreUsage", JmxPropertyType.PROP_PER_UNO);
    serverInfoProperties.put("DivertNames", JmxPropertyType.PROP_LIST_IGNORE);
    serverInfoProperties.put("EmbeddedWebServerStarted", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("FailoverOnServerShutdown", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("GlobalMaxSize", JmxPropertyType.PROP_BYTES);
    serverInfoProperties.put("HAPolicy", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("IDCacheSize", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("IncomingInterceptorClassNames", JmxPropertyType.PROP_LIST_IGNORE);
    serverInfoProperties.put("JournalBufferSize", JmxPropertyType.PROP_BYTES);
    serverInfoProperties.put("JournalBufferTimeout", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("JournalCompactMinFiles", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("JournalCompactPercentage", JmxPropertyType.PROP_PERCENTAGE);
    serverInfoProperties.put("JournalDirectory", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("JournalFileSize", JmxPropertyType.PROP_BYTES);
    serverInfoProperties.put("JournalMaxIO", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("JournalMinFiles", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("JournalPoolFiles", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("JournalSyncNonTransactional", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("JournalSyncTransactional", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("JournalType", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("LargeMessagesDirectory", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("ManagementAddress", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("ManagementNotificationAddress", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("MaxDiskUsage", JmxPropertyType.PROP_PERCENTAGE);
    serverInfoProperties.put("MessageCounterEnabled", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("MessageCounterMaxDayCount", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("MessageCounterSamplePeriod", JmxPropertyType.PROP_DURATION_MS);
    serverInfoProperties.put("MessageExpiryScanPeriod", JmxPropertyType.PROP_DURATION_MS);
    serverInfoProperties.put("MessageExpiryThreadPriority", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("Name", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("NodeID", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("OutgoingInterceptorClassNames", JmxPropertyType.PROP_LIST_IGNORE);
    serverInfoProperties.put("PagingDirectory", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("PersistDeliveryCountBeforeDelivery", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("PersistIDCache", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("PersistenceEnabled", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("QueueCount", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("QueueNames", JmxPropertyType.PROP_LIST_IGNORE);
    serverInfoProperties.put("ReplicaSync", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("ScheduledThreadPoolMaxSize", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("SecurityEnabled", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("SecurityInvalidationInterval", JmxPropertyType.PROP_DURATION_MS);
    serverInfoProperties.put("SharedStore", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("Started", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("Status", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("ThreadPoolMaxSize", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("TotalConnectionCount", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("TotalConsumerCount", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("TotalMessageCount", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("TotalMessagesAcknowledged", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("TotalMessagesAdded", JmxPropertyType.PROP_INTEGER);
    serverInfoProperties.put("TransactionTimeout", JmxPropertyType.PROP_DURATION_MS);
    serverInfoProperties.put("TransactionTimeoutScanPeriod", JmxPropertyType.PROP_DURATION_MS);
    serverInfoProperties.put("Uptime", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoProperties.put("UptimeMillis", JmxPropertyType.PROP_DURATION_MS);
    serverInfoProperties.put("Version", JmxPropertyType.PROP_STRING);
    serverInfoProperties.put("WildcardRoutingEnabled", JmxPropertyType.PROP_STRING);
  }
  
  /**
   * Acceptor rows carry factoryClassName plus the nested extraProps and params maps, both typed
   * PROP_EXPLODE. The name key used as row key at the dumpTable call has no entry here.
   */
  static void initServerInfoAcceptorProperties() {
    serverInfoAcceptorProperties.put("factoryClassName", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoAcceptorProperties.put("extraProps", JmxPropertyType.PROP_EXPLODE);
    serverInfoAcceptorProperties.put("params", JmxPropertyType.PROP_EXPLODE);
  }

  /**
   * Holds the same three entries as the acceptor map but is a separate object, so changing one map
   * does not change the other.
   */
  static void initServerInfoConnectorProperties() {
    serverInfoConnectorProperties.put("factoryClassName", JmxPropertyType.PROP_STRING_IGNORE);
    serverInfoConnectorProperties.put("extraProps", JmxPropertyType.PROP_EXPLODE);
    serverInfoConnectorProperties.put("params", JmxPropertyType.PROP_EXPLODE);
  }

  protected void addKetenMonitoringLines(PrintStream pKmFilePs) throws Exception {
    // This single reply feeds all three tables below.
    String serverInfoResponse = doRequest(serverInfoRequest,"");
    /* the 'data' for the 'serverInfo' is double encoded, first as json string,
       and then each value separately...
       This is the serverInfo table dump: */
    Map serverInfo = gson.fromJson(serverInfoResponse, Map.class);
    // Gson parses the value object into a Map whose values keep their JSON types, for example
    // numbers as Double, despite the Map<String,String> declaration, because generic types are not
    // checked at runtime.
    Map<String,String> serverInfoValue = (Map<String,String>) serverInfo.get("value");
    List<Map<String,String>> serverInfoRows = new ArrayList<Map<String,String>>();
    serverInfoRows.add(serverInfoValue); // one-row "table"...
    // dumpTable takes a list of rows, so the single attribute map is written as one row, keyed by
    // its Name attribute.
    dumpTable(pKmFilePs, serverInfoRows, "server", "Name", serverInfoProperties);
    /* the 'AcceptorsAsJSON' value encodes an array of Maps
       which must become the rows of the 'acceptors' table: */
    String acceptorsJson = serverInfoValue.get("AcceptorsAsJSON");
    // Example: an AcceptorsAsJSON value such as
    // [{"name":"a1","params":{...}},{"name":"a2","params":{...}}] yields two rows keyed a1 and a2.
    // If the attribute is absent, get returns null and Gson returns null for a null string, so
    // dumpTable then receives null.
    List<Map<String,String>> acceptorRows = gson.fromJson(acceptorsJson, ArrayList.class);
    dumpTable(pKmFilePs, acceptorRows, "acceptors", "name", serverInfoAcceptorProperties);
    /* the 'ConnectorsAsJSON' gives us the rows of the 'connectors' table: */
    String connectorsJson = serverInfoValue.get("ConnectorsAsJSON");
    List<Map<String,String>> connectorRows = gson.fromJson(connectorsJson, ArrayList.class);
    // The connectors are parsed the same way as the acceptors, with their own property map and
    // again keyed by name.
    dumpTable(pKmFilePs, connectorRows, "connectors", "name", serverInfoConnectorProperties);
  }

}
