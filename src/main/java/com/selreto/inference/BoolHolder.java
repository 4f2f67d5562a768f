package com.selreto.inference;

/**
 * A boolean passed out of a method; false until set.
 */
final class BoolHolder {

    boolean value;
}
