package com.alvito.launcher.service.launcher;

import com.alvito.launcher.client.LauncherConfigClient;
import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.ConfigLoader;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.exception.SessionExpiredException;
import com.alvito.launcher.model.dto.response.LauncherConfigDto;
import com.alvito.launcher.service.auth.AuthService;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the launcher configs (projects) fetched from the API and the selected one.
 *
 * <p>Selecting a project sets the active patch server URL and game instance cap
 * in {@link LauncherConstants} and keeps a separate game folder per project.
 */
public class LauncherConfigService {

    private static final Logger log = LoggerFactory.getLogger(LauncherConfigService.class);

    private final LauncherConfigClient client = LauncherConfigClient.getInstance();
    private final AppConfig config;

    private List<LauncherConfigDto> configs = new ArrayList<>();
    private LauncherConfigDto selected;

    public LauncherConfigService(AppConfig config) {
        this.config = config;
    }

    public List<LauncherConfigDto> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    public LauncherConfigDto getSelected() {
        return selected;
    }

    /**
     * True when no patch server URL is active, so no update check is done.
     */
    public boolean isPatchingUnavailable() {
        return LauncherConstants.PATCH_SERVER_URL.isEmpty();
    }

    /**
     * The id a config is keyed by.
     *
     * @param dto the config to identify
     * @return its id rendered as a string
     */
    public static String idOf(LauncherConfigDto dto) {
        return String.valueOf(dto.getId());
    }

    /**
     * Fetches the remote config list synchronously.
     *
     * <p>Returns {@code null} when there is no access token or the API request
     * fails. An unauthorized response triggers one token refresh and retry; if
     * that does not succeed the session is reported as expired.
     *
     * @return the sanitized config list, or {@code null} when the fetch failed
     * @throws SessionExpiredException when the user has to log in again
     */
    public List<LauncherConfigDto> fetchConfigs() {
        AuthService authService = AuthService.getInstance();
        String accessToken = authService.getAccessToken();
        if (accessToken == null) {
            log.warn("No access token, cannot fetch launcher configs");
            return null;
        }

        try {
            return sanitize(client.getConfigs(accessToken));
        } catch (ApiException e) {
            // A failed refresh, or any failure on the retry, ends in SessionExpiredException. Only
            // a non-401 error on the first call returns null.
            if (e.isUnauthorized()) {
                if (authService.refreshToken()) {
                    try {
                        return sanitize(client.getConfigs(authService.getAccessToken()));
                    } catch (ApiException retryEx) {
                        log.error("Retry failed after token refresh", retryEx);
                    }
                }
                log.warn("Session expired, refresh failed");
                throw new SessionExpiredException();
            }
            log.error("Failed to fetch launcher configs", e);
            return null;
        }
    }

    /**
     * Applies the entry rules to a freshly fetched list: drop anything without
     * an id or a patch server URL, normalize the URL to end with {@code /}, and
     * replace a missing or non-positive instance cap with 2.
     *
     * @param fetched the configs as the API returned them
     * @return the entries that are safe to display and select
     */
    List<LauncherConfigDto> sanitize(List<LauncherConfigDto> fetched) {
        // The fetched DTOs are modified in place: the normalized URL and default cap are written
        // back onto the objects that are returned.
        List<LauncherConfigDto> usable = new ArrayList<>();
        for (LauncherConfigDto dto : fetched) {
            if (dto.getId() == null) {
                log.warn("Skipping launcher config without id: {}", dto.getName());
                continue;
            }
            if (dto.getPatchServerUrl() == null || dto.getPatchServerUrl().isBlank()) {
                log.warn("Skipping launcher config '{}' with blank patch server URL", dto.getName());
                continue;
            }
            dto.setPatchServerUrl(normalizeUrl(dto.getPatchServerUrl()));
            Integer cap = dto.getMaxGameInstances();
            if (cap == null || cap < 1) {
                log.warn("Launcher config '{}' has an unusable game instance cap ({}), using {}",
                        dto.getName(), cap, LauncherConstants.DEFAULT_MAX_GAME_INSTANCES);
                dto.setMaxGameInstances(LauncherConstants.DEFAULT_MAX_GAME_INSTANCES);
            }
            usable.add(dto);
        }
        return usable;
    }

    /**
     * The instance cap of a config, or 2 when the value is missing or below one.
     */
    static int capOf(LauncherConfigDto dto) {
        Integer cap = dto.getMaxGameInstances();
        // Uses the same default as sanitize, so an unsanitized DTO gets the same cap.
        return cap != null && cap >= 1 ? cap : LauncherConstants.DEFAULT_MAX_GAME_INSTANCES;
    }

    /**
     * Trims the URL and guarantees a trailing slash, because the patch
     * manifest is requested as {@code patchServerUrl + "manifest.xml"}.
     */
    static String normalizeUrl(String url) {
        String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed : trimmed + "/";
    }

    /**
     * Makes the fetched list the launcher's project set and selects one.
     *
     * <p>The previously selected project is preferred by id; if it is not in
     * the list the first entry is selected. A {@code null} or empty list routes
     * to {@link #useFallback()}.
     *
     * @param fetched the sanitized config list returned by {@link #fetchConfigs()}
     */
    public void applyConfigs(List<LauncherConfigDto> fetched) {
        if (fetched == null || fetched.isEmpty()) {
            useFallback();
            return;
        }

        // Copied so later changes to the caller's list don't alter the project set.
        configs = new ArrayList<>(fetched);

        // Matched against the persisted id, which still holds the last selection even after
        // useFallback has cleared selected.
        LauncherConfigDto target = findById(config.getSelectedConfigId());
        if (target == null) {
            log.info("Selected config '{}' is not available, falling back to '{}'",
                    config.getSelectedConfigId(), configs.get(0).getName());
            target = configs.get(0);
        }
        select(target);
    }

    /**
     * Clears the project list and selection, disables patching by blanking the
     * patch server URL, and resets the game instance cap to 2.
     */
    public void useFallback() {
        // Leaves the live and stored game folders untouched. With selected null, the next select
        // does not commit a folder and may adopt the current one.
        configs = new ArrayList<>();
        selected = null;
        LauncherConstants.PATCH_SERVER_URL = "";
        // There is no server to read a cap from; never leave the previous
        // project's value in effect.
        LauncherConstants.MAX_GAME_INSTANCES = LauncherConstants.DEFAULT_MAX_GAME_INSTANCES;
        // Logged as an error so that starting without an update check gets noticed.
        log.error("Launcher configs unavailable: the game will start WITHOUT an update check"
                + " (selected project '{}')", config.getSelectedConfigId());
    }

    /**
     * Selects one project.
     *
     * <p>When switching away from another project, its current game folder is
     * stored under its id first. The incoming project uses its own stored
     * folder; if it has none, the current folder is adopted only when no
     * project is active yet and the persisted selection is empty or this
     * project, otherwise it gets an empty folder.
     *
     * @param target the project to make active
     */
    public void select(LauncherConfigDto target) {
        String targetId = idOf(target);

        // This must run before the target's stored folder replaces the live one, or the outgoing
        // project's live folder would be lost.
        if (selected != null && !idOf(selected).equals(targetId)) {
            commitCurrentPath();
        }

        String path = config.getGamePaths().get(targetId);
        if (path == null) {
            // adoptableGamePath reads the persisted id, so this call must stay before
            // setSelectedConfigId.
            path = adoptableGamePath(targetId);
        }
        config.setSelectedConfigId(targetId);
        config.setGamePath(path);
        // Stores the resolved folder, even when it is "", so the target never counts as having no
        // entry again.
        config.getGamePaths().put(targetId, path);

        // PatchService reads this URL on every check, so switching projects retargets the update
        // check for the whole launcher.
        LauncherConstants.PATCH_SERVER_URL = target.getPatchServerUrl();
        LauncherConstants.MAX_GAME_INSTANCES = capOf(target);
        selected = target;

        ConfigLoader.save(config);
        log.info("Active project: {} ({}), up to {} client(s)",
                target.getName(), target.getPatchServerUrl(), target.getMaxGameInstances());
    }

    /**
     * The existing folder a project adopts when it has none of its own, or
     * {@code ""} to avoid handing it another project's folder.
     *
     * @param targetId the id of the project being activated
     * @return the current folder to adopt, or {@code ""} when a project is
     *         already active or the persisted selection names another project
     */
    private String adoptableGamePath(String targetId) {
        if (selected != null) {
            // The current folder belongs to the active project.
            return "";
        }
        // Example: after a restart with persisted id "7" and folder "D:/L2", selecting project 7
        // adopts "D:/L2", while project 9 starts with "".
        String persisted = config.getSelectedConfigId();
        boolean belongsToTarget = persisted.isEmpty() || persisted.equals(targetId);
        return belongsToTarget ? config.getGamePath() : "";
    }

    /** Stores the live path under the current project before leaving it. */
    private void commitCurrentPath() {
        if (selected == null) {
            return;
        }
        config.getGamePaths().put(idOf(selected), config.getGamePath());
    }

    /**
     * The folder a given project resolves to: the live one while it is
     * active, otherwise its own stored one.
     *
     * @param dto the project to resolve a folder for
     * @return the project's folder, or {@code ""} when it is not configured
     */
    public String pathOf(LauncherConfigDto dto) {
        // For the active project the live folder is authoritative. Its stored entry is refreshed
        // only on switching away or through setPathOf.
        String id = idOf(dto);
        if (selected != null && idOf(selected).equals(id)) {
            return config.getGamePath();
        }
        return config.getGamePaths().getOrDefault(id, "");
    }

    /**
     * Stores the folder a project uses and saves the config.
     *
     * @param dto  the project the folder belongs to
     * @param path the folder to store
     */
    public void setPathOf(LauncherConfigDto dto, String path) {
        String id = idOf(dto);
        config.getGamePaths().put(id, path);
        // Keeps the live folder in step so pathOf and the next patch check see the new folder at
        // once.
        if (selected != null && idOf(selected).equals(id)) {
            config.setGamePath(path);
        }
        ConfigLoader.save(config);
    }

    /**
     * True when a project other than {@code configId} already uses the folder
     * {@code candidatePath}. Folders are compared by {@link #canonicalPath(String)}.
     */
    public boolean isFolderTakenByAnother(String configId, String candidatePath) {
        // A blank folder never counts as taken, so several projects can remain unconfigured.
        if (candidatePath == null || candidatePath.isBlank()) {
            return false;
        }
        String candidate = canonicalPath(candidatePath);
        // The project's own entry is skipped, so saving its current folder again is not reported
        // as a clash.
        for (Map.Entry<String, String> entry : config.getGamePaths().entrySet()) {
            if (entry.getKey().equals(configId)) {
                continue;
            }
            String path = entry.getValue();
            if (path == null || path.isBlank()) {
                continue;
            }
            if (canonicalPath(path).equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The comparison key for a folder: the lower-cased real path on disk when
     * it resolves, otherwise the normalized text (lower-cased, forward slashes,
     * no trailing separator).
     */
    static String canonicalPath(String path) {
        String trimmed = path.trim();
        try {
            // toRealPath needs the folder to exist and resolves links. Lower-casing makes folders
            // that differ only in case compare equal.
            return Paths.get(trimmed).toRealPath().toString().toLowerCase();
        } catch (IOException | InvalidPathException e) {
            // Not resolvable on disk (missing folder or text that is not a
            // valid path): fall back to the normalized text.
            String normalized = trimmed.toLowerCase().replace('\\', '/');
            while (normalized.endsWith("/")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            return normalized;
        }
    }

    private LauncherConfigDto findById(String id) {
        // A null or empty id means nothing was selected before, so the caller takes the first
        // entry.
        if (id == null || id.isEmpty()) {
            return null;
        }
        // With duplicate ids the first occurrence wins.
        return configs.stream()
                .filter(c -> id.equals(idOf(c)))
                .findFirst()
                .orElse(null);
    }
}
