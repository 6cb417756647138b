/*
 * Checks two things about the lifecycle plug-ins. First, an HK2 service locator, populated from
 * the descriptors found on the class path, resolves each plug-in contract under a runtime-type
 * name ("wls" or "otd") to the expected implementation class. Second, the plug-in's message
 * formatter puts the arguments it is given into its text. The helper at the bottom reads the
 * implementation class name from the descriptor of the handle HK2 returns, so no plug-in is
 * created.
 */
package com.oracle.weblogic.lifecycle.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.weblogic.lifecycle.LifecycleTaskPlugin;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.RuntimePlugin;
import com.oracle.weblogic.lifecycle.plugin.otd.OTDPartitionPlugin;
import com.oracle.weblogic.lifecycle.plugin.otd.OTDRuntimePlugin;
import com.oracle.weblogic.lifecycle.plugin.wls.WLSHelper;
import com.oracle.weblogic.lifecycle.plugin.wls.WLSPartitionPlugin;
import com.oracle.weblogic.lifecycle.plugin.wls.WLSPluginMessageTextFormatter;
import com.oracle.weblogic.lifecycle.plugin.wls.WLSRuntimePlugin;
import com.oracle.weblogic.lifecycle.plugin.wls.WLSTaskPlugin;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.junit.jupiter.api.Test;

/**
 * The lifecycle manager finds the plug-ins in HK2 by contract and runtime type, and their
 * messages come from the plug-in's message bundle.
 */
class LifecyclePluginWiringTest {

    @Test
    void pluginsAreRegisteredByRuntimeType() {
        // Only classes that have generated HK2 descriptors on the test class path can be found
        // here.
        ServiceLocator locator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
        assertEquals(WLSPartitionPlugin.class.getName(), implementation(locator, PartitionPlugin.class, "wls"));
        assertEquals(WLSRuntimePlugin.class.getName(), implementation(locator, RuntimePlugin.class, "wls"));
        assertEquals(WLSTaskPlugin.class.getName(), implementation(locator, LifecycleTaskPlugin.class, "wls"));
        assertEquals(OTDPartitionPlugin.class.getName(), implementation(locator, PartitionPlugin.class, "otd"));
        assertEquals(OTDRuntimePlugin.class.getName(), implementation(locator, RuntimePlugin.class, "otd"));
        // WLSHelper is looked up by its own class with a null name, which in HK2 matches a service
        // of any name.
        assertEquals(WLSHelper.class.getName(), implementation(locator, WLSHelper.class, null));
    }

    @Test
    void messagesCarryTheirArguments() {
        WLSPluginMessageTextFormatter formatter = WLSPluginMessageTextFormatter.getInstance();
        assertTrue(formatter.errorDestroyEditSession("s1").contains("s1"));
        assertTrue(formatter.serverNotFound("ms1").contains("ms1"));
        // nullRuntime takes no argument, so the only check is that its text is not empty.
        assertTrue(formatter.nullRuntime().length() > 0);
    }

    /**
     * Compares class names taken from the active descriptor instead of building the services, so
     * none of the plug-ins' own injections have to resolve.
     */
    private static String implementation(ServiceLocator locator, Class<?> contract, String name) {
        return locator.getServiceHandle(contract, name).getActiveDescriptor().getImplementation();
    }
}
