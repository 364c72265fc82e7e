/*
 * Lists the broker's users with one JMX exec of listUser and writes them as a users table keyed by
 * username. initialize fills the static request and property maps that addKetenMonitoringLines
 * then uses: it takes the reply's value string and parses it a second time into the table rows.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KetenMonitoringWorkerJmxUsers extends KetenMonitoringWorkerJmx {

  static final Map<String,Object> listUserRequest = new HashMap<String,Object>();

  static final Map<String,JmxPropertyType> userProperties = new HashMap<String,JmxPropertyType>();

  protected void initialize() {
    super.initialize();
    initUserProperties();
    initUserRequest();
  }

  void initUserRequest() {
    listUserRequest.put("type", "exec");
    listUserRequest.put("operation", "listUser(java.lang.String)");
    listUserRequest.put("mbean", mbean);
    // Exactly one String argument, matching the single java.lang.String parameter in the operation
    // signature.
    listUserRequest.put("arguments", new String[] { "" });
  }

  static void initUserProperties() {
    userProperties.put("roles", JmxPropertyType.PROP_LIST);
    userProperties.put("username", JmxPropertyType.PROP_STRING);
  }

  protected void addKetenMonitoringLines(PrintStream pKmFilePs) throws Exception {
    String listUserResponse = doRequest(listUserRequest,"");
    Map usersInfo = gson.fromJson(listUserResponse, Map.class);
    String usersJson = (String) usersInfo.get("value");
    /* the 'value' string is a JSON array whose elements are the rows of the 'users' table: */
    List<Map<String,String>> userRows = gson.fromJson(usersJson, List.class);
    dumpTable(pKmFilePs,userRows,"users","username",userProperties);
  }

}
