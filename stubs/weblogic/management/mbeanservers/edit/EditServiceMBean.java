/* Stand-in for WebLogic Server's weblogic.management.mbeanservers.edit.EditServiceMBean (host API, not part of this project): entry point of an edit MBean server. */
package weblogic.management.mbeanservers.edit;

/**
 * The edit service of an edit MBean server (the domain's, or a named edit session's).
 */
public interface EditServiceMBean {

    String OBJECT_NAME = "com.bea:Name=EditService,Type=weblogic.management.mbeanservers.edit.EditServiceMBean";

    ConfigurationManagerMBean getConfigurationManager();
}
