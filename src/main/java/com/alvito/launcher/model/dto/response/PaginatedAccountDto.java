/*
 * One page of accounts, holding the entries and the total count across all pages; other page
 * fields are ignored.
 */
package com.alvito.launcher.model.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaginatedAccountDto {
    private List<AccountDto> content;
    private long totalElements;
}
