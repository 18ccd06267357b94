/*
 * Portal subclass built with a width and height; it adds nothing.
 */
package unnamed;

import com.ea.sdk.Portal;

final class MoreGamesPortal extends Portal {
    MoreGamesPortal(int width, int height) {
        super(width, height);
    }
}
