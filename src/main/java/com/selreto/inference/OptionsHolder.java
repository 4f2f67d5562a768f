/*
 * Mutable holder of option values with package access and no behavior.
 */
package com.selreto.inference;

final class OptionsHolder {

    double weight;

    boolean visible;

    String label;

    Context source;

    Context target;

    String description;

    OptionKind kind;

    boolean enabled;

    char separator;

    int count;

    long timestamp;
}
