/*
 * Resolves license text from local normalization metadata, returning null when no entry matches.
 */
package com.meltelin.artifact.terms.model;

public class LocalTermsMetaDataLicenseTextProvider implements LicenseTextProvider {

    private final NormalizationMetaData normalizationMetaData;

    public LocalTermsMetaDataLicenseTextProvider(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
    }

    @Override
    public String getLicenseText(String license) {
        final NormalizationMetaData.LicenseMetaData data = normalizationMetaData.find(license);
        // A missing metadata entry yields null, which matches the interface's contract for unknown
        // licenses.
        return data == null ? null : data.text();
    }
}
