/*
 * One page of news headlines with its page number and page count; numbers left out of the JSON
 * read as 0.
 */
package com.alvito.launcher.model.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginatedNewsDto {
    private List<NewsItemDto> content;
    private int page;
    private int totalPages;
}
