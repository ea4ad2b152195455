/*
 * A mutable box around one public value, which is null unless it is set.
 */
package app.security.util;

public class ValueHolder<T> {
    public T value;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }
}
