/*
 * Immutable triple of possibly-null values; two instances are equal when all three components are
 * equal by Objects.equals.
 */
package com.alreren.eventkit.common.tuples;

import java.util.Objects;

public class Tuple3<A, B, C> {

    public final A fst;
    public final B snd;
    public final C third;

    public Tuple3(A fst, B snd, C third) {
        this.fst = fst;
        this.snd = snd;
        this.third = third;
    }

    @Override
    public String toString() {
        return "Tuple3[" + fst + "," + snd + "," + third + "]";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Tuple3 && Objects.equals(fst, ((Tuple3) other).fst)
                && Objects.equals(snd, ((Tuple3) other).snd) && Objects.equals(third, ((Tuple3) other).third);
    }

    @Override
    public int hashCode() {
        // Objects.hash folds the three components with the 31-based Arrays.hashCode scheme, a null
        // component counting as 0, so equal triples always hash alike.
        return Objects.hash(this.fst, this.snd, this.third);
    }

    public static <A, B, C> Tuple3<A, B, C> of(A fst, B snd, C third) {
        return new Tuple3<A, B, C>(fst, snd, third);
    }

}
