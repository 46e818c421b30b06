package observable;

/** A value that takes the state of an equal, newer value. */
public interface Mergeable {
    /** @return whether anything changed */
    boolean updateFrom(Object newValue);
}
