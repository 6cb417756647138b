/*
 * Shared string constants, grouped as partition, resource group, data source and target setting
 * names, scaling, quiesce and start operation names with their parameters, and arrays of parameter
 * type names. The class has no methods and no state beyond these static fields.
 */
package com.oracle.weblogic.lifecycle.plugin.wls;

public class WLSConstants {

    public static final String RESOURCE_GROUPS = "resourceGroups";

    public static final String JDBC_SYSTEM_RESOURCE = "jdbcSystemResource";
    public static final String JDBC_SYSTEM_RESOURCE_OVERRIDE = "jdbcSystemResourceOverride";
    public static final String PDB = "pdb";
    public static final String PARTITION_TEMPLATE = "partitionTemplate";
    public static final String PARTITION_PROPERTY = "partitionProperty";
    public static final String RGT_NAME = "resourceGroupTemplate";
    public static final String PP_VALUE = "partitionPropertyValue";
    public static final String SECURITY_REALM = "securityRealm";
    public static final String PRIMARY_IDENTITY_DOMAIN = "primaryIdentityDomain";
    public static final String WORK_MANAGER = "workManager";

    public static final String PDBDATASOURCE = "pdbDataSourceName";
    public static final String PDBURL = "pdbUrl";
    public static final String PDBUSER = "pdbUser";
    public static final String PDBPASSWORD = "pdbPassword";

    public static final String AVAILABLETARGETS = "availableTargets";
    public static final String DEFAULTTARGETS = "defaultTargets";
    /**
     * RGTARGETS and QUIESCE_TARGETS hold the same string, targets, so a map entry stored under one
     * is found under the other.
     */
    public static final String RGTARGETS = "targets";
    public static final String RGUSEDEFAULTTARGET = "useDefaultTarget";
    /**
     * Lowercase domain. It differs from GLOBAL_PARTITION_NAME only in case, so String.equals tells
     * the two apart.
     */
    public static final String DOMAIN = "domain";

    /**
     * Each array lists fully qualified parameter type names in order, the form a JMX operation
     * signature takes. String.class.getName() yields java.lang.String.
     */
    public static final String[] stringSignature = new String[] {String.class.getName()};
    public static final String[] javaxManagementObjectNameSignature = new String[] {"javax.management.ObjectName"};
    /**
     * A two-entry signature: a String parameter followed by an ObjectName parameter.
     */
    public static final String[] stringJmxIncludedSignature = new String[] {String.class.getName(),
            "javax.management.ObjectName"};

    public static final String QUIESCE = "quiesce_runtime";
    public static final String START = "start_runtime";

    public static final String SCALE_UP = "scaleUp";
    public static final String SCALE_DOWN = "scaleDown";
    public static final String CLUSTER_NAME = "clusterName";
    public static final String OPERATION = "operation";
    public static final String TASK_NAME = "taskname";
    public static final String STATUS = "status";
    public static final String PROGRESS = "progress";
    public static final String ERROR = "error";
    public static final String SCALE_FACTOR = "scaleFactor";

    /**
     * The key strings are shorter than the constant names, for example QUIESCE_TIMEOUT is just
     * timeout, so search by value when tracing where an option is read.
     */
    public static final String QUIESCE_IGNORE_SESSIONS = "ignoreSessions";
    public static final String QUIESCE_WAIT_FOR_ALL_SESSIONS = "waitForAllSessions";
    public static final String QUIESCE_TIMEOUT = "timeout";
    public static final String QUIESCE_HALT = "halt";
    public static final String START_BOOT = "boot";
    public static final String QUIESCE_TARGETS = "targets";

    // partition-level operations
    public static final String QUIESCE_PARTITION_OPERATION = "quiescePartition";
    /**
     * These operation names are camel-case like the scaling names, unlike the underscored runtime
     * names QUIESCE and START.
     */
    public static final String START_PARTITION_OPERATION = "startPartition";
    public static final String RESTART_PARTITION_OPERATION = "restartPartition";

    // resource-group-level operations
    public static final String QUIESCE_RESOURCE_GROUP_OPERATION = "quiesceResourceGroup";
    public static final String START_RESOURCE_GROUP_OPERATION = "startResourceGroup";


    // default constant: name of the partition
    public static final String PARTITION_NAME = "partitionName";
    // default constant: name of the resource group.
    public static final String RESOURCE_GROUP_NAME = "resourceGroup";
    public static final String SOURCE = "source";
    // default constant: DOMAIN partition name
    public static final String GLOBAL_PARTITION_NAME = "DOMAIN";
    // default constant: DOMAIN partition id
    public static final String GLOBAL_PARTITION_ID = "0";
}
