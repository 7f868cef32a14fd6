/*
 * Base for back-press handlers. Subclasses supply handleOnBackPressed, while this class keeps the
 * enabled flag and a list of Cancellable registrations.
 */
package backpress;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BackPressCallback {

    public boolean enabled;

    public CopyOnWriteArrayList<Cancellable> callbacks;

    public BackPressCallback(boolean enabled) {
        this.callbacks = new CopyOnWriteArrayList<Cancellable>();
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();

    public final boolean isEnabled() {
        return this.enabled;
    }
    /**
     * Calls cancel on each Cancellable added through addCallback. The copy-on-write list's
     * iterator walks a snapshot, so entries added during the loop are not visited.
     */
    public final void remove() {
        Iterator<Cancellable> iterator = callbacks.iterator();

        while(iterator.hasNext()) {
            Cancellable cancellable = iterator.next();
            cancellable.cancel();
        }

    }
    public void addCallback(Cancellable cancellable) {
        callbacks.add(cancellable);
    }


}
