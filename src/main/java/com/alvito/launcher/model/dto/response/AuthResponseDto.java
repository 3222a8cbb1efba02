/*
 * Jackson target for sign-in answers: the token pair, email and username; any field that is absent
 * stays null.
 */
package com.alvito.launcher.model.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponseDto {
    private String accessToken;
    private String refreshToken;
    private String email;
    private String username;
}
