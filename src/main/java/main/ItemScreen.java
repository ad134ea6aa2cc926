/*
 * Draws and drives the game's popup interface: sound dispatch, UI sprite and portrait frames,
 * gradient boxes, wrapped and paged text, generic menus, confirm, yes/no and quantity dialogs,
 * grid and list cursors, a message queue, the screen flash and the key-hint bubble. The later
 * methods build the in-game menu pages, the NPC shop, forging and skill teaching as small state
 * machines. Each page has a draw method and a handle method, and handlers move between pages by
 * writing GameState2.menuPage, world.shopMode or GameState2.screenState. Widgets such as runMenu
 * and runQuantityPicker are called once with input false to draw and once with input true to read
 * keys, sharing menuCursor and pickCount between those calls and across frames. layoutList runs
 * while a list is drawn and records the geometry that cursorUp/Down/Left/Right then obey, so a
 * list has to be drawn, or laid out, before its cursor moves are bounded correctly.
 */
package main;

import javax.microedition.lcdui.Graphics;

import unnamed.FontConfig;
import unnamed.GraphicsUtil;
import unnamed.RandomUtil;
import unnamed.TextPager;

/**
 * 界面与弹窗：音效表、UI 精灵、通用控件、列表/格子、消息队列、地图叠加层、标题飘叶
 */
final class ItemScreen
{
  /**
   * Owning screen; this class reads and writes its listIds, resImage, skillImage and shopMode and
   * calls closeMenuScreen / closeShop on it.
   */
  private GameScreen world;

  /*
   * 列表/格子核心（第二部分的菜单、商店、锻造也用这些）：
   *   selected   当前列表中光标的绝对下标（getSelectedIndex 返回它）
   *   scrollRow  第一行可见行；绘制时自动调整，使光标行可见
   *   listCols / listRows / listCount  最近一次绘制的列表的列数、可见行数、条目数，
   *              cursorUp/Down/Left/Right 按它们移动光标
   *   CELL / ICON  格子间距 29 像素，物品图标 24x24（resicon.png 每行 8 个）
   *   menuCursor runMenu / runHeroMenu / runYesNo 的光标；选定或返回后归 0
   *   pickCount  数量选择器当前的数，确定后存入 quantity
   *   NONE       runMenu / runHeroMenu 尚未选择时的返回值（-1 为返回）
   *   drawBox(g,x,y,w,h)  通用渐变底框；drawInfoBox 画可滚动说明文字（resetTextScroll 清除）
   */
  static final int NONE = -2;
  private static final int CELL = 29;
  private static final int ICON = 24;
  /**
   * One cursor shared by every list and grid, so switching to another list must call resetScroll,
   * or layoutList will simply clamp the old index into the new list.
   */
  private int selected;
  private int scrollRow;
  /**
   * Starts at 1 so the cursor arithmetic (division by listCols) never divides by zero before the
   * first layoutList call.
   */
  private int listCols = 1;
  private int listRows = 1;
  private int listCount;
  private int menuCursor;
  private int pickCount = 1;
  /**
   * Advanced once per drawCursor call; bit value 4 decides visibility, giving a four-on, four-off
   * blink.
   */
  private int cursorTick;

  // 当前显示的列表：背包 0 装备 1 消耗品 2 材料 3 任务物品；商店 1 道具店 0 装备店；锻造 -1 未选
  int category;
  /**
   * Written only when the picker is confirmed; tradeText, handleTradeConfirm and discard page
   * 200000 read it afterwards.
   */
  int quantity; // 数量选择器选定的数量

  // 音乐 0..7（midi），音效 8..12（wav），文件位于 /sound/
  String[] soundFiles;

  // 消息队列
  String[] messages;
  /**
   * Set by addMessage and cleared by drawMessages once the queue is empty; handleTeachInput
   * ignores keys while it is set.
   */
  boolean messagesQueued;
  /**
   * Consumed once: drawMessages clears it before acting, so the battle starts a single time.
   */
  private int messageMode; // 消息全部读完后执行的动作：2 开始 NPC 挑战战斗

  // 地图叠加层
  int bannerTimer; // 地名横幅剩余帧数
  boolean keyHintShown; // 按键提示气泡
  int keyHintSlot; // 气泡所在的精灵槽
  int[] keyHintIcons; // 气泡里的按键图标，0 为空
  int keyHintTick; // 气泡闪烁计数
  int keyHintRow; // 等待按键的脚本行，-1 为无
  int lightningCount; // 连续闪电次数
  boolean lightningPending; // 开始连续闪电
  boolean lightningActive; // 连续闪电进行中
  boolean showingDetail; // 说明页
  boolean choiceVisible; // 三选一
  /**
   * Reset to 0 together with choice whenever showPage(0) opens the three-way question.
   */
  int questionIndex;
  int choice;
  /**
   * Index of the open hint page; its title and body sit at hintTexts[2*page] and [2*page+1].
   */
  private int detailPage;
  /**
   * Wrapped body lines, cleared by showPage so the next draw wraps the newly opened page.
   */
  private String[] detailLines;
  /**
   * Frames of flash left, counted down in updateBlink; a value of 8 set by startFlash gives eight
   * flashing frames.
   */
  private int flashTimer;
  /**
   * Frames to wait between lightning flashes once the previous flash has ended.
   */
  private int flashDelay;
  /**
   * Result of the latest updateBlink, read later in the same frame by isBlinking and drawFlash.
   */
  private boolean blinking;

  int animFrame; // 头像动画计数

  // 标题画面飘叶：[0] 种类(0 空) [1] x [2] 帧 [3] 帧计时 [4] dx [5] dy [6] y
  int[][] fallingLeaves;
  int spawnTick;

  // 说明文字缓存
  private String infoText;
  private String[] infoLines;
  private int infoScroll;
  private int infoTick;
  /**
   * Same caching scheme as infoText, for the confirm dialog message.
   */
  private String confirmText;
  private String[] confirmLines;
  /**
   * Static, so it is shared by every instance; setting it to null makes the next drawPaged reset
   * TextPager even for identical text.
   */
  private static String pagerText; // TextPager 当前分页所属的文字

  ItemScreen(GameScreen world)
  {
    this.world = world;
    // Order matters: indices 0 to 7 are the music tracks and 8 to 12 the effects that playTrack
    // picks by fixed index.
    soundFiles = new String[]{"title.mid", "map.mid", "battle.mid", "victory.mid", "story1.mid", "story2.mid",
      "story3.mid", "story4.mid", "skill.wav", "click.wav", "hit.wav", "encounter.wav", "effect.wav"};
    // Ten leaf slots of seven ints each, laid out as the field comment above describes.
    fallingLeaves = new int[10][7];
    // Ten message slots; addMessage fills the first null one.
    messages = new String[10];
    keyHintIcons = new int[2];
    keyHintRow = -1;
  }

  /**
   * 播放音乐或音效；声音关闭时停止音乐
   * @param n 0 标题 1 地图 2 战斗 3 战斗结束；5 技能 6 按键 7 受击 8 遇敌 9 打开菜单 10 CG 音效
   */
  void playTrack(int n)
  {
    // With sound off the music player is released before the switch, so even a request for an
    // effect stops the background music.
    if ( ! GameState2.soundOn)
    {
      GameScreen.bgmPlayer.release();
      return;
    }
    // Tracks 0 to 2 loop and 3 plays once; numbers with no case, such as 4, play nothing. Keys 6
    // and 9 share click.wav on the same player.
    switch (n)
    {
      case 0:
      case 1:
      case 2:
        GameScreen.bgmPlayer.play(soundFiles[n], true, 1);
        break;
      case 3:
        GameScreen.bgmPlayer.play(soundFiles[3], false, 1);
        break;
      case 5:
        GameScreen.sfxPlayer1.playOnce(soundFiles[8], false);
        break;
      case 6:
      case 9:
        GameScreen.sfxPlayer2.playOnce(soundFiles[9], false);
        break;
      case 7:
        GameScreen.sfxPlayer3.playOnce(soundFiles[10], false);
        break;
      case 8:
        GameScreen.sfxPlayer4.playOnce(soundFiles[11], false);
        break;
      case 10:
        GameScreen.sfxPlayer5.playOnce(soundFiles[12], false);
        break;
    }
  }

  /**
   * 画 UI 精灵的一帧：战斗中用战斗界面 (actor1)，否则用地图/菜单界面 (actor0)
   * @param anchored true 为以 (x,y) 定位的 HUD 件，false 为 (0,0) 处的整屏面板；两者画法相同
   */
  void drawSprite(int x, int y, int frame, boolean anchored)
  {
    // Layer 1 while a battle runs, otherwise layer 0.
    SpriteFrames sheet = GameState2.sceneLayers[GameState2.battleRunning ? 1 : 0];
    // Each frame uses eight entries of frameBoxes, so a 40-entry array allows frames 0 to 4;
    // frames outside that range are skipped silently.
    if (sheet.image == null || sheet.frameBoxes == null || frame < 0 || frame >= sheet.frameBoxes.length >> 3)
    {
      return;
    }
    sheet.drawGroup(x, y, false, false, frame);
    // Restores the full clip after each draw so later drawing is not confined to the sprite's
    // area.
    GraphicsUtil.resetClip(GameState2.graphics);
  }

  /**
   * 画说话人头像（speakerPortrait 的第 0 个动作），animFrame 为动画计数
   */
  void drawAnimatedSprite(int x, int y, boolean flip)
  {
    SpriteFrames portrait = GameState2.speakerPortrait;
    if (portrait == null || portrait.image == null || portrait.frameBoxes == null || portrait.pairCounts == null
      || portrait.frameBoxes.length == 0)
    {
      return;
    }
    // The post-increment value is walked through the step durations of action 0: with durations 3,
    // 2, 4, tick 4 subtracts 3 to leave 1, which is below 2, so step 1 is shown.
    int tick = animFrame++;
    int step = 0;
    int ticks;
    while ((ticks = portrait.getTicksAt(0, step)) > 0 && tick >= ticks)
    {
      tick -= ticks;
      step++;
    }
    // A non-positive duration ends the action; this frame shows step 0 and animFrame is set to 1
    // so the next call continues from tick 1.
    if (ticks <= 0)
    {
      // 动作播完，从头循环
      step = 0;
      animFrame = 1;
    }
    int frame = portrait.getFrameAt(0, step);
    // A bad frame index falls back to frame 0 rather than skipping the draw.
    if (frame < 0 || frame >= portrait.frameBoxes.length >> 3)
    {
      frame = 0;
    }
    portrait.drawGroup(x, y, flip, false, frame);
    GraphicsUtil.resetClip(GameState2.graphics);
  }

  /**
   * 通用渐变底框
   */
  private static void drawBox(Graphics g, int x, int y, int w, int h)
  {
    // An outer gradient, then a second one inset by one pixel, leaving a one-pixel border; w and h
    // need to be at least 2 for the inner fill.
    GraphicsUtil.fillGradient(g, x, y, w, h, new int[]{0, 13428728});
    GraphicsUtil.fillGradient(g, x + 1, y + 1, w - 2, h - 2, new int[]{13428728, 5294815});
  }

  /**
   * 在框内画自动换行的说明文字；放不下时逐行自动滚动
   */
  void drawInfoBox(String s, int x, int y, int w, int h, int color)
  {
    if (s == null)
    {
      return;
    }
    // Rewraps and restarts scrolling only when the string differs from the cached one.
    if (infoLines == null || !s.equals(infoText))
    {
      infoText = s;
      infoLines = TextPager.wrapText(s, FontConfig.font, w);
      infoScroll = 0;
      infoTick = 0;
    }
    // At least one line is shown even when h is smaller than a line.
    int visible = h / FontConfig.fontHeight;
    if (visible < 1)
    {
      visible = 1;
    }
    // last is the scroll offset at which the final line becomes visible; zero or less means
    // everything fits and no scrolling happens.
    int last = infoLines.length - visible;
    // Pauses at both ends: with 7 lines and 4 visible, last is 3; offset 0 holds for 21 calls,
    // offsets 1 and 2 for 11 each, offset 3 for 21, then it jumps back to 0.
    if (last > 0 && ++infoTick > (infoScroll == 0 || infoScroll == last ? 20 : 10))
    {
      infoTick = 0;
      infoScroll = infoScroll >= last ? 0 : infoScroll + 1;
    }
    Graphics g = GameState2.graphics;
    // Clip to the box so a partly fitting line does not spill outside; anchor 20 is TOP|LEFT.
    GraphicsUtil.setClip(g, x, y, w, h);
    for (int i = 0; i < visible && infoScroll + i < infoLines.length; i++)
    {
      TextPager.drawStringUnclipped(g, infoLines[infoScroll + i], color, x, y + i * FontConfig.fontHeight, 20);
    }
    GraphicsUtil.resetClip(g);
  }

  /**
   * 分页逐字显示；文字改变时重新分页
   */
  private static void drawPaged(Graphics g, String text, int color, int x, int y, int w, int h, boolean shadow)
  {
    // Paging progress in TextPager survives between frames and is reset only when the text
    // changes; text must not be null because equals is called on it.
    if ( ! text.equals(pagerText))
    {
      TextPager.reset(false);
      pagerText = text;
    }
    TextPager.drawPagedText(g, text, color, x, y, w, h, shadow, 0);
  }

  /**
   * CG 剧情文字，确定键翻页
   * @param x -1 为水平居中
   * @return 最后一页读完时返回true
   */
  static boolean drawStoryText(String s, int x, int y, int w, int h, int color)
  {
    if (x == -1)
    {
      // Centres on the 240-pixel screen width: w 200 gives x 20.
      x = (240 - w) >> 1;
    }
    // Eight pixels of padding on every side of the given rectangle.
    drawPaged(GameState2.graphics, s, color, x + 8, y + 8, w - 16, h - 16, false);
    // advancePage runs only when the confirm key was pressed, because of the short-circuit &&.
    if (GameScreen.isKeyPressed(49184) && TextPager.advancePage())
    {
      // Clearing pagerText makes the next story text, even an identical one, start from its first
      // page.
      pagerText = null;
      return true;
    }
    return false;
  }

  /**
   * 菜单的按键处理
   * @return 选定的下标，-1 返回，NONE 未选
   */
  private int menuInput(int count)
  {
    // An empty menu only reacts to the back key.
    if (count <= 0)
    {
      return GameScreen.isKeyPressed(65536) ? -1 : NONE;
    }
    if (GameScreen.isKeyPressed(1028))
    {
      // Up wraps: with 3 items, cursor 0 becomes 2.
      menuCursor = (menuCursor + count - 1) % count;
    }
    else if (GameScreen.isKeyPressed(2304))
    {
      menuCursor = (menuCursor + 1) % count;
    }
    else if (GameScreen.isKeyPressed(49184))
    {
      // The modulo keeps the result in range when menuCursor was left high by a longer menu, since
      // the cursor is shared.
      int result = menuCursor % count;
      // Reset so the next menu opens on its first item.
      menuCursor = 0;
      return result;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      menuCursor = 0;
      return -1;
    }
    return NONE;
  }

  /**
   * 竖排弹出菜单，以 y 为中线
   * @param input false 只绘制，true 只处理按键
   * @return 选定的下标，-1 返回，NONE 未选
   */
  int runMenu(Graphics g, String[] items, int y, boolean input)
  {
    // The input path draws nothing; callers draw with false from their draw method and read keys
    // with true from their handler.
    if (input)
    {
      return menuInput(items.length);
    }
    int itemH = FontConfig.fontHeight + 4;
    int w = 0;
    for (int i = 0; i < items.length; i++)
    {
      w = Math.max(w, FontConfig.font.stringWidth(items[i]));
    }
    // The box is the widest label plus 24 pixels, centred on x 120.
    w += 24;
    int h = items.length * itemH + 8;
    int x = 120 - (w >> 1);
    // y is the vertical centre of the box.
    int top = y - (h >> 1);
    drawBox(g, x, top, w, h);
    for (int i = 0; i < items.length; i++)
    {
      if (i == menuCursor)
      {
        GraphicsUtil.fillGradient(g, x + 4, top + 4 + i * itemH, w - 8, itemH, new int[]{0, 12630930});
      }
      TextPager.drawShadowText(g, items[i], 120 - (FontConfig.font.stringWidth(items[i]) >> 1), top + 6 + i * itemH,
        15259487, 0, 20);
    }
    return NONE;
  }

  /**
   * 选择使用物品的队员，显示姓名和生命、法力
   * @param input false 只绘制，true 只处理按键
   * @return 队员在队伍中的序号（同 GameScreen 建的 heroIds），-1 返回，NONE 未选
   */
  int runHeroMenu(Graphics g, int y, boolean input)
  {
    // Rows are counted separately from party indices, so empty (negative) party slots are skipped:
    // party {3, -1, 1} gives row 0 for hero 3 and row 1 for hero 1, which is the same order as
    // heroIds.
    int count = BattleScene.countActiveSlots();
    if (input)
    {
      return menuInput(count);
    }
    // Each row holds two text lines, the name and the HP/MP line.
    int rowH = FontConfig.fontHeight * 2 + 6;
    int h = count * rowH + 8;
    int top = y - (h >> 1);
    drawBox(g, 20, top, 200, h);
    int row = 0;
    for (int i = 0; i < GameState.party.length; i++)
    {
      int hero = GameState.party[i];
      if (hero < 0)
      {
        continue;
      }
      int rowY = top + 4 + row * rowH;
      if (row == menuCursor)
      {
        GraphicsUtil.fillGradient(g, 24, rowY, 192, rowH, new int[]{0, 12630930});
      }
      TextPager.drawShadowText(g, GameStrings.characterNames[hero], 30, rowY + 2, 15259487, 0, 20);
      TextPager.drawShadowText(g, "HP " + GameState.getCurrentHp(hero) + "/" + GameState.getMaxHp(hero) + "  MP "
        + GameState.getCurrentMp(hero) + "/" + GameState.getMaxMp(hero), 30, rowY + 4 + FontConfig.fontHeight, 16777215, 0, 20);
      row++;
    }
    return NONE;
  }

  /**
   * 确认框：1 确定（左软键/确定键），2 取消（右软键），0 未决
   * @param mode 0 只绘制，1 只处理按键，-1 两者都做
   */
  int runConfirmDialog(String msg, String yes, String no, int mode)
  {
    if (mode != 1)
    {
      Graphics g = GameState2.graphics;
      // Message wrapping is cached and redone only when the text changes.
      if (confirmLines == null || !msg.equals(confirmText))
      {
        confirmText = msg;
        // Width 184 is the 200-pixel box minus eight pixels of margin on each side.
        confirmLines = TextPager.wrapText(msg, FontConfig.font, 184);
      }
      int lineH = FontConfig.fontHeight + 2;
      // One extra line is reserved for the button row; the box is centred on y 160.
      int h = (confirmLines.length + 1) * lineH + 16;
      int top = 160 - (h >> 1);
      drawBox(g, 20, top, 200, h);
      for (int i = 0; i < confirmLines.length; i++)
      {
        TextPager.drawShadowText(g, confirmLines[i], 120 - (FontConfig.font.stringWidth(confirmLines[i]) >> 1),
          top + 6 + i * lineH, 15259487, 0, 20);
      }
      int buttonY = top + h - lineH - 4;
      // Confirm label on the left at x 28; the cancel label is right-aligned to x 212.
      TextPager.drawShadowText(g, yes, 28, buttonY, 15597476, 6362880, 20);
      TextPager.drawShadowText(g, no, 212 - FontConfig.font.stringWidth(no), buttonY, 15597476, 6362880, 20);
    }
    // Mode -1 passes both tests, so it draws and reads keys in the same call; confirm is checked
    // first if both keys are down.
    if (mode != 0)
    {
      if (GameScreen.isKeyPressed(49184))
      {
        return 1;
      }
      if (GameScreen.isKeyPressed(65536))
      {
        return 2;
      }
    }
    return 0;
  }

  /**
   * 左右两个按钮选一：1 选 a，2 选 b，0 未决；返回键由调用者处理
   */
  int runYesNo(String a, String b)
  {
    Graphics g = GameState2.graphics;
    int h = FontConfig.fontHeight + 12;
    int top = 160 - (h >> 1);
    // Unlike the other dialogs this one always draws and reads keys in the same call.
    drawBox(g, 30, top - 6, 180, h + 12);
    String[] labels = {a, b};
    for (int i = 0; i < 2; i++)
    {
      // Two 78-pixel buttons 86 pixels apart, at x 38 and x 124.
      int x = 38 + i * 86;
      if (i == menuCursor)
      {
        GraphicsUtil.fillGradient(g, x, top, 78, h, new int[]{0, 12630930});
      }
      TextPager.drawShadowText(g, labels[i], x + ((78 - FontConfig.font.stringWidth(labels[i])) >> 1),
        top + ((h - FontConfig.fontHeight) >> 1), 15259487, 0, 20);
    }
    if (GameScreen.isKeyPressed(4112) || GameScreen.isKeyPressed(8256))
    {
      // Either horizontal key toggles the cursor between 0 and 1 through the &1 mask.
      menuCursor = (menuCursor + 1) & 1;
    }
    else if (GameScreen.isKeyPressed(49184))
    {
      // Maps cursor 0 or 1 to the result 1 or 2; the back key is left to the caller.
      int result = (menuCursor & 1) + 1;
      menuCursor = 0;
      return result;
    }
    return 0;
  }

  /**
   * 数量选择：买时上限为 金钱/单价，否则为拥有数（最多 99）
   * 左右 ±1，上下 ±10；确定返回数量并存入 quantity，返回键 -1，其余 0
   * @param input false 只绘制，true 只处理按键
   * @param showPrice 显示总价
   * @param buying true 时物品为 listIds 中选中的商品，否则为背包 category 中选中的物品
   */
  int runQuantityPicker(boolean input, boolean showPrice, boolean buying)
  {
    // The item is taken from the current selection on every call, so the limits follow the cursor.
    int sel = getSelectedIndex();
    int id = -1;
    int price;
    int max;
    if (buying)
    {
      if (world.listIds != null && sel < world.listIds.length)
      {
        id = world.listIds[sel];
      }
      price = GameState.getItemBuyPrice(id);
      // Affordable count: 250 points at price 30 allows 8; a price of zero or less gives the 99
      // ceiling.
      max = price > 0 ? GameState.points / price : 99;
    }
    else
    {
      id = GameState.getInvId(category, sel);
      price = GameState.getItemSellPrice(id);
      max = GameState.getInvCount(category, sel);
    }
    if (max > 99)
    {
      max = 99;
    }
    // max never drops below 1, so an unaffordable item still offers 1; handleTradeConfirm checks
    // the money again for the total.
    if (max < 1)
    {
      max = 1;
    }
    // pickCount persists across frames and is clamped again here when the limit changes.
    if (pickCount > max)
    {
      pickCount = max;
    }
    if (pickCount < 1)
    {
      pickCount = 1;
    }

    // Drawing returns 0 and never confirms.
    if ( ! input)
    {
      Graphics g = GameState2.graphics;
      int lineH = FontConfig.fontHeight + 2;
      int h = (showPrice ? 3 : 2) * lineH + 12;
      int top = 160 - (h >> 1);
      drawBox(g, 40, top, 160, h);
      String name = GameState.getResName(id);
      TextPager.drawShadowText(g, name, 120 - (FontConfig.font.stringWidth(name) >> 1), top + 6, 15259487, 0, 20);
      String count = "数量  <  " + pickCount + "  >";
      TextPager.drawShadowText(g, count, 120 - (FontConfig.font.stringWidth(count) >> 1), top + 6 + lineH, 16777215, 0, 20);
      if (showPrice)
      {
        // The total is shown as 0 when the price is not positive.
        String total = "金额  " + (price > 0 ? price * pickCount : 0);
        TextPager.drawShadowText(g, total, 120 - (FontConfig.font.stringWidth(total) >> 1), top + 6 + lineH * 2,
          15597476, 6362880, 20);
      }
      return 0;
    }

    // Single steps wrap: at max, right goes to 1, and at 1, left goes to max.
    if (GameScreen.isKeyPressed(8256))
    {
      pickCount = pickCount >= max ? 1 : pickCount + 1;
    }
    else if (GameScreen.isKeyPressed(4112))
    {
      pickCount = pickCount <= 1 ? max : pickCount - 1;
    }
    else if (GameScreen.isKeyPressed(1028))
    {
      // Steps of ten clamp instead of wrapping: with max 25, 20 goes to 25, and 5 minus 10 goes to
      // 1.
      pickCount = Math.min(max, pickCount + 10);
    }
    else if (GameScreen.isKeyPressed(2304))
    {
      pickCount = Math.max(1, pickCount - 10);
    }
    else if (GameScreen.isKeyPressed(49184))
    {
      // The value is kept in quantity for the next page, and the picker resets to 1 for its next
      // use.
      quantity = pickCount;
      pickCount = 1;
      return quantity;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      pickCount = 1;
      return -1;
    }
    return 0;
  }

  /**
   * 记下列表的几何，把光标限制在列表内并滚动到光标所在行
   */
  private void layoutList(int count, int cols, int rows)
  {
    listCount = count;
    listCols = cols < 1 ? 1 : cols;
    listRows = rows < 1 ? 1 : rows;
    // Clamps the shared cursor; with count 0 it first becomes -1 and then 0.
    if (selected >= count)
    {
      selected = count - 1;
    }
    if (selected < 0)
    {
      selected = 0;
    }
    // Scrolls just enough to keep the cursor's row visible: with 5 columns and 3 rows, selected 17
    // is row 3, so scrollRow 0 becomes 1.
    int row = selected / listCols;
    if (row < scrollRow)
    {
      scrollRow = row;
    }
    else if (row >= scrollRow + listRows)
    {
      scrollRow = row - listRows + 1;
    }
  }

  /**
   * 画格子中的一个物品图标，count 大于 1 时在右下角画数量
   */
  private void drawCell(Graphics g, int id, int count, int cx, int cy)
  {
    int icon = GameState.getItemIcon(id);
    if (world.resImage != null && icon >= 0)
    {
      // resicon.png holds 8 icons per row: icon 13 comes from x 5*24 = 120, y 1*24 = 24, drawn 2
      // pixels inside the cell.
      GraphicsUtil.drawRegion(g, world.resImage, cx + 2, cy + 2, ICON, ICON, (icon & 7) * ICON, (icon >> 3) * ICON);
    }
    if (count > 1 && GameScreen.moneyNumImage != null)
    {
      // The count is placed near the cell's lower right corner; a count of 1 shows no number.
      GraphicsUtil.drawNumber(g, GameScreen.moneyNumImage, count, cx + CELL - 2, cy + CELL - 9, 7, 7, 1);
    }
    GraphicsUtil.resetClip(g);
  }

  /**
   * 光标框（闪烁）
   */
  private void drawCursor(Graphics g, int x, int y, int w, int h)
  {
    // The post-increment runs on every call: values 0 to 3 draw the frame and 4 to 7 skip it, so
    // more cursors drawn per frame make it blink faster.
    if ((cursorTick++ & 4) == 0)
    {
      GraphicsUtil.resetClip(g);
      g.setColor(16770143);
      g.drawRect(x, y, w - 1, h - 1);
      // A second rectangle one pixel inside gives a two-pixel frame.
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }
  }

  /**
   * 背包 bag 的物品格子
   * @param focus 画光标
   */
  void drawItemGrid(Graphics g, int bag, int x, int y, int cols, int rows, boolean focus)
  {
    layoutList(GameState.getBagEntries(bag), cols, rows);
    // Only visible cells are drawn: with 5 columns, 3 rows and scrollRow 1, indices 5 to 19
    // (bounded by listCount).
    for (int i = scrollRow * listCols; i < listCount && i < (scrollRow + listRows) * listCols; i++)
    {
      int cx = x + (i % listCols) * CELL;
      // The screen row is taken relative to scrollRow.
      int cy = y + (i / listCols - scrollRow) * CELL;
      drawCell(g, GameState.getInvId(bag, i), GameState.getInvCount(bag, i), cx, cy);
      if (focus && i == selected)
      {
        drawCursor(g, cx, cy, CELL, CELL);
      }
    }
  }

  /**
   * 商品格子（world.listIds 中的物品）
   */
  void drawShopList(Graphics g, int x, int y, int cols, int rows, boolean focus)
  {
    short[] goods = world.listIds;
    // A null goods array lays out zero entries, so the loop below never indexes it.
    layoutList(goods == null ? 0 : goods.length, cols, rows);
    for (int i = scrollRow * listCols; i < listCount && i < (scrollRow + listRows) * listCols; i++)
    {
      int cx = x + (i % listCols) * CELL;
      int cy = y + (i / listCols - scrollRow) * CELL;
      drawCell(g, goods[i], 1, cx, cy);
      if (focus && i == selected)
      {
        drawCursor(g, cx, cy, CELL, CELL);
      }
    }
  }

  /**
   * 英雄的技能列表：图标（skillsicon.png 16x16，按技能编号）、名称、等级
   */
  void drawSkillList(int hero, int x, int y, int w, int h)
  {
    Graphics g = GameState2.graphics;
    // A row is at least 16 pixels tall for the icon, plus 4; the visible rows are h divided by
    // that, clamped to 1 by layoutList.
    int rowH = Math.max(FontConfig.fontHeight, 16) + 4;
    layoutList(GameState.getSkillCount(hero), 1, h / rowH);
    for (int i = scrollRow; i < listCount && i < scrollRow + listRows; i++)
    {
      int rowY = y + (i - scrollRow) * rowH;
      short skill = GameState.getSkillId(hero, i);
      if (i == selected)
      {
        GraphicsUtil.fillGradient(g, x, rowY, w, rowH, new int[]{0, 12630930});
      }
      if (world.skillImage != null)
      {
        // skillsicon.png is one row of 16-pixel icons, so the source x is the skill id times 16.
        GraphicsUtil.drawRegion(g, world.skillImage, x + 2, rowY + ((rowH - 16) >> 1), 16, 16, skill * 16, 0);
        GraphicsUtil.resetClip(g);
      }
      TextPager.drawShadowText(g, GameState.getSkillName(skill), x + 22, rowY + ((rowH - FontConfig.fontHeight) >> 1), 15259487, 0, 20);
      String level = "Lv" + GameState.getSkillLevel(hero, i);
      TextPager.drawShadowText(g, level, x + w - 2 - FontConfig.font.stringWidth(level), rowY + ((rowH - FontConfig.fontHeight) >> 1),
        16777215, 0, 20);
    }
  }

  /**
   * 当前列表中光标的绝对下标
   */
  int getSelectedIndex()
  {
    return selected;
  }

  void cursorUp()
  {
    // Stays put on the first row.
    if (selected - listCols >= 0)
    {
      selected -= listCols;
    }
  }

  void cursorDown()
  {
    if (selected + listCols < listCount)
    {
      selected += listCols;
    }
    else if (selected / listCols < (listCount - 1) / listCols)
    {
      // 下一行不满时落到最后一个
      selected = listCount - 1;
    }
  }

  /**
   * Left and right move linearly through the indices, so they cross row boundaries.
   */
  void cursorLeft()
  {
    if (selected > 0)
    {
      selected--;
    }
  }

  void cursorRight()
  {
    if (selected < listCount - 1)
    {
      selected++;
    }
  }

  /**
   * 左右键换角色，换了返回 true
   */
  private boolean switchHero()
  {
    if (GameScreen.isKeyPressed(4112))
    {
      // category is used here as an index into heroIds and wraps at both ends; heroIds must be
      // filled and non-empty.
      category = (category + heroIds.length - 1) % heroIds.length;
    }
    else if (GameScreen.isKeyPressed(8256))
    {
      category = (category + 1) % heroIds.length;
    }
    else
    {
      return false;
    }
    return true;
  }

  /**
   * 上下键（sideways 时还有左右键）移动列表光标并清除说明文字缓存
   * @return 按了这些方向键之一时为 true
   */
  private boolean moveCursor(boolean sideways)
  {
    // Each move clears the description cache so the new item's text starts from its top.
    if (GameScreen.isKeyPressed(1028))
    {
      resetTextScroll();
      cursorUp();
    }
    else if (GameScreen.isKeyPressed(2304))
    {
      resetTextScroll();
      cursorDown();
    }
    else if (sideways && GameScreen.isKeyPressed(4112))
    {
      resetTextScroll();
      cursorLeft();
    }
    else if (sideways && GameScreen.isKeyPressed(8256))
    {
      resetTextScroll();
      cursorRight();
    }
    else
    {
      // Only one key is acted on per call; a true result lets callers skip their other key
      // handling for that frame.
      return false;
    }
    return true;
  }

  /**
   * 光标和滚动归零
   */
  void resetScroll()
  {
    // Used when a different list is shown; resetTextScroll leaves the cursor alone.
    selected = 0;
    scrollRow = 0;
  }

  /**
   * 清除说明文字缓存（不动光标）
   */
  void resetTextScroll()
  {
    infoText = null;
    infoLines = null;
    infoScroll = 0;
    infoTick = 0;
  }

  /**
   * 把 bag 类（0 装备 1 消耗品 2 材料 3 任务物品）中有售价的物品编号填入 world.listIds
   */
  void buildFilteredList(int bag)
  {
    // Bag 0 matches any of the five equipment part flags 0x80 to 0x800 that partOf uses; bag must
    // be 0 to 3, or the array index throws.
    int mask = new int[]{0xF80, 0x10, 0x40, 0x01}[bag];
    int total = GameState.getItemCount();
    int count = 0;
    // A first pass counts the matches so the second pass can fill an array of exact size.
    for (int id = 0; id < total; id++)
    {
      if ((GameState.getItemFlags(id) & mask) != 0 && GameState.getItemBuyPrice(id) > 0)
      {
        count++;
      }
    }
    short[] goods = new short[count];
    count = 0;
    for (int id = 0; id < total; id++)
    {
      if ((GameState.getItemFlags(id) & mask) != 0 && GameState.getItemBuyPrice(id) > 0)
      {
        goods[count++] = (short) id;
      }
    }
    world.listIds = goods;
    // The list is replaced, so the cursor and scroll start again at the top.
    resetScroll();
  }

  /**
   * 加入消息队列；队列满时丢弃
   */
  void addMessage(String s)
  {
    // Messages keep their arrival order; an eleventh unread message is dropped with no notice.
    for (int i = 0; i < messages.length; i++)
    {
      if (messages[i] == null)
      {
        messages[i] = s;
        messagesQueued = true;
        return;
      }
    }
  }

  void showMessage(String s)
  {
    addMessage(s);
  }

  /**
   * 消息队列读完后要执行的动作（2 开始 NPC 挑战战斗）
   */
  void setMode(int mode)
  {
    messageMode = mode;
  }

  /**
   * 画队首消息，确定键翻页；读完后移除，队列空时执行挂起的动作
   */
  void drawMessages()
  {
    // Slot 0 is the head of the queue.
    if (messages[0] != null)
    {
      Graphics g = GameState2.graphics;
      int lineH = FontConfig.fontHeight + 2;
      int h = lineH * 3 + 12;
      int top = 160 - (h >> 1);
      drawBox(g, 10, top, 220, h);
      // Three lines of text in the 204-pixel inner width, with shadow.
      drawPaged(g, messages[0], 15259487, 18, top + 6, 204, lineH * 3, true);
      // Stays on the current message until the confirm key is pressed and advancePage reports that
      // the last page is done.
      if ( ! GameScreen.isKeyPressed(49184) || !TextPager.advancePage())
      {
        return;
      }
      // Forces a fresh pager for the next message, even if its text is the same.
      pagerText = null;
      // Shifts the queue left by one and frees the last slot.
      for (int i = 1; i < messages.length; i++)
      {
        messages[i - 1] = messages[i];
      }
      messages[messages.length - 1] = null;
      // More messages remain, so messagesQueued stays true.
      if (messages[0] != null)
      {
        return;
      }
    }
    // Reached when the queue was already empty or has just emptied.
    messagesQueued = false;
    // Mode 2 is cleared before the battle starts, so it fires only once.
    if (messageMode == 2)
    {
      messageMode = 0;
      GameScreen.battleScene.initBattle(false);
    }
  }

  /**
   * 按键提示气泡
   * @param n -1 隐藏，否则每位十进制数是一个图标：1 上 2 左 3 下 4 右 5 确定 6 键7 7 键9 8 键0
   * @param slot 气泡所在精灵槽，-1 为主角
   */
  void setKeyHint(int n, int slot)
  {
    // Both icons are cleared first so a one-digit hint leaves no stale second icon.
    keyHintIcons[0] = 0;
    keyHintIcons[1] = 0;
    if (n < 0)
    {
      keyHintShown = false;
      return;
    }
    if (n >= 10)
    {
      // Only the last two decimal digits are used: 35 gives icons 3 and 5, and 135 also gives 3
      // and 5.
      keyHintIcons[0] = n / 10 % 10;
      keyHintIcons[1] = n % 10;
    }
    else
    {
      // A single digit fills only the first icon; 0 shows the bubble with no icon.
      keyHintIcons[0] = n;
    }
    // Slot -1, any slot out of range, and an empty slot all fall back to slot 0.
    keyHintSlot = slot >= 0 && slot < GameState2.activeSprites.length && GameState2.activeSprites[slot] != null ? slot : 0;
    keyHintTick = 0;
    keyHintShown = true;
  }

  /**
   * 教学：在精灵 slot 上显示按键 keyKind，Camera 等待该键
   */
  void showKeyHint(int keyKind, int slot)
  {
    setKeyHint(keyKind, slot);
  }

  /**
   * 开始一次闪光
   */
  void startFlash()
  {
    flashTimer = 8;
  }

  /**
   * 每帧推进闪光（含脚本的连续闪电）；闪光时铺底色，地图不画
   * @return 本帧在闪光中
   */
  boolean updateBlink()
  {
    // A pending request becomes active once, with no delay before the first flash.
    if (lightningPending)
    {
      lightningPending = false;
      lightningActive = true;
      flashDelay = 0;
    }
    // The next flash is scheduled only after the current one has run out.
    if (lightningActive && flashTimer == 0)
    {
      if (flashDelay > 0)
      {
        flashDelay--;
      }
      else if (lightningCount > 0)
      {
        lightningCount--;
        // The next gap is 10 plus RandomUtil.randomBelow(20) frames.
        flashDelay = 10 + RandomUtil.randomBelow(20);
        startFlash();
      }
      else
      {
        // The sequence ends when the count is used up.
        lightningActive = false;
      }
    }
    // Tested before the decrement, so startFlash's value of 8 gives eight flashing frames.
    blinking = flashTimer > 0;
    if (blinking)
    {
      flashTimer--;
      // After the decrement flashTimer runs 7 down to 0; bit 2 gives white for 7, 6, 3, 2 and
      // black for 5, 4, 1, 0.
      GraphicsUtil.fillScreen(GameState2.graphics, (flashTimer & 2) != 0 ? 16777215 : 0);
    }
    return blinking;
  }

  boolean isBlinking()
  {
    return blinking;
  }

  /**
   * 地图帧最后画：闪光刚开始时整屏泛白
   */
  void drawFlash()
  {
    // After the decrement, values 7, 6 and 5 cover the first three frames of a flash.
    if (blinking && flashTimer >= 5)
    {
      GraphicsUtil.fillRect(GameState2.graphics, 0, 0, 240, 320, 0x80FFFFFF);
    }
  }

  /**
   * 打开叠加页：0 为三选一问题，其余为说明页（hintTexts 中的第 page 条）
   */
  void showPage(int page)
  {
    // Page 0 is the three-way question; any other number opens a hint page.
    if (page == 0)
    {
      questionIndex = 0;
      choice = 0;
      choiceVisible = true;
    }
    else
    {
      detailPage = page;
      // Cleared so drawTwoColumnInfo wraps the new page's body on its next draw.
      detailLines = null;
      showingDetail = true;
    }
  }

  void hidePage(int page)
  {
    if (page == 0)
    {
      choiceVisible = false;
    }
    else if (page == detailPage)
    {
      showingDetail = false;
    }
  }

  /**
   * 说明页：标题和正文；正文中带“：”的行分成左右两栏。确定或返回键关闭
   */
  void drawTwoColumnInfo()
  {
    Graphics g = GameState2.graphics;
    // Titles and bodies alternate in hintTexts: page 3 uses entries 6 and 7.
    String title = GameStrings.hintTexts[detailPage << 1];
    if (detailLines == null)
    {
      detailLines = TextPager.wrapText(GameStrings.hintTexts[(detailPage << 1) + 1], FontConfig.font, 200);
    }
    int lineH = FontConfig.fontHeight + 2;
    drawBox(g, 10, 20, 220, 270);
    TextPager.drawShadowText(g, title, -1, 26, 15597476, 6362880, 20);
    GraphicsUtil.drawLine(g, 20, 28 + lineH, 220, 28 + lineH, 15259487);
    // Stops once the next line would cross y 290, the bottom of the 270-pixel box starting at y
    // 20.
    for (int i = 0; i < detailLines.length && 34 + (i + 2) * lineH < 290; i++)
    {
      String line = detailLines[i];
      int y = 34 + (i + 1) * lineH;
      // Splits at the first full-width colon; a line that starts with the colon (split 0) is drawn
      // as one column.
      int split = line.indexOf('：');
      if (split > 0)
      {
        TextPager.drawShadowText(g, line.substring(0, split), 20, y, 15259487, 0, 20);
        TextPager.drawShadowText(g, line.substring(split + 1), 110, y, 16777215, 0, 20);
      }
      else
      {
        TextPager.drawShadowText(g, line, 20, y, 16777215, 0, 20);
      }
    }
    TextPager.drawSoftKeys(g, null, "返回");
    if (GameScreen.isKeyPressed(49184) || GameScreen.isKeyPressed(65536))
    {
      showingDetail = false;
    }
  }

  /**
   * 地图震动：上下、左右各 steps 步，幅度 amplitude 像素
   */
  static void shake(int steps, int amplitude)
  {
    // Both axes get the same step count; setShake sets the two counts separately and leaves the
    // amplitude as it was.
    GameState2.shakeStepsY = steps;
    GameState2.shakeStepsX = steps;
    GameState2.shakeAmplitude = amplitude;
  }

  /**
   * 分别设定左右、上下的震动步数（0,0 为停止）
   */
  static void setShake(int stepsX, int stepsY)
  {
    GameState2.shakeStepsX = stepsX;
    GameState2.shakeStepsY = stepsY;
  }

  // 飘叶数据，每种一行：宽、高、源 y、最后一帧、帧延时、下一种类；源 x = 帧 * 宽（/CG/yezi.png）
  private static final int[][] LEAVES = {
    {20, 20, 0, 3, 2, 2},
    {16, 16, 20, 3, 2, 3},
    {12, 12, 36, 3, 3, 4},
    {8, 8, 48, 3, 3, 4}};

  /**
   * 标题飘叶的常量
   * @param field 0 宽 1 高 2 源 x 3 源 y 4 最后一帧 5 帧延时 6 下一种类
   */
  static int getLeafValue(int kind, int frame, int field)
  {
    // Kinds are 1-based; 0 (empty) and unknown kinds give 0 for every field.
    if (kind < 1 || kind > LEAVES.length)
    {
      return 0;
    }
    int[] leaf = LEAVES[kind - 1];
    // Field 2 is computed, so fields 3 to 6 are one index ahead of the row: kind 2, frame 3 gives
    // source x 48, source y 20 and frame delay leaf[4] = 2. A field above 6 throws.
    switch (field)
    {
      case 0:
        return leaf[0];
      case 1:
        return leaf[1];
      case 2:
        return frame * leaf[0];
      case 3:
        return leaf[2];
      default:
        return leaf[field - 1];
    }
  }

  /*
   * 第二部分：菜单子画面（screenState 17，页面由 GameState2.menuPage 决定）、
   * NPC 商店与锻造（screenState 14，页面由 world.shopMode 决定）、NPC 传功画面（screenState 21）。
   * 菜单各页：1 状态/修炼 2 背包 3 技能 4 装备 5 任务；每深一层编号乘 10。
   * 这些页面里 category 是队伍序号（背包、商店中是物品类别，锻造中是装备系列）。
   */
  int page; // 主菜单选中项 0..4
  int tab; // 主菜单高亮帧；背包中 0 为标签栏，1 为物品格
  String[] heroNames; // 队伍角色名
  int[] heroIds; // 队伍角色编号

  private int part; // 装备页选中的部位 0..4
  private int[] rowIds; // 装备页的候选背包格子 / 传功画面的技能编号
  private int previewHero; // 属性对比的角色编号
  private int previewItem; // 属性对比中换上的装备编号，-1 为修为提升一层

  private static final int PILL = 157; // 金丹，修炼时服用
  private static final int[] PART_LINE = {0, 4, 3, 5, 6}; // 部位 1..4 对应的装备系列（部位 0 为角色本人的兵器系列）
  /**
   * Hero h owns skills HERO_SKILLS[h] up to HERO_SKILLS[h+1]-1, so hero 1 has skills 7 to 12; with
   * four entries only heroes 0 to 2 can be looked up.
   */
  private static final int[] HERO_SKILLS = {0, 7, 13, 19}; // 各角色技能编号的起点

  /**
   * 装备部位：标志 0x80 0x100 0x200 0x400 0x800 依次为 0..4，与 GameState.equipFromInventory 相同
   */
  private static int partOf(int id)
  {
    // The lowest set part flag wins; an item with none gives -1.
    for (int p = 0; p < 5; p++)
    {
      if ((GameState.getItemFlags(id) & (0x80 << p)) != 0)
      {
        return p;
      }
    }
    return -1;
  }

  private static String partName(int hero, int p)
  {
    // Part 0 uses the hero id itself as the category index; the other parts go through PART_LINE.
    return GameStrings.getEquipmentCategories()[p == 0 ? hero : PART_LINE[p]];
  }

  private static int[] readStats(int hero)
  {
    // Order matches statName: HP, MP, attack, defense, crit, block.
    return new int[]{GameState.getMaxHp(hero), GameState.getMaxMp(hero), GameState.getAttack(hero), GameState.getDefense(hero),
      GameState.getCritRate(hero), GameState.getBlockRate(hero)};
  }

  // 属性名：生命 法力 攻击 防御 暴击 闪避
  private static String statName(int i)
  {
    // Maps stat 0 to 5 onto gameTerms 26, 27, 28, 30, 31 and 32; 29 is skipped.
    return GameStrings.gameTerms[new int[]{26, 27, 28, 30, 31, 32}[i]];
  }

  private static int maxRealm()
  {
    // Highest realm index, one less than the number of realm names.
    return GameStrings.getDefaultRealmNames().length - 1;
  }

  // 下一层修为所需金丹
  private static int realmCost()
  {
    // Cost of the realm one above the current one.
    return GameState.realmCost(GameState.realm + 1);
  }

  private static void drawText(Graphics g, String s, int x, int y, int color)
  {
    TextPager.drawShadowText(g, s, x, y, color, 0, 20);
  }

  /**
   * 队伍角色名标签，shown 为当前角色编号
   */
  private void drawHeroTabs(Graphics g, int y, int shown)
  {
    for (int i = 0; i < heroIds.length; i++)
    {
      int x = 20 + i * 70;
      // Tabs are matched by hero id, not by index, and are 70 pixels apart from x 20.
      if (heroIds[i] == shown)
      {
        GraphicsUtil.fillGradient(g, x - 4, y - 2, 66, FontConfig.fontHeight + 4, new int[]{0, 12630930});
      }
      drawText(g, heroNames[i], x, y, heroIds[i] == shown ? 15597476 : 16777215);
    }
  }

  private static void drawMoney(Graphics g, int y)
  {
    drawText(g, GameStrings.gameTerms[106] + GameStrings.punctuationMarks[0] + GameState.points, 20, y, 15597476);
  }

  /**
   * 选中的背包物品
   */
  private int bagItem()
  {
    // Item id in the current bag category at the shared cursor.
    return GameState.getInvId(category, getSelectedIndex());
  }

  /**
   * 背包里的物品用完或减少后回到物品格；该类已空则回到标签栏
   */
  private void backToBag()
  {
    resetTextScroll();
    // When the selected slot is now empty the cursor goes back to the top.
    if (GameState.getInvCount(category, getSelectedIndex()) <= 0)
    {
      resetScroll();
    }
    // Returns to the grid while the category still holds items, otherwise to the tab bar.
    if (GameState.getBagEntries(category) > 0)
    {
      GameState2.menuPage = 20;
    }
    else
    {
      tab = 0;
      GameState2.menuPage = 2;
    }
  }

  /**
   * 主菜单（menuPage 0）：方向键选项，确定进入 page+1 页，返回键回地图
   */
  void handleMenu()
  {
    if (GameScreen.isKeyPressed(5140))
    {
      // Five entries that wrap in both directions.
      page = (page + 4) % 5;
    }
    else if (GameScreen.isKeyPressed(10560))
    {
      page = (page + 1) % 5;
    }
    else if (GameScreen.isKeyPressed(49184))
    {
      // Shared list state is reset so the chosen page opens clean.
      category = 0;
      tab = 0;
      resetScroll();
      resetTextScroll();
      // Entry 4 opens quest page 5, whose list is built here by MapObjects.buildActiveIndex.
      if (page == 4)
      {
        world.listIds = null;
        MapObjects.buildActiveIndex();
      }
      GameState2.menuPage = page + 1;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      world.closeMenuScreen();
    }
  }

  /* ---------- 1 状态与修炼 ---------- */

  /**
   * 角色状态（1），修为（10 / 10000，只有公子曜修炼）
   */
  void drawStatsPanel(int x, int y)
  {
    Graphics g = GameState2.graphics;
    // Page 10 and deeper always show hero 0, the only one who cultivates; otherwise category
    // indexes heroIds.
    int hero = GameState2.menuPage >= 10 ? 0 : heroIds[category];
    int lineH = FontConfig.fontHeight + 3;
    drawBox(g, x + 8, y + 24, 224, 272);
    drawHeroTabs(g, y + 32, hero);
    int top = y + 36 + lineH;
    String colon = GameStrings.punctuationMarks[0];
    drawText(g, GameStrings.gameTerms[83] + colon + GameState.getLevelOf(hero), x + 20, top, 15259487);
    drawText(g, GameStrings.gameTerms[84] + colon + GameState.getExp(hero) + "/" + GameState.getNextLevelExp(hero), x + 100, top,
      15259487);
    drawText(g, statName(0) + colon + GameState.getCurrentHp(hero) + "/" + GameState.getMaxHp(hero), x + 20, top + lineH, 16777215);
    drawText(g, statName(1) + colon + GameState.getCurrentMp(hero) + "/" + GameState.getMaxMp(hero), x + 20, top + lineH * 2, 16777215);
    int[] stats = readStats(hero);
    for (int i = 2; i < 6; i++)
    {
      // Stats 2 to 5 fill two columns, chosen by i&1: attack and defense on the third line, crit
      // and block (with a suffix mark) on the fourth.
      drawText(g, statName(i) + colon + stats[i] + (i >= 4 ? GameStrings.punctuationMarks[2] : ""), x + 20 + (i & 1) * 106,
        top + lineH * (1 + i / 2 + 1), 16777215);
    }
    // Moves below the five text rows and draws a separator.
    top += lineH * 5 + 4;
    GraphicsUtil.drawLine(g, x + 16, top - 3, x + 224, top - 3, 15259487);
    if (GameState2.menuPage >= 10)
    {
      // 修为：当前境界、下一境界和所需金丹
      drawText(g, GameStrings.gameTerms[85] + colon + GameState.getRealmName(GameState.realm), x + 20, top, 15597476);
      // The next realm and its pill cost are shown only below the highest realm.
      if (GameState.realm < maxRealm())
      {
        drawText(g, "-> " + GameState.getRealmName(GameState.realm + 1), x + 20, top + lineH, 16777215);
        drawText(g, GameStrings.gameTerms[112] + GameState.getResName(PILL) + "x" + realmCost() + " (" + GameStrings.gameTerms[111] + colon
          + GameState.getResource(PILL) + ")", x + 20, top + lineH * 2, 16777215);
      }
      else
      {
        drawText(g, GameStrings.gameTerms[86], x + 20, top + lineH, 16777215);
      }
      // Pages 100 and 10000 reuse this panel without these soft keys.
      if (GameState2.menuPage == 10)
      {
        TextPager.drawSoftKeys(g, GameStrings.gameTerms[88], "返回");
      }
      return;
    }
    // 身上的装备
    for (int p = 0; p < 5; p++)
    {
      int id = GameState.heroEquipment[hero][p];
      drawText(g, partName(hero, p) + colon + (id >= 0 ? GameState.getResName(id) : GameStrings.gameTerms[24]), x + 20, top + p * lineH,
        16777215);
    }
    if (hero == 0)
    {
      TextPager.drawSoftKeys(g, GameStrings.gameTerms[85], "返回");
    }
    else
    {
      TextPager.drawSoftKeys(g, null, "返回");
    }
  }

  /**
   * 属性对比：previewHero 换上 previewItem（-1 为修为提升一层）前后的数值
   */
  void drawStatList(int x, int y)
  {
    Graphics g = GameState2.graphics;
    int hero = previewHero;
    int[] before = readStats(hero);
    int[] after;
    // The after-values come from the same getters by raising realm for a moment and putting it
    // back right after; nothing must read realm between the two steps.
    if (previewItem < 0)
    {
      GameState.realm++;
      after = readStats(hero);
      GameState.realm--;
    }
    else
    {
      // The same trick for equipment: the item goes into its part slot only long enough to read
      // the stats, and the bag is not touched.
      int p = partOf(previewItem);
      int old = GameState.heroEquipment[hero][p];
      GameState.heroEquipment[hero][p] = previewItem;
      after = readStats(hero);
      GameState.heroEquipment[hero][p] = old;
    }
    int lineH = FontConfig.fontHeight + 2;
    // The box sits so its bottom ends 4 pixels above y+300.
    int top = y + 300 - lineH * 7 - 12;
    drawBox(g, x + 20, top, 200, lineH * 7 + 8);
    drawText(g, previewItem < 0 ? GameState.getRealmName(GameState.realm) + " -> " + GameState.getRealmName(GameState.realm + 1)
      : GameStrings.characterNames[hero] + "  " + GameState.getResName(previewItem), x + 30, top + 4, 15597476);
    for (int i = 0; i < 6; i++)
    {
      int rowY = top + 4 + (i + 1) * lineH;
      drawText(g, statName(i), x + 30, rowY, 15259487);
      drawText(g, String.valueOf(before[i]), x + 100, rowY, 16777215);
      drawText(g, "->", x + 140, rowY, 16777215);
      // Green when a value rises, red when it falls, white when unchanged.
      drawText(g, String.valueOf(after[i]), x + 166, rowY, after[i] > before[i] ? 0x33FF66 : after[i] < before[i] ? 0xFF5555 : 16777215);
    }
    TextPager.drawSoftKeys(g, "确定", "返回");
  }

  /**
   * 1：左右换角色，确定看修为（只有公子曜能修炼）
   */
  void handleInfoInput()
  {
    if (switchHero())
    {
      return;
    }
    if (GameScreen.isKeyPressed(49184))
    {
      // Only hero 0 can open the realm page; previewItem -1 marks a realm preview for
      // drawStatList.
      if (heroIds[category] == 0)
      {
        previewHero = 0;
        previewItem = -1;
        GameState2.menuPage = 10;
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      category = 0;
      GameState2.menuPage = 0;
    }
  }

  /**
   * 10：修为，确定打开修炼菜单
   */
  void handleRealmInput()
  {
    if (GameScreen.isKeyPressed(49184))
    {
      // At the highest realm a message is shown instead of the menu.
      if (GameState.realm < maxRealm())
      {
        GameState2.menuPage = 100;
      }
      else
      {
        showMessage(GameStrings.gameTerms[86]);
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      GameState2.menuPage = 1;
    }
  }

  private static String[] realmMenu()
  {
    return new String[]{GameStrings.gameTerms[88], "取消"};
  }

  /**
   * 100：修为 + 修炼菜单
   */
  void drawRealmMenu(int x, int y)
  {
    drawStatsPanel(x, y);
    runMenu(GameState2.graphics, realmMenu(), 176, false);
  }

  void handleRealmMenuInput()
  {
    int result = runMenu(GameState2.graphics, realmMenu(), 176, true);
    // Item 0 moves on to confirmation; cancel (1) and back (-1) both return to page 10.
    if (result == 0)
    {
      GameState2.menuPage = 10000;
    }
    else if (result != NONE)
    {
      GameState2.menuPage = 10;
    }
  }

  /**
   * 10000：确定服用金丹提升一层修为
   */
  void handleCultivateConfirm()
  {
    if (GameScreen.isKeyPressed(49184))
    {
      // The cost is read before realm++, so it is the cost of the realm being gained.
      int cost = realmCost();
      if (GameState.getResource(PILL) >= cost)
      {
        GameState.removeResource(PILL, cost, -1);
        GameState.realm++;
        showMessage(GameStrings.gameTerms[89] + GameState.getRealmName(GameState.realm));
      }
      else
      {
        showMessage(GameState.getResName(PILL) + GameStrings.gameTerms[87]);
      }
      GameState2.menuPage = 10;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      GameState2.menuPage = 10;
    }
  }

  /* ---------- 2 背包 ---------- */

  /**
   * 2：标签栏，左右换类别，确定/下进入物品格
   */
  void handleBagTabInput()
  {
    if (GameScreen.isKeyPressed(4112))
    {
      // Adding 3 modulo 4 steps left with wrap.
      category = (category + 3) % 4;
      resetScroll();
      resetTextScroll();
    }
    else if (GameScreen.isKeyPressed(8256))
    {
      category = (category + 1) % 4;
      resetScroll();
      resetTextScroll();
    }
    else if (GameScreen.isKeyPressed(51488))
    {
      // Only a non-empty category can be entered.
      if (GameState.getBagEntries(category) > 0)
      {
        tab = 1;
        resetTextScroll();
        GameState2.menuPage = 20;
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      category = 0;
      tab = 0;
      resetScroll();
      GameState2.menuPage = 0;
    }
  }

  /**
   * 20：物品格，确定打开操作菜单（任务物品没有操作）
   */
  void handleBagGridInput()
  {
    // If the category was emptied elsewhere, control goes back to the tab bar.
    if (GameState.getBagEntries(category) == 0)
    {
      tab = 0;
      GameState2.menuPage = 2;
      return;
    }
    if (moveCursor(true))
    {
      return;
    }
    if (GameScreen.isKeyPressed(49184))
    {
      // Quest items (category 3) open no action menu.
      if (category < 3)
      {
        GameState2.menuPage = 200;
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      tab = 0;
      GameState2.menuPage = 2;
    }
  }

  /**
   * 200：操作菜单（与 GameScreen 画的相同）
   */
  void handleItemMenuInput()
  {
    String[] actions;
    // Equipment has equip/discard/cancel, consumables use/discard/cancel, the rest discard/cancel.
    switch (category)
    {
      case 0:
        actions = new String[]{GameStrings.gameTerms[90], GameStrings.gameTerms[91], "取消"};
        break;
      case 1:
        actions = new String[]{GameStrings.gameTerms[92], GameStrings.gameTerms[91], "取消"};
        break;
      default:
        actions = new String[]{GameStrings.gameTerms[91], "取消"};
        break;
    }
    int result = runMenu(GameState2.graphics, actions, 176, true);
    if (result == NONE)
    {
      return;
    }
    // Shifts the two-item material menu onto the same numbering: discard 0 becomes 1 and cancel 1
    // becomes 2, while back (-1) is left alone.
    if (result >= 0 && category == 2)
    {
      result++; // 材料只有 丢弃、取消
    }
    switch (result)
    {
      case 0:
        // A consumable whose special bonus is 4 is refused here and the grid is shown again.
        if (category == 1 && GameState.getSpecialBonus(bagItem()) == 4)
        {
          // 金丹要在修炼中服用
          showMessage(GameStrings.gameTerms[95]);
          GameState2.menuPage = 20;
          break;
        }
        // Using or equipping goes to target choice 2000; discarding goes to 20000.
        GameState2.menuPage = 2000;
        break;
      case 1:
        GameState2.menuPage = 20000;
        break;
      default:
        GameState2.menuPage = 20;
        break;
    }
  }

  /**
   * 2000：选队员。装备：进入属性对比；消耗品：GameState.useItem 使用一个
   */
  void handleItemTargetInput()
  {
    if (category == 0)
    {
      // Equipment uses a plain name menu; its index maps into heroIds.
      int result = runMenu(GameState2.graphics, heroNames, 176, true);
      if (result >= 0)
      {
        previewHero = heroIds[result];
        previewItem = bagItem();
        GameState2.menuPage = 2000000;
      }
      else if (result == -1)
      {
        GameState2.menuPage = 200;
      }
      return;
    }
    // runHeroMenu skips empty party slots in order, so its row index also maps into heroIds.
    int result = runHeroMenu(GameState2.graphics, 132, true);
    if (result >= 0)
    {
      int id = bagItem();
      // On success the page stays open for another use until the stock runs out.
      if ( ! GameState.useItem(heroIds[result], id))
      {
        showMessage(GameStrings.gameTerms[94]);
      }
      else if (GameState.getResource(id) <= 0)
      {
        backToBag();
      }
    }
    else if (result == -1)
    {
      GameState2.menuPage = 200;
    }
  }

  /**
   * 20000 丢弃确认或数量，200000 丢弃数量确认，2000000 确定装备
   */
  void handleItemConfirm()
  {
    int id = bagItem();
    switch (GameState2.menuPage)
    {
      case 20000:
        if (category == 0)
        {
          // Equipment is discarded one at a time without the quantity picker; the dialog has an
          // empty message.
          int result = runConfirmDialog("", "是", "否", 1);
          if (result == 1)
          {
            GameState.removeResource(id, 1, -1);
            backToBag();
          }
          else if (result == 2)
          {
            GameState2.menuPage = 200;
          }
          break;
        }
        // Other items pick a quantity first; page 200000 then discards the stored quantity.
        int n = runQuantityPicker(true, false, false);
        if (n > 0)
        {
          GameState2.menuPage = 200000;
        }
        else if (n == -1)
        {
          GameState2.menuPage = 200;
        }
        break;

      case 200000:
      {
        int result = runConfirmDialog("", "是", "否", 1);
        if (result == 1)
        {
          GameState.removeResource(id, quantity, -1);
          backToBag();
        }
        else if (result == 2)
        {
          GameState2.menuPage = 200;
        }
        break;
      }

      case 2000000:
        if (GameScreen.isKeyPressed(49184))
        {
          // equipFromInventory takes the bag slot index, not the item id.
          if (GameState.equipFromInventory(previewHero, getSelectedIndex()))
          {
            backToBag();
          }
          else
          {
            showMessage(GameStrings.gameTerms[93]);
            GameState2.menuPage = 20;
          }
        }
        else if (GameScreen.isKeyPressed(65536))
        {
          GameState2.menuPage = 2000;
        }
        break;
    }
  }

  /* ---------- 3 技能 ---------- */

  // 技能从 lv 级升一级所需金币
  private static int skillCost(int hero, int slot)
  {
    // The cost depends on the skill's current level and its id.
    return GameState.calcSkillUpgradeCost(GameState.getSkillLevel(hero, slot), GameState.getSkillId(hero, slot));
  }

  private String skillUpgradeText()
  {
    int hero = heroIds[category];
    int slot = getSelectedIndex();
    return "是否" + GameStrings.gameTerms[100] + "<" + GameState.getSkillName(GameState.getSkillId(hero, slot)) + ">(" + skillCost(hero, slot)
      + GameStrings.gameTerms[106] + ")" + GameStrings.punctuationMarks[6];
  }

  /**
   * 3：角色的技能列表、等级、升级所需金币和说明
   */
  void drawSkillPanel(int x, int y)
  {
    Graphics g = GameState2.graphics;
    int hero = heroIds[category];
    int lineH = FontConfig.fontHeight + 2;
    drawBox(g, x + 8, y + 24, 224, 272);
    drawHeroTabs(g, y + 32, hero);
    if (GameState.getSkillCount(hero) == 0)
    {
      drawText(g, GameStrings.characterNames[hero] + GameStrings.gameTerms[79], x + 20, y + 60, 16777215);
    }
    else
    {
      // The skill list takes a 120-pixel area; the selected skill's details sit below it.
      drawSkillList(hero, x + 16, y + 36 + lineH, 208, 120);
      int slot = getSelectedIndex();
      int level = GameState.getSkillLevel(hero, slot);
      int top = y + 164 + lineH;
      GraphicsUtil.drawLine(g, x + 16, top - 3, x + 224, top - 3, 15259487);
      // Level 7 is the cap; the cost is shown only below it.
      drawText(g, GameStrings.gameTerms[83] + GameStrings.punctuationMarks[0] + level + "/7", x + 20, top, 15597476);
      if (level < 7)
      {
        drawText(g, GameStrings.gameTerms[112] + skillCost(hero, slot) + GameStrings.gameTerms[106], x + 110, top, 15597476);
      }
      // The description box fills the space down to y 284.
      drawInfoBox(GameState.describeSkill(hero, slot), x + 20, top + lineH, 200, 284 - top - lineH, 16777215);
    }
    drawMoney(g, y + 300 - FontConfig.fontHeight);
  }

  /**
   * 3：左右换角色，上下选技能，确定升级
   */
  void handleListInput()
  {
    int hero = heroIds[category];
    // hero is read before a possible switch but used only in the confirm branch, which cannot run
    // in the same call.
    if (switchHero())
    {
      // A new hero has a different skill list, so the cursor starts over.
      resetScroll();
      resetTextScroll();
    }
    else if (moveCursor(false))
    {
      return;
    }
    else if (GameScreen.isKeyPressed(49184))
    {
      if (GameState.getSkillCount(hero) > 0)
      {
        if (GameState.getSkillLevel(hero, getSelectedIndex()) >= 7)
        {
          showMessage(GameStrings.gameTerms[96]);
        }
        else
        {
          GameState2.menuPage = 30;
        }
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      category = 0;
      resetScroll();
      resetTextScroll();
      GameState2.menuPage = 0;
    }
  }

  /**
   * 30：技能页 + 升级确认
   */
  void drawSkillUpgrade(int x, int y)
  {
    drawSkillPanel(x, y);
    runConfirmDialog(skillUpgradeText(), "是", "否", 0);
  }

  /**
   * 30：花金币 GameState.upgradeSkill
   */
  void handleSkillUpgradeInput()
  {
    int result = runConfirmDialog(skillUpgradeText(), "是", "否", 1);
    if (result == 1)
    {
      int hero = heroIds[category];
      int slot = getSelectedIndex();
      // The cost is taken before the upgrade; the message afterwards reports the new level.
      int cost = skillCost(hero, slot);
      if (GameState.hasPoints(cost))
      {
        GameState.subtractPoints(cost);
        GameState.upgradeSkill(hero, slot);
        resetTextScroll();
        showMessage("<" + GameState.getSkillName(GameState.getSkillId(hero, slot)) + ">" + GameStrings.gameTerms[113]
          + GameState.getSkillLevel(hero, slot) + GameStrings.gameTerms[114]);
      }
      else
      {
        showMessage(GameStrings.gameTerms[78]);
      }
      GameState2.menuPage = 3;
    }
    else if (result == 2)
    {
      GameState2.menuPage = 3;
    }
  }

  /* ---------- 4 装备 ---------- */

  private static String[] equipMenu()
  {
    // Index 0 changes, 1 removes, 2 cancels, as handleEquipMenuInput expects.
    return new String[]{GameStrings.gameTerms[97], GameStrings.gameTerms[98], "取消"};
  }

  private String equipText()
  {
    return "是否" + GameStrings.gameTerms[90] + GameState.getResName(previewItem) + GameStrings.punctuationMarks[6];
  }

  /**
   * 4：角色的五个部位和属性；40 起显示部位光标
   */
  void drawEquipPanel(int x, int y)
  {
    Graphics g = GameState2.graphics;
    int hero = heroIds[category];
    int lineH = FontConfig.fontHeight + 4;
    drawBox(g, x + 8, y + 24, 224, 272);
    drawHeroTabs(g, y + 32, hero);
    int top = y + 38 + lineH;
    for (int p = 0; p < 5; p++)
    {
      int rowY = top + p * lineH;
      // The part highlight appears only on page 40 and deeper.
      if (GameState2.menuPage >= 40 && p == part)
      {
        GraphicsUtil.fillGradient(g, x + 16, rowY - 2, 208, lineH, new int[]{0, 12630930});
      }
      int id = GameState.heroEquipment[hero][p];
      drawText(g, partName(hero, p) + GameStrings.punctuationMarks[0], x + 20, rowY, 15259487);
      drawText(g, id >= 0 ? GameState.getResName(id) : GameStrings.gameTerms[24], x + 100, rowY, 16777215);
    }
    top += lineH * 5 + 2;
    GraphicsUtil.drawLine(g, x + 16, top - 3, x + 224, top - 3, 15259487);
    int[] stats = readStats(hero);
    for (int i = 0; i < 6; i++)
    {
      // Six stats in three rows of two columns.
      drawText(g, statName(i) + GameStrings.punctuationMarks[0] + stats[i], x + 20 + (i & 1) * 106, top + (i >> 1) * (FontConfig.fontHeight + 2),
        16777215);
    }
  }

  /**
   * 40：部位光标和身上装备的说明
   */
  void drawItemDetail(int x, int y)
  {
    drawEquipPanel(x, y);
    int id = GameState.heroEquipment[heroIds[category]][part];
    // Places the description below the five part rows plus header and the three stat rows.
    int top = y + 42 + (FontConfig.fontHeight + 4) * 6 + (FontConfig.fontHeight + 2) * 3;
    drawInfoBox(GameState.describeResource(id, 0, true, false), x + 20, top, 200, 292 - top, 16777215);
  }

  /**
   * 400 更换/卸下菜单，4000 可换的装备，40000 属性对比，400000 确认
   */
  void drawEquipChange(int x, int y)
  {
    Graphics g = GameState2.graphics;
    switch (GameState2.menuPage)
    {
      case 400:
        drawItemDetail(x, y);
        runMenu(g, equipMenu(), 176, false);
        break;

      case 4000:
      {
        drawEquipPanel(x, y);
        int lineH = FontConfig.fontHeight + 4;
        drawBox(g, x + 30, y + 60, 180, lineH * 6 + 8);
        // Six visible rows; rowIds holds bag slots, which are turned into item ids through
        // getInvId(0, ...).
        layoutList(rowIds.length, 1, 6);
        for (int i = scrollRow; i < listCount && i < scrollRow + listRows; i++)
        {
          int rowY = y + 64 + (i - scrollRow) * lineH;
          if (i == getSelectedIndex())
          {
            GraphicsUtil.fillGradient(g, x + 34, rowY, 172, lineH, new int[]{0, 12630930});
          }
          drawText(g, GameState.getResName(GameState.getInvId(0, rowIds[i])), x + 40, rowY + 2, 15259487);
        }
        int top = y + 76 + lineH * 6;
        drawBox(g, x + 30, top - 4, 180, 300 - top);
        drawInfoBox(GameState.describeResource(GameState.getInvId(0, rowIds[getSelectedIndex()]), 0, true, false), x + 36, top,
          168, 292 - top, 16777215);
        break;
      }

      case 40000:
        drawEquipPanel(x, y);
        drawStatList(x, y);
        break;

      case 400000:
        drawEquipPanel(x, y);
        drawStatList(x, y);
        runConfirmDialog(equipText(), "是", "否", 0);
        break;
    }
  }

  /**
   * 4：左右换角色，确定选部位
   */
  void handleEquipInput()
  {
    if (switchHero())
    {
      return;
    }
    if (GameScreen.isKeyPressed(49184))
    {
      part = 0;
      resetTextScroll();
      GameState2.menuPage = 40;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      // 从菜单进入时回菜单，NPC（0x40）打开时回地图
      if (page == 3)
      {
        category = 0;
        GameState2.menuPage = 0;
      }
      else
      {
        world.closeMenuScreen();
      }
    }
  }

  /**
   * 40：上下选部位，确定打开更换/卸下菜单
   */
  void handlePartInput()
  {
    if (GameScreen.isKeyPressed(1028))
    {
      part = (part + 4) % 5;
      resetTextScroll();
    }
    else if (GameScreen.isKeyPressed(2304))
    {
      part = (part + 1) % 5;
      resetTextScroll();
    }
    else if (GameScreen.isKeyPressed(49184))
    {
      GameState2.menuPage = 400;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      GameState2.menuPage = 4;
    }
  }

  /**
   * 400：更换（列出背包里该部位、本角色能用的装备）或卸下（放回背包）
   */
  void handleEquipMenuInput()
  {
    int result = runMenu(GameState2.graphics, equipMenu(), 176, true);
    if (result == NONE)
    {
      return;
    }
    int hero = heroIds[category];
    if (result == 0)
    {
      int count = 0;
      // Scans every equipment bag slot for items that fit the chosen part.
      int[] slots = new int[GameState.getBagEntries(0)];
      for (int i = 0; i < slots.length; i++)
      {
        int id = GameState.getInvId(0, i);
        int element = GameState.getItemExclusiveHero(id);
        // An exclusive-hero value of 0 means anyone may wear the item; otherwise it must equal
        // hero+1, so value 2 is only for hero 1.
        if (partOf(id) == part && (element == 0 || element == hero + 1))
        {
          slots[count++] = i;
        }
      }
      if (count == 0)
      {
        showMessage(GameStrings.gameTerms[99]);
        GameState2.menuPage = 40;
        return;
      }
      // Trimmed to the number of matches so rowIds.length is the list size.
      rowIds = new int[count];
      System.arraycopy(slots, 0, rowIds, 0, count);
      resetScroll();
      resetTextScroll();
      // Laid out right away so the cursor limits are valid before the first draw of page 4000.
      layoutList(count, 1, 6);
      GameState2.menuPage = 4000;
      return;
    }
    // Removing puts the worn item back into the bag and marks the slot empty with -1; cancel and
    // back fall through to page 40.
    if (result == 1 && GameState.heroEquipment[hero][part] >= 0)
    {
      GameState.addResource(GameState.heroEquipment[hero][part], 1);
      GameState.heroEquipment[hero][part] = -1;
      resetTextScroll();
    }
    GameState2.menuPage = 40;
  }

  /**
   * 4000：上下选装备，确定看属性对比
   */
  void handleEquipListInput()
  {
    if (moveCursor(false))
    {
      return;
    }
    if (GameScreen.isKeyPressed(49184))
    {
      previewHero = heroIds[category];
      // previewItem is the item id, while rowIds keeps the bag slot for the equip call.
      previewItem = GameState.getInvId(0, rowIds[getSelectedIndex()]);
      GameState2.menuPage = 40000;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      resetTextScroll();
      GameState2.menuPage = 400;
    }
  }

  /**
   * 40000：属性对比，确定进入确认
   */
  void handleCompareInput()
  {
    if (GameScreen.isKeyPressed(49184))
    {
      GameState2.menuPage = 400000;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      GameState2.menuPage = 4000;
    }
  }

  /**
   * 400000：GameState.equipFromInventory 换上，旧装备回到背包
   */
  void handleEquipConfirm()
  {
    int result = runConfirmDialog(equipText(), "是", "否", 1);
    if (result == 1)
    {
      // Either way the page returns to 40; a false result only adds the message.
      if ( ! GameState.equipFromInventory(previewHero, rowIds[getSelectedIndex()]))
      {
        showMessage(GameStrings.gameTerms[93]);
      }
      resetTextScroll();
      GameState2.menuPage = 40;
    }
    else if (result == 2)
    {
      GameState2.menuPage = 40000;
    }
  }

  /* ---------- 5 任务 ---------- */

  /**
   * 5：进行中（2）和可交付（3）的任务，world.listIds 由 MapObjects.buildActiveIndex 填写
   */
  void drawQuestPage(int x, int y)
  {
    Graphics g = GameState2.graphics;
    int lineH = FontConfig.fontHeight + 4;
    drawBox(g, x + 8, y + 24, 224, 272);
    TextPager.drawShadowText(g, GameStrings.gameTerms[101], -1, y + 30, 15597476, 6362880, 20);
    short[] quests = world.listIds;
    if (quests == null || quests.length == 0)
    {
      // An empty list still runs layoutList so the cursor stays at 0.
      layoutList(0, 1, 6);
      TextPager.drawShadowText(g, GameStrings.gameTerms[103], -1, y + 120, 16777215, 0, 20);
    }
    else
    {
      layoutList(quests.length, 1, 6);
      int top = y + 34 + lineH;
      for (int i = scrollRow; i < listCount && i < scrollRow + listRows; i++)
      {
        int rowY = top + (i - scrollRow) * lineH;
        if (i == getSelectedIndex())
        {
          GraphicsUtil.fillGradient(g, x + 16, rowY - 2, 208, lineH, new int[]{0, 12630930});
        }
        drawText(g, MapObjects.getLabel(quests[i]), x + 20, rowY, 15259487);
        // State 3 (ready to hand in) gets a green mark at the right edge.
        if (MapObjects.getState(quests[i]) == 3)
        {
          String done = GameStrings.gameTerms[102];
          drawText(g, done, x + 220 - FontConfig.font.stringWidth(done), rowY, 0x33FF66);
        }
      }
      top += lineH * 6 + 4;
      GraphicsUtil.drawLine(g, x + 16, top - 3, x + 224, top - 3, 15259487);
      drawInfoBox(MapObjects.describe(quests[getSelectedIndex()]), x + 20, top, 200, 292 - top, 16777215);
    }
    TextPager.drawSoftKeys(g, null, "返回");
  }

  /**
   * 5：上下选任务；返回到主菜单（从菜单进入时）或地图（任务键进入时）
   */
  void handleQuestInput()
  {
    if (moveCursor(false))
    {
      return;
    }
    if (GameScreen.isKeyPressed(65536))
    {
      // page 4 means the quests were opened from the main menu.
      if (page == 4)
      {
        world.listIds = null;
        resetScroll();
        resetTextScroll();
        GameState2.menuPage = 0;
      }
      else
      {
        world.closeMenuScreen();
      }
    }
  }

  /* ---------- NPC 商店：shopMode 1 买 2 卖，category 1 道具店 0 装备店 ---------- */

  private int tradeCount(boolean buy)
  {
    if (buy)
    {
      return world.listIds == null ? 0 : world.listIds.length;
    }
    return GameState.getBagEntries(category);
  }

  private int tradeItem(boolean buy)
  {
    int sel = getSelectedIndex();
    // Returns -1 when the cursor is past the end of the list.
    if (sel >= tradeCount(buy))
    {
      return -1;
    }
    return buy ? world.listIds[sel] : GameState.getInvId(category, sel);
  }

  private static int tradePrice(int id, boolean buy)
  {
    return buy ? GameState.getItemBuyPrice(id) : GameState.getItemSellPrice(id);
  }

  private String tradeText(boolean buy)
  {
    int id = tradeItem(buy);
    // Uses the quantity stored by the picker for the item count and the total price.
    return "是否" + GameStrings.gameTerms[buy ? 76 : 104] + GameState.getResName(id) + "x" + quantity + "(" + tradePrice(id, buy) * quantity
      + GameStrings.gameTerms[106] + ")" + GameStrings.punctuationMarks[6];
  }

  /**
   * 商店窗口：买/卖标签（buy 为当前标签）和金币
   */
  void drawShopFrame(int x, int y, boolean buy)
  {
    Graphics g = GameState2.graphics;
    drawBox(g, x + 8, y + 24, 224, 272);
    for (int i = 0; i < 2; i++)
    {
      int tx = x + 20 + i * 104;
      // Tab 0 is buy; it is highlighted when its side matches buy.
      boolean on = (i == 0) == buy;
      if (on)
      {
        GraphicsUtil.fillGradient(g, tx - 4, y + 30, 96, FontConfig.fontHeight + 4, new int[]{0, 12630930});
      }
      String label = GameStrings.gameTerms[i == 0 ? 76 : 104];
      drawText(g, label, tx + ((88 - FontConfig.font.stringWidth(label)) >> 1), y + 32, on ? 15597476 : 16777215);
    }
    drawMoney(g, y + 296 - FontConfig.fontHeight);
  }

  /**
   * 商品（买）或背包中同类物品（卖）的格子；focus 时显示说明、价格和拥有数
   */
  void drawShopGoods(int x, int y, boolean buy, boolean focus)
  {
    Graphics g = GameState2.graphics;
    int top = y + 40 + FontConfig.fontHeight;
    if (buy)
    {
      // A 5 by 3 grid of 29-pixel cells starting at x+48.
      drawShopList(g, x + 48, top, 5, 3, focus);
    }
    else
    {
      drawItemGrid(g, category, x + 48, top, 5, 3, focus);
    }
    if (tradeCount(buy) == 0)
    {
      TextPager.drawShadowText(g, GameStrings.gameTerms[24], -1, top + 36, 16777215, 0, 20);
      return;
    }
    // Without focus only the grid is drawn.
    if ( ! focus)
    {
      return;
    }
    int id = tradeItem(buy);
    // Skips past the three rows of cells for the price line.
    top += 3 * CELL + 4;
    int price = tradePrice(id, buy);
    drawText(g, GameStrings.gameTerms[110] + GameStrings.punctuationMarks[0] + (price > 0 ? String.valueOf(price) : GameStrings.gameTerms[24]),
      x + 20, top, 15597476);
    drawText(g, GameStrings.gameTerms[111] + GameStrings.punctuationMarks[0] + GameState.getResource(id), x + 130, top, 15597476);
    top += FontConfig.fontHeight + 4;
    drawInfoBox(GameState.describeResource(id, 0, true, false), x + 20, top, 200, 294 - FontConfig.fontHeight - top, 16777215);
  }

  /**
   * 1000 / 2000：买卖确认
   */
  void drawTradeConfirm(int x, int y, boolean buy)
  {
    drawShopFrame(x, y, buy);
    drawShopGoods(x, y, buy, true);
    runConfirmDialog(tradeText(buy), "是", "否", 0);
  }

  /**
   * 1 / 2：左右换买卖，确定/下进入格子，返回离开商店
   */
  void handleShopTabInput(boolean buy)
  {
    if (GameScreen.isKeyPressed(12368))
    {
      // Toggles between the buy and sell tabs.
      world.shopMode = buy ? 2 : 1;
      resetScroll();
      resetTextScroll();
    }
    else if (GameScreen.isKeyPressed(51488))
    {
      if (tradeCount(buy) > 0)
      {
        resetTextScroll();
        world.shopMode = buy ? 10 : 20;
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      world.closeShop();
    }
  }

  /**
   * 10 / 20：选物品；买要有售价且钱够，卖要有收购价
   */
  void handleShopGoodsInput(boolean buy)
  {
    if (tradeCount(buy) == 0)
    {
      world.shopMode = buy ? 1 : 2;
      return;
    }
    if (moveCursor(true))
    {
      return;
    }
    if (GameScreen.isKeyPressed(49184))
    {
      int price = tradePrice(tradeItem(buy), buy);
      // A price of zero or less means the item cannot be traded; buying also needs enough money
      // for one.
      if (price <= 0)
      {
        showMessage(GameStrings.gameTerms[105]);
      }
      else if (buy && ! GameState.hasPoints(price))
      {
        showMessage(GameStrings.gameTerms[78]);
      }
      else
      {
        world.shopMode = buy ? 100 : 200;
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      world.shopMode = buy ? 1 : 2;
    }
  }

  /**
   * 100 / 200：数量
   */
  void handleTradeAmountInput(boolean buy)
  {
    int n = runQuantityPicker(true, true, buy);
    if (n > 0)
    {
      world.shopMode = buy ? 1000 : 2000;
    }
    else if (n == -1)
    {
      world.shopMode = buy ? 10 : 20;
    }
  }

  /**
   * 1000 / 2000：确定后扣钱加物品，或卖出物品加钱
   */
  void handleTradeConfirm(boolean buy)
  {
    int result = runConfirmDialog(tradeText(buy), "是", "否", 1);
    if (result == 1)
    {
      int id = tradeItem(buy);
      int total = tradePrice(id, buy) * quantity;
      if (buy)
      {
        // Affordability is checked again for the full total, since the picker allows at least 1.
        if (GameState.hasPoints(total))
        {
          GameState.subtractPoints(total);
          GameState.addResource(id, quantity);
          showMessage(GameStrings.gameTerms[77] + GameState.getResName(id) + "x" + quantity);
        }
        else
        {
          showMessage(GameStrings.gameTerms[78]);
        }
        world.shopMode = 10;
      }
      else
      {
        // Selling removes the items and adds the money with no further check.
        GameState.removeResource(id, quantity, -1);
        GameState.addPoints(total);
        showMessage(GameStrings.gameTerms[77] + total + GameStrings.gameTerms[106]);
        resetTextScroll();
        if (GameState.getResource(id) <= 0)
        {
          resetScroll();
        }
        // Back to the sell grid while the category still has items, otherwise to the sell tab.
        world.shopMode = GameState.getBagEntries(category) > 0 ? 20 : 2;
      }
    }
    else if (result == 2)
    {
      world.shopMode = buy ? 10 : 20;
    }
  }

  /* ---------- 锻造：shopMode 3 选系列 30 选配方 300 配方 3000 确认 ---------- */

  // 当前配方：每个装备系列 6 个（第 2..7 级）
  private int recipe()
  {
    // Six recipes per series: series 2, row 4 is recipe 16.
    return category * 6 + getSelectedIndex();
  }

  private void drawForgeBack(Graphics g)
  {
    // Sprite frame 99 is the forge background, with the player's money drawn at (100, 252).
    drawSprite(0, 0, 99, false);
    GraphicsUtil.drawNumber(g, GameScreen.moneyNumImage, GameState.points, 100, 252, 7, 7, 0);
  }

  /**
   * 3：选装备系列
   */
  void handleForgeSeriesInput()
  {
    int result = runMenu(GameState2.graphics, GameStrings.getEquipmentCategories(), 128, true);
    // Only series that have recipes can be chosen: result*6 must be below the recipe count.
    if (result >= 0 && result * 6 < GameState.getRecipeCount())
    {
      category = result;
      resetScroll();
      resetTextScroll();
      world.shopMode = 30;
    }
    else if (result == -1)
    {
      world.closeShop();
    }
  }

  /**
   * 30：系列中的 6 个配方（成品名）和成品说明
   */
  void drawRecipeList(int x, int y)
  {
    Graphics g = GameState2.graphics;
    drawForgeBack(g);
    int lineH = FontConfig.fontHeight + 4;
    drawBox(g, x + 20, y + 40, 200, lineH * 6 + 8);
    TextPager.drawShadowText(g, GameStrings.getEquipmentCategories()[category], -1, y + 22, 15597476, 6362880, 20);
    // Always six rows, so the cursor is bounded to 0 to 5.
    layoutList(6, 1, 6);
    for (int i = 0; i < 6; i++)
    {
      int rowY = y + 44 + i * lineH;
      if (i == getSelectedIndex())
      {
        GraphicsUtil.fillGradient(g, x + 24, rowY, 192, lineH, new int[]{0, 12630930});
      }
      drawText(g, GameState.getResName(GameState.getRecipeProduct(category * 6 + i)), x + 32, rowY + 2, 15259487);
    }
    int top = y + 52 + lineH * 6;
    drawBox(g, x + 20, top, 200, 244 - top);
    drawInfoBox(GameState.describeResource(GameState.getRecipeProduct(recipe()), 0, true, false), x + 26, top + 4, 188, 236 - top,
      16777215);
  }

  void handleRecipeListInput()
  {
    if (moveCursor(false))
    {
      return;
    }
    if (GameScreen.isKeyPressed(49184))
    {
      resetTextScroll();
      world.shopMode = 300;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      resetTextScroll();
      world.shopMode = 3;
    }
  }

  /**
   * 300 / 3000：配方：所需材料（持有/需要）和金币
   */
  void drawRecipe(int x, int y)
  {
    Graphics g = GameState2.graphics;
    drawForgeBack(g);
    drawBox(g, x + 20, y + 40, 200, 204);
    drawInfoBox(GameState.describeRecipe(recipe()), x + 28, y + 46, 184, 192, 16777215);
  }

  void handleRecipeInput()
  {
    if (GameScreen.isKeyPressed(49184))
    {
      world.shopMode = 3000;
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      resetTextScroll();
      world.shopMode = 30;
    }
  }

  /**
   * 3000：GameState.tryForge 扣材料和金币，得到成品
   */
  void handleForgeConfirm()
  {
    int result = runConfirmDialog(GameStrings.gameTerms[125], "是", "否", 1);
    if (result == 1)
    {
      int r = recipe();
      // The success or failure message comes from tryForge's result; both return to the recipe
      // view.
      if (GameState.tryForge(r))
      {
        showMessage(GameStrings.gameTerms[107] + GameState.getResName(GameState.getRecipeProduct(r)));
      }
      else
      {
        showMessage(GameStrings.gameTerms[108]);
      }
      resetTextScroll();
      world.shopMode = 300;
    }
    else if (result == 2)
    {
      world.shopMode = 300;
    }
  }

  /* ---------- NPC 传功（screenState 21）：用秘籍学会本角色还没学会的技能 ---------- */

  /**
   * 队伍和 category 号角色可凭秘籍（GameState.lookupSkillBook(7, 技能)）学的技能
   */
  void loadTeachableSkills()
  {
    int count = BattleScene.countActiveSlots();
    // heroIds and heroNames are rebuilt from the party's non-negative entries in order.
    heroIds = new int[count];
    heroNames = new String[count];
    count = 0;
    for (int i = 0; i < GameState.party.length; i++)
    {
      if (GameState.party[i] >= 0)
      {
        heroIds[count] = GameState.party[i];
        heroNames[count] = GameStrings.characterNames[GameState.party[i]];
        count++;
      }
    }
    // Keeps category a valid index after the party shrinks.
    if (category >= count)
    {
      category = 0;
    }
    int hero = heroIds[category];
    // Sized for the hero's whole skill range and trimmed later.
    int[] skills = new int[HERO_SKILLS[hero + 1] - HERO_SKILLS[hero]];
    count = 0;
    for (int skill = HERO_SKILLS[hero]; skill < HERO_SKILLS[hero + 1]; skill++)
    {
      boolean known = false;
      for (int i = 0; i < GameState.getSkillCount(hero); i++)
      {
        if (GameState.getSkillId(hero, i) == skill)
        {
          known = true;
        }
      }
      // A skill is offered only when it is unknown and lookupSkillBook finds a book for it.
      if ( ! known && GameState.lookupSkillBook(7, skill) >= 0)
      {
        skills[count++] = skill;
      }
    }
    rowIds = new int[count];
    System.arraycopy(skills, 0, rowIds, 0, count);
    resetScroll();
    resetTextScroll();
    // Laid out at once so the cursor is bounded before the next draw.
    layoutList(count, 1, 6);
  }

  /**
   * 左右换角色，上下选技能，确定交出秘籍学会技能，返回回到原画面
   */
  void handleTeachInput()
  {
    // Keys are ignored while messages show; drawTeachScreen draws them and drawMessages takes the
    // confirm key.
    if (messagesQueued)
    {
      return;
    }
    if (switchHero())
    {
      // Another hero has another skill range, so the list is rebuilt.
      loadTeachableSkills();
    }
    else if (moveCursor(false))
    {
      return;
    }
    else if (GameScreen.isKeyPressed(49184))
    {
      if (rowIds.length > 0)
      {
        int hero = heroIds[category];
        int skill = rowIds[getSelectedIndex()];
        int book = GameState.lookupSkillBook(7, skill);
        // Needs at least one book; learning uses it up and rebuilds the list so the learned skill
        // disappears.
        if (GameState.getResource(book) > 0)
        {
          GameState.removeResource(book, 1, -1);
          GameState.addSkill(hero, skill);
          showMessage(GameStrings.characterNames[hero] + GameStrings.gameTerms[72] + GameState.getSkillName(skill) + GameStrings.gameTerms[73]);
          loadTeachableSkills();
        }
        else
        {
          showMessage(GameStrings.gameTerms[109] + GameState.getResName(book));
        }
      }
    }
    else if (GameScreen.isKeyPressed(65536))
    {
      category = 0;
      resetScroll();
      resetTextScroll();
      // Returns to whichever screen was open before.
      GameState2.screenState = GameState2.previousScreen;
    }
  }

  /**
   * 整屏：角色标签、可学技能和所需秘籍（持有数）、技能说明；有消息时画消息
   */
  void drawTeachScreen()
  {
    Graphics g = GameState2.graphics;
    GraphicsUtil.fillScreen(g, 0x0D375B);
    int lineH = FontConfig.fontHeight + 4;
    TextPager.drawShadowText(g, GameStrings.gameTerms[116], -1, 6, 15597476, 6362880, 20);
    drawBox(g, 8, 14 + lineH, 224, 300 - lineH - FontConfig.fontHeight);
    drawHeroTabs(g, 22 + lineH, heroIds[category]);
    int top = 26 + lineH * 2;
    if (rowIds.length == 0)
    {
      TextPager.drawShadowText(g, GameStrings.gameTerms[118], -1, top + 40, 16777215, 0, 20);
    }
    else
    {
      layoutList(rowIds.length, 1, 6);
      for (int i = scrollRow; i < listCount && i < scrollRow + listRows; i++)
      {
        int rowY = top + (i - scrollRow) * lineH;
        int book = GameState.lookupSkillBook(7, rowIds[i]);
        if (i == getSelectedIndex())
        {
          GraphicsUtil.fillGradient(g, 16, rowY - 2, 208, lineH, new int[]{0, 12630930});
        }
        drawText(g, GameState.getSkillName(rowIds[i]), 20, rowY, 15259487);
        // Shows books held over the one needed, in green when at least one is held.
        String need = GameState.getResName(book) + "(" + GameState.getResource(book) + "/1)";
        drawText(g, need, 220 - FontConfig.font.stringWidth(need), rowY, GameState.getResource(book) > 0 ? 0x33FF66 : 16777215);
      }
      int infoTop = top + lineH * 6 + 4;
      GraphicsUtil.drawLine(g, 16, infoTop - 3, 224, infoTop - 3, 15259487);
      // skillTexts alternates name and description, so the description of skill s is entry 2s+1.
      drawInfoBox(GameStrings.skillTexts[(rowIds[getSelectedIndex()] << 1) + 1], 20, infoTop, 200, 296 - FontConfig.fontHeight - infoTop,
        16777215);
    }
    TextPager.drawSoftKeys(g, GameStrings.gameTerms[117], "返回");
    // Messages are drawn last so they cover the page.
    if (messagesQueued)
    {
      drawMessages();
    }
  }
}
