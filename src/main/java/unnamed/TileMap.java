package unnamed;

import com.ea.sdk.ImageBuffer;

final class TileMap extends ImageBuffer {
    TileMap(int width, int height) {
        super(width, height);
    }
}
