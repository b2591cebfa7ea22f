/*
 * Turns inventory spreadsheets (.xls/.xlsx) into CycloneDX BOMs, for one file or for each
 * spreadsheet at the top level of a directory. For each pair, run builds three things: a
 * DocumentSpec that describes the document and its authoring organization; ExportParameters from
 * the filter, mapping and output flags; and a CycloneDxExporter backed by the inherited
 * normalization metadata. It then reads the inventory and writes it as JSON or XML. outputFormat
 * decides both the file extension in directory mode and which export method run calls.
 */
package com.meltelin.conversion.plugin;

import com.meltelin.artifact.analysis.bom.BomConstants;
import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.cyclonedx.CycloneDxExporter;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.terms.model.LocalTermsMetaDataLicenseTextProvider;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.meltelin.core.inventory.processor.reader.InventoryReader;

@Mojo(name = "convert-inventory-to-cyclonedx", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class ConvertInventoryToCycloneDxMojo extends AbstractInventoryConversionMojo {

    /**
     * Joined with a random UUID to form each document's serial identifier, for example "urn:uuid:"
     * followed by the UUID's text form.
     */
    public final static String URN_UUID_PREFIX = "urn:uuid:";

    @Parameter(required = true)
    private String documentName;

    @Parameter(defaultValue = "An automatically generated document adhering to the CycloneDx specification.")
    private String description;

    @Parameter(required = true)
    private String organization;

    @Parameter(required = true)
    private String organizationUrl;

    @Parameter
    private String person;

    @Parameter
    private String comment;

    @Parameter
    private String spdxLicenseListVersion;

    /**
     * Besides picking the serializer, this sets the file extension in directory mode. Any format
     * other than JSON or XML is rejected both there and in run.
     */
    @Parameter(defaultValue = "JSON")
    private BomConstants.Format outputFormat;

    @Parameter(defaultValue = "1")
    private int documentVersion;

    @Parameter(defaultValue = "true")
    private boolean mapRelationships;

    @Parameter(defaultValue = "true")
    private boolean includeLicenseTexts;

    @Parameter(defaultValue = "true")
    private boolean includeAssets;

    @Parameter(defaultValue = "false")
    private boolean includeTechnicalProperties;

    @Parameter(defaultValue = "false")
    private boolean deriveAttributesFromPurl;

    @Parameter(defaultValue = "true")
    private boolean useLicenseExpressions;

    @Parameter(defaultValue = "CC0-1.0")
    private String documentLicense;

    /**
     * Passed to the exporter's setVersion before export. The default is "latest".
     */
    @Parameter(defaultValue = "latest")
    private String bomVersion;

    @Parameter
    private File customLicenseMappings;

    @Parameter(defaultValue = "true")
    boolean prettyPrint;

    /**
     * Only the end of the name is checked, so names ending in "xls" or "xlsx" pass. The output
     * path is used exactly as configured.
     */
    @Override
    protected void runWithFiles() throws MojoExecutionException, MojoFailureException {
        //check if input ends with .xlsx and throw exception if not
        if (!(input.getName().endsWith("xls") || input.getName().endsWith("xlsx"))) {
            throw new MojoExecutionException("Unsupported input format: " + input.getName());
        }
        run(input, output);
    }

    @Override
    protected void runWithDirectories() throws MojoExecutionException, MojoFailureException {
        // A null listing, for example when the input cannot be read, converts nothing. Only
        // top-level entries are looked at.
        final File[] inputFiles = input.listFiles();
        if (inputFiles == null) return;
        for (File file : inputFiles) {
            if(!(file.getName().endsWith("xls") || file.getName().endsWith("xlsx"))) continue;

            // removeExtension strips only the last extension, so "a.b.xlsx" becomes "a.b.json"
            // under JSON or "a.b.xml" under XML. The format is checked only once a spreadsheet is
            // found, so a directory with no spreadsheets never reaches the unsupported-format
            // error.
            if (outputFormat.equals(BomConstants.Format.JSON)) {
                run(file, new File(output, FilenameUtils.removeExtension(file.getName()) + ".json"));
            } else if (outputFormat.equals(BomConstants.Format.XML)) {
                run(file, new File(output, FilenameUtils.removeExtension(file.getName()) + ".xml"));
            } else {
                throw new MojoExecutionException("Unsupported output format: " + outputFormat);
            }
        }
    }

    private void run(File inputFile, File outputFile) throws MojoExecutionException {
        // A new random UUID is generated for each call, so every converted file gets its own
        // serial identifier, even when the same input is converted again.
        final DocumentSpec documentSpec =
                new DocumentSpec(documentName, URN_UUID_PREFIX + UUID.randomUUID(), organization, organizationUrl)
                        .withDescription(description)
                        .byPerson(person)
                        .usingTool("{vendor} Sample Toolkit CycloneDx Exporter")
                        .withComment(comment)
                        .withSpdxLicenseListVersion(spdxLicenseListVersion)
                        .usingFormat(outputFormat)
                        .setDocumentVersion(documentVersion)
                        .setDocumentLicense(documentLicense);
        final ExportParameters exportParameters = ExportParameters.builder()
                .attributeInclusionFile(attributeInclusionFile)
                .attributeExclusionFile(attributeExclusionFile)
                .customLicenseMappings(customLicenseMappings)
                .includeLicenseTexts(includeLicenseTexts)
                .includeTechnicalProperties(includeTechnicalProperties)
                .mapRelationships(mapRelationships)
                .prettyPrint(prettyPrint)
                .includeAssets(includeAssets)
                .deriveAttributesFromPurl(deriveAttributesFromPurl)
                .useLicenseExpressions(useLicenseExpressions)
                .build();

        // This runs before the exporter is built or the inventory is read, so a missing mapping
        // file stops the conversion without writing anything. A null value simply means no custom
        // mappings are used.
        if (customLicenseMappings != null && !customLicenseMappings.exists()) {
            throw new MojoExecutionException("Custom license mapping file was provided but the file does not exist." +
                    " Path: " + customLicenseMappings.getAbsolutePath());
        }

        // The normalization metadata is given to the exporter twice: once directly, and once
        // through a local license text provider built from it.
        final CycloneDxExporter exporter = new CycloneDxExporter(getNormalizationMetaData(), new LocalTermsMetaDataLicenseTextProvider(getNormalizationMetaData()) , exportParameters);
        exporter.setVersion(bomVersion);
        try {
            // The inventory is read inside the try block, so a read IOException is reported the
            // same way as an export failure.
            if (outputFormat.equals(BomConstants.Format.JSON)) {
                exporter.exportToJson(new InventoryReader().readInventory(inputFile), documentSpec, outputFile);
            } else if (outputFormat.equals(BomConstants.Format.XML)) {
                exporter.exportToXml(new InventoryReader().readInventory(inputFile), documentSpec, outputFile);
            } else {
                throw new MojoExecutionException("Unsupported output format: " + outputFormat);
            }
        } catch (IOException | ParserConfigurationException e) {
            throw new MojoExecutionException("Failed to export inventory: " + inputFile + " to cyclonedx." );
        }
    }
}
