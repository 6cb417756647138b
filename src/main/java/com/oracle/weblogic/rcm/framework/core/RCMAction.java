/*
 * HK2 contract for actions run against a resource domain: execute and withdraw each take the
 * domain, a usage and a reference value, optionally with a severity, and return a boolean result.
 */
package com.oracle.weblogic.rcm.framework.core;

import javax.rcm.ResourceDomain;

import org.jvnet.hk2.annotations.Contract;

/**
 * All resource-actions must implement this.
 */
@Contract
public interface RCMAction {

    public boolean execute(ResourceDomain resourceDomain,
                           long resourceUsage, long referenceValue);

    public boolean withdraw(ResourceDomain resourceDomain,
                            long resourceUsage, long referenceValue);

    public boolean execute(ResourceDomain resourceDomain,
                           long resourceUsage, long referenceValue, int severity);

    public boolean withdraw(ResourceDomain resourceDomain,
                            long resourceUsage, long referenceValue, int severity);
}
