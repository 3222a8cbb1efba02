package com.alvito.launcher.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Confirm Dialog Controller: asks a yes/no question; the answer is read after the dialog closes.
 */
public class ConfirmDialogController {

    @FXML private VBox dialogRoot;
    @FXML private Label messageLabel;

    private boolean confirmed = false;

    /**
     * Sets the question; called before the dialog has a window.
     */
    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @FXML
    private void onOkClicked() {
        confirmed = true;
        closeDialog();
    }

    @FXML
    private void onCancelClicked() {
        confirmed = false;
        closeDialog();
    }

    private void closeDialog() {
        ((Stage) dialogRoot.getScene().getWindow()).close();
    }
}
