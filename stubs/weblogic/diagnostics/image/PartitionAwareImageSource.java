/* Stand-in for WebLogic Server's weblogic.diagnostics.image.PartitionAwareImageSource (host API, not part of this project). */
package weblogic.diagnostics.image;

import java.io.OutputStream;

/**
 * An image source that can also write the image of a single partition.
 */
public interface PartitionAwareImageSource extends ImageSource {

    void createDiagnosticImage(String partitionName, OutputStream out) throws ImageSourceCreationException;
}
