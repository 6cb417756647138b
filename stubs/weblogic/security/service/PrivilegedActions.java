/* Stand-in for WebLogic Server's weblogic.security.service.PrivilegedActions (host API, not part of this project): hands out the kernel identity. */
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Privileged actions of the security service.
 */
public final class PrivilegedActions {

    private static final AuthenticatedSubject KERNEL_ID = new AuthenticatedSubject("<kernel>");

    private PrivilegedActions() {
    }

    /** An action that yields the server's kernel identity. */
    public static PrivilegedAction<AuthenticatedSubject> getKernelIdentityAction() {
        return () -> KERNEL_ID;
    }
}
