package com.meltelin.artifact.analysis.bom;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.terms.model.*;

import java.io.*;
import java.util.*;
import java.util.stream.Stream;

import org.meltelin.core.inventory.processor.model.*;

public abstract class AbstractInventoryExporter {

    private final NormalizationMetaData normalizationMetaData;
    private final LicenseTextProvider licenseTextProvider;
    protected final ExportParameters parameters;
    private final Map<String, String> customLicenseMappings;

    protected AbstractInventoryExporter(NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider, ExportParameters parameters) {
        this.normalizationMetaData = normalizationMetaData;
        this.licenseTextProvider = licenseTextProvider;
        this.parameters = parameters;
        try {
            // The mapping file is a JSON object whose keys are exact license names from the
            // inventory and whose values are the ids to write. With no file the map is empty. An
            // unreadable or malformed file fails construction with UncheckedIOException.
            customLicenseMappings = parameters.getCustomLicenseMappings() == null ? Map.of() : new ObjectMapper().readValue(parameters.getCustomLicenseMappings(), new TypeReference<>() {});
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read the custom license mappings: " + e.getMessage(), e);
        }
    }

    protected Inventory prepare(Inventory inventory) {
        return inventory.applyRules(parameters.getAttributeInclusionFile(), parameters.getAttributeExclusionFile(), parameters.isDeriveAttributesFromPurl());
    }

    protected List<InventoryRow> assets(Inventory inventory) {
        return parameters.isIncludeAssets() ? inventory.getAssets() : List.of();
    }

    protected List<InventoryRow> rows(Inventory inventory) {
        final Map<String, InventoryRow> rows = new LinkedHashMap<>();
        // Artifacts come before assets, and putIfAbsent keeps the first row for each id. An asset
        // that shares an id with an artifact, such as a metadata component imported into both
        // lists, therefore appears once, as the artifact.
        Stream.concat(inventory.getArtifacts().stream(), assets(inventory).stream()).forEach(row -> rows.putIfAbsent(id(row), row));
        return List.copyOf(rows.values());
    }

    /** With mapRelationships, each asset to the other artifacts. */
    protected Map<String, List<String>> relationships(Inventory inventory) {
        final Map<String, List<String>> relationships = new LinkedHashMap<>();
        for (InventoryRow asset : parameters.isMapRelationships() ? assets(inventory) : List.<InventoryRow>of()) {
            // Targets keep the artifact order, leave out the asset's own id and drop repeated ids;
            // a later asset with the same id replaces the earlier entry.
            relationships.put(id(asset), inventory.getArtifacts().stream().map(AbstractInventoryExporter::id).filter(id -> !id.equals(id(asset))).distinct().toList());
        }
        return relationships;
    }

    protected static String id(InventoryRow row) {
        // Falls back to the Component value when no Id is set.
        return row.getOrDefault("Id", row.get("Component"));
    }

    protected static List<String> licenses(InventoryRow row) {
        // Splits on comma plus space, the separator the importer joins with, so "Acme Internal
        // License, MIT License" gives two names.
        return row.containsKey("License") ? List.of(row.get("License").split(", ")) : List.of();
    }

    protected String resolve(String license) {
        final NormalizationMetaData.LicenseMetaData data = normalizationMetaData.find(license);
        return customLicenseMappings.getOrDefault(license, data != null ? data.spdxId() : "LicenseRef-" + sanitize(license));
    }

    protected static boolean isListed(String spdxId) {
        // Any id without the LicenseRef- prefix counts as listed, including values taken from the
        // custom mappings.
        return !spdxId.startsWith("LicenseRef-");
    }

    protected String licenseText(String spdxId, String license) {
        // A listed id is looked up by id and any other by its original name; the result is null
        // when texts are off or the provider has no text.
        return parameters.isIncludeLicenseTexts() ? licenseTextProvider.getLicenseText(isListed(spdxId) ? spdxId : license) : null;
    }

    protected static String sanitize(String value) {
        // Each character outside letters, digits, dot and hyphen becomes one hyphen, so the length
        // is kept.
        return value.replaceAll("[^A-Za-z0-9.-]", "-");
    }

    protected Map<String, String> technicalProperties(InventoryRow row) {
        // Only attributes outside MAPPED_ATTRIBUTES survive, such as a custom Criticality column;
        // with the flag off the result is an empty map that can still be modified.
        final Map<String, String> properties = new LinkedHashMap<>(parameters.isIncludeTechnicalProperties() ? row : Map.of());
        properties.keySet().removeAll(InventoryRow.MAPPED_ATTRIBUTES);
        return properties;
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments alternate String key and value and must come in pairs. A null value or any
            // empty list is skipped, while empty maps and false are kept.
            if (keysAndValues[i + 1] != null && !List.of().equals(keysAndValues[i + 1])) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
