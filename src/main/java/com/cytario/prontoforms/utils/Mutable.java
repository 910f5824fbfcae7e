package com.cytario.prontoforms.utils;

/**
 * A value holder that can be shared, so whoever holds it sees and makes changes to one value.
 */
public class Mutable<T> {

    private T mValue;

    public Mutable(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }
}
