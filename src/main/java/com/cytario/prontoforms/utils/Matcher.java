package com.cytario.prontoforms.utils;

/**
 * Tells whether an object still matches a condition, e.g. whether a recycled view still shows the
 * item a background load was started for.
 */
public interface Matcher<T> {
    boolean matches(T item);
}
