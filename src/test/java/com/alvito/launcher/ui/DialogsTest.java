/*
 * Opens the add-account, password-prompt and confirm dialogs from their FXML files with the I18n
 * bundle, drives their fields and buttons, and checks the returned values and what AccountService
 * saved. Sign-in happens once before all tests, since the backend's account check answers 401
 * without a live access token. Buttons are found by their translated text, so the keys must
 * resolve in whatever language is active.
 */
package com.alvito.launcher.ui;

import com.alvito.launcher.App;
import com.alvito.launcher.TestEnv;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.model.Account;
import com.alvito.launcher.service.auth.AccountService;

import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.alvito.launcher.TestEnv.await;
import static com.alvito.launcher.TestEnv.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dialogs MainController opens, loaded from their FXML as showModal does. */
class DialogsTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
        TestEnv.login("player@example.com");
    }

    /** Loads and shows a dialog; returns its controller, with the root in {@code roots[0]}. */
    private static <C> C open(String fxml, Parent[] roots, Consumer<C> configure) throws Exception {
        // The root goes out through the array because a lambda cannot assign a local variable of
        // the caller.
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(App.class.getResource(fxml), I18n.getBundle());
            roots[0] = loader.load();
            C controller = loader.getController();
            // configure runs before show, so setters such as setLogin or setMessage take effect
            // before the dialog appears.
            configure.accept(controller);
            Stage stage = new Stage();
            stage.setScene(new Scene(roots[0]));
            stage.show();
            return controller;
        });
    }

    private static void enter(Parent root, String id, String text) throws Exception {
        // A missing id gives null from lookup and then a NullPointerException, and a control of
        // another type gives ClassCastException; either fails the test.
        fx(() -> {
            ((TextField) root.lookup("#" + id)).setText(text);
            return null;
        });
    }

    private static void press(Parent root, String key) throws Exception {
        fx(() -> {
            // Every button whose text equals the translation of the key is fired, not only the
            // first one found.
            for (Node node : root.lookupAll(".button")) {
                if (I18n.get(key).equals(((Button) node).getText())) {
                    ((Button) node).fire();
                }
            }
            return null;
        });
    }

    private static boolean closed(Parent root) {
        // A scene whose window is gone also counts as closed.
        return root.getScene().getWindow() == null || !root.getScene().getWindow().isShowing();
    }

    @Test
    void addAccountVerifiesWithTheServerAndSaves() throws Exception {
        Parent[] root = new Parent[1];
        AddAccountDialogController dialog = open("/fxml/add_account_dialog.fxml", root, c -> { });
        enter(root[0], "loginField", "knight");
        enter(root[0], "passwordField", "wrong");
        // The server rejects the wrong password, and the dialog stays open showing the translated
        // error.
        press(root[0], "button.ok");
        await(() -> I18n.get("error.invalid_password").equals(((Label) root[0].lookup("#errorLabel")).getText()));

        // A double click on OK verifies and saves the account once.
        enter(root[0], "passwordField", "pass3");
        Button ok = (Button) root[0].lookup("#okButton");
        // Both fires run in one UI-thread step, so the second lands before the first verification
        // can answer.
        fx(() -> {
            ok.fire();
            ok.fire();
            return null;
        });
        await(() -> closed(root[0]));
        Thread.sleep(300); // time for a second verification, had one started, to save
        assertEquals(new Account("knight", "pass3"), dialog.getAddedAccount());
        assertEquals("pass3", new AccountService().getSavedPassword("knight"));
        // Exactly one saved entry for knight shows the second click did not save a duplicate.
        assertEquals(1, new AccountService().loadAccounts().stream().filter(a -> a.getLogin().equals("knight")).count());
        new AccountService().clearPassword("knight"); // the start test expects the player's own list
    }

    @Test
    void passwordPromptAndConfirmReturnTheAnswer() throws Exception {
        Parent[] root = new Parent[1];
        PasswordPromptController prompt = open("/fxml/password_prompt_dialog.fxml", root, c -> c.setLogin("hero1"));
        enter(root[0], "passwordField", "pass1");
        press(root[0], "button.ok");
        await(() -> closed(root[0]));
        // getPassword returns what was typed once OK has closed the prompt.
        assertEquals("pass1", prompt.getPassword());

        // The array is reused, so roots[0] now holds the confirm dialog.
        ConfirmDialogController confirm = open("/fxml/confirm_dialog.fxml", root, c -> c.setMessage("Sure?"));
        assertEquals("Sure?", ((Label) root[0].lookup("#messageLabel")).getText());
        press(root[0], "button.ok");
        // Checked without waiting, so OK must confirm and close within the fire call itself.
        assertTrue(confirm.isConfirmed() && closed(root[0]));
    }
}
