/*
 * Immutable pair of two possibly-null values with field-wise equality and hashing, built through
 * the constructor or the of factory.
 */
package com.alreren.eventkit.common.tuples;

import java.util.Objects;

public class Tuple2<A, B> {

    public final A fst;
    public final B snd;

    public Tuple2(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }

    @Override
    public String toString() {
        return "Pair[" + fst + "," + snd + "]";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Tuple2 && Objects.equals(fst, ((Tuple2) other).fst)
                && Objects.equals(snd, ((Tuple2) other).snd);
    }

    @Override
    public int hashCode() {
        // Null components take separate branches so a missing first and a missing second value
        // differ: with h the hash of x, (null, x) gives h + 1, (x, null) gives h + 2, and (null,
        // null) gives 0.
        if (fst == null) // (0,1) should not hash the same as (1,0)
        {
            return (snd == null) ? 0 : (snd.hashCode() + 1);
        } else if (snd == null) {
            return (fst.hashCode() + 2);
        } else {
            return fst.hashCode() * 17 + snd.hashCode();
        }
    }

    public static <A, B> Tuple2<A, B> of(A fst, B snd) {
        return new Tuple2<A, B>(fst, snd);
    }
}
