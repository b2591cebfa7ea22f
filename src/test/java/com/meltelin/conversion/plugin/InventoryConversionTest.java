package com.meltelin.conversion.plugin;

import static org.junit.jupiter.api.Assertions.*;

import com.meltelin.artifact.analysis.bom.BomConstants.Format;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.apache.maven.plugin.*;
import org.cyclonedx.Version;
import org.cyclonedx.parsers.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.core.inventory.processor.model.*;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class InventoryConversionTest {

    @TempDir
    File dir;

    static <T extends AbstractMojo> T set(T mojo, Object... fields) throws Exception {
        for (int i = 0; i < fields.length; i += 2) {
            // Walks up from the concrete goal class to, but not including, AbstractMojo so
            // inherited fields can be set; names that match no field are ignored.
            for (Class<?> type = mojo.getClass(); type != AbstractMojo.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(fields[i]) && field.trySetAccessible()) field.set(mojo, fields[i + 1]);
                }
            }
        }
        return mojo;
    }

    static void assertContains(String text, String... parts) {
        // The part being looked for doubles as the failure message.
        for (String part : parts) assertTrue(text.contains(part), part);
    }

    File file(String content) throws Exception {
        return Files.writeString(File.createTempFile("test", ".json", dir).toPath(), content).toFile();
    }

    Inventory imported(Object... options) throws Exception {
        set(set(new ConvertCycloneDxToInventoryMojo(), "input", new File("example/bom.json"), "output", new File(dir, "i.xlsx"), "includeMetadataComponent", true,
                "includeAssets", true, "includeLicenses", true, "deriveAttributesFromPurl", true), options).execute();
        return new InventoryReader().readInventory(new File(dir, "i.xlsx"));
    }

    String exported(AbstractMojo mojo, Object... options) throws Exception {
        imported();
        set(set(mojo, "input", new File(dir, "i.xlsx"), "output", new File(dir, "out.json"), "documentName", "demo", "organizationUrl", "https://org",
                "outputFormat", Format.JSON, "bomVersion", "latest", "documentVersion", 1, "mapRelationships", true, "includeLicenseTexts", true, "includeAssets", true,
                "useLicenseExpressions", true, "customLicenseMappings", new File("example/license-mappings.json")), options).execute();
        return Files.readString(dir.toPath().resolve("out.json"));
    }

    @Test
    void importsBom() throws Exception {
        final Inventory inventory = imported();
        // The metadata component is first in artifacts and also the first asset, and license names
        // keep the importer's comma-space join.
        assertEquals(List.of("demo-app", "demo-app", "1.87", "Acme Internal License, MIT License"), List.of(inventory.getArtifacts().get(0).get("Id"),
                inventory.getAssets().get(0).get("Id"), inventory.getArtifacts().get(2).get("Version"), inventory.getArtifacts().get(3).get("License")));
        // A document that cannot be parsed surfaces as MojoExecutionException.
        assertThrows(MojoExecutionException.class, () -> imported("input", file("{")));
    }

    @Test
    void importOptions() throws Exception {
        final Inventory inventory = imported("includeMetadataComponent", false, "includeAssets", false, "includeLicenses", false, "deriveAttributesFromPurl", false,
                "attributeInclusionFile", file("Id\nLicense\nType\nPURL"), "attributeExclusionFile", file("Type"));
        // Type is on both lists and is removed. With licenses off and no metadata component, the
        // second artifact keeps only Id and PURL, and assets stay empty.
        assertEquals("[] {Id=bcprov, PURL=pkg:maven/org.bouncycastle/bcprov-jdk18on@1.87}", inventory.getAssets() + " " + inventory.getArtifacts().get(1));
    }

    @Test
    void exportsCycloneDxAndItsOptions() throws Exception {
        // Checks a listed id, an embedded license text, the combined expression and the order of
        // the asset's dependencies.
        assertContains(exported(new ConvertInventoryToCycloneDxMojo()), "{\"id\":\"Apache-2.0\"}", "\"content\":\"MIT License",
                "\"expression\":\"LicenseRef-Acme-Internal-License AND MIT\"", "\"dependsOn\":[\"commons-io\",\"bcprov\",\"acme-utils\"]");
        // The JSON output must validate against the 1.7 schema without errors.
        assertEquals(List.of(), new JsonParser().validate(new File(dir, "out.json"), Version.VERSION_17));
        exported(new ConvertInventoryToCycloneDxMojo(), "outputFormat", Format.XML, "bomVersion", "1.4");
        // The 1.4 XML output is still written to out.json and is validated as XML.
        assertEquals(List.of(), new XmlParser().validate(new File(dir, "out.json"), Version.VERSION_14));
        // An unsupported spec version fails the goal.
        assertThrows(MojoExecutionException.class, () -> exported(new ConvertInventoryToCycloneDxMojo(), "bomVersion", "9"));
        // Without expressions each license is its own entry, unlisted ones by name, and technical
        // properties appear as name/value pairs.
        assertContains(exported(new ConvertInventoryToCycloneDxMojo(), "useLicenseExpressions", false, "includeLicenseTexts", false, "includeTechnicalProperties", true),
                "[{\"license\":{\"name\":\"Acme Internal License\"}},{\"license\":{\"id\":\"MIT\"}}]", "{\"name\":\"Criticality\",\"value\":\"low\"}");
    }

    @Test
    void exportsSpdxAndItsOptions() throws Exception {
        // The unlisted license gets an extracted entry whose text falls back to NOASSERTION.
        assertContains(exported(new ConvertInventoryToSpdxMojo()), "\"licenseDeclared\":\"LicenseRef-Acme-Internal-License AND MIT\"", "{\"licenseId\":\"LicenseRef-Acme-Internal-License\",\"extractedText\":\"NOASSERTION\"", "\"relationshipType\":\"CONTAINS\"");
        assertTrue(exported(new ConvertInventoryToSpdxMojo(), "outputFormat", Format.XML).startsWith("<Document>"));
        // Without expressions the raw names move to licenseComments. Without assets the document
        // describes each artifact, with acme-utils as the last relationship.
        assertContains(exported(new ConvertInventoryToSpdxMojo(), "useLicenseExpressions", false, "includeAssets", false),
                "\"licenseDeclared\":\"NOASSERTION\",\"licenseComments\":\"Acme Internal License, MIT License\"", "\"relationshipType\":\"DESCRIBES\",\"relatedSpdxElement\":\"SPDXRef-acme-utils\"}]}");
        // A mapping file that does not exist fails the goal with MojoFailureException.
        assertThrows(MojoFailureException.class, () -> exported(new ConvertInventoryToSpdxMojo(), "customLicenseMappings", new File("none")));
    }

    @Test
    void inventoryRoundTripsAndGoalsRejectBadPaths() throws Exception {
        final Inventory inventory = new Inventory();
        // Row b has a column that row a lacks, so the writer leaves a missing cell that the reader
        // must skip.
        inventory.getArtifacts().addAll(List.of(new InventoryRow().set("Id", "a"), new InventoryRow().set("Id", "b").set("Note", "x")));
        inventory.getAssets().add(new InventoryRow().set("Id", "app"));
        for (File file : List.of(new File(dir, "r.xlsx"), new File(dir, "r.xls"))) {
            new InventoryWriter().writeInventory(inventory, file);
            // Both workbook formats must round-trip to an equal inventory.
            assertEquals(inventory, new InventoryReader().readInventory(file));
        }
        // A missing input file and a directory given as output are both expected to fail with
        // MojoFailureException.
        assertThrows(MojoFailureException.class, () -> imported("input", new File("missing.json")));
        assertThrows(MojoFailureException.class, () -> imported("output", dir));
    }
}
