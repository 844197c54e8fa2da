package cysaren.tests;

/**
 * The interface through which Z makes its invokeinterface calls on a Y.
 */
interface Yint {
    int geta_field();

    void setDoubleValue(Double value);

    /**
     * Gives back the value last passed to setDoubleValue.
     */
    double returnInterfaceDoubleVal();
}
