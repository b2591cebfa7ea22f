package com.meltelin.artifact.analysis.bom.spdx.v2;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.meltelin.artifact.analysis.bom.*;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.terms.model.*;

import java.io.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.stream.*;

import org.meltelin.core.inventory.processor.model.*;
import org.meltelin.core.inventory.processor.reader.InventoryReader;

public class SpdxExporterV2 extends AbstractInventoryExporter {

    public SpdxExporterV2(NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider, ExportParameters parameters) {
        super(normalizationMetaData, licenseTextProvider, parameters);
    }

    public void exportFromInventoryFile(File inventoryFile, File outputFile, DocumentSpec spec) {
        try {
            final Inventory inventory = prepare(new InventoryReader().readInventory(inventoryFile));
            // Filled by toPackage with each LicenseRef- id and the original name it came from; the
            // first name seen is kept.
            final Map<String, String> extractedLicenses = new LinkedHashMap<>();
            final List<Object> packages = rows(inventory).stream().map(row -> (Object) toPackage(row, extractedLicenses)).toList();
            final List<Object> relationships = new ArrayList<>();
            (assets(inventory).isEmpty() ? inventory.getArtifacts() : assets(inventory)).stream().map(AbstractInventoryExporter::id).distinct()
                    .forEach(id -> relationships.add(relationship("DOCUMENT", "DESCRIBES", id)));
            // CONTAINS links come only from relationships, so they need mapRelationships on and
            // assets included.
            relationships(inventory).forEach((asset, artifacts) -> artifacts.forEach(artifact -> relationships.add(relationship(asset, "CONTAINS", artifact))));
            final Map<String, Object> document = map("spdxVersion", "SPDX-2.3", "dataLicense", spec.getDocumentLicense(), "SPDXID", "SPDXRef-DOCUMENT",
                    "name", spec.getName(), "documentNamespace", spec.getDocumentId(), "comment", spec.getDescription(),
                    "creationInfo", map("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "creators", Stream.of("Organization: " + spec.getOrganization()
                            + " (" + spec.getOrganizationUrl() + ")", spec.getPerson() == null ? null : "Person: " + spec.getPerson(), "Tool: " + spec.getTool()).filter(Objects::nonNull).toList(),
                            "comment", spec.getComment(), "licenseListVersion", spec.getSpdxLicenseListVersion()),
                    "packages", packages, "hasExtractedLicensingInfos", extractedLicenses.entrySet().stream().map(license -> map("licenseId", license.getKey(),
                            "extractedText", Objects.requireNonNullElse(licenseText(license.getKey(), license.getValue()), "NOASSERTION"), "name", license.getValue())).toList(),
                    "relationships", relationships);
            final boolean xml = spec.getFormat() == BomConstants.Format.XML;
            // XML output uses XmlMapper with a Document root element; INDENT_OUTPUT follows
            // prettyPrint for both formats.
            final ObjectMapper mapper = (xml ? new XmlMapper() : new ObjectMapper()).configure(SerializationFeature.INDENT_OUTPUT, parameters.isPrettyPrint());
            (xml ? mapper.writer().withRootName("Document") : mapper.writer()).writeValue(outputFile, document);
        } catch (IOException e) {
            // Read and write failures become UncheckedIOException naming the inventory file.
            throw new UncheckedIOException("Failed to export " + inventoryFile + ": " + e.getMessage(), e);
        }
    }

    private Map<String, Object> toPackage(InventoryRow row, Map<String, String> extractedLicenses) {
        final List<String> licenses = licenses(row), spdxIds = licenses.stream().map(this::resolve).toList();
        // An expression is written only with the flag on and at least one license. Otherwise
        // licenseDeclared is NOASSERTION and the raw names go into licenseComments.
        final boolean expression = parameters.isUseLicenseExpressions() && !licenses.isEmpty();
        // Only unlisted ids need an extracted licensing entry; index i pairs each id with the name
        // it was resolved from.
        for (int i = 0; expression && i < licenses.size(); i++) if (!isListed(spdxIds.get(i))) extractedLicenses.putIfAbsent(spdxIds.get(i), licenses.get(i));
        // Each technical property becomes one "key: value" line; an empty result is dropped below.
        final String comment = technicalProperties(row).entrySet().stream().map(property -> property.getKey() + ": " + property.getValue()).collect(Collectors.joining("\n"));
        // filesAnalyzed false is kept, because map skips only null values and empty lists.
        // downloadLocation is NOASSERTION when there is no URL.
        return map("SPDXID", spdxRef(id(row)), "name", row.getOrDefault("Component", id(row)), "versionInfo", row.get("Version"),
                "downloadLocation", row.getOrDefault("URL", "NOASSERTION"), "filesAnalyzed", false, "licenseConcluded", "NOASSERTION",
                "licenseDeclared", expression ? String.join(" AND ", spdxIds) : "NOASSERTION",
                "licenseComments", expression || licenses.isEmpty() ? null : String.join(", ", licenses), "comment", comment.isEmpty() ? null : comment,
                "externalRefs", row.containsKey("PURL") ? List.of(map("referenceCategory", "PACKAGE-MANAGER", "referenceType", "purl", "referenceLocator", row.get("PURL"))) : null);
    }

    private static Map<String, Object> relationship(String element, String type, String related) {
        return map("spdxElementId", spdxRef(element), "relationshipType", type, "relatedSpdxElement", spdxRef(related));
    }

    private static String spdxRef(String id) {
        return "SPDXRef-" + sanitize(id);
    }
}
