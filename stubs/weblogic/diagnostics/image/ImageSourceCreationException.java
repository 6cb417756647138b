/* Stand-in for WebLogic Server's weblogic.diagnostics.image.ImageSourceCreationException (host API, not part of this project). */
package weblogic.diagnostics.image;

/**
 * Thrown by an image source that could not write its image.
 */
public class ImageSourceCreationException extends Exception {

    public ImageSourceCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
