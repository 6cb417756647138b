/* Stand-in for WebLogic Server's weblogic.logging.Loggable (host API, not part of this project): a catalog message ready to be logged. */
package weblogic.logging;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * A message of a message catalog, with supplemental attributes that callers may add before logging it.
 */
public class Loggable {

    private final String id;
    private final String severity;
    private final String subsystem;
    private final String message;
    private final Properties supplementalAttributes = new Properties();

    public Loggable(String id, String severity, String subsystem, String message) {
        this.id = id;
        this.severity = severity;
        this.subsystem = subsystem;
        this.message = message;
    }

    /** Attributes logged with the message; callers put values of any type in it. */
    public Properties getSupplementalAttributes() {
        return supplementalAttributes;
    }

    /** Writes the message and its supplemental attributes as one line to System.out. */
    public void log() {
        System.out.println(toString());
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder("<").append(new Date()).append("> <").append(severity).append("> <").append(subsystem)
                .append("> <").append(id).append("> <").append(message).append(">");
        if (!supplementalAttributes.isEmpty()) {
            StringJoiner attributes = new StringJoiner(", ", " {", "}");
            for (Map.Entry<Object, Object> e : supplementalAttributes.entrySet()) {
                attributes.add(e.getKey() + "=" + e.getValue());
            }
            line.append(attributes);
        }
        return line.toString();
    }
}
