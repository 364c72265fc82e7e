/*
 * Checks the settings and the connections that TestSupport.start() sets up before any worker runs.
 */
package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.TestSupport.RUN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

  @BeforeAll
  static void start() throws Exception {
    TestSupport.start();
  }

  @Test
  void settingsComeFromClasspathEnvironmentAndVariables() {
    // test.override is expected to take its value from the environment, src.rewrite.destination to
    // have the RUN prefix filled in, and reading a setting that refers to an unset variable to
    // throw.
    assertEquals("from-environment", CopyMsgs.props.getS("test.override"));
    assertEquals(RUN + "in.rewrite", CopyMsgs.props.getS("src.rewrite.destination"));
    RuntimeException ex = assertThrows(RuntimeException.class, () -> CopyMsgs.props.getS("test.undefined"));
    assertEquals("Reference to undefined environment variable 'COPYMSGS_UNDEFINED_VARIABLE' found in properties file",
        ex.getMessage());
  }

  @Test
  void connectionsOfBothTypesAreOpen() throws Exception {
    assertTrue(ObisConnection.get("amqp") instanceof ObisConnectionQpidAmqp);
    assertTrue(ObisConnection.get("core") instanceof ObisConnectionArtemisCore);
    TestSupport.session("amqp").close();
    TestSupport.session("core").close();
    // A name with no configured connection throws instead of returning null.
    RuntimeException ex = assertThrows(RuntimeException.class, () -> ObisConnection.get("unknown"));
    assertEquals("No such connection: unknown", ex.getMessage());
  }
}
