/*
 * Steps of the PIN setup flow, shown through showState.
 */
package app.core;

public enum PinStep {
    CHOOSE,
    CONFIRM,
    WORKING,
    CODE,
    CHECK
}
