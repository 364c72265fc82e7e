/*
 * Sets the MaterieelNummer string property to the OBIS_RSU_NR environment value. It returns null,
 * which the copy worker treats as "do not forward", when the property is already present or the
 * variable is unset.
 */
package nl.ns.obis.amqp.copymsgs;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

@SuppressWarnings("unchecked")
public class ConvertMsgAddHdrMaterieelNummer extends ConvertMsg {

    /**
     * Read once when the class loads, so changing the environment later has no effect on running
     * converters.
     */
    private static final String OBIS_RSU_NR = System.getenv("OBIS_RSU_NR");
    
    @Override
  Message convertMessage(final Message inMessage, final Session outSession) throws JMSException {
        
        String MaterieelNummer = inMessage.getStringProperty("MaterieelNummer");
        if (MaterieelNummer != null) {
          warning(inMessage, this.getClass().getSimpleName() + ": header MaterieelNummer is already set to '" + MaterieelNummer + "'");
          return null;
        }
        
        if (OBIS_RSU_NR == null) {
          warning(inMessage, this.getClass().getSimpleName() + ": environment variable OBIS_RSU_NR is not set");
          return null;
        }
        
        // Writes the property onto the message it was given and returns that same object, not a
        // copy.
        inMessage.setStringProperty("MaterieelNummer", OBIS_RSU_NR);
        return inMessage;
    }
}
