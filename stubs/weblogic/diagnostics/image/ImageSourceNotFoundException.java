/* Stand-in for WebLogic Server's weblogic.diagnostics.image.ImageSourceNotFoundException (host API, not part of this project). */
package weblogic.diagnostics.image;

/**
 * Thrown when no image source is registered under a name.
 */
public class ImageSourceNotFoundException extends Exception {

    public ImageSourceNotFoundException(String message) {
        super(message);
    }
}
