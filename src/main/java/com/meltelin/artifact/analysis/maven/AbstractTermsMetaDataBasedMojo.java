/*
 * Base for the plugin goals. execute runs doRun and passes Maven's own exceptions through
 * unchanged; any other exception becomes a MojoExecutionException with the same message. The
 * normalization metadata is loaded on first use and cached for each goal instance, and every
 * license text provider built here shares it.
 */
package com.meltelin.artifact.analysis.maven;

import com.meltelin.artifact.terms.model.*;

import org.apache.maven.plugin.*;

public abstract class AbstractTermsMetaDataBasedMojo extends AbstractMojo {

    private NormalizationMetaData normalizationMetaData;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        try {
            doRun();
        } catch (MojoExecutionException | MojoFailureException e) {
            throw e;
        } catch (Exception e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    protected abstract void doRun() throws Exception;

    protected NormalizationMetaData getNormalizationMetaData() {
        if (normalizationMetaData == null) normalizationMetaData = NormalizationMetaData.load();
        return normalizationMetaData;
    }

    protected LicenseTextProvider getLicenseTextProvider() {
        return new LocalTermsMetaDataLicenseTextProvider(getNormalizationMetaData());
    }
}
