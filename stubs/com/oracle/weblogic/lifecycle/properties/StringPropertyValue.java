/* Stand-in for the WebLogic lifecycle manager's com.oracle.weblogic.lifecycle.properties.StringPropertyValue (host API, not part of this project). */
package com.oracle.weblogic.lifecycle.properties;

/**
 * A string property value as the lifecycle manager stores it.
 */
public class StringPropertyValue {

    private final String value;

    public StringPropertyValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
