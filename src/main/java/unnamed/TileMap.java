/*
 * Draws a two-layer tile map from a byte array loaded from a resource. It draws either tile by
 * tile straight to the screen, or, when loaded is set, through a wrap-around off-screen image. The
 * expected order is initBuffer, then loadMap and loadImages, then drawMap once per frame with a
 * pixel camera position. In buffered mode drawMap keeps the tile bounds already painted, repaints
 * only the rows and columns the camera newly exposes, and copies the buffer to the 240x320 screen
 * in up to four pieces. The same mapData also answers blocking and tile-type queries.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏地图
 *
 */
public final class TileMap {

    /* 地图块属性位 */
    private static final int TILE_TYPE_MASK = 62;
    /**
     * The type field sits in bits 1 to 5 of a tile's first byte, so (flag & 62) >> 1 yields 0 to
     * 31.
     */
    private static final int TILE_TYPE_SHIFT = 1;
    private static Graphics bufferGraphics;
    /**
     * Slot 0 is the image for the first-half layer, slot 1 for the second-half layer, and slot 2 a
     * backdrop used only on the direct drawing path.
     */
    private static Image[] tileImages = new Image[3];
    /**
     * Two layers of two bytes per tile, row-major. The first byte holds flags: bit 0 is the ninth
     * index bit, bits 6 and 7 are mirror flags, and -1 marks an empty cell. The second byte holds
     * the low eight index bits.
     */
    private static byte[] mapData;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Byte distance from the first layer to the second, mapWidth * mapHeight * 2; a 20x15 map
     * gives 600.
     */
    private static int layerOffset;
    /**
     * Tile columns per tile image, used to turn a tile index into a source row and column.
     */
    private static int[] tilesPerRow = new int[2];
    private static Image bufferImage;
    static int bufferWidth;
    static int bufferHeight;
    /**
     * Tile bounds last painted into the buffer; drawMap compares them with the camera bounds to
     * find the new strips.
     */
    private static int cachedLeft;
    private static int cachedRight;
    private static int cachedTop;
    private static int cachedBottom;
    public static boolean released = false;
    /**
     * When true, the next buffered drawMap repaints the whole visible range; loadImages sets it.
     */
    public static boolean dirty = true;
    /**
     * Selects the buffered path in drawMap; loadImages sets it.
     */
    static boolean loaded;
    /* 图块位移 */
    private static int srcX;
    /**
     * srcX and srcY are fields so that flipTile can rewrite the source position that its caller
     * then draws from.
     */
    private static int srcY;

    public static void initBuffer() {
        tileWidth = 16;
        tileHeight = 16;
        // Rounds screen size plus two tiles down to a tile multiple: (240 + 32) & ~15 = 272 and
        // (320 + 32) & ~15 = 352. That gives 17 columns and 22 rows of 16-pixel tiles, enough for
        // the 17 columns and 21 rows drawMap treats as visible.
        bufferWidth = (240 + (tileWidth << 1)) & (~(tileWidth - 1));
        bufferHeight = (320 + (tileHeight << 1)) & (~(tileHeight - 1));
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * 加载地图背景和地图图块
     *
     */
    public static void loadImages(String upperTiles, String lowerTiles, String backdrop, boolean updateBackground) {
        loaded = true;
        dirty = true;

        if (upperTiles != null) {
            tileImages[0] = ResourceLoader.loadImage(upperTiles);
        }
        if (lowerTiles != null) {
            tileImages[1] = ResourceLoader.loadImage(lowerTiles);
        }
        if (backdrop != null) {
            tileImages[2] = ResourceLoader.loadImage(backdrop);
        }

        // Reads the widths of slots 0 and 1, so both need an image, either loaded in this call or
        // kept from an earlier one.
        tilesPerRow[0] = tileImages[0].getWidth() / tileWidth;
        tilesPerRow[1] = tileImages[1].getWidth() / tileWidth;

        released = false;
    }

    /**
     * While released is true, drawMap returns without drawing; loadImages clears it again.
     */
    public static void releaseImages() {
        released = true;
        tileImages[0] = null;
        tileImages[1] = null;
        tileImages[2] = null;
        System.gc();
    }

    /**
     * 加载地图数据文件
     *
     */
    public static int loadMap(String path) {
        int len = 0;
        try {
            // The header is four unsigned shorts: width and height in tiles, then tile width and
            // height, which replace the 16 set by initBuffer.
            InputStream inputstream = "a".getClass().getResourceAsStream(path);
            mapWidth = ResourceLoader.readUnsignedShort(inputstream);
            mapHeight = ResourceLoader.readUnsignedShort(inputstream);
            tileWidth = ResourceLoader.readUnsignedShort(inputstream);
            tileHeight = ResourceLoader.readUnsignedShort(inputstream);
            layerOffset = mapWidth * mapHeight * 2;
            // The array holds both layers, hence twice layerOffset.
            int mapDataLen = layerOffset << 1;
            mapData = new byte[mapDataLen];
            len = 8;
            // The result is the 8 header bytes plus the count readBytes reports; any exception
            // yields -1 instead.
            len += ResourceLoader.readBytes(inputstream, mapData, 0, mapDataLen);
            inputstream.close();
            return len;
        } catch (Exception exception) {
            System.out.println("Map_err");
        }
        return -1;
    }

    public static int getTileWidth() {
        return tileWidth;
    }

    public static int getTileHeight() {
        return tileHeight;
    }

    public static int getPixelWidth() {
        return mapWidth * tileWidth;
    }

    public static int getPixelHeight() {
        return mapHeight * tileHeight;
    }

    public static void drawMap(int cameraX, int cameraY, Graphics g) {
        // When loaded is false, clears the screen, draws the backdrop, then paints every tile in
        // range with a one-tile clip.
        if (!loaded) {
            int cameraTileY = cameraY / tileHeight;
            int cameraTileX = cameraX / tileWidth;
            if (released) {
                return;
            }
            GraphicsUtil.fillScreen(g, 0);
            int tileViewW = 240 / tileWidth;
            int tileViewH = 320 / tileHeight;
            int mapStartX = cameraTileX;
            int mapEndX = cameraTileX + tileViewW;
            int mapStartY = cameraTileY;
            int mapEndY = cameraTileY + tileViewH;
            if (tileImages[2] != null) {
                GraphicsUtil.drawImage(g, tileImages[2], 0, 0, 20);
            }
            for (int tileY = mapStartY; tileY <= mapEndY; tileY++) {
                for (int tileX = mapStartX; tileX <= mapEndX; tileX++) {
                    int offset = tileOffset(tileX, tileY);
                    if (offset != -1) {
                        // The whole tile image is drawn shifted by the source position, so only
                        // the wanted tile falls inside the clip.
                        int drawScreenX = tileX * tileWidth - cameraX;
                        int drawScreenY = tileY * tileHeight - cameraY;
                        GraphicsUtil.setClip(g, drawScreenX, drawScreenY, tileWidth, tileHeight);
                        // Layer 0 reads the second half (offset + layerOffset) with slot 1, and
                        // layer 1 reads the first half with slot 0, so the first half is painted
                        // on top.
                        for (byte layer = 0; layer <= 1; layer++) {
                            int layerOffset = 0;
                            if (layer < 1) {
                                layerOffset = TileMap.layerOffset;
                            }
                            if (mapData[offset + layerOffset] != -1) {
                                int tilesPerRow = TileMap.tilesPerRow[1];
                                if (layer == 1) {
                                    tilesPerRow = TileMap.tilesPerRow[0];
                                }
                                int flagByte = mapData[offset + layerOffset];
                                // The index has 9 bits. Flag 0x01 with next byte 0x05 gives 256 +
                                // 5 = 261; with 8 tiles per row that makes srcY = 32 * 16 = 512
                                // and srcX = 5 * 16 = 80.
                                int index = (mapData[offset + layerOffset + 1] & 255) + ((flagByte & 1) << 8);
                                srcY = (index / tilesPerRow) * tileHeight;
                                srcX = (index % tilesPerRow) * tileWidth;
                                if (layer > 0) {
                                    if ((flagByte & 192) == 0) {
                                        GraphicsUtil.drawImage(g, tileImages[0], drawScreenX - srcX, drawScreenY - srcY, 0);
                                    } else {
                                        // flipTile has to run before the draw because it rewrites
                                        // srcX and srcY to the mirrored position.
                                        int flip = flipTile(flagByte, tileImages[0].getWidth(), tileImages[0].getHeight());
                                        GraphicsUtil.drawImage(g, tileImages[0], (drawScreenX - srcX), (drawScreenY - srcY), flip);
                                    }
                                } else if ((flagByte & 192) == 0) {
                                    GraphicsUtil.drawImage(g, tileImages[1], drawScreenX - srcX, drawScreenY - srcY, 0);
                                } else {
                                    int flip = flipTile(flagByte, tileImages[1].getWidth(), tileImages[1].getHeight());
                                    GraphicsUtil.drawImage(g, tileImages[1], (drawScreenX - srcX), (drawScreenY - srcY), flip);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        if (released) {
            return;
        }
        int newLeft = cameraX / tileWidth;
        // With 16-pixel tiles, right is left + 16 and bottom is top + 21, so 17 columns and 21
        // rows count as visible.
        int newRight = (240 / tileWidth) + newLeft + 1;
        int newTop = cameraY / tileHeight;
        int newBottom = (320 / tileHeight) + newTop + 1;
        if (dirty) {
            dirty = false;
            drawTiles(newLeft, newTop, newRight, newBottom);
            cachedLeft = newLeft;
            cachedRight = newRight;
            cachedTop = newTop;
            cachedBottom = newBottom;
        }
        // If the camera moved right, only columns past cachedRight are painted; if it moved left,
        // only columns before cachedLeft. The vertical pass below spans the updated column range.
        if (cachedLeft != newLeft) {
            if (cachedLeft < newLeft) {
                drawTiles(cachedRight + 1, newTop, newRight, newBottom);
            } else {
                drawTiles(newLeft, newTop, cachedLeft - 1, newBottom);
            }
            cachedLeft = newLeft;
            cachedRight = newRight;
        }
        if (cachedTop != newTop) {
            if (cachedTop < newTop) {
                drawTiles(newLeft, cachedBottom + 1, newRight, newBottom);
            } else {
                drawTiles(newLeft, newTop, newRight, cachedTop - 1);
            }
            cachedTop = newTop;
            cachedBottom = newBottom;
        }
        // Buffer positions are camera positions modulo buffer size; an end below its start means
        // the view wraps on that axis.
        int bufferY = cameraY % bufferHeight;
        int bufferEndY = (cameraY + 320) % bufferHeight;
        int bufferX = cameraX % bufferWidth;
        int bufferEndX = (cameraX + 240) % bufferWidth;
        if (bufferEndX > bufferX) {
            if (bufferEndY > bufferY) {
                drawBufferRegion(g, bufferX, bufferY, 240, 320, 0, 0);
                return;
            }
            drawBufferRegion(g, bufferX, bufferY, 240, 320 - bufferEndY, 0, 0);
            drawBufferRegion(g, bufferX, 0, 240, bufferEndY, 0, 320 - bufferEndY);
            return;
        } else if (bufferEndY > bufferY) {
            drawBufferRegion(g, bufferX, bufferY, 240 - bufferEndX, 320, 0, 0);
            drawBufferRegion(g, 0, bufferY, bufferEndX, 320, 240 - bufferEndX, 0);
            return;
        } else {
            drawBufferRegion(g, bufferX, bufferY, 240 - bufferEndX, 320 - bufferEndY, 0, 0);
            drawBufferRegion(g, bufferX, 0, 240 - bufferEndX, bufferEndY, 0, 320 - bufferEndY);
            drawBufferRegion(g, 0, bufferY, bufferEndX, 320 - bufferEndY, 240 - bufferEndX, 0);
            drawBufferRegion(g, 0, 0, bufferEndX, bufferEndY, 240 - bufferEndX, 320 - bufferEndY);
            return;
        }
    }

    private static void drawBufferRegion(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        // Clips to the destination rectangle, then draws the whole buffer shifted so that buffer
        // point (x, y) lands on (dx, dy).
        GraphicsUtil.setClip(g, dx, dy, w, h);
        GraphicsUtil.drawImage(g, bufferImage, dx - x, dy - y, 20);
    }

    /**
     * 把指定范围的图块画到环形缓冲图上
     *
     */
    private static void drawTiles(int left, int top, int right, int bottom) {
        // The starting buffer position is the tile's map pixel position modulo buffer size; later
        // steps wrap by subtracting the buffer size.
        int y = (top * tileHeight) % bufferHeight;
        for (int tileY = top; tileY <= bottom; tileY++) {
            int x = (tileWidth * left) % bufferWidth;
            for (int tileX = left; tileX <= right; tileX++) {
                int offset = tileOffset(tileX, tileY);
                // The clip is set for out-of-map tiles too, but nothing is drawn for them, so that
                // buffer cell keeps its earlier pixels.
                GraphicsUtil.setClip(bufferGraphics, x, y, tileWidth, tileHeight);
                if (offset != -1) {
                    for (byte layer = 0; layer <= 1; layer++) {
                        int layerOffset = 0;
                        if (layer < 1) {
                            layerOffset = TileMap.layerOffset;
                        }
                        int flagByte = mapData[offset + layerOffset];
                        if (flagByte != -1) {
                            int tilesPerRow = TileMap.tilesPerRow[1];
                            if (layer == 1) {
                                tilesPerRow = TileMap.tilesPerRow[0];
                            }
                            int index = (mapData[offset + layerOffset + 1] & 255) + ((flagByte & 1) << 8);
                            srcY = (index / tilesPerRow) * tileHeight;
                            srcX = (index % tilesPerRow) * tileWidth;
                            if (layer > 0) {
                                if ((flagByte & 192) == 0) {
                                    GraphicsUtil.drawImage(bufferGraphics, tileImages[0], x - srcX, y - srcY, 0);
                                } else {
                                    int flip = flipTile(flagByte, tileImages[0].getWidth(), tileImages[0].getHeight());
                                    GraphicsUtil.drawImage(bufferGraphics, tileImages[0], x - srcX, y - srcY, flip);
                                }
                            } else if ((flagByte & 192) == 0) {
                                GraphicsUtil.drawImage(bufferGraphics, tileImages[1], x - srcX, y - srcY, 0);
                            } else {
                                int flip = flipTile(flagByte, tileImages[1].getWidth(), tileImages[1].getHeight());
                                GraphicsUtil.drawImage(bufferGraphics, tileImages[1], x - srcX, y - srcY, flip);
                            }
                        }
                    }
                }
                x += tileWidth;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += tileHeight;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    private static int flipTile(int flags, int w, int h) {
        // Bit 64 mirrors the source column and returns 1, bit 128 mirrors the source row and
        // returns 2, and both together return 3. The result is passed as drawImage's last
        // argument.
        int flip = 0;
        if ((flags & 64) != 0) {
            if ((flags & 128) != 0) {
                flip = 3;
                // Mirrors the source inside the whole image: with a 128-pixel-wide image and srcX
                // = 32, srcX becomes 128 - 32 - 16 = 80.
                srcX = (w - srcX) - tileWidth;
                srcY = (h - srcY) - tileHeight;
            } else {
                flip = 1;
                srcX = (w - srcX) - tileWidth;
            }
        } else if ((flags & 128) != 0) {
            flip = 2;
            srcY = (h - srcY) - tileHeight;
        }
        return flip;
    }

    /**
     * 返回图块在mapData中的偏移，每个图块占2字节，超出地图范围返回-1。
     *
     */
    private static int tileOffset(int tileX, int tileY) {
        // The offset points into the first layer; adding layerOffset reaches the second. With
        // mapWidth 20, tile (3, 2) gives (40 + 3) * 2 = 86.
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return -1;
        }
        return (((tileY * mapWidth) + tileX) << 1);
    }

    public static boolean isBlocked(int tileX, int tileY) {
        if (tileOffset(tileX, tileY) < 0) {
            return false;
        }
        // Only bit 64 of the first-half flag byte is read; tiles outside the map are never
        // blocked.
        if ((mapData[tileOffset(tileX, tileY)] & 64) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tile的类型，超出地图范围返回3
     *
     */
    public static byte getTileType(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return 3;
        }
        // The raw type is remapped: 2 becomes 1, 1 becomes 3, and others pass through. For
        // example, flag 0x04 gives (4 & 62) >> 1 = 2 and returns 1.
        int type = ((mapData[((tileY * mapWidth) + tileX) << 1] & TILE_TYPE_MASK) >> TILE_TYPE_SHIFT);
        if (type == 2) {
            return 1;
        }
        if (type == 1) {
            return 3;
        }
        return (byte) type;
    }
}
