/*
 * Runs AccountService against the stub backend after signing in. It fetches the user's game
 * accounts, verifies a password through the API, and saves, replaces and clears a stored password.
 */
package com.alvito.launcher.service.auth;

import com.alvito.launcher.TestEnv;
import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.model.Account;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Game accounts: from the API, verified against it, and saved passwords in the encrypted file. */
class AccountServiceTest {

    private final AccountService accounts = new AccountService();

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    void fetchesVerifiesAndStoresGameAccounts() throws Exception {
        TestEnv.login("player@example.com");
        List<Account> fetched = accounts.fetchAccountsFromApi();
        assertEquals(List.of("hero1", "hero2"), fetched.stream().map(Account::getLogin).collect(Collectors.toList()));
        // Accounts returned by the fetch are flagged as coming from the API.
        assertTrue(fetched.get(0).isFromApi());

        assertTrue(accounts.verifyPassword("hero1", "pass1"));
        assertFalse(accounts.verifyPassword("hero1", "pass2"));

        accounts.savePassword("hero1", "pass1");
        // Saving again for the same login replaces the password instead of adding a second entry,
        // as the count below shows.
        accounts.savePassword("hero1", "pass1-new");
        assertEquals("pass1-new", accounts.getSavedPassword("hero1"));
        assertEquals(1, accounts.loadAccounts().stream().filter(a -> a.getLogin().equals("hero1")).count());
        // The accounts file on disk must not contain the saved password in plain text.
        assertFalse(Files.readString(ConfigPaths.getAccountsFile()).contains("pass1-new"));

        accounts.clearPassword("hero1");
        assertNull(accounts.getSavedPassword("hero1"));
    }
}
