/*
 * Interaction kinds; the tests expect SHAKE for shakes and LAYER_GRAPHIC for taps.
 */
package unnamed;

public enum AdInteractionType {
    LAYER_GRAPHIC,
    SHAKE
}
