package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The custom properties of a network, node, link or node group. Property names are unique within
 * a collection.
 */
public final class CustomPropertyCollection extends AbstractList<CustomProperty> {

    private final List<CustomProperty> properties = new ArrayList<>();

    private final NameIndex<CustomProperty> nameIndex = new NameIndex<>();

    /**
     * @param owner the network, node, link or node group the properties belong to.
     */
    CustomPropertyCollection(Object owner) {
    }

    @Override
    public final int size() {
        return properties.size();
    }

    @Override
    public final CustomProperty get(int index) {
        return properties.get(index);
    }

    /**
     * Returns the property with the specified name, or null.
     */
    public final CustomProperty get(String name) {
        return nameIndex.find(name);
    }

    @Override
    public final void add(int index, CustomProperty property) {
        nameIndex.put(property.getName(), property, false);
        properties.add(index, property);
    }

    @Override
    public final CustomProperty remove(int index) {
        CustomProperty property = properties.remove(index);
        nameIndex.release(property.getName());
        return property;
    }
}
