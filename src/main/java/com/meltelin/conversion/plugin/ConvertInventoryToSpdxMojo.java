package com.meltelin.conversion.plugin;

import com.meltelin.artifact.analysis.bom.BomConstants;
import com.meltelin.artifact.analysis.bom.DocumentSpec;
import com.meltelin.artifact.analysis.bom.parameters.ExportParameters;
import com.meltelin.artifact.analysis.bom.spdx.v2.SpdxExporterV2;

import java.io.File;
import java.security.Security;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

@Mojo(name = "convert-inventory-to-spdx", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class ConvertInventoryToSpdxMojo extends AbstractInventoryConversionMojo {

    @Parameter(required = true)
    private String documentName;

    @Parameter(defaultValue = "An automatically generated document adhering to the SPDX specification.")
    private String description;

    /**
     * The prefix is joined to the UUID with no separator added, so any separator such as a
     * trailing "/" must be part of the configured value.
     */
    @Parameter(required = true, defaultValue = "https://vendor.example/cyclonedx/doc/")
    private String documentIdPrefix;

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
    private boolean useLocalLicenseStore;

    @Parameter(defaultValue = "false")
    private boolean deriveAttributesFromPurl;

    @Parameter(defaultValue = "true")
    private boolean useLicenseExpressions;

    @Parameter
    private File customLicenseMappings;

    @Parameter(defaultValue = "CC0-1.0")
    private String documentLicense;

    @Parameter(defaultValue = "true")
    boolean prettyPrint;

    /**
     * Only the end of the name is checked. Names ending in "xls" or "xlsx" are passed on with the
     * configured output unchanged.
     */
    @Override
    protected void runWithFiles() throws MojoExecutionException, MojoFailureException {
        if (!(input.getName().endsWith("xls") || input.getName().endsWith("xlsx"))) {
            throw new MojoExecutionException("Unsupported input format: " + input.getName());
        }
        run(input, output);
    }

    @Override
    protected void runWithDirectories() throws MojoExecutionException, MojoFailureException {
        // A null listing converts nothing, and only top-level entries are looked at.
        final File[] inputFiles = input.listFiles();
        if (inputFiles == null) return;
        for (File file : inputFiles) {
            if(!(file.getName().endsWith("xls") || file.getName().endsWith("xlsx"))) continue;

            // For example, "inv.xlsx" becomes "inv.json" under JSON or "inv.xml" under XML. Any
            // other format fails at the first spreadsheet found.
            if (outputFormat.equals(BomConstants.Format.JSON)) {
                run(file, new File(output, FilenameUtils.removeExtension(file.getName()) + ".json"));
            } else if (outputFormat.equals(BomConstants.Format.XML)) {
                run(file, new File(output, FilenameUtils.removeExtension(file.getName()) + ".xml"));
            } else {
                throw new MojoExecutionException("Unsupported output format: " + outputFormat);
            }
        }
    }

    private void run(File inputFile, File outputFile) throws MojoExecutionException, MojoFailureException {

        // A fresh UUID is generated for each call, so each output document gets its own
        // identifier.
        final DocumentSpec documentSpec =
                new DocumentSpec(documentName, documentIdPrefix + UUID.randomUUID(), organization, organizationUrl)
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
                .useLicenseExpressions(useLicenseExpressions)
                .deriveAttributesFromPurl(deriveAttributesFromPurl)
                .build();

        // The provider is looked up by its name "BC", so repeated runs in the same JVM register it
        // only once. It is installed before the exporter is created.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        // A missing mapping file is reported as a MojoFailureException and stops the run before
        // any export. A null value means no custom mappings are used.
        if (customLicenseMappings != null && !customLicenseMappings.exists()) {
            throw new MojoFailureException("Custom license mapping file was provided but the file does not exist." +
                    " Path: " + customLicenseMappings.getAbsolutePath());
        }

        // The license text provider comes from the base class. run catches nothing, so any
        // exception that exportFromInventoryFile declares propagates unchanged to Maven.
        final SpdxExporterV2 spdxExporter = new SpdxExporterV2(getNormalizationMetaData(), getLicenseTextProvider(), exportParameters);
        spdxExporter.exportFromInventoryFile(inputFile, outputFile, documentSpec);
    }
}
