/*
 * Lets an undecorated window be dragged from anywhere and resized from its edges and corners,
 * using mouse handlers on the scene root. A press chooses the mode: within RESIZE_MARGIN pixels of
 * an edge it starts a resize in that direction, elsewhere a drag that remembers where the cursor
 * sits inside the window. Drag events then apply the chosen mode, and release clears it. Mouse
 * moves only change the cursor shape. The state is kept in static fields, so it is shared by every
 * stage that install was called for.
 */
package com.alvito.launcher.ui;

import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Перетаскивание и изменение размера JavaFX-окна без стандартной рамки ОС.
 */
public final class StageManager {

    /** Толщина краевой зоны, за которую начинается resize. */
    private static final int RESIZE_MARGIN = 6;

    /**
     * Cursor position minus window top-left at press time. For example, a press at screen
     * (500,300) on a window at (400,200) gives (100,100), and dragging to (700,350) moves the
     * window to (600,250).
     */
    private static double dragOffsetX;
    private static double dragOffsetY;
    /**
     * A press sets exactly one of these two flags, and release clears both.
     */
    private static boolean dragging;
    private static boolean resizing;

    private enum ResizeDirection { NONE, N, S, E, W, NE, NW, SE, SW }

    private static ResizeDirection resizeDir = ResizeDirection.NONE;

    private StageManager() {}

    /**
     * Включает перетаскивание и изменение размера окна.
     *
     * @param stage окно, которое ведём
     * @param root  корневой узел сцены — на нём слушаем мышь, чтобы поймать
     *              и краевой resize, и обычный drag в любой точке окна
     */
    public static void install(Stage stage, Parent root) {
        // Each setOnMouse call replaces any handler already set on root for that event type.
        root.setOnMousePressed(e -> onMousePressed(stage, e));
        root.setOnMouseDragged(e -> onMouseDragged(stage, e));
        root.setOnMouseMoved(e -> onMouseMoved(stage, root, e));
        root.setOnMouseReleased(e -> onMouseReleased());
    }

    private static void onMousePressed(Stage stage, MouseEvent e) {
        ResizeDirection dir = detectEdge(stage, e);
        if (dir != ResizeDirection.NONE) {
            resizing = true;
            resizeDir = dir;
        } else {
            dragging = true;
            dragOffsetX = e.getScreenX() - stage.getX();
            dragOffsetY = e.getScreenY() - stage.getY();
        }
    }

    private static void onMouseDragged(Stage stage, MouseEvent e) {
        if (resizing) {
            resize(stage, e);
        } else if (dragging) {
            stage.setX(e.getScreenX() - dragOffsetX);
            stage.setY(e.getScreenY() - dragOffsetY);
        }
    }

    private static void onMouseMoved(Stage stage, Parent root, MouseEvent e) {
        ResizeDirection dir = detectEdge(stage, e);
        switch (dir) {
            // Opposite edges share one cursor shape because each shape shows a two-way arrow.
            case N, S -> root.setCursor(Cursor.N_RESIZE);
            case E, W -> root.setCursor(Cursor.E_RESIZE);
            case NE, SW -> root.setCursor(Cursor.NE_RESIZE);
            case NW, SE -> root.setCursor(Cursor.NW_RESIZE);
            default -> root.setCursor(Cursor.DEFAULT);
        }
    }

    private static void onMouseReleased() {
        dragging = false;
        resizing = false;
        resizeDir = ResizeDirection.NONE;
    }

    /** Определяет сторону/угол окна, над которой курсор, либо NONE. */
    private static ResizeDirection detectEdge(Stage stage, MouseEvent e) {
        double x = e.getScreenX() - stage.getX();
        double y = e.getScreenY() - stage.getY();
        double w = stage.getWidth();
        double h = stage.getHeight();

        // With width 800, any x above 794 counts as the right edge, and x below 6 counts as the
        // left edge.
        boolean top = y < RESIZE_MARGIN;
        boolean bottom = y > h - RESIZE_MARGIN;
        boolean left = x < RESIZE_MARGIN;
        boolean right = x > w - RESIZE_MARGIN;

        // Corners are tested first, so a point inside both an edge band and a side band gets the
        // diagonal direction.
        if (top && left) return ResizeDirection.NW;
        if (top && right) return ResizeDirection.NE;
        if (bottom && left) return ResizeDirection.SW;
        if (bottom && right) return ResizeDirection.SE;
        if (top) return ResizeDirection.N;
        if (bottom) return ResizeDirection.S;
        if (left) return ResizeDirection.W;
        if (right) return ResizeDirection.E;
        return ResizeDirection.NONE;
    }

    private static void resize(Stage stage, MouseEvent e) {
        double sx = e.getScreenX();
        double sy = e.getScreenY();
        double x = stage.getX();
        double y = stage.getY();
        double w = stage.getWidth();
        double h = stage.getHeight();
        double minW = stage.getMinWidth();
        double minH = stage.getMinHeight();

        switch (resizeDir) {
            case N -> {
                // The bottom edge stays in place. For example, top at 200, height 400 and cursor
                // at 150 give height 450 with the top moved to 150. Below the minimum, nothing
                // changes, so the edge stops instead of pushing the window.
                double newH = h + (y - sy);
                if (newH >= minH) {
                    stage.setY(sy);
                    stage.setHeight(newH);
                }
            }
            // Bottom and right edges keep the position and size the window from its top-left
            // corner to the cursor, clamped at the minimum.
            case S -> stage.setHeight(Math.max(minH, sy - y));
            case E -> stage.setWidth(Math.max(minW, sx - x));
            case W -> {
                double newW = w + (x - sx);
                if (newW >= minW) {
                    stage.setX(sx);
                    stage.setWidth(newW);
                }
            }
            // Corners apply the two one-axis rules independently, so one axis can stop at its
            // minimum while the other keeps following the cursor.
            case NW -> {
                double newW = w + (x - sx);
                if (newW >= minW) {
                    stage.setX(sx);
                    stage.setWidth(newW);
                }
                double newH = h + (y - sy);
                if (newH >= minH) {
                    stage.setY(sy);
                    stage.setHeight(newH);
                }
            }
            case NE -> {
                stage.setWidth(Math.max(minW, sx - x));
                double newH = h + (y - sy);
                if (newH >= minH) {
                    stage.setY(sy);
                    stage.setHeight(newH);
                }
            }
            case SW -> {
                double newW = w + (x - sx);
                if (newW >= minW) {
                    stage.setX(sx);
                    stage.setWidth(newW);
                }
                stage.setHeight(Math.max(minH, sy - y));
            }
            case SE -> {
                stage.setWidth(Math.max(minW, sx - x));
                stage.setHeight(Math.max(minH, sy - y));
            }
            // Reached only when resizeDir is NONE, which a press that starts a resize never leaves
            // it as.
            default -> { /* курсор не над краем — ничего не делаем */ }
        }
    }
}
