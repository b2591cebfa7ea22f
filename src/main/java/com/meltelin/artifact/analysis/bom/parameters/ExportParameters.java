/*
 * Exporter settings built with a builder. Flags default to false and files to null, which means no
 * custom license mapping and no attribute inclusion or exclusion.
 */
package com.meltelin.artifact.analysis.bom.parameters;

import java.io.File;

import lombok.*;

@Builder
@Getter
public class ExportParameters {

    private File attributeInclusionFile;
    private File attributeExclusionFile;
    private File customLicenseMappings;
    private boolean includeLicenseTexts;
    private boolean includeTechnicalProperties;
    private boolean mapRelationships;
    private boolean prettyPrint;
    private boolean includeAssets;
    private boolean deriveAttributesFromPurl;
    private boolean useLicenseExpressions;
}
