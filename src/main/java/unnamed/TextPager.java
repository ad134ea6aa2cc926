package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    /* 跳过时转场 */
    private static int curtainHeight;
    private static int scrollY;
    private static int transitionState;
    public static String[] scrollLines;

    public static boolean drawSkipTransition(Graphics g) {
        int visibleLines = 260 / (FontConfig.fontHeight + 2) + 2;
        if (transitionState == 0) {
            if (curtainHeight >= 30) {
                GraphicsUtil.setClip(g, 0, 15, 240, 260);
                g.setFont(FontConfig.font);
                g.setColor(0xFFFFFF);
                int start = 0;
                if (30 - (290 - scrollY) > 0) {
                    start = (30 - (290 - scrollY)) / (FontConfig.fontHeight + 2);
                }
                int end = start + visibleLines > scrollLines.length ? scrollLines.length : start + visibleLines;
                for (int i = start; i < end; i++) {
                    drawShadowText(g, scrollLines[i], -1, 290 - scrollY + i * (FontConfig.fontHeight + 2), 0xFAEE2F, 0x69024D, 20);
                }
                scrollY += 4;
                if (scrollY > (scrollLines.length + 1) * (FontConfig.fontHeight + 2) + 320 - 60) {
                    transitionState = 1;
                }
            } else {
                curtainHeight += 1;
            }
        } else {
            if (curtainHeight <= 0) {
                transitionState = 0;
                scrollY = 0;
                scrollLines = null;
                return true;
            }
            curtainHeight -= 1;
        }
        GraphicsUtil.setClip(g, 0, 0, 240, 320);
        GraphicsUtil.fillRect(g, 0, 0, 240, curtainHeight, 0);
        GraphicsUtil.fillRect(g, 0, 320 - curtainHeight, 240, curtainHeight, 0);
        drawSoftKeys(g, null, "跳过");
        return false;
    }

    public static void startTransition() {
        transitionState = 1;
    }

    /**
     * 逐字显示的文字翻页
     *
     */

    /* 当前行中已显示的字符数 */
    private static int revealedChars;
    /* 当前页中已完全显示的行数 */
    private static byte revealedLines;
    /* 当前页码 */
    private static byte pageIndex;

    private static boolean revealAll;
    private static String[][] pages;

    public static void drawPagedText(Graphics g, String text, int color, int x, int y, int width, int height, boolean outlined, int shadowColor) {
        if (pages == null) {
            String[] lines = wrapText(text, FontConfig.font, width);
            // height是剩余可用高度，计算每一页能显示多少行。
            int linesPerPage = height / (FontConfig.fontHeight + (outlined ? 2 : 0));
            // 先统计页数。遇到"下一页"或一页写满时分页。
            int pageCount = 0;
            int lineCount = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("下一页")) {
                    if (lineCount == 0) {
                        continue;
                    }
                } else {
                    lineCount++;
                    if (lineCount % linesPerPage != 0 && i != lines.length - 1) {
                        continue;
                    }
                }
                pageCount++;
                lineCount = 0;
            }
            if (pageCount == 0) {
                pageCount = 1;
            }
            Vector vlines = new Vector();
            String[][] tempPages = new String[pageCount][];
            lineCount = 0;
            int curPage = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("下一页")) {
                    if (lineCount == 0) {
                        continue;
                    }
                } else {
                    lineCount++;
                    vlines.addElement(lines[i]);
                    if (lineCount % linesPerPage != 0 && i != lines.length - 1) {
                        continue;
                    }
                }
                tempPages[curPage] = new String[vlines.size()];
                vlines.copyInto(tempPages[curPage]);
                vlines.removeAllElements();
                curPage++;
                lineCount = 0;
            }
            System.gc();

            pages = tempPages;
            pageIndex = 0;
            revealedLines = 0;
            revealedChars = 0;
            // 如需直接显示整页，则显示完当前页
            if (revealAll) {
                revealPage();
            }
            revealAll = false;
        }

        int inProcess = revealedChars;
        int lineHeight = FontConfig.fontHeight + (outlined ? 2 : 0);
        for (int i = 0; i < pages[pageIndex].length; i++) {
            if (i < revealedLines) {
                if (outlined) {
                    drawString(g, pages[pageIndex][i], shadowColor, x - 1, y + lineHeight * i, 20);
                    drawString(g, pages[pageIndex][i], shadowColor, x + 1, y + lineHeight * i, 20);
                    drawString(g, pages[pageIndex][i], shadowColor, x, y - 1 + lineHeight * i, 20);
                    drawString(g, pages[pageIndex][i], shadowColor, x, y + 1 + lineHeight * i, 20);
                }
                drawString(g, pages[pageIndex][i], color, x, y + lineHeight * i, 20);
            }
        }

        if (revealedLines < pages[pageIndex].length) {
            if (inProcess > 0) {
                if (outlined) {
                    drawSubstring(g, pages[pageIndex][revealedLines], shadowColor, x - 1, y + lineHeight * revealedLines, 0, inProcess);
                    drawSubstring(g, pages[pageIndex][revealedLines], shadowColor, x + 1, y + lineHeight * revealedLines, 0, inProcess);
                    drawSubstring(g, pages[pageIndex][revealedLines], shadowColor, x, y - 1 + lineHeight * revealedLines, 0, inProcess);
                    drawSubstring(g, pages[pageIndex][revealedLines], shadowColor, x, y + 1 + lineHeight * revealedLines, 0, inProcess);
                }
                drawSubstring(g, pages[pageIndex][revealedLines], color, x, y + lineHeight * revealedLines, 0, inProcess);
            }
            if (inProcess < pages[pageIndex][revealedLines].length()) {
                revealedChars++;
            } else {
                revealedChars = 0;
                revealedLines++;
            }
            return;
        }
    }
    private static String[] textLines;

    public static void drawWrappedText(Graphics g, String text, int color, int x, int y, int width) {
        if (textLines == null) {
            textLines = wrapText(text, FontConfig.font, width);
        }
        byte maxLines = (byte) textLines.length;
        for (int i = 0; i < textLines.length; i++) {
            if (i < maxLines) {
                drawString(g, textLines[i], color, x, y + FontConfig.fontHeight * i, 20);
            }
        }
    }

    public static void clearTextLines() {
        textLines = null;
    }

    private static void revealPage() {
        revealedLines = (byte) pages[pageIndex].length;
    }

    public static boolean isPageRevealed() {
        if (revealedLines >= pages[pageIndex].length) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean nextPage() {
        if (pageIndex >= pages.length - 1) {
            return false;
        } else {
            pageIndex++;
            revealedChars = 0;
            revealedLines = 0;
            return true;
        }
    }

    public static void reset(boolean skipCallbacks) {
        pages = null;
        revealAll = false;
    }

    public static boolean advancePage() {
        if (isPageRevealed()) {
            if (nextPage()) {
                return false;
            } else {
                reset(false);
                return true;
            }
        } else {
            revealPage();
            return false;
        }
    }

    public static final String[] wrapText(String value, Font font, int width) {
        if (value == null) {
            return null;
        }
        if (width < font.charWidth('哈')) {
            width = font.charWidth('哈');
        }
        StringBuffer stringbuffer = null;
        int lineWidth = 0;
        Vector vresults = new Vector();
        for (int n = 0; n < value.length();) {
            char ch = value.charAt(n);
            switch (ch) {
                case '\u0008':
                    stringbuffer = new StringBuffer(value);
                    stringbuffer.deleteCharAt(n);
                    value = stringbuffer.toString();
                    break;

                case '\u0009':
                    stringbuffer = new StringBuffer(value);
                    stringbuffer.deleteCharAt(n);
                    stringbuffer.insert(n, "　　");
                    value = stringbuffer.toString();
                    break;

                case '\u000C':
                    if (n > 0) {
                        vresults.addElement(value.substring(0, n));
                        value = value.substring(n);
                        lineWidth = 0;
                        n = 0;
                    }
                    stringbuffer = new StringBuffer(value);
                    stringbuffer.deleteCharAt(n);
                    value = stringbuffer.toString();
                    vresults.addElement("下一页");
                    break;

                case '\n':
                    vresults.addElement(value.substring(0, n));
                    value = value.substring(n + 1);
                    lineWidth = 0;
                    n = 0;
                    break;

                case '\r':
                    stringbuffer = new StringBuffer(value);
                    stringbuffer.deleteCharAt(n);
                    value = stringbuffer.toString();
                    break;

                default:
                    if (lineWidth + font.charWidth(ch) > width) {
                        vresults.addElement(value.substring(0, n));
                        value = value.substring(n);
                        lineWidth = 0;
                        n = 0;
                    } else {
                        if (ch != '&' && ch != '^') {
                            lineWidth += font.charWidth(ch);
                        }
                        n++;
                    }
                    break;
            }
        }
        vresults.addElement(value);
        String[] result = new String[vresults.size()];
        vresults.copyInto(result);
        return result;
    }

    public static final void drawString(Graphics g, String value, int color, int x, int y, int anchor) {
        GraphicsUtil.resetClip(g);
        g.setFont(FontConfig.font);
        g.setColor(color);
        g.drawString(value, x, y, anchor);
    }

    public static final void drawStringUnclipped(Graphics g, String value, int color, int x, int y, int anchor) {
        g.setFont(FontConfig.font);
        g.setColor(color);
        g.drawString(value, x, y, 20);
    }

    private static void drawSubstring(Graphics g, String value, int color, int x, int y, int anchor, int len) {
        GraphicsUtil.resetClip(g);
        g.setFont(FontConfig.font);
        g.setColor(color);
        g.drawSubstring(value, 0, len, x, y, 20);
    }

    public static void drawShadowText(Graphics g, String value, int x, int y, int color, int shadowColor, int anchor) {
        if (x == -1) {
            x = (240 - FontConfig.font.stringWidth(value)) / 2;
        }

        GraphicsUtil.resetClip(g);
        if (shadowColor >= 0) {
            drawString(g, value, shadowColor, x + 1, y, 20);
            drawString(g, value, shadowColor, x - 1, y, 20);
            drawString(g, value, shadowColor, x, y + 1, 20);
            drawString(g, value, shadowColor, x, y - 1, 20);
        }
        drawString(g, value, color, x, y, 20);
    }

    public static void drawShadowTextAt(Graphics g, String value, int x, int y, int color, int shadowColor, int anchor) {
        GraphicsUtil.resetClip(g);
        if (shadowColor >= 0) {
            drawString(g, value, shadowColor, x + 1, y, 20);
            drawString(g, value, shadowColor, x - 1, y, 20);
            drawString(g, value, shadowColor, x, y + 1, 20);
            drawString(g, value, shadowColor, x, y - 1, 20);
        }
        drawString(g, value, color, x, y, 20);
    }

    public static void drawSoftKeys(Graphics g, String leftValue, String rightValue) {
        int color = 15597476;
        int shadowColor = 6362880;
        if (leftValue != null) {
            drawShadowText(g, leftValue, 3, 320 - FontConfig.fontHeight, color, shadowColor, 20);
        }
        drawShadowText(g, rightValue, 240 - FontConfig.font.stringWidth(rightValue) - 2, 320 - FontConfig.fontHeight, color, shadowColor, 20);
    }
    /* 文字详情*/
    private static int detailScroll;
    private static int detailViewHeight;
    private static int detailContentHeight;

    public static void drawDetailText(Graphics g, String text) {
        if (detailContentHeight != 0) {
            return;
        }

        GraphicsUtil.fillScreen(g, 0x0D375B);
        GraphicsUtil.fillRect(g, 0, 0, 240, 7, 0x253C51);
        GraphicsUtil.fillRect(g, 0, 7, 240, 7, 0x011321);
        GraphicsUtil.drawLine(g, 0, 14, 240, 14, 0X00000000);
        GraphicsUtil.drawLine(g, 0, 15, 240, 15, 0X3674A8);
        GraphicsUtil.drawLine(g, 0, 296, 240, 296, 0X000000);
        GraphicsUtil.drawLine(g, 0, 297, 240, 297, 0X3674A8);
        GraphicsUtil.fillRect(g, 0, 298, 240, 11, 0x253C51);
        GraphicsUtil.fillRect(g, 0, 309, 240, 11, 0x011321);

        detailViewHeight = 320 - 40;
        detailContentHeight = 15 + 1;

        GraphicsUtil.fillRect(g, 235, detailContentHeight, 5, detailViewHeight, 0x07172E);
        GraphicsUtil.setClip(g, 2, detailContentHeight, 231, detailViewHeight);

        g.setColor(0XEFFFA4);

        String[] lines = wrapText(text, FontConfig.font, 231);

        for (int i = 0; i < lines.length; i++) {
            if (detailScroll + detailContentHeight > 0 && detailScroll + detailContentHeight < 320) {
                drawStringUnclipped(g, lines[i], 0XFFFFFF, 2, detailScroll + detailContentHeight, 20);
            }
            detailContentHeight += FontConfig.fontHeight + 1;
        }

        GraphicsUtil.resetClip(g);
        if (detailViewHeight < detailContentHeight) {
            GraphicsUtil.fillGradient(g, 236, 16 + (Math.abs(detailScroll) * detailViewHeight) / detailContentHeight, 3, (detailViewHeight * detailViewHeight) / detailContentHeight, new int[]{0X3674A8, 0X86B9E6});
        }
    }

    public static void scrollUp() {
        if (detailViewHeight < detailContentHeight) {
            detailScroll += FontConfig.fontHeight;
            if (detailScroll > 0) {
                detailScroll = 0;
            }
        }
        detailContentHeight = 0;
    }

    public static void scrollDown() {
        if (detailViewHeight < detailContentHeight) {
            detailScroll -= FontConfig.fontHeight;
            if (detailScroll < -(detailContentHeight - detailViewHeight)) {
                detailScroll = -(detailContentHeight - detailViewHeight);
            }
        }
        detailContentHeight = 0;
    }

    public static void resetScroll() {
        detailViewHeight = 0;
        detailContentHeight = 0;
        detailScroll = 0;
    }

    public static final String[] splitByWidth(String text, int lineLength) {
        Vector vecList = new Vector();
        int i = 0;
        int j = 0;
        int k = text.length();
        while (j <= k) {
            if (j - i >= lineLength) {
                vecList.addElement(text.substring(i, j));
                i = j;
            } else {
                j += lineLength;
            }
            if (j > k && i < k) {
                vecList.addElement(text.substring(i, k));
            }
        }

        String[] results = new String[vecList.size()];
        vecList.copyInto(results);
        return results;
    }
}
