package unnamed;

import com.ea.sdk.l;

final class TileMap extends l {
    TileMap(int width, int height) {
        super(width, height);
    }
}
