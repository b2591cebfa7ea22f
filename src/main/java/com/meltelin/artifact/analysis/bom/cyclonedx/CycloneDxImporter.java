/*
 * Reads a CycloneDX document into an inventory. importFromFile parses the file, may add the
 * metadata component to the artifacts, the assets or both, and flattens nested components into the
 * artifact list. It finishes with the same attribute rules the exporters apply. toRow maps each
 * component onto the attribute names the exporters read, joining license ids with the comma-space
 * separator that AbstractInventoryExporter.licenses splits on.
 */
package com.meltelin.artifact.analysis.bom.cyclonedx;

import com.meltelin.artifact.analysis.bom.parameters.ImportParameters;

import java.io.File;
import java.util.List;

import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.*;
import org.cyclonedx.parsers.BomParserFactory;
import org.meltelin.core.inventory.processor.model.*;

public class CycloneDxImporter {

    private final ImportParameters parameters;

    public CycloneDxImporter(ImportParameters parameters) {
        this.parameters = parameters;
    }

    public Inventory importFromFile(File file) {
        final Bom bom;
        try {
            // The factory picks the JSON or XML parser for the file; a parse failure becomes
            // IllegalArgumentException naming the file.
            bom = BomParserFactory.createParser(file).parse(file);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Failed to parse CycloneDX document " + file + ": " + e.getMessage(), e);
        }
        final Inventory inventory = new Inventory();
        final Component metadataComponent = bom.getMetadata() == null ? null : bom.getMetadata().getComponent();
        // The metadata component is added before any other artifact, so when included it is
        // artifact 0.
        if (metadataComponent != null && parameters.isIncludeMetadataComponent()) inventory.getArtifacts().add(toRow(metadataComponent));
        if (metadataComponent != null && parameters.isIncludeAssets()) inventory.getAssets().add(toRow(metadataComponent));
        addComponents(bom.getComponents(), inventory.getArtifacts());
        return inventory.applyRules(parameters.getAttributeInclusionFile(), parameters.getAttributeExclusionFile(), parameters.isDeriveAttributesFromPurl());
    }

    private void addComponents(List<Component> components, List<InventoryRow> rows) {
        // Depth first in document order: each component is followed by its own children before its
        // next sibling, and a null list adds nothing.
        for (Component component : components == null ? List.<Component>of() : components) {
            rows.add(toRow(component));
            addComponents(component.getComponents(), rows);
        }
    }

    private InventoryRow toRow(Component component) {
        // Id falls back to the name when there is no bom-ref. set skips null and empty values, so
        // a missing field leaves no attribute.
        final InventoryRow row = new InventoryRow().set("Id", component.getBomRef() != null ? component.getBomRef() : component.getName())
                .set("Component", component.getName()).set("Group Id", component.getGroup()).set("Version", component.getVersion())
                .set("Type", component.getType() == null ? null : component.getType().getTypeName()).set("PURL", component.getPurl()).set("Description", component.getDescription());
        if (component.getExternalReferences() != null) {
            // Only the first website reference is kept.
            component.getExternalReferences().stream().filter(reference -> reference.getType() == ExternalReference.Type.WEBSITE).findFirst().ifPresent(reference -> row.set("URL", reference.getUrl()));
        }
        final LicenseChoice licenses = component.getLicenses();
        if (parameters.isIncludeLicenses() && licenses != null) {
            // An expression is stored as given. Otherwise each license contributes its id, or its
            // name when the id is null, joined by comma and space, for example "Acme Internal
            // License, MIT License".
            row.set("License", licenses.getExpression() != null ? licenses.getExpression().getValue()
                    : String.join(", ", licenses.getLicenses().stream().map(license -> license.getId() != null ? license.getId() : license.getName()).toList()));
        }
        // Properties are applied last, so a property named like a mapped attribute, such as
        // Version, overrides it.
        if (component.getProperties() != null) component.getProperties().forEach(property -> row.set(property.getName(), property.getValue()));
        return row;
    }
}
