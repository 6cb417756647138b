/* Stand-in for WebLogic Server's weblogic.diagnostics.image.ImageSource (host API, not part of this project). */
package weblogic.diagnostics.image;

import java.io.OutputStream;

/**
 * A subsystem's contribution to a diagnostic image.
 */
public interface ImageSource {

    void createDiagnosticImage(OutputStream out) throws ImageSourceCreationException;

    /** Told when the image creation took too long; the source should stop as soon as it can. */
    void timeoutImageCreation();
}
