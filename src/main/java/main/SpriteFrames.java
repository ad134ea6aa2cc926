/*
 * Loads sprite animation data from a binary stream and draws composed frames from one shared
 * image. read fills the region, group and animation tables; bindImage then attaches the image
 * chosen by the stored index, and drawGroup needs that image and the region table before it can
 * draw. getFrameAt and getTicksAt look up an animation step as a group number and its tick count.
 * drawGroup paints each slot of a group as a clipped sub-rectangle, mirrored or rotated as the
 * slot and the flip flags require.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.GraphicsUtil;

public final class SpriteFrames {

    /**
     * Stays -1 until read stores an index, so bindImage must not run before read.
     */
    int imageIndex;
    Image image;
    /**
     * Four shorts per region, read by drawGroup as source x, source y, width and height.
     */
    private short[] regions;
    /**
     * Eight shorts per group, stored at group times eight.
     */
    short[] frameBoxes;
    /**
     * One array per group, four shorts per slot: region index, transform, x offset, y offset.
     */
    private short[][] groupRegions;
    /**
     * One array per animation, holding a frame and tick pair for each step.
     */
    private short[][] pairs;
    short[] pairCounts;
    /**
     * Four shorts per animation, stored at animation times four.
     */
    short[] motions;

    public SpriteFrames() {
        imageIndex = -1;
    }

    /**
     * Reads the tables in the exact order they are stored, so any change to the layout must keep
     * these reads in step. Each count is shifted to size its array, for example 3 regions give 12
     * shorts.
     */
    public final void read(DataInputStream stream, int imageIndex) throws IOException {
        this.imageIndex = imageIndex;

        // A non-zero value overrides the image index passed in
        short value;
        if ((value = stream.readShort()) != 0) {
            this.imageIndex = value;
        }

        regions = new short[stream.readShort() << 2];
        for (int i = 0; i < regions.length; i++) {
            regions[i] = stream.readShort();
        }

        short groupTotal = stream.readShort();
        frameBoxes = new short[groupTotal << 3];
        groupRegions = new short[groupTotal][];

        for (int i = 0; i < groupTotal; i++) {
            short slotCount = stream.readShort();
            groupRegions[i] = new short[slotCount << 2];
            for (int j = 0; j < groupRegions[i].length; j++) {
                groupRegions[i][j] = stream.readShort();
            }

            // The eight box values follow each group's slot data in the stream, not a separate
            // block.
            for (int j = 0; j < 8; j++) {
                frameBoxes[(i << 3) + j] = stream.readShort();
            }
        }

        short pairTotal = stream.readShort();
        pairCounts = new short[pairTotal];
        pairs = new short[pairTotal][];
        motions = new short[pairTotal << 2];

        for (int i = 0; i < pairTotal; i++) {
            short pairCount = stream.readShort();
            pairCounts[i] = pairCount;

            pairs[i] = new short[pairCount << 1];
            for (int j = 0; j < pairs[i].length; j++) {
                pairs[i][j] = stream.readShort();
            }

            // The four motion values follow each animation's pairs in the stream.
            for (int j = 0; j < 4; j++) {
                motions[(i << 2) + j] = stream.readShort();
            }
        }
    }

    public final void bindImage() {
        // Requires GameScreen.actorImages to be filled and the index to be in range.
        image = GameScreen.actorImages[imageIndex];
    }

    /**
     * Returns -1 for an unknown animation or step; otherwise the second value of the pair, so step
     * 2 reads pairs[anim][5].
     */
    public final int getTicksAt(int anim, int step) {
        if (anim < 0 || anim >= pairCounts.length) {
            return -1;
        }

        if (step < 0 || step >= pairCounts[anim]) {
            return -1;
        }

        return pairs[anim][(step << 1) + 1];
    }

    /**
     * Same checks as getTicksAt; step 2 reads the frame number from pairs[anim][4].
     */
    public final int getFrameAt(int anim, int step) {
        if (anim < 0 || anim >= pairCounts.length) {
            return -1;
        }

        if (step < 0 || step >= pairCounts[anim]) {
            return -1;
        }

        return pairs[anim][step << 1];
    }

    public final void drawGroup(int x, int y, boolean flipX, boolean flipY, int group) {
        short[] slots = groupRegions[group];
        int width = image.getWidth();
        int height = image.getHeight();

        // Each slot: region index, transform, x offset, y offset
        for (int k = 0; k < slots.length; k += 4) {
            // Region data is four shorts wide, so region 3 starts at regions[12].
            int regionBase = slots[k] << 2;
            int transform = slots[k + 1];
            int srcX = regions[regionBase];
            int srcY = regions[regionBase + 1];
            int w = regions[regionBase + 2];
            int h = regions[regionBase + 3];

            // Trims regions that run past the image edge; a region entirely outside the image ends
            // up with zero or negative size and is skipped.
            if (srcX + w > width) {
                w = width - srcX;
            }

            if (srcY + h > height) {
                h = height - srcY;
            }

            if (w <= 0 || h <= 0) {
                continue;
            }

            int drawX;
            // Flipping mirrors the offset around x and toggles bit 1; for x 50, offset 8 and width
            // 16, drawX becomes 42 and then 26 below, mirroring the unflipped span 58 to 74.
            if (flipX) {
                drawX = x - slots[k + 2];
                transform ^= 1;
            } else {
                drawX = x + slots[k + 2];
            }

            int drawY;
            if (flipY) {
                drawY = y - slots[k + 3];
                transform ^= 2;
            } else {
                drawY = y + slots[k + 3];
            }

            // Bit 4 swaps width and height (rotated region)
            int drawW;
            int drawH;
            // The draw position is shifted back so the rectangle still starts at its top-left
            // corner after mirroring, using the swapped size when bit 4 is set.
            if ((transform & 4) != 0) {
                if ((transform & 1) == 0) {
                    drawX -= h;
                }

                if ((transform & 2) != 0) {
                    drawY -= w;
                }

                drawW = h;
                drawH = w;
            } else {
                if ((transform & 1) != 0) {
                    drawX -= w;
                }

                if ((transform & 2) != 0) {
                    drawY -= h;
                }

                drawW = w;
                drawH = h;
            }

            // Map the source offset into the transformed image's coordinates
            switch (transform) {
                // For a mirrored image of width 100, a region at x 10 and width 20 starts at x 70.
                case 1:
                    srcX = width - srcX - w;
                    break;

                case 2:
                    srcY = height - srcY - h;
                    break;

                case 3:
                    srcX = width - srcX - w;
                    srcY = height - srcY - h;
                    break;

                case 4: {
                    int tmp = srcX;
                    srcX = height - srcY - h;
                    srcY = tmp;
                    break;
                }

                case 5: {
                    int tmp = srcX;
                    srcX = srcY;
                    srcY = tmp;
                    break;
                }

                case 6: {
                    int tmp = srcX;
                    srcX = height - srcY - h;
                    srcY = width - tmp - w;
                    break;
                }

                case 7: {
                    int tmp = srcX;
                    srcX = srcY;
                    srcY = width - tmp - w;
                    break;
                }

                // Values outside 1 to 7 are drawn untransformed.
                default:
                    transform = 0;
                    break;
            }

            // Skips slots wholly above row 0 or at or below row 320; a slot at drawY -10 with
            // height 30 is clipped to rows 0 to 20.
            if (drawY + drawH < 0 || drawY >= 320) {
                continue;
            }

            if (drawY < 0) {
                GraphicsUtil.setClip(GameState2.graphics, drawX, 0, drawW, drawH + drawY);
            } else if (drawY + drawH > 320) {
                GraphicsUtil.setClip(GameState2.graphics, drawX, drawY, drawW, 320 - drawY);
            } else {
                GraphicsUtil.setClip(GameState2.graphics, drawX, drawY, drawW, drawH);
            }

            if (transform == 0) {
                // Offsetting by the source corner puts the region at drawX and drawY, and the clip
                // hides the rest of the image.
                GraphicsUtil.drawImage(GameState2.graphics, image, drawX - srcX, drawY - srcY, 20);
            } else {
                GraphicsUtil.drawImage(GameState2.graphics, image, drawX - srcX, drawY - srcY, transform);
            }
        }
    }
}
