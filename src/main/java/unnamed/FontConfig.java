/*
 * Shares one medium plain system font and its pixel height, computed once when the interface
 * initializes.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏字体
 *
 */
public interface FontConfig {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    int fontHeight = font.getHeight();
    /* 行高，与字高相同 */
    int lineHeight = fontHeight;
}
