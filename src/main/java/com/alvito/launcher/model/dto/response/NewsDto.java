/*
 * One full news post with its content; a missing id reads as 0, because the field is a primitive
 * long.
 */
package com.alvito.launcher.model.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewsDto {
    private long id;
    private String title;
    private String content;
    private LocalDateTime createdAt;
}
