/*
 * Writes an inventory as a CycloneDX document in JSON or XML. export first builds a tree of plain
 * maps for metadata, components and dependencies and serializes it to JSON bytes with Jackson. It
 * then parses those bytes back into the CycloneDX Bom model, so the intermediate form is JSON for
 * both formats, and the library generator for the chosen spec version renders the final text.
 * setVersion must run before either export method, because the version field starts out null.
 */
package com.meltelin.artifact.analysis.bom.cyclonedx;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltelin.artifact.analysis.bom.*;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.terms.model.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;

import javax.xml.parsers.ParserConfigurationException;

import org.cyclonedx.Version;
import org.cyclonedx.exception.*;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.model.Bom;
import org.cyclonedx.parsers.JsonParser;
import org.meltelin.core.inventory.processor.model.*;

public class CycloneDxExporter extends AbstractInventoryExporter {

    private Version version;

    public CycloneDxExporter(NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider, ExportParameters parameters) {
        super(normalizationMetaData, licenseTextProvider, parameters);
    }

    /** "latest" or a spec version such as "1.4". */
    public void setVersion(String bomVersion) {
        // "latest" takes the last constant declared in Version. Any other string goes through
        // fromVersionString, and a null result, for example for "9", is rejected below.
        version = "latest".equals(bomVersion) ? Version.values()[Version.values().length - 1] : Version.fromVersionString(bomVersion);
        if (version == null) throw new IllegalArgumentException("Unsupported CycloneDX version: " + bomVersion);
    }

    public void exportToJson(Inventory inventory, DocumentSpec documentSpec, File file) throws IOException {
        export(inventory, documentSpec, file, false);
    }

    public void exportToXml(Inventory inventory, DocumentSpec documentSpec, File file) throws IOException, ParserConfigurationException {
        export(inventory, documentSpec, file, true);
    }

    private void export(Inventory inventory, DocumentSpec spec, File file, boolean xml) throws IOException {
        // The rules change the inventory's rows in place, so the returned reference is not needed.
        prepare(inventory);
        // Optional spec fields become null so that map drops them. organizationUrl goes into
        // List.of, which rejects null, so it must be set.
        final Map<String, Object> metadata = map("timestamp", Instant.now().toString(), "tools", List.of(map("name", spec.getTool())),
                "authors", spec.getPerson() == null ? null : List.of(map("name", spec.getPerson())),
                "component", map("type", "application", "name", spec.getName(), "description", spec.getDescription()),
                "supplier", map("name", spec.getOrganization(), "url", List.of(spec.getOrganizationUrl())),
                "licenses", spec.getDocumentLicense() == null ? null : toLicenses(List.of(spec.getDocumentLicense())),
                "properties", spec.getComment() == null ? null : List.of(map("name", "comment", "value", spec.getComment())));
        try {
            // Dependencies exist only when mapRelationships is on and assets are included; each
            // one links an asset id to the other artifact ids.
            final Bom bom = new JsonParser().parse(new ObjectMapper().writeValueAsBytes(map("serialNumber", spec.getDocumentId(), "version", spec.getDocumentVersion(),
                    "metadata", metadata, "components", rows(inventory).stream().map(this::toComponent).toList(),
                    "dependencies", relationships(inventory).entrySet().stream().map(asset -> map("ref", asset.getKey(), "dependsOn", asset.getValue())).toList())));
            // The prettyPrint setting applies to both output formats.
            Files.writeString(file.toPath(), xml ? BomGeneratorFactory.createXml(version, bom).toXmlString(parameters.isPrettyPrint())
                    : BomGeneratorFactory.createJson(version, bom).toJsonString(parameters.isPrettyPrint()));
        } catch (ParseException | GeneratorException e) {
            // Library parse and generator failures surface as IOException with the original cause
            // attached.
            throw new IOException(e);
        }
    }

    private Map<String, Object> toComponent(InventoryRow row) {
        // Type is lowercased with library as the default, name falls back to the id, and URL
        // becomes a website reference. An empty license or property list is dropped by map.
        return map("type", row.getOrDefault("Type", "library").toLowerCase(), "bom-ref", id(row), "group", row.get("Group Id"), "name", row.getOrDefault("Component", id(row)),
                "version", row.get("Version"), "description", row.get("Description"), "licenses", toLicenses(licenses(row)), "purl", row.get("PURL"),
                "externalReferences", row.containsKey("URL") ? List.of(map("type", "website", "url", row.get("URL"))) : null,
                "properties", technicalProperties(row).entrySet().stream().map(property -> map("name", property.getKey(), "value", property.getValue())).toList());
    }

    private List<Object> toLicenses(List<String> names) {
        // The names collapse into one AND expression of resolved ids, for example
        // "LicenseRef-Acme-Internal-License AND MIT", only when expressions are on and there are
        // at least two names; a single name takes the per-license path.
        if (parameters.isUseLicenseExpressions() && names.size() > 1) return List.of(map("expression", String.join(" AND ", names.stream().map(this::resolve).toList())));
        return names.stream().map(name -> {
            final String spdxId = resolve(name), text = licenseText(spdxId, name);
            // A listed id is written as id, otherwise the original name is written as name; text
            // is added only when licenseText returns one.
            return (Object) map("license", map(isListed(spdxId) ? "id" : "name", isListed(spdxId) ? spdxId : name, "text", text == null ? null : map("contentType", "text/plain", "content", text)));
        }).toList();
    }
}
