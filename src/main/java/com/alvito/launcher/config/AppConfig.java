/*
 * Holds the launcher's persisted settings as a JSON-mapped bean. Lombok's @Data generates the
 * accessors that Jackson and callers use. Each field starts with a default, so a key missing from
 * the file keeps that default.
 */
package com.alvito.launcher.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfig {
    @JsonProperty("gamePath")
    private String gamePath = "";
    @JsonProperty("gamePaths")
    private Map<String, String> gamePaths = new HashMap<>();
    @JsonProperty("selectedConfigId")
    private String selectedConfigId = "";
    @JsonProperty("language")
    private String language = "ru";
    @JsonProperty("tourLoginCompleted")
    private boolean tourLoginCompleted = false;
    @JsonProperty("tourMainCompleted")
    private boolean tourMainCompleted = false;
    @JsonProperty("lastSelectedAccount")
    private String lastSelectedAccount = "";
    @JsonProperty("lastSeenNewsDate")
    private String lastSeenNewsDate = "";
}
