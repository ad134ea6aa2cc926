/*
 * Draws onto a fixed 240×320 MIDP screen: solid or translucent fills, vertical gradients, lines,
 * whole images with optional transforms, sub-regions of images and digit-strip numbers. Most
 * helpers reset the clip to the full screen first. drawRegion instead clips to the target box and
 * leaves that clip set, which is why drawNumber resets it at the end. The fade state set by
 * startFadeOut or startFadeIn advances only when isFading is called, once per frame. Translucent
 * fills share one row buffer that grows to the widest row drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图工具（240×320 屏幕）
 *
 */
public final class GraphicsUtil {

    /* 游戏变换码（位0 左右镜像，位1 上下翻转，位2 旋转90°）对应的 MIDP 变换 */
    private static final int[] TRANSFORMS = { 0, 2, 1, 3, 5, 4, 7, 6 };
    /* 半透明填充的行缓冲 */
    private static int[] rowBuffer = new int[240];
    /* 黑屏渐变：1 渐暗，-1 渐亮，0 无 */
    private static int fadeDirection;
    /**
     * Overlay alpha from 0 to 255, stepped by 51 per isFading call, so a fade lasts five frames.
     */
    private static int fadeAlpha;

    /**
     * 每帧开始
     */
    public static void beginFrame(Graphics g) {
        resetClip(g);
    }

    /**
     * 开始渐暗到黑屏
     */
    public static void startFadeOut() {
        fadeDirection = 1;
        fadeAlpha = 0;
    }

    /**
     * 开始从黑屏渐亮
     */
    public static void startFadeIn() {
        fadeDirection = -1;
        fadeAlpha = 255;
    }

    /**
     * 渐变中则画一帧黑色遮罩并返回 true
     */
    public static boolean isFading(Graphics g) {
        if (fadeDirection == 0) {
            return false;
        }
        // Fading out gives 51, 102, 153, 204, 255; at 255 the direction stops, but this frame
        // still draws and returns true. Fading in reaches 0, which returns false without drawing.
        fadeAlpha += fadeDirection * 51;
        if (fadeAlpha >= 255) {
            fadeAlpha = 255;
            fadeDirection = 0;
        } else if (fadeAlpha <= 0) {
            fadeDirection = 0;
            return false;
        }
        // At full alpha the colour 0 has alpha byte 0, which fillRect treats as opaque, so the
        // screen is painted solid black.
        fillRect(g, 0, 0, 240, 320, fadeAlpha == 255 ? 0 : fadeAlpha << 24);
        return true;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    public static void fillScreen(Graphics g, int rgb) {
        resetClip(g);
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * 填充矩形；颜色的 alpha 为 0 或 0xFF 时不透明，否则半透明
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        resetClip(g);
        int alpha = color >>> 24;
        // Alpha 0 also counts as opaque, so a plain 0xRRGGBB value fills solidly.
        if (alpha == 0 || alpha == 255) {
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // The buffer only grows and is reused on later calls.
        if (rowBuffer.length < w) {
            rowBuffer = new int[w];
        }
        for (int i = 0; i < w; i++) {
            rowBuffer[i] = color;
        }
        for (int row = 0; row < h; row++) {
            g.drawRGB(rowBuffer, 0, w, x, y + row, w, 1, true);
        }
    }

    /**
     * 自上而下的多色渐变
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int[] colors) {
        resetClip(g);
        int segments = colors.length - 1;
        for (int row = 0; row < h; row++) {
            // Position in 8-bit fixed point: with three colours and h=5, row 2 gives
            // 2*2*256/4=256, which is index 1 with t=0, exactly colors[1]. The last row gives
            // index 2, which is clamped to itself.
            int pos = h > 1 ? row * segments * 256 / (h - 1) : 0;
            int index = pos >> 8;
            int from = colors[index];
            int to = colors[index < segments ? index + 1 : index];
            int t = index < segments ? pos & 255 : 0;
            int r = ((from >> 16) & 255) + ((((to >> 16) & 255) - ((from >> 16) & 255)) * t >> 8);
            int gr = ((from >> 8) & 255) + ((((to >> 8) & 255) - ((from >> 8) & 255)) * t >> 8);
            int b = (from & 255) + (((to & 255) - (from & 255)) * t >> 8);
            g.setColor(r, gr, b);
            g.drawLine(x, y + row, x + w - 1, y + row);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        resetClip(g);
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        resetClip(g);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 在调用者的裁剪区内画整张图；transform 为 0 或 20 时原样，1..7 为游戏变换码
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        // 20 is the value of TOP|LEFT, so it is accepted as no transform. The caller's clip is
        // kept.
        if (transform == 0 || transform == 20) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Maps game codes to MIDP Sprite transforms; for example, code 1 (mirror) becomes 2,
            // which is TRANS_MIRROR.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor) {
        resetClip(g);
        g.drawImage(img, x, y, anchor);
    }

    /**
     * 画图片的一块区域
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 画图片的一块区域（左右镜像）
     */
    public static void drawRegionMirrored(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(x, y, w, h);
        // When mirrored, source column srcX lands at x+w-1. Solving left + width-1-srcX = x+w-1
        // gives this left edge.
        drawImage(g, img, x + w + srcX - img.getWidth(), y - srcY, 1);
    }

    /**
     * 用数字条画数字；align 0 左对齐，1 右对齐，2 居中
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int cw, int ch, int align) {
        // Negatives draw as 0. Each digit's strip offset is its value times cw.
        String text = String.valueOf(value < 0 ? 0 : value);
        int width = text.length() * cw;
        if (align == 1) {
            x -= width;
        } else if (align == 2) {
            // For example, 123 with cw 8 is 24 wide, so x moves left by 12.
            x -= width >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            drawRegion(g, digits, x + i * cw, y, cw, ch, (text.charAt(i) - '0') * cw, 0);
        }
        resetClip(g);
    }
}
