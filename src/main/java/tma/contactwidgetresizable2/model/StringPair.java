/*
 * Immutable pair of strings that data binding can observe; the item row binding shows getSecond()
 * as the name and getFirst() as the number. Two pairs are equal when both strings match, with
 * nulls allowed, and hashCode() uses the same two values.
 */
package tma.contactwidgetresizable2.model;

import android.databinding.BaseObservable;

import java.util.Objects;

public class StringPair extends BaseObservable {
    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
        this.notifyChange();
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StringPair)) {
            return false;
        }
        StringPair other = (StringPair) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
