/*
 * Holds artifact and asset rows and applies attribute rules to them in place. applyRules first
 * fills missing coordinates from each row's package URL, then removes attributes that are missing
 * from the inclusion list or present on the exclusion list, and returns the same instance.
 * Lombok's @Data gives value equality over both lists.
 */
package org.meltelin.core.inventory.processor.model;

import com.github.packageurl.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.*;

import lombok.Data;

@Data
public class Inventory {

    private final List<InventoryRow> artifacts = new ArrayList<>();
    private final List<InventoryRow> assets = new ArrayList<>();

    public Inventory applyRules(File inclusionFile, File exclusionFile, boolean deriveAttributesFromPurl) {
        try {
            // No inclusion file means every attribute is kept. Each line of a file, trimmed, names
            // one attribute.
            final Set<String> included = inclusionFile == null ? null : attributes(inclusionFile), excluded = exclusionFile == null ? Set.of() : attributes(exclusionFile);
            for (InventoryRow row : Stream.concat(artifacts.stream(), assets.stream()).toList()) {
                if (deriveAttributesFromPurl && row.containsKey("PURL")) {
                    final PackageURL purl = new PackageURL(row.get("PURL"));
                    row.set("Component", row.getOrDefault("Component", purl.getName())).set("Group Id", row.getOrDefault("Group Id", purl.getNamespace())).set("Version", row.getOrDefault("Version", purl.getVersion()));
                }
                // Runs after derivation, so derived attributes are filtered too; an attribute on
                // both lists is removed.
                row.keySet().removeIf(attribute -> (included != null && !included.contains(attribute)) || excluded.contains(attribute));
            }
            return this;
        } catch (IOException | MalformedPackageURLException e) {
            throw new IllegalArgumentException("Inventory rules failed: " + e, e);
        }
    }

    private static Set<String> attributes(File file) throws IOException {
        return Files.readAllLines(file.toPath()).stream().map(String::trim).collect(Collectors.toSet());
    }
}
