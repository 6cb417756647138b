/* Stand-in for WebLogic Server's weblogic.i18n.Localizer (host API, not part of this project): message texts of one localized bundle. */
package weblogic.i18n;

import java.util.ResourceBundle;

/**
 * Gives the texts of a localized message bundle by message id.
 */
public class Localizer {

    private final ResourceBundle bundle;

    public Localizer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The text (a MessageFormat pattern) of message id; MissingResourceException if the bundle lacks it. */
    public String get(String id) {
        return bundle.getString(id);
    }
}
