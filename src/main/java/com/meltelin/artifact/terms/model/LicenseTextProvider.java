package com.meltelin.artifact.terms.model;

public interface LicenseTextProvider {

    /** Null when unknown. */
    String getLicenseText(String license);
}
