package com.alvito.launcher.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A game account shown in the account selector. Accounts from the API carry fromApi; the ones the
 * user added by hand do not. The password is kept only in the encrypted accounts file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {
    private String login;
    private String password;
    private boolean fromApi;

    public Account(String login, String password) {
        this(login, password, false);
    }

    public boolean hasPassword() {
        return password != null && !password.isEmpty();
    }
}
