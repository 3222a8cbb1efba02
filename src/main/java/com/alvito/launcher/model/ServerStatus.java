/*
 * Server status read from JSON by Jackson, with unknown fields ignored and each field bound to its
 * same-named key.
 */
package com.alvito.launcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerStatus {
    @JsonProperty("online")
    private boolean online;

    @JsonProperty("onlineCount")
    private int onlineCount;

    @JsonProperty("maxOnline")
    private int maxOnline;

    @JsonProperty("serverName")
    private String serverName;

    /**
     * This two-argument form leaves maxOnline at 0 and serverName null.
     */
    public ServerStatus(boolean online, int onlineCount) {
        this.online = online;
        this.onlineCount = onlineCount;
    }
}
