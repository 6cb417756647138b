/*
 * HK2 contract that extends the JDK resource Constraint with actions that are added, updated and
 * removed by name, plus getters for the name, value, action and action class.
 */
package com.oracle.weblogic.rcm.framework.core;

import javax.rcm.Constraint;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface RCMConstraint extends Constraint {

    void addAction(String actionName, long value, String action, String actionClass) throws IllegalArgumentException;

    void updateAction(String actionName, long value, String action, String actionClass) throws IllegalArgumentException;

    void removeAction(String actionName) throws IllegalArgumentException;

    public String getName();

    public long getValue();

    public String getAction();

    public String getActionClass();
}
