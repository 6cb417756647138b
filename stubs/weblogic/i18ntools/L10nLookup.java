/* Stand-in for WebLogic Server's weblogic.i18ntools.L10nLookup (host API, not part of this project): finds localized message bundles. */
package weblogic.i18ntools;

import java.util.Locale;
import java.util.ResourceBundle;

import weblogic.i18n.Localizer;

/**
 * Looks up the localizer of a message bundle.
 */
public final class L10nLookup {

    private L10nLookup() {
    }

    /** The localizer of bundle bundleName for locale, loaded through loader. */
    public static Localizer getLocalizer(Locale locale, String bundleName, ClassLoader loader) {
        return new Localizer(ResourceBundle.getBundle(bundleName, locale, loader));
    }
}
