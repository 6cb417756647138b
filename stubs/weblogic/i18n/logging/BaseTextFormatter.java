/* Stand-in for WebLogic Server's weblogic.i18n.logging.BaseTextFormatter (host API, not part of this project): base of generated message text formatters. */
package weblogic.i18n.logging;

/**
 * Base class of the catalog's message text formatters; subclasses format their messages from a localizer.
 */
public abstract class BaseTextFormatter {
}
