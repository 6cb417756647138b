package com.oracle.weblogic.rcm.framework.core;

import com.oracle.weblogic.rcm.Notification;

import org.jvnet.hk2.annotations.Contract;

/**
 * API - Implemented by all objects which should be notified by Resource Manager Framework.
 */
@Contract
public interface RCMNotification extends Notification {

    /**
     * Register a particular action for a matching value.
     *
     * @param value        - Resource value for which we want to register the action.
     * @param action       - Action provided for the given resource metrics value.
     * @param resourceName - the name of the resource for which this listener is already listening.
     * @throws IllegalArgumentException - Unable to register the action in the event this operation
     *                                  has failed for some reason.
     */
    public void addAction(String resourceName, long value, String action, String actionClass) throws
            IllegalArgumentException;

    /**
     * Update the action for the registered value.
     *
     * @param value        - Resource value for which we want to register the action.
     * @param action       - Action provided for the given resource metrics value.
     * @param resourceName - the name of the resource for which this listener is already listening.
     * @throws IllegalArgumentException - Unable to update the registered action info.
     */

    public void updateAction(String resourceName, long value, String action, String actionClass)
            throws IllegalArgumentException;

    /**
     * Remove the action that are registered.
     *
     * @param resourceName - the name of the resource for which this listener is already listening.
     * @throws IllegalArgumentException - Action cannot be removed, in case of failures this exception is
     *                                  thrown.
     */
    public void removeAction(String resourceName) throws IllegalArgumentException;


    /**
     * Returns the resource name this listener is listening to.
     * @return - Returns resourceName
     */
    public String getName();

    /**
     * Returns the value for which action should be executed.
     * @return - Returns value of resource-metric
     */
    public long getValue();


    /**
     * Returns the action registered for the resource value.
     * @return - Returns action
     */
    public String getAction();

    /**
     * Returns the class of the registered action.
     * @return - Returns action class
     */
    public String getActionClass();

}
