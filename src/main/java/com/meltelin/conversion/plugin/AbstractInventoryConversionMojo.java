/*
 * Checks that the configured input exists and creates a missing output before any conversion
 * starts. It then hands control to one of two subclass hooks: one converts a single file into a
 * single file, the other converts a directory into a directory. The attribute inclusion and
 * exclusion files are only held here and are read by the subclasses.
 */
package com.meltelin.conversion.plugin;

import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;

import java.io.File;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;

public abstract class AbstractInventoryConversionMojo extends AbstractTermsMetaDataBasedMojo {

    @Parameter(required = true)
    protected File input;
    @Parameter(required = true)
    protected File output;

    @Parameter
    protected File attributeExclusionFile;

    @Parameter
    protected File attributeInclusionFile;

    @Override
    protected void doRun() throws Exception {

        // A missing input always fails. The dot in its name only picks the wording: "bom.json" is
        // reported as a file, "boms" as a directory.
        if (!input.exists()) {
            if (input.getName().contains(".")) {
                throw new MojoFailureException("The input file " + input.getAbsolutePath() + " does not exist.");
            } else {
                throw new MojoFailureException("The input directory " + input.getAbsolutePath() + " does not exist.");
            }
        }

        // A missing output is created here so the type checks below can see it. A dotted name such
        // as "out/inv.xlsx" becomes an empty file, with its parent directories made first. A name
        // without a dot, such as "out", becomes a directory.
        if (!output.exists()) {
            if (output.getName().contains(".")) {
                File parentDir = output.getParentFile();
                // parentDir is null for a bare relative name such as "inv.xlsx", and then no
                // directory is made.
                if (parentDir != null && !parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        throw new MojoFailureException("Failed to create parent directory for output: " + parentDir.getAbsolutePath());
                    }
                }
                if (!output.createNewFile()) {
                    throw new MojoFailureException("Failed to create output file: " + output.getAbsolutePath());
                }
            } else {
                if (!output.mkdirs()) {
                    throw new MojoFailureException("Failed to create output directory: " + output.getAbsolutePath());
                }
            }
        }

        // Any mixed pair fails, such as an input file with an output directory.
        if (input.isDirectory() && output.isDirectory()) {
            runWithDirectories();
        } else if (input.isFile() && output.isFile()) {
            runWithFiles();
        } else {
            throw new MojoFailureException("Provide either directories or files for input and output.");
        }
    }

    protected abstract void runWithFiles() throws Exception;

    protected abstract void runWithDirectories() throws Exception;
}
