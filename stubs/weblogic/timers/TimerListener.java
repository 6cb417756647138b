/* Stand-in for WebLogic Server's weblogic.timers.TimerListener (host API, not part of this project). */
package weblogic.timers;

/**
 * Told each time its timer expires.
 */
public interface TimerListener {

    void timerExpired(Timer timer);
}
