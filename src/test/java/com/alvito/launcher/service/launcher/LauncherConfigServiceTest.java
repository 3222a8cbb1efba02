/*
 * Checks project handling in LauncherConfigService against projects fetched from the stub backend.
 * It picks the saved project, or the first one when the saved id is unknown, and applies the
 * chosen project's patch URL and instance cap to the global constants. It keeps one game folder
 * per project and covers the state with no projects. sanitize is tested on its own with hand-built
 * entries.
 */
package com.alvito.launcher.service.launcher;

import com.alvito.launcher.App;
import com.alvito.launcher.TestEnv;
import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.model.dto.response.LauncherConfigDto;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Projects: fetched from the stand-in, selected, a game folder each, and the fallback. */
class LauncherConfigServiceTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    void selectsSavedOrFirstProjectAndKeepsAFolderPerProject() throws Exception {
        TestEnv.login("player@example.com");
        AppConfig config = App.getInstance().getAppConfig();
        // With the per-project folders cleared, the current game path is the only one known, so it
        // stays with the saved project 2.
        config.getGamePaths().clear();
        config.setSelectedConfigId("2");
        config.setGamePath("/games/a");

        LauncherConfigService service = new LauncherConfigService(config);
        List<LauncherConfigDto> fetched = service.fetchConfigs();
        service.applyConfigs(fetched);
        assertEquals(2L, service.getSelected().getId());
        // Applying the selected project sets the global patch URL and cap from its entry.
        assertEquals(TestEnv.stub.baseUrl() + "/patches/test/", LauncherConstants.PATCH_SERVER_URL);
        assertEquals(1, LauncherConstants.MAX_GAME_INSTANCES);
        assertEquals("/games/a", config.getGamePath());

        service.select(fetched.get(0));
        assertEquals(TestEnv.stub.baseUrl() + "/patches/classic/", LauncherConstants.PATCH_SERVER_URL);
        assertEquals(2, LauncherConstants.MAX_GAME_INSTANCES);
        // Project 1 has no folder yet, so the game path becomes empty.
        assertEquals("", config.getGamePath());
        service.setPathOf(fetched.get(0), "/games/b");
        // The comparison ignores a trailing slash: /games/a/ belongs to project 2, so it is taken
        // for project 1 but not for 2.
        assertTrue(service.isFolderTakenByAnother("1", "/games/a/"));
        assertFalse(service.isFolderTakenByAnother("2", "/games/a"));
        service.select(fetched.get(1));
        assertEquals("/games/a", config.getGamePath());

        // An unknown saved id falls back to the first project and its stored folder /games/b.
        config.setSelectedConfigId("9");
        LauncherConfigService restarted = new LauncherConfigService(config);
        restarted.applyConfigs(restarted.fetchConfigs());
        assertEquals(1L, restarted.getSelected().getId());
        assertEquals("/games/b", config.getGamePath());

        // Null configs mark patching as unavailable, and the cap then reads 2.
        restarted.applyConfigs(null);
        assertTrue(restarted.isPatchingUnavailable());
        assertEquals(2, LauncherConstants.MAX_GAME_INSTANCES);
    }

    @Test
    void sanitizeDropsUnusableEntriesAndNormalizes() {
        // Entries without an id or with a blank patch URL are dropped. The URL is trimmed and gets
        // a trailing slash, and a missing or zero cap becomes 2, while 3 is kept.
        List<LauncherConfigDto> usable = new LauncherConfigService(new AppConfig()).sanitize(List.of(
                dto(null, "http://p/", 2), dto(2L, " ", 2), dto(3L, " http://p/x ", null), dto(4L, "http://p/y/", 0),
                dto(5L, "http://p/z/", 3)));
        assertEquals(List.of(3L, 4L, 5L), usable.stream().map(LauncherConfigDto::getId).toList());
        assertEquals("http://p/x/", usable.get(0).getPatchServerUrl());
        assertEquals(List.of(2, 2, 3), usable.stream().map(LauncherConfigDto::getMaxGameInstances).toList());
    }

    private static LauncherConfigDto dto(Long id, String url, Integer cap) {
        LauncherConfigDto dto = new LauncherConfigDto();
        dto.setId(id);
        dto.setName("p" + id);
        dto.setPatchServerUrl(url);
        dto.setMaxGameInstances(cap);
        return dto;
    }
}
