/*
 * Turns CycloneDX documents in XML or JSON into inventory spreadsheets, either for one file or for
 * each matching file at the top level of a directory. Both modes pass each input/output pair to
 * run. run builds import parameters from this mojo's flags and the inherited attribute filter
 * files, imports the document and writes the resulting inventory to the output.
 */
package com.meltelin.conversion.plugin;

import com.meltelin.artifact.analysis.bom.cyclonedx.CycloneDxImporter;
import com.meltelin.artifact.analysis.bom.parameters.ImportParameters;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

@Mojo(name = "convert-cyclonedx-to-inventory", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class ConvertCycloneDxToInventoryMojo extends AbstractInventoryConversionMojo {

    @Parameter(defaultValue = "true")
    private boolean includeMetadataComponent;

    @Parameter(defaultValue = "false")
    private boolean deriveAttributesFromPurl;

    @Parameter(defaultValue = "true")
    private boolean includeAssets;

    @Parameter(defaultValue = "false")
    private boolean includeLicenses;

    /**
     * Only the end of the name is checked, so any name ending in "xml" or "json" is accepted. The
     * configured output path is used exactly as given.
     */
    @Override
    protected void runWithFiles() throws MojoExecutionException {
        //check if input ends with .xml or .json and throw exception if not
        if (!(input.getName().endsWith("xml") || input.getName().endsWith("json"))) {
            throw new MojoExecutionException("Unsupported input format: " + input.getName());
        }
        run(input, output);
    }

    @Override
    protected void runWithDirectories() throws MojoExecutionException {
        // listFiles returns null when the input cannot be listed, and then nothing is converted.
        // Subdirectories are not searched.
        final File[] inputFiles = input.listFiles();
        if (inputFiles == null) return;
        for (File file : inputFiles) {
            if(!(file.getName().endsWith("xml") || file.getName().endsWith("json"))) continue;

                // The output name takes the input's base name plus ".xlsx", so "app-bom.json"
                // becomes "app-bom.xlsx". "a.xml" and "a.json" both map to "a.xlsx", and whichever
                // is converted later overwrites the other.
                run(file, new File(output, FilenameUtils.getBaseName(file.getName()) + ".xlsx"));
        }
    }

    private void run(File inputFile, File outputFile) throws MojoExecutionException {
        // A new parameter set and importer are built for every file, all from the same mojo
        // fields.
        final ImportParameters importParameters = ImportParameters.builder()
                .attributeInclusionFile(attributeInclusionFile)
                .attributeExclusionFile(attributeExclusionFile)
                .includeMetadataComponent(includeMetadataComponent)
                .deriveAttributesFromPurl(deriveAttributesFromPurl)
                .includeAssets(includeAssets)
                .includeLicenses(includeLicenses)
                .build();
        final CycloneDxImporter importer = new CycloneDxImporter(importParameters);
        try {
            new InventoryWriter().writeInventory(importer.importFromFile(inputFile), outputFile);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to write inventory to file: " + outputFile);
        }
    }
}
