/*
 * Holds two public, changeable values and compares them part by part with Objects.equals, so
 * either part may be null and hashCode agrees with equals; toString prints "(p1, p2)".
 */
package kd.fi.bcm.common;

import java.util.Objects;

/**
 * Two values, compared by both.
 */
public class Pair<A, B> {

    public A p1;
    public B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
