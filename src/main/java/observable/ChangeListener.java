package observable;

/** Told when an observed value changes. */
public interface ChangeListener {
    void onChanged();
}
