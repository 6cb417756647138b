/* Stand-in for WebLogic Server's weblogic.management.configuration.ConfigurationMBean (host API, not part of this project): the base of every configuration bean. */
package weblogic.management.configuration;

import weblogic.descriptor.DescriptorBean;

/**
 * A named bean of the domain configuration tree.
 */
public interface ConfigurationMBean extends DescriptorBean {

    String getName();
}
