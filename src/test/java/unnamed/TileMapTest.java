/*
 * Checks that TileMap reads tile types from a small 3×3 map, and that ResourceLoader.readBytes
 * writes from a given offset.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import main.MidletRunner;

@RunWith(MidletRunner.class)
public class TileMapTest {

    @Test
    public void tileTypesOfALoadedMap() {
        // 3×3 tiles of 16 px: a wall in the top-left corner, a one-way floor beside it, the rest empty
        assertEquals(8 + 3 * 3 * 2 * 2, TileMap.loadMap("/maps/p1.DAT"));
        // Three tiles of 16 px give a width of 48.
        assertEquals(48, TileMap.getPixelWidth());
        assertEquals(3, TileMap.getTileType(0, 0));
        assertEquals(4, TileMap.getTileType(1, 0));
        assertEquals(0, TileMap.getTileType(1, 1));
        // Coordinates outside the map, such as column -1 or row 3, report type 3, the same type as
        // the wall.
        assertEquals(3, TileMap.getTileType(-1, 1));
        assertEquals(3, TileMap.getTileType(1, 3));
    }

    @Test
    public void readBytesFillsFromTheStartOffset() {
        byte[] buffer = new byte[4];
        // Reading 2 bytes into offset 2 returns the count read and leaves bytes 0 and 1 untouched.
        assertEquals(2, ResourceLoader.readBytes(new ByteArrayInputStream(new byte[] { 7, 8 }), buffer, 2, 2));
        assertArrayEquals(new byte[] { 0, 0, 7, 8 }, buffer);
    }
}
