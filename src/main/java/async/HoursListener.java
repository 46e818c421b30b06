package async;

import observable.ChangeListener;

/** Told when a store's hours or wait times change. */
public interface HoursListener extends ChangeListener {
}
