package com.meltelin.artifact.terms.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.*;
import java.util.*;

public class NormalizationMetaData {

    public record LicenseMetaData(String spdxId, String name, String text) {}

    private final Map<String, LicenseMetaData> licenses = new HashMap<>();

    public static NormalizationMetaData load() {
        try (InputStream in = NormalizationMetaData.class.getResourceAsStream("/normalization-metadata.json")) {
            final NormalizationMetaData metaData = new NormalizationMetaData();
            for (LicenseMetaData license : new ObjectMapper().readValue(in, LicenseMetaData[].class)) {
                metaData.licenses.put(license.spdxId().toLowerCase(), license);
                // When a name or id repeats across records, the later record replaces the earlier
                // one in the index.
                metaData.licenses.put(license.name().toLowerCase(), license);
            }
            return metaData;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load the normalization metadata.", e);
        }
    }

    public LicenseMetaData find(String license) {
        return licenses.get(license.toLowerCase());
    }
}
