/*
 * Runs a step-by-step highlight tour over a StackPane. start adds a click-absorbing overlay pane
 * and resize listeners to the parent, then defers the first showStep by two runLater hops. Each
 * showStep rebuilds the overlay from scratch: a dark layer with a rounded hole around the target,
 * an outline, and a tooltip whose Next and Skip buttons call nextStep and finish. currentStep is
 * the shared cursor: nextStep advances it, resize callbacks re-show it, and finish sets it to
 * steps.size() before removing the overlay and listeners and calling onComplete. A step's
 * beforeShow runs before its target is measured, and its afterHide runs when the step is left.
 */
package com.alvito.launcher.ui;

import com.alvito.launcher.i18n.I18n;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class GuidedTour {

    public enum Position {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * Null callbacks are skipped and a null extraPadding counts as Insets.EMPTY; the target must
     * be in the parent's scene because the two scene bounds are subtracted.
     */
    public record TourStep(
            Node target,
            String textKey,
            Position position,
            Runnable beforeShow,
            Runnable afterHide,
            Insets extraPadding
    ) {
        public TourStep(Node target, String textKey, Position position) {
            this(target, textKey, position, null, null, null);
        }
        public TourStep(Node target, String textKey, Position position,
                        Runnable beforeShow, Runnable afterHide) {
            this(target, textKey, position, beforeShow, afterHide, null);
        }
    }

    private final StackPane parent;
    private final List<TourStep> steps;
    /**
     * Equals steps.size() once the tour has ended, and refreshCurrentStep treats that as the
     * finished marker.
     */
    private int currentStep = 0;
    private final Pane overlayPane = new Pane();
    private Shape dimShape;
    private VBox tooltip;
    private Runnable onComplete;
    /**
     * A single instance is kept so finish can remove the same listener from both properties.
     */
    private final ChangeListener<Number> resizeListener = (obs, o, n) -> refreshCurrentStep();

    public GuidedTour(StackPane parent, List<TourStep> steps) {
        this.parent = parent;
        this.steps = steps;
    }

    public void setOnComplete(Runnable onComplete) {
        this.onComplete = onComplete;
    }

    public void start() {
        // With no steps, no overlay is added and onComplete still runs.
        if (steps == null || steps.isEmpty()) {
            if (onComplete != null) onComplete.run();
            return;
        }

        // Blocca i click sotto il tour (ma lascia passare i bottoni Next/Skip)
        overlayPane.setPickOnBounds(true);
        overlayPane.setMouseTransparent(false);
        overlayPane.getStyleClass().add("tour-overlay-pane");
        // Consuma i click sullo sfondo (non sui bottoni) per evitare click-through
        overlayPane.setOnMouseClicked(e -> e.consume());
        overlayPane.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> e.consume());
        overlayPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> e.consume());

        // Added last, so it sits above the existing children, and the StackPane stretches it over
        // its whole area.
        parent.getChildren().add(overlayPane);

        // Ascolta resize del parent per riposizionare
        parent.widthProperty().addListener(resizeListener);
        parent.heightProperty().addListener(resizeListener);

        currentStep = 0;
        // Attendi layout successivo per ottenere bounds corretti
        Platform.runLater(() -> Platform.runLater(() -> showStep(currentStep)));
    }

    /**
     * On the last step the index reaches steps.size(), so finish skips its own afterHide call and
     * that callback runs only once.
     */
    private void nextStep() {
        TourStep prev = steps.get(currentStep);
        if (prev.afterHide() != null) {
            prev.afterHide().run();
        }

        currentStep++;
        if (currentStep >= steps.size()) {
            finish();
        } else {
            showStep(currentStep);
        }
    }

    /**
     * Reached from Skip at any step or from nextStep past the end; only the Skip path still has a
     * valid index, so only then is the visible step's afterHide run here.
     */
    private void finish() {
        // Esegui afterHide dell'ultimo step
        if (currentStep < steps.size()) {
            TourStep last = steps.get(currentStep);
            if (last.afterHide() != null) {
                last.afterHide().run();
            }
        }
        // Segna il tour come concluso, così i resize successivi non lo riaprono
        currentStep = steps.size();

        parent.getChildren().remove(overlayPane);
        parent.widthProperty().removeListener(resizeListener);
        parent.heightProperty().removeListener(resizeListener);

        if (onComplete != null) {
            onComplete.run();
        }
    }

    private void refreshCurrentStep() {
        // finish removes the resize listeners and moves currentStep past the last step.
        if (currentStep < steps.size()) {
            // The lambda reads currentStep when it runs, not when it is queued, so it shows
            // whichever step is current at that moment.
            Platform.runLater(() -> showStep(currentStep));
        }
    }

    private void showStep(int index) {
        // Clearing first makes each call replace the previous shapes and tooltip. If the early
        // return below fires, the pane stays empty but still blocks clicks until a resize redraws
        // it.
        overlayPane.getChildren().clear();
        TourStep step = steps.get(index);

        // Esegui beforeShow
        if (step.beforeShow() != null) {
            step.beforeShow().run();
            // Forza layout dopo beforeShow
            parent.applyCss();
            parent.layout();
        }

        Node target = step.target();

        // Usa le dimensioni del parent come overlay
        double parentW = parent.getWidth();
        double parentH = parent.getHeight();
        // The size is zero before the first layout pass, which is why start defers the first call.
        if (parentW <= 0 || parentH <= 0) return;

        // Calcola bounds del target rispetto al parent StackPane
        Bounds targetBoundsInScene = target.localToScene(target.getBoundsInLocal());
        Bounds parentBoundsInScene = parent.localToScene(parent.getBoundsInLocal());

        // Converts the target's position into the parent's coordinates by subtracting the two
        // scene origins.
        double tx = targetBoundsInScene.getMinX() - parentBoundsInScene.getMinX();
        double ty = targetBoundsInScene.getMinY() - parentBoundsInScene.getMinY();
        double tw = targetBoundsInScene.getWidth();
        double th = targetBoundsInScene.getHeight();

        // Padding attorno all'elemento evidenziato
        double padding = 8;
        Insets extra = step.extraPadding() != null ? step.extraPadding() : Insets.EMPTY;
        double margin = 3;
        // For example, tx=100 and tw=50 with no extra padding give hx=92, hx2=158 and hw=66. With
        // tx=2, hx=max(3, -6)=3, so the hole stays 3px inside the parent.
        double hx = Math.max(margin, tx - padding - extra.getLeft());
        double hy = Math.max(margin, ty - padding - extra.getTop());
        double hx2 = Math.min(parentW - margin, tx + tw + padding + extra.getRight());
        double hy2 = Math.min(parentH - margin, ty + th + padding + extra.getBottom());
        double hw = hx2 - hx;
        double hh = hy2 - hy;

        // Crea overlay scuro con hole (area trasparente sull'elemento)
        Rectangle fullRect = new Rectangle(0, 0, parentW, parentH);
        Rectangle highlightRect = new Rectangle(hx, hy, hw, hh);
        highlightRect.setArcWidth(12);
        highlightRect.setArcHeight(12);

        // The target shows through the hole but cannot be clicked, because the pick-on-bounds
        // overlay pane still takes clicks there.
        dimShape = Shape.subtract(fullRect, highlightRect);
        dimShape.setFill(Color.rgb(0, 0, 0, 0.75));
        dimShape.getStyleClass().add("tour-overlay");
        dimShape.setMouseTransparent(false);

        overlayPane.getChildren().add(dimShape);

        // Bordo luminoso attorno all'area evidenziata
        Rectangle glowRect = new Rectangle(hx, hy, hw, hh);
        glowRect.setArcWidth(12);
        glowRect.setArcHeight(12);
        glowRect.setFill(Color.TRANSPARENT);
        glowRect.setStroke(Color.rgb(192, 57, 43, 0.6));
        glowRect.setStrokeWidth(2);
        // Being mouse-transparent, clicks on the outline fall through to the overlay pane.
        glowRect.setMouseTransparent(true);

        overlayPane.getChildren().add(glowRect);

        // Crea tooltip
        tooltip = createTooltip(step, index);
        overlayPane.getChildren().add(tooltip);

        // Posiziona tooltip
        positionTooltip(tooltip, step.position(), hx, hy, hw, hh, parentW, parentH);
    }

    private VBox createTooltip(TourStep step, int index) {
        VBox box = new VBox(12);
        box.getStyleClass().add("tour-tooltip");
        box.setMaxWidth(280);
        box.setMinWidth(200);

        Label text = new Label(I18n.get(step.textKey()));
        text.getStyleClass().add("tour-tooltip-text");
        text.setWrapText(true);
        text.setMaxWidth(250);

        HBox bottomRow = new HBox(10);
        bottomRow.setAlignment(Pos.CENTER_LEFT);

        // For example, the second of five steps shows "2 / 5".
        Label stepIndicator = new Label((index + 1) + " / " + steps.size());
        stepIndicator.getStyleClass().add("tour-step-indicator");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button skipBtn = new Button(I18n.get("tour.skip"));
        skipBtn.getStyleClass().addAll("tour-btn", "tour-btn-skip");
        skipBtn.setOnAction(e -> finish());

        // Only the last step gets the finish label, and its nextStep call then ends the tour.
        Button nextBtn = new Button(index < steps.size() - 1 ? I18n.get("tour.next") : I18n.get("tour.finish"));
        nextBtn.getStyleClass().addAll("tour-btn", "tour-btn-next");
        nextBtn.setOnAction(e -> nextStep());

        bottomRow.getChildren().addAll(stepIndicator, spacer, skipBtn, nextBtn);
        box.getChildren().addAll(text, bottomRow);

        return box;
    }

    private void positionTooltip(VBox tooltip, Position pos,
                                  double tx, double ty, double tw, double th,
                                  double parentW, double parentH) {
        // Added to the gap, this puts the tooltip 24px beyond the hole's edge.
        double padding = 8;
        double gap = 16;

        // Forza calcolo dimensioni
        tooltip.applyCss();
        // Applies the stylesheet and lays out the tooltip, so the preferred size below includes
        // CSS padding and fonts.
        tooltip.layout();

        double tooltipW = tooltip.prefWidth(-1);
        // The height is asked for at the chosen width because the wrapped label's height depends
        // on it.
        double tooltipH = tooltip.prefHeight(tooltipW);

        double x, y;

        switch (pos) {
            case TOP -> {
                x = tx + tw / 2 - tooltipW / 2;
                y = ty - padding - gap - tooltipH;
            }
            case BOTTOM -> {
                x = tx + tw / 2 - tooltipW / 2;
                y = ty + th + padding + gap;
            }
            case LEFT -> {
                x = tx - padding - gap - tooltipW;
                y = ty + th / 2 - tooltipH / 2;
            }
            case RIGHT -> {
                x = tx + tw + padding + gap;
                y = ty + th / 2 - tooltipH / 2;
            }
            // Falls back to BOTTOM placement.
            default -> {
                x = tx + tw / 2 - tooltipW / 2;
                y = ty + th + padding + gap;
            }
        }

        // Clamp ai bordi del parent
        x = Math.max(12, Math.min(x, parentW - tooltipW - 12));
        y = Math.max(12, Math.min(y, parentH - tooltipH - 12));

        tooltip.setLayoutX(x);
        tooltip.setLayoutY(y);
    }
}
