/*
 * Holds bill-of-materials document metadata: the four final fields are set by the generated
 * constructor in declaration order, and the rest are filled in afterwards through chainable
 * methods.
 */
package com.meltelin.artifact.analysis.bom;

import lombok.*;
import lombok.experimental.Accessors;

@Getter
@RequiredArgsConstructor
@Accessors(chain = true)
public class DocumentSpec {

    private final String name;
    private final String documentId;
    private final String organization;
    private final String organizationUrl;
    private String description;
    private String person;
    private String tool;
    private String comment;
    private String spdxLicenseListVersion;
    private BomConstants.Format format;
    /**
     * Lombok chain mode makes this setter and the one below return this, so they chain with the
     * with, by and using methods.
     */
    @Setter
    private int documentVersion;
    @Setter
    private String documentLicense;

    /**
     * Each fluent method assigns one field and returns the same instance, overwriting any earlier
     * value.
     */
    public DocumentSpec withDescription(String description) { this.description = description; return this; }

    public DocumentSpec byPerson(String person) { this.person = person; return this; }

    public DocumentSpec usingTool(String tool) { this.tool = tool; return this; }

    public DocumentSpec withComment(String comment) { this.comment = comment; return this; }

    public DocumentSpec withSpdxLicenseListVersion(String version) { this.spdxLicenseListVersion = version; return this; }

    public DocumentSpec usingFormat(BomConstants.Format format) { this.format = format; return this; }
}
