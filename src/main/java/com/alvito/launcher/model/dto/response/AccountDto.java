/*
 * Jackson target for one account entry, carrying only the login; other JSON fields are ignored.
 */
package com.alvito.launcher.model.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountDto {
    private String login;
}
