/*
 * Event names that EventReporter sends as the event query parameter.
 */
package unnamed;

public enum AdEvent {
    AD_EVENT_CLICK,
    AD_EVENT_INSTALLED
}
