/*
 * Holds the output formats a DocumentSpec can request.
 */
package com.meltelin.artifact.analysis.bom;

public final class BomConstants {

    public enum Format { JSON, XML }
}
