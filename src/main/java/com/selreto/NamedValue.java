/*
 * Symbol whose name is the string given at construction, which getName returns as it was stored.
 */
package com.selreto;

final class NamedValue implements Symbol {

    private String name;

    @Override
    public final String getName() {
        return name;
    }

    public NamedValue(String name) {
        this.name = name;
    }

}
