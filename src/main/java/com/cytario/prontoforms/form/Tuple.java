package com.cytario.prontoforms.form;

/**
 * An immutable pair; either value may be null.
 */
public class Tuple<A, B> {

    public final A first;
    public final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Tuple<A, B> create(A first, B second) {
        return new Tuple<>(first, second);
    }
}
