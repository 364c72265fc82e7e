/*
 * Configuration lookup over a classpath properties file, where an environment variable overrides
 * each key. Every getter tries the key's environment name, then the file, then replaces {{NAME}}
 * references with environment values and trims the result. The forms without a default throw when
 * a key is absent; the others return the given default.
 */
package nl.ns.obis.amqp.copymsgs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ObisProperties extends Properties {
  
  String fileName;
  
  
  
  ObisProperties(String pFileName) {
    fileName = pFileName;
  }
  
  
  
  void readAllProperties() throws IOException {
    // Loads through the class loader of CopyMsgs, so the file name is a classpath resource path,
    // not a file system path.
    try (InputStream inputStream = CopyMsgs.class.getClassLoader().getResourceAsStream(fileName)) {
      if (inputStream == null)
        throw new FileNotFoundException("Property file '" + fileName + "' not found in the classpath");
      load(inputStream);
    }
  }
  
  
  
  /**
   * Replaces the first "{{" with the first "}}" after it, repeatedly, e.g. "a{{X}}b" with X=1 gives
   * "a1b"; a replacement that itself contains "{{" is expanded again.
   */
  static String replaceVariables(String pStr) {
    String str = pStr;
    if (str == null)
      return str;
    while (true) {
      int pos1 = str.indexOf("{{");
      if (pos1 < 0)
        return str;
      int pos2 = str.indexOf("}}", pos1);
      if (pos2 < 0)
        throw new RuntimeException("Unbalanced {{...}} found in properties file");
      String varName = str.substring(pos1 + 2, pos2);
      String repl = System.getenv(varName);
      if (repl == null)
        throw new RuntimeException("Reference to undefined environment variable '" + varName + "'"
            + " found in properties file");
      str = str.substring(0, pos1) + repl + str.substring(pos2 + 2);
    }
  }
  
  
  
  /**
   * Turns a key into an environment variable name by replacing dots with underscores: conn.a.type
   * becomes conn_a_type.
   */
  static String getenv(String pKey) {
    String envKey = pKey.replace('.', '_');
    return System.getenv(envKey);
  }
  
  
  
  String getS(String pKey) {
    String s = getenv(pKey);
    if (s== null)
      s = getProperty(pKey);
    if (s == null)
      throw new RuntimeException("Key '" + pKey + "' not found in properties file");
    s = replaceVariables(s);
    return s.trim();
  }
  
  
  
  /**
   * A missing key gives defaultValue instead of an exception, and a null default returns null
   * without substitution.
   */
  String getS(String pKey, String defaultValue) {
    String s = getenv(pKey);
    if (s == null)
      s = getProperty(pKey);
    if (s == null)
      s = defaultValue;
    if (s == null)
      return s;
    s = replaceVariables(s);
    return s.trim();
  }
  
  
  
  /**
   * An empty value yields an empty list, not an exception; only a missing key throws.
   */
  List<String> getL(String pKey) {
    List<String> l = getL(pKey, null);
    if (l == null)
      throw new RuntimeException("Key '" + pKey + "' not found in properties file");
    return l;
  }
  
  
  
  List<String> getL(String pKey, List<String> pDefault) {
    String s = getenv(pKey);
    if (s == null)
      s = getProperty(pKey);
    if (s == null)
      return pDefault;
    List<String> l = new ArrayList<>();
    // Variables are replaced and the ends trimmed, as in getS; then it splits on commas with the
    // spaces around them and drops empty items, e.g. "a, ,b," gives [a, b].
    for (String elem : replaceVariables(s).trim().split("\\s*,\\s*")) {
      if (elem != null && elem.length() > 0)
        l.add(elem);
    }
    return l;
  }
  
  
  
  /**
   * A non-numeric value throws NumberFormatException from Integer.parseInt.
   */
  int getI(String pKey) {
    String s = getS(pKey);
    return Integer.parseInt(s);
  }

  
  
  /**
   * Only a missing key falls back to the default; a present but non-numeric value still throws.
   */
  int getI(String pKey, int defaultValue) {
    String s = getS(pKey, null);
    if (s == null)
      return defaultValue;
    return Integer.parseInt(s);
  }

}
