/*
 * Fixes a 240 by 320 screen and derives the map view, tile buffer, side panel and HUD positions
 * from it, so changing the two base sizes moves all the derived values.
 */
package unnamed;

/**
 * Screen and layout constants used across the game.
 *
 */
public interface Config {
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    public static final int MENU_TEXT_WIDTH = SCREEN_WIDTH - 6;
    public static final int viewWidth = SCREEN_WIDTH;
    /**
     * The map view is the screen minus a 31-pixel strip, which Building.draw adds back when
     * mapping to screen Y.
     */
    public static final int viewHeight = SCREEN_HEIGHT - 31;
    /**
     * Ceiling of the view over 18-pixel cells plus one spare: 240 gives 15 columns (270 px), 289
     * gives 18 rows (324 px).
     */
    public static final int BUFFER_COLUMNS = (viewWidth + 18 - 1) / 18 + 1;
    public static final int BUFFER_ROWS = (viewHeight + 18 - 1) / 18 + 1;
    public static final int BUFFER_WIDTH = BUFFER_COLUMNS * 18;
    public static final int BUFFER_HEIGHT = BUFFER_ROWS * 18;
    public static final int PANEL_CENTER_X = SCREEN_WIDTH - 15;
    public static final int PANEL_HEIGHT = SCREEN_HEIGHT - 31;
    public static final int labelMaxWidth = SCREEN_WIDTH - 30;
    public static final int BUTTON_X = PANEL_CENTER_X;
    public static final int ICON_X = SCREEN_WIDTH - 13;
    public static final int LABEL_X = SCREEN_WIDTH - 18;
    /**
     * Evaluates to 199 with the 240-pixel width.
     */
    public static final int PANEL_INNER_X = PANEL_CENTER_X - 14 - 12;
    public static final int CENTER_X = SCREEN_WIDTH >> 1;
    public static final int STATUS_Y = SCREEN_HEIGHT - 40;
    public static final int RIGHT_X = SCREEN_WIDTH;
    public static final int HUD_Y = SCREEN_HEIGHT - 25;
    public static final int CENTER_Y = (SCREEN_HEIGHT >> 1) - 20;

    static int screenWidth() {
        return SCREEN_WIDTH;
    }

    static int screenHeight() {
        return SCREEN_HEIGHT;
    }
}
