/*
 * Base for monitoring workers that read broker data through the Jolokia HTTP API of the broker
 * console. initialize reads host, port and credentials, determines the broker name from
 * OBIS_RSU_NR, OBIS_SHORE_NR or a Jolokia list request, and builds the MBean name from it.
 * Subclasses call doRequest and pass the parsed attribute maps to dump or dumpTable, which turn
 * each attribute into a line "AMQP_<type> multi,<kind> <id>,<field> <value>" with an optional
 * maximum, chosen by the field's JmxPropertyType. The Jolokia settings and brokerName are static,
 * so every subclass shares them.
 */
package nl.ns.obis.amqp.copymsgs;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class KetenMonitoringWorkerJmx extends KetenMonitoringWorker {

    private static String JOLOKIA_HOST;
    private static String JOLOKIA_PORT;
    private static String jolokiaRequestUrl;

    private static String authUsername;
    private static String authPassword;

    protected String mbean;

    protected Gson gson = new Gson();

    /**
     * Per-field formatting used by dump; the _IGNORE types suppress the field entirely.
     */
    enum JmxPropertyType {
	PROP_STRING,
	PROP_STRING_IGNORE,
	PROP_INTEGER,
	PROP_INTEGER_IGNORE,
	PROP_FLOAT,
	PROP_LIST,
	PROP_LIST_IGNORE,
	PROP_PERCENTAGE,
	PROP_PER_UNO, // fraction between 0 and 1
	PROP_DURATION_MS, // duration in milliseconds
	PROP_TIME_MS, // time in milliseconds
	PROP_BYTES,
	PROP_EXPLODE, // convert Map to Strings
	PROP_OBJECT_IGNORE,
    }

    /**
     * Value kinds written after "multi," in each output line.
     */
    private class KmPropertyType {
	private static final String KM_STRING = "string";
	private static final String KM_GAUGE = "gauge";
	private static final String KM_GAUGE_MS = "gauge:ms";
	private static final String KM_GAUGE_BYTES = "gauge:B";
    }

    /**
     * Null until initBrokerName has run; "unknown" and "notfound" mark failed autodetection.
     */
    private static String brokerName = null;

    synchronized void initBrokerName() {
	// Once set by any worker, later workers reuse the same name without another request.
	if (brokerName != null) {
	    // already set previously 
	    return;
	}

	// Setting both numbers is a configuration error and ends the process with status 1.
	if (OBIS_RSU_NR != null && OBIS_SHORE_NR != null) {
	    error("brokerName cannot be determined, please set only one of OBIS_RSU_NR or OBIS_SHORE_NR, or none of these to use autodetection");
	    System.exit(1);
	}

	if (OBIS_RSU_NR != null) {
	    // E.g. OBIS_RSU_NR "12" gives "obis-rsu12", while OBIS_SHORE_NR "3" gives "obis-shore-3".
	    brokerName = "obis-rsu" + OBIS_RSU_NR;
	    return;
	} else if (OBIS_SHORE_NR != null) {
	    brokerName = "obis-shore-" + OBIS_SHORE_NR;
	    return;
	} else {
	    // neither RSU nor Shore is set, ask the broker via Jolokia
	    @SuppressWarnings({ "rawtypes", "unchecked" })
	    Map<String, Object> brokerRequest = new HashMap();
	    brokerRequest.put("type", "list");
	    brokerRequest.put("path", "org.apache.activemq.artemis");

	    String brokerInfoStr;
	    try {
		brokerInfoStr = doRequest(brokerRequest, "list/org.apache.activemq.artemis");
	    } catch (Exception ex) {
		error("cannot determine brokerName", ex);
		// Autodetection failure does not stop the worker; the MBean name then refers to broker
		// "unknown".
		brokerName = "unknown";
		return;
	    }

	    @SuppressWarnings({ "unchecked", "rawtypes" })
	    Map<String, Map<String, Object>> brokerInfo = gson.fromJson(brokerInfoStr, Map.class);
	    Map<String, Object> value = brokerInfo.get("value");
	    brokerName = "notfound";
	    for (Map.Entry<String, Object> entry : value.entrySet()) {
		String key = entry.getKey();
		if (key.startsWith("broker=\"")) {
		    // Drops the 8 characters of broker=" and everything from the next quote, e.g. key
		    // broker="b1",component=x gives b1; with no such key the name stays "notfound".
		    brokerName = key.substring(8).replaceAll("\".*", "");
		    break;
		}
	    }
	}
    }

    private void initMBean() {
	// E.g. brokerName b1 gives org.apache.activemq.artemis:broker="b1".
	mbean = "org.apache.activemq.artemis:broker=\"" + brokerName + "\"";
    }

    /**
     * Single quotes are swapped for double quotes, giving a JSON filter with empty field,
     * operation and value, sorted ascending by id.
     */
    private static final String standardSortAndFilter = ("{'field':'','operation':'','value':'','sortOrder':'asc','sortColumn':'id'}").replaceAll("'", "\"");
    /**
     * Filter JSON followed by 1 and 99999, which Artemis list operations take as page number and
     * page size.
     */
    protected static final Object[] standardArguments = new Object[] {standardSortAndFilter, 1, 99999};

    @Override
    protected void initialize() {
	super.initialize();
	// Order matters: autodetection in initBrokerName calls doRequest, which needs the URL and
	// credentials, and initMBean needs brokerName.
	initProperties();
	initBrokerName();
	initMBean();
    }

    protected static void initProperties() {
	JOLOKIA_HOST = CopyMsgs.props.getS("ketenmonitoringBrokerHost");
	JOLOKIA_PORT = CopyMsgs.props.getS("ketenmonitoringBrokerPort");
	// doRequest appends a path to this URL, e.g. "list/org.apache.activemq.artemis".
	jolokiaRequestUrl = "http://" + JOLOKIA_HOST + ":" + JOLOKIA_PORT + "/console/jolokia/";
	authUsername = CopyMsgs.props.getS("ketenmonitoringUsername");
	authPassword = CopyMsgs.props.getS("ketenmonitoringPassword");
    }

    @Override
    protected int getStartupDelayInSeconds() {
	return 30;
    }

    @Override
    protected int getIntervalInSeconds() {
	return 300;
    }

    /**
     * Writes one line per field of one record, except the identity field, which becomes the id
     * part of every line; fields are visited in key order so output is stable between runs.
     */
    void dump(PrintStream pKmFilePs, String typeStr, Map<String, String> pDataDict, String identityFieldName, Map<String, JmxPropertyType> formatDict) {
	// sort data dict keys
	TreeMap<String, String> sortedDataDict = new TreeMap<String, String>(pDataDict);

	for (Map.Entry<String, String> entry : sortedDataDict.entrySet()) {
	    String fieldName = entry.getKey();
	    if (fieldName.compareTo(identityFieldName) == 0) {
		continue;
	    }
	    String idStr = sortedDataDict.get(identityFieldName);

	    idStr = shortenFieldValue(idStr);

	    Object fieldValue = sortedDataDict.get(fieldName);
	    // Gson parses JSON numbers into Double, so whole values are turned back into longs before
	    // printing.
	    fieldValue = fixInteger(fieldValue);
	    String kmPropertyType;
	    int kmPropertyMax = 0;

	    // Fields absent from formatDict are still printed, prefixed with "(FIELDTYPE?)", so they
	    // can be added to the format dictionary.
	    if (formatDict.containsKey(fieldName)) {
		JmxPropertyType fieldType = formatDict.get(fieldName);
		switch (fieldType) {
		    case PROP_STRING:
			kmPropertyType = KmPropertyType.KM_STRING;
			fieldValue = shortenFieldValue(fieldValue);
			break;
		    case PROP_INTEGER:
			kmPropertyType = KmPropertyType.KM_GAUGE;
			break;
		    case PROP_PERCENTAGE:
			kmPropertyType = KmPropertyType.KM_GAUGE;
			// The maximum is appended after the value, e.g. "... Usage 42 100".
			kmPropertyMax = 100;
			break;
		    case PROP_PER_UNO:
			kmPropertyType = KmPropertyType.KM_GAUGE;
			kmPropertyMax = 1;
			break;
		    case PROP_BYTES:
			kmPropertyType = KmPropertyType.KM_GAUGE_BYTES;
			break;
		    case PROP_FLOAT:
			kmPropertyType = KmPropertyType.KM_GAUGE;
			break;
		    case PROP_LIST:
			kmPropertyType = KmPropertyType.KM_STRING;
			fieldValue = dumpFixList(fieldValue);
			break;
		    case PROP_DURATION_MS:
			// A non-numeric duration is printed as a string instead of a millisecond gauge.
			if (fieldValue instanceof Number) {
			    kmPropertyType = KmPropertyType.KM_GAUGE_MS;
			    fieldValue = ((Number) fieldValue).longValue();
			} else {
			    kmPropertyType = KmPropertyType.KM_STRING;
			}
			break;
		    case PROP_TIME_MS:
			if (fieldValue instanceof Number) {
			    // Date.toString contains spaces, which makeKetenMonitoringValue turns into
			    // underscores below.
			    fieldValue = new Date(((Number) fieldValue).longValue());
			    kmPropertyType = KmPropertyType.KM_STRING;
			} else {
			    kmPropertyType = KmPropertyType.KM_STRING;
			}
			break;
		    case PROP_EXPLODE:
			if (fieldValue instanceof Map) {
			    // Each map entry gets its own string line, so the common line at the end is
			    // skipped.
			    dumpExplode(pKmFilePs, typeStr, idStr, fieldName, fieldValue);
			    continue; // no need to continue with the normal process
			}
			kmPropertyType = KmPropertyType.KM_STRING;
			break;
		    case PROP_STRING_IGNORE:
		    case PROP_INTEGER_IGNORE:
		    case PROP_LIST_IGNORE:
		    case PROP_OBJECT_IGNORE:
			// ignore and continue to next field
			continue;
		    default:
			// this field type is not yet handled
			fieldValue = "(FIELDTYPE=" + fieldType + "?)" + fieldValue;
			kmPropertyType = KmPropertyType.KM_STRING;
			break;
		}
	    } else {
		// fieldType is not in dictionary
		fieldValue = "(FIELDTYPE?)" + fieldValue;
		kmPropertyType = KmPropertyType.KM_STRING;
	    }

	    // An empty string would leave no value token in the line.
	    if (fieldValue instanceof String && ((String) fieldValue).length() == 0) {
		fieldValue = "(empty)";
	    }

	    fieldValue = makeKetenMonitoringValue(fieldValue);

	    String maxStr = "";
	    if (kmPropertyMax > 0) {
		// just after the value, starting with a space, add the max value
		maxStr = " " + kmPropertyMax;
	    }

	    // E.g. type "queue", id "p/o/x", field MessageCount with type PROP_INTEGER and value 5.0
	    // gives "AMQP_queue multi,gauge p/o/x,MessageCount 5".
	    pKmFilePs.println("AMQP_" + typeStr + " multi," + kmPropertyType + " " + idStr + "," + fieldName + " " + fieldValue + maxStr);
	}
    }


    private static void dumpExplode(PrintStream pKmFilePs, String pTypeStr, String pIdStr, String pOriginalFieldName, Object pFieldValue) {
	// A trailing "s" is dropped, e.g. field "Labels" with entry a=b gives "Label_a b".
	String baseName = pOriginalFieldName.replaceFirst("s$", "");
	@SuppressWarnings("unchecked")
	Map<String, String> map = (Map<String, String>) pFieldValue;
	for (Map.Entry<String, String> entry : map.entrySet()) {
	    String key = entry.getKey();
	    String val = makeKetenMonitoringValue(entry.getValue());
	    pKmFilePs.println("AMQP_" + pTypeStr + " multi,string " + pIdStr + "," + baseName + "_" + key + " " + val);
	}
    }

    /**
     * E.g. 3.0 gives 3, 2.5 stays 2.5, "42" gives 42 and "abc" stays "abc".
     */
    private static Object fixInteger(Object value) {
	if (value instanceof Double) {
	    double doubleValue = (Double) value;
	    if (doubleValue == Math.round(doubleValue)) {
		return (long) doubleValue;
	    }
	}
	if (value instanceof String) {
	    try {
		return Long.parseLong((String) value);
	    } catch (NumberFormatException e) {
		return value;
	    }
	}
	return value;
    }

    private static Object dumpFixList(Object fieldValue) {
	// Removes spaces and square brackets, e.g. "[a, b]" gives "a,b".
	return fieldValue.toString().replaceAll("[ \\[\\]]", "");
    }



    // execute request and return the response as String (probably in JSON format)
    String doRequest(Map<String, Object> request, String extraUrlPart) throws IOException {
	// Posts the request map as JSON with basic authentication and returns the response body,
	// throwing IOException on a non-200 status or a JSON error reply.
	String requestJson = gson.toJson(request);
	byte[] requestBody = requestJson.getBytes("utf-8");

	URL url = new URL(jolokiaRequestUrl + extraUrlPart);		
	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	conn.setRequestMethod("POST");
	String userPass = authUsername + ":" + authPassword;
	String encodedUserPass = Base64.getEncoder().encodeToString(userPass.getBytes("UTF-8"));
	conn.setRequestProperty("Authorization", "Basic " + encodedUserPass);
	conn.setDoOutput(true);
	// The body length is known up front, so it is sent with a fixed Content-Length.
	conn.setFixedLengthStreamingMode(requestBody.length);
	conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

	conn.connect();
	try(OutputStream os = conn.getOutputStream()) {
	    os.write(requestBody);
	}
	byte[] allBytes;
	// getInputStream itself throws IOException for error statuses such as 401 or 404.
	try(InputStream is = conn.getInputStream()) {
	    allBytes = is.readAllBytes();
	}

	int responseCode = conn.getResponseCode();
	if (responseCode != HttpURLConnection.HTTP_OK) {
	    throw new IOException(responseCode + " " + conn.getResponseMessage());
	}

	String retStr = new String(allBytes);

	// even if the response code is 200 OK, errors can be returned as JSON
	if (retStr.contains("\"error_type\":")) {
	    // The whole JSON reply becomes the exception message.
	    throw new IOException(retStr);
	}

	return retStr;
    }

    void dumpTable(PrintStream pKmFilePs, List<Map<String, String>> dataArr, String dataType, String keyName, Map<String, JmxPropertyType> properties) {
	// sort array by the key field
	dataArr.sort(new Comparator<Map<String, String>>() {
	    @Override
	    public int compare(Map<String, String> o1, Map<String, String> o2) {
		return o1.get(keyName).compareTo(o2.get(keyName));
	    }
	});

	for (Map<String, String> data: dataArr) {
	    dump(pKmFilePs, dataType, data, keyName, properties);
	}
    }
}
