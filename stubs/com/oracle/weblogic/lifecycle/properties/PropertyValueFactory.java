/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.properties.PropertyValueFactory (host API, not part of this project). */
package com.oracle.weblogic.lifecycle.properties;

/**
 * Makes property values for the lifecycle manager.
 */
public final class PropertyValueFactory {

    private PropertyValueFactory() {
    }

    public static StringPropertyValue getStringPropertyValue(String value) {
        return new StringPropertyValue(value);
    }
}
