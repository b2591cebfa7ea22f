/*
 * Importer settings built with a builder. Flags default to false, so by default only the nested
 * components are imported, without licenses.
 */
package com.meltelin.artifact.analysis.bom.parameters;

import java.io.File;

import lombok.*;

@Builder
@Getter
public class ImportParameters {

    private File attributeInclusionFile;
    private File attributeExclusionFile;
    private boolean includeMetadataComponent;
    private boolean deriveAttributesFromPurl;
    private boolean includeAssets;
    private boolean includeLicenses;
}
