/*
 * Lombok data holder for one patch file: its path, hash, archive size and download URL.
 */
package com.alvito.launcher.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PatchFileEntry {
    private String path;
    private String fileHash;
    private long archiveSize;
    private String downloadUrl;
}
