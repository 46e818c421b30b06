/*
 * Offers one static method with an empty body, so calling it has no effect.
 */
package base;

public abstract class NoOp {
    public static void noOp() {
    }
}
