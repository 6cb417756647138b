/* Stand-in for WebLogic Server's t3 JMX client provider (host, not part of this project): connects to the MBean
   servers that the stand-in server serves on this machine, through the JDK's RMI connector. */
package weblogic.management.remote.t3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;

/**
 * Maps {@code service:jmx:t3://host:port/jndi/NAME} to the JDK RMI connector of the MBean server bound as NAME in the
 * RMI registry on host:port. The stand-in server asks for no credentials, so those in the environment are ignored; the
 * connection is not checked in the background (a connector left open does not complain once the server stops).
 */
public class ClientProvider implements JMXConnectorProvider {

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
        if (!"t3".equals(url.getProtocol()) || !url.getURLPath().startsWith("/jndi/")) {
            throw new MalformedURLException("Not a t3 JNDI URL: " + url);
        }
        JMXServiceURL rmi = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/"
                + url.getURLPath().substring("/jndi/".length()));
        return new RMIConnector(rmi, null) {
            @Override
            public void connect(Map<String, ?> ignored) throws IOException {
                super.connect(Map.of("jmx.remote.x.client.connection.check.period", 0L));
            }
        };
    }
}
