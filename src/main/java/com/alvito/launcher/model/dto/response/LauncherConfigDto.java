/*
 * Launcher settings read from JSON; the boxed id and maxGameInstances stay null when the server
 * leaves them out.
 */
package com.alvito.launcher.model.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LauncherConfigDto {
    private Long id;
    private String name;
    private String patchServerUrl;
    private Integer maxGameInstances;
}
