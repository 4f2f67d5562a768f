package com.selreto;

/**
 * A named value that can be stored with a network, node, link or node group.
 */
public final class CustomProperty {

    private final String name;

    private String value;

    public CustomProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns a copy of this property.
     */
    public final CustomProperty copy() {
        return new CustomProperty(name, value);
    }
}
