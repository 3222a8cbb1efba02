/*
 * Keeps saved account credentials in a single encrypted file and queries the account API with the
 * session's access token. Local edits are a full read-modify-write: savePassword and clearPassword
 * load every entry, change the list and rewrite the whole file through saveAccounts. Both API
 * calls follow the same pattern. On a 401 they refresh the token once and retry. They throw
 * SessionExpiredException if the refresh or the retry fails.
 */
package com.alvito.launcher.service.auth;

import com.alvito.launcher.client.AccountClient;
import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.exception.SessionExpiredException;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.model.Account;
import com.alvito.launcher.model.dto.response.AccountDto;
import com.alvito.launcher.model.dto.response.PaginatedAccountDto;
import com.alvito.launcher.util.CryptoUtil;
import com.alvito.launcher.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing saved accounts (passwords).
 * Passwords are encrypted before storage.
 */
public class AccountService {
    private static final Logger log = LoggerFactory.getLogger(AccountService.class);

    private final AccountClient accountClient;

    public AccountService() {
        this.accountClient = AccountClient.getInstance();
    }

    /**
     * Load saved accounts (with passwords) from encrypted file.
     */
    public List<Account> loadAccounts() {
        Path file = ConfigPaths.getAccountsFile();

        // A missing file means nothing is saved yet, so an empty list is returned rather than an
        // error.
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }

        try {
            // Read encrypted data and decrypt
            String encrypted = Files.readString(file);
            String json = CryptoUtil.decrypt(encrypted);

            // A null from decrypt is treated as no accounts, so a later savePassword or
            // clearPassword rewrites the file holding only that change.
            if (json == null) {
                log.warn("Failed to decrypt accounts file");
                return new ArrayList<>();
            }

            Account[] accounts = JsonUtil.fromJson(json, Account[].class);
            log.info("Loaded {} accounts", accounts.length);
            // Copied into an ArrayList because Arrays.asList is fixed-size and savePassword
            // appends to the returned list.
            return new ArrayList<>(Arrays.asList(accounts));
        } catch (IOException e) {
            log.error("Failed to load accounts", e);
            return new ArrayList<>();
        }
    }

    /**
     * Save accounts (with passwords) to encrypted file.
     */
    public void saveAccounts(Collection<Account> accounts) {
        try {
            Path file = ConfigPaths.getAccountsFile();
            // Creates the parent directory on first save so writeString does not fail.
            Files.createDirectories(file.getParent());

            String json = JsonUtil.toJson(accounts);
            String encrypted = CryptoUtil.encrypt(json);

            // Nothing is written on encryption failure, so the previous file stays as it was.
            if (encrypted == null) {
                log.error("Failed to encrypt accounts");
                return;
            }

            Files.writeString(file, encrypted);
            log.info("Saved {} accounts (encrypted)", accounts.size());
        } catch (IOException e) {
            log.error("Failed to save accounts", e);
        }
    }

    /**
     * Save password for an account.
     */
    public void savePassword(String login, String password) {
        List<Account> accounts = loadAccounts();
        boolean found = false;

        // Login match is exact and case-sensitive; only the first match is updated, and an unknown
        // login is appended as a new entry.
        for (Account a : accounts) {
            if (a.getLogin().equals(login)) {
                a.setPassword(password);
                found = true;
                break;
            }
        }

        if (!found) {
            accounts.add(new Account(login, password));
        }

        saveAccounts(accounts);
        log.info("Password saved for account: {}", login);
    }

    /**
     * Clear password for an account by removing its saved entry.
     */
    public void clearPassword(String login) {
        List<Account> accounts = loadAccounts();
        // Removes every entry with that login, and rewrites the file even when none matched.
        accounts.removeIf(a -> a.getLogin().equals(login));
        saveAccounts(accounts);
        log.info("Password cleared for account: {}", login);
    }

    /**
     * Get saved password for an account.
     */
    public String getSavedPassword(String login) {
        // Each lookup rereads and decrypts the file; null means no entry matched.
        List<Account> accounts = loadAccounts();
        for (Account a : accounts) {
            if (a.getLogin().equals(login)) {
                return a.getPassword();
            }
        }
        return null;
    }

    // ===== API methods =====

    public List<Account> fetchAccountsFromApi() {
        // Without a token nothing is requested and an empty list is returned, unlike the
        // SessionExpiredException thrown when a refresh fails.
        AuthService authService = AuthService.getInstance();
        String accessToken = authService.getAccessToken();

        if (accessToken == null) {
            log.warn("No access token, cannot fetch accounts from API");
            return new ArrayList<>();
        }

        try {
            // Fetches one page only, index 0 with size 100; no further pages are requested.
            PaginatedAccountDto response = accountClient.getAccounts(accessToken, 0, 100);
            return parseAccountResponse(response);

        } catch (ApiException e) {
            if (e.isUnauthorized()) {
                // Refreshes once and retries with the new token; if the refresh or the retry
                // fails, control reaches the SessionExpiredException below.
                if (authService.refreshToken()) {
                    try {
                        PaginatedAccountDto response = accountClient.getAccounts(
                                authService.getAccessToken(), 0, 100);
                        return parseAccountResponse(response);
                    } catch (ApiException retryEx) {
                        log.error("Retry failed after token refresh", retryEx);
                    }
                }
                log.warn("Session expired, refresh failed");
                throw new SessionExpiredException();
            }

            // A 403 forces a logout with a localized message and returns an empty list instead of
            // throwing.
            if (e.isForbidden()) {
                log.warn("Account not verified (403)");
                authService.forceLogout(I18n.get("error.account_not_verified"));
                return new ArrayList<>();
            }

            // Any other API error yields an empty list, which callers cannot tell apart from
            // having no accounts.
            log.error("Failed to fetch accounts from API", e);
            return new ArrayList<>();
        }
    }

    /**
     * Maps the page to Account entries with an empty password and the third argument true,
     * skipping null or empty logins; null content gives an empty list.
     */
    private List<Account> parseAccountResponse(PaginatedAccountDto response) {
        List<Account> accounts = new ArrayList<>();

        if (response.getContent() != null) {
            for (AccountDto dto : response.getContent()) {
                if (dto.getLogin() != null && !dto.getLogin().isEmpty()) {
                    accounts.add(new Account(dto.getLogin(), "", true));
                }
            }
        }

        log.info("Fetched {} accounts from API (total: {})",
                accounts.size(), response.getTotalElements());
        return accounts;
    }

    /**
     * Verify game account credentials via API.
     *
     * @param login    game account login
     * @param password game account password
     * @return true if credentials are valid
     * @throws ApiException for other API errors
     * @throws SessionExpiredException if session expired
     */
    public boolean verifyPassword(String login, String password) throws ApiException {
        AuthService authService = AuthService.getInstance();
        String accessToken = authService.getAccessToken();

        // A missing token returns false, the same result as rejected credentials.
        if (accessToken == null) {
            log.warn("No access token, cannot verify credentials");
            return false;
        }

        try {
            return accountClient.verifyCredentials(accessToken, login, password);
        } catch (ApiException e) {
            // Same refresh-and-retry as fetchAccountsFromApi, but every other error, 403 included,
            // is rethrown rather than swallowed.
            if (e.isUnauthorized()) {
                if (authService.refreshToken()) {
                    try {
                        return accountClient.verifyCredentials(authService.getAccessToken(), login, password);
                    } catch (ApiException retryEx) {
                        log.error("Retry failed after token refresh", retryEx);
                    }
                }
                log.warn("Session expired, refresh failed");
                throw new SessionExpiredException();
            }

            log.error("Credentials verification failed", e);
            throw e; // Re-throw to be handled by caller
        }
    }
}
