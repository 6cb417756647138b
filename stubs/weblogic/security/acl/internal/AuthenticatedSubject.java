/* Stand-in for WebLogic Server's weblogic.security.acl.internal.AuthenticatedSubject (host API, not part of this project): an authenticated identity. */
package weblogic.security.acl.internal;

/**
 * An authenticated identity, such as the server's kernel identity.
 */
public final class AuthenticatedSubject {

    private final String name;

    public AuthenticatedSubject(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
