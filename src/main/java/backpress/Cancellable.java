/*
 * Declares a single cancel action that a holder can invoke later.
 */
package backpress;

public interface Cancellable {

    void cancel();
}
