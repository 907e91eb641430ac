/*
 * Immutable four-value tuple compared and hashed component by component, with nulls allowed in any
 * position.
 */
package com.alreren.eventkit.common.tuples;

import java.util.Objects;

public class Tuple4<A, B, C, D> {

    public final A fst;
    public final B snd;
    public final C third;
    public final D fourth;

    public Tuple4(A fst, B snd, C third, D fourth) {
        this.fst = fst;
        this.snd = snd;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public String toString() {
        return "Tuple4[" + fst + "," + snd + "," + third + "," + fourth + "]";
    }

    @Override
    public boolean equals(Object other) {
        // Only another Tuple4 can be equal; a Tuple3 or Tuple2 with matching leading values never
        // is, because the classes are unrelated.
        return other instanceof Tuple4 && Objects.equals(fst, ((Tuple4) other).fst)
                && Objects.equals(snd, ((Tuple4) other).snd) && Objects.equals(third, ((Tuple4) other).third)
                && Objects.equals(fourth, ((Tuple4) other).fourth);
    }

    @Override
    public int hashCode() {
        // Hash comes from Objects.hash over all four components, consistent with equals above.
        return Objects.hash(this.fst, this.snd, this.third, this.fourth);
    }

    public static <A, B, C, D> Tuple4<A, B, C, D> of(A fst, B snd, C third, D fourth) {
        return new Tuple4<A, B, C, D>(fst, snd, third, fourth);
    }

}
