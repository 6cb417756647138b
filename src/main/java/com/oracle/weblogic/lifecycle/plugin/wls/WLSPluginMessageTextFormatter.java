package com.oracle.weblogic.lifecycle.plugin.wls;

import java.text.MessageFormat;
import java.util.Locale;

import weblogic.i18n.Localizer;
import weblogic.i18n.logging.BaseTextFormatter;
import weblogic.i18ntools.L10nLookup;

/**
 * Builds localized messages. Each method looks up its id in the localizer bundle and fills the {n}
 * placeholders with MessageFormat, so every id here must exist as a key in that bundle.
 */
public class WLSPluginMessageTextFormatter extends BaseTextFormatter {

    /**
     * The locale is fixed when this is built; later changes to the default locale do not affect an
     * existing instance.
     */
    private Localizer l10n;

    /**
     * Uses the JVM default locale as it is at construction time.
     */
    public WLSPluginMessageTextFormatter() {
        // The bundle is loaded through this class's own class loader, so it must be reachable from
        // the loader that loaded this plugin.
        l10n = L10nLookup.getLocalizer(Locale.getDefault(),
                "com.oracle.weblogic.lifecycle.plugin.wls.WLSPluginMessageTextLocalizer",
                WLSPluginMessageTextFormatter.class.getClassLoader());
    }

    public WLSPluginMessageTextFormatter(Locale l) {
        l10n = L10nLookup.getLocalizer(l,
                "com.oracle.weblogic.lifecycle.plugin.wls.WLSPluginMessageTextLocalizer",
                WLSPluginMessageTextFormatter.class.getClassLoader());
    }

    /**
     * Returns an instance of the localized message text formatter
     * 
     * @return WLSPluginMessageTextFormatter localized formatter
     */
    public static WLSPluginMessageTextFormatter getInstance() {
        // Returns a new instance, with its own localizer lookup, on every call. NamedEditSession
        // avoids repeating this by holding one in a static field.
        return new WLSPluginMessageTextFormatter();
    }

    /**
     * Returns an instance of the localized message text formatter for a specific locale
     * 
     * @param l The locale to use
     * 
     * @return WLSPluginMessageTextFormatter The locale-localized message formatter
     */
    public static WLSPluginMessageTextFormatter getInstance(Locale l) {
        // Same as getInstance() but for the given locale; also a fresh lookup on each call.
        return new WLSPluginMessageTextFormatter(l);
    }

    /**
     * 
     * @param serverName Name of server requested
     * 
     * @return output String indicating that an invalid server name has been passed to the plugin
     */
    public String invalidServerName(String serverName) {
        String id = "invalidServerName";
        // Only id reaches the lookup; subsystem is not passed to the localizer or the formatter.
        String subsystem = "LCM_WLS_Plugin";
        Object[] args = {
            serverName
        };
        // MessageFormat reads {n} as slots and single quotes as escapes, so the bundle text must
        // follow its syntax. The argument itself is inserted as written, and a null serverName
        // prints as "null".
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param serverName Name of server requested
     * 
     * @return output String indicating that the requested server is already shut down
     */
    public String serverAlreadyShutDown(String serverName) {
        String id = "serverAlreadyShutDown";
        String subsystem = "LCM_WLS_Plugin";
        Object[] args = {
            serverName
        };
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param serverName Name of server requested
     * 
     * @return output String with error explaining that the requested server could not be found
     */
    public String serverNotFound(String serverName) {
        String id = "serverNotFound";
        String subsystem = "LCM_WLS_Plugin";
        Object[] args = {
            serverName
        };
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param editSessionName Name of the edit session
     * 
     * @return output String indicating that the edit session was not started
     */
    public String editSessionNoStart(String editSessionName) {
        String id = "editSessionNoStart";
        String subsystem = "LCM_WLS_Plugin";
        Object[] args = {
            editSessionName
        };
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return output String indicating that the properties map in the LifecycleTask instance was null
     */
    public String nullProperties() {
        String id = "nullProperties";
        String subsystem = "LCM_WLS_Plugin";
        Object[] args = {
        };
        // The args array is empty, so any {0} in the bundle text is left in the output unchanged.
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return output String indicating a null runtime
     */
    public String nullRuntime() {
        String id = "nullRuntime";
        String subsystem = "LCM_WLS_Plugin";
        Object[] args = {
        };
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating managed server not specified correctly
     */
    public String managedServerNotSpecified() {
        String id = "managedServerNotSpecified";
        String subsystem = "LCM_WLS_Plugin";
        Object[] args = {
        };
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }
    
    /**
     * 
     * @return  output String indicating edit session not found
     */
    public String editSessionNotFound(String editSessionName) {
        String id = "editSessionNotFound";
        String subsystem = "LCM_WLS_Plugin";
        // A null editSessionName is formatted as the text "null".
        Object [] args = {editSessionName};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating invalid scaling operation
     */
    public String invalidScalingOperation(String operation) {
        String id = "invalidScalingOperation";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {operation};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating insufficient task information
     */
    public String insufficientTaskInformation(String taskInformation) {
        String id = "insufficientTaskInformation";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {taskInformation};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating partition name not available
     */
    public String partitionNameNotAvailable() {
        String id = "partitionNameNotAvailable";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String for the partition name and task message
     */
    public String partitionNameAndTask() {
        // Takes no arguments, so despite its name it fills no partition name or task. Placeholders
        // in the text print as written.
        String id = "partitionNameAndTask";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating that we cannot associate because this isn't a WLS-Partition
     */
    public String associateNoWLSPartition() {
        String id = "associateNoWLSPartition";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating that the partition cannot be associated
     */
    public String cannotAssociate(String partitionName) {
        String id = "cannotAssociate";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {partitionName};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param  templateName name of invalid template
     * 
     * @return output String indicating that we have an invalid resource group template
     */
    public String noRGTemplate(String templateName) {
        String id = "noRGTemplate";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {templateName};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating an error with the partition URLs
     */
    public String partitionURLsError() {
        String id = "partitionURLsError";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating that we didn't succeed getting a Domain MBean
     */
    public String noDomainMBean() {
        String id = "noDomainMBean";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param  partitionName name of the partition without a Domain MBean
     * 
     * @return output String indicating we failed to get Domain MBean
     */
    public String noDomainPartition(String partitionName) {
        String id = "noDomainPartition";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {partitionName};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @return  output String indicating an error with task parameter for Ignore Sessions
     */
    public String ignoreSessionError() {
        String id = "ignoreSessionError";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param   target name of the target we're trying to operate on.
     * 
     * @return  output String indicating an error with target.
     */
    public String invalidTarget(String target) {
        String id = "invalidTarget";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {target};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param   mbeanName name of the invalid MBean to quiesce
     * 
     * @return  output String indicating an error with MBean for quiesce.
     */
    public String invalidMBeanQuiesce(String mbeanName) {
        String id = "invalidMBeanQuiesce";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {mbeanName};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param   typeName name of the invalid MBean type to quiesce
     * 
     * @return  output String indicating an error with MBean type for quiesce.
     */
    public String invalidTypeQuiesce(String typeName) {
        String id = "invalidTypeQuiesce";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {typeName};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }

    /**
     * 
     * @param   editSessionName name of the edit session we couldn't destroy
     * 
     * @return  output String indicating an error with edit session destruction.
     */
    public String errorDestroyEditSession(String editSessionName) {
        String id = "errorDestroyEditSession";
        String subsystem = "LCM_WLS_Plugin";
        Object [] args = {editSessionName};
        String output = MessageFormat.format(l10n.get(id), args);
        return output;
    }
}
