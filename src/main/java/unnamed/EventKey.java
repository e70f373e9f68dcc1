/*
 * Extra-value keys; EventReporter sends each key's name as a query parameter.
 */
package unnamed;

public enum EventKey {
    KEY_DOWNLOAD_TYPE,
    KEY_INSTALL_EVENT_TYPE,
    KEY_INTERACTION_TYPE
}
