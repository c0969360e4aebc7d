/*
 * Declares an empty abstract class; it holds no state and no methods.
 */
package at.outliner;

abstract public class EmptyTypeJ {
}
