/*
 * Patch manifest data with a version, a hash algorithm name that starts empty, and a file list
 * that starts as an empty list.
 */
package com.alvito.launcher.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PatchManifest {
    private String version;
    private String hashAlgo = "";
    private List<PatchFileEntry> files = new ArrayList<>();
}
