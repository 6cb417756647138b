/* Stand-in for WebLogic Server's weblogic.management.configuration.RestfulManagementServicesMBean (host API, not part of this project). */
package weblogic.management.configuration;

/**
 * Settings of the RESTful management services.
 */
public interface RestfulManagementServicesMBean extends ConfigurationMBean {

    int getDelegatedRequestConnectTimeoutMillis();

    int getDelegatedRequestReadTimeoutMillis();
}
