/*
 * A row maps attribute names to text values and is shared by the reader, writer, importer and
 * exporters.
 */
package org.meltelin.core.inventory.processor.model;

import java.util.*;

/** Attribute names to values; an empty value is absent. */
public class InventoryRow extends LinkedHashMap<String, String> {

    /**
     * The exporters map these attributes onto dedicated fields; every other attribute counts as a
     * technical property.
     */
    public static final List<String> MAPPED_ATTRIBUTES = List.of("Id", "Component", "Group Id", "Version", "Type", "PURL", "License", "URL", "Description");

    public InventoryRow set(String attribute, String value) {
        if (value != null && !value.isEmpty()) put(attribute, value);
        return this;
    }
}
