/*
 * Runs the game's single canvas screen. runLoop repaints at most about every 80 ms, and each
 * render call works out the newly pressed keys, then dispatches on the shared screenState to the
 * logo, sound prompt, loading, title, save, game-entry, film, in-game, menu, shop, info and dialog
 * handlers. Handlers switch screens by assigning screenState, and often store the screen to return
 * to in previousScreen. Device key codes become bit masks in keyToMask, and the isKeyPressed
 * family then applies lockFlags and plays a menu sound. Most state is static and shared with
 * ItemScreen, ScriptRunner and Camera, so the order of state changes within a frame matters.
 */
package main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.FontConfig;
import unnamed.GraphicsUtil;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.SoundPlayer;
import unnamed.TextPager;
import unnamed.TileMap;

/**
 * Holds every screen's drawing and input logic in one render method. The constructor must run
 * before any static helper is used, because it creates the static players, camera, script runner,
 * item screen and battle scene those helpers call.
 */
public final class GameScreen extends GameState2 implements FontConfig
{

  /**
   * Created in the constructor. runLoop calls its purchase method once per pass, and pauseGame
   * checks RewardShop.active before showing the pause popup.
   */
  private static RewardShop        rewardShop;
  /**
   * Background music player. pauseGame releases it, and keyToMask replays its last sound when the
   * pause popup is dismissed with sound on.
   */
  static SoundPlayer bgmPlayer;
  /**
   * The five effect players load soundFiles entries 8 to 12 in the constructor, without looping.
   */
  static SoundPlayer sfxPlayer1; // 音效播放器1
  static SoundPlayer sfxPlayer2; // 音效播放器2
  static SoundPlayer sfxPlayer3; // 音效播放器3
  static SoundPlayer sfxPlayer4; // 音效播放器4
  static SoundPlayer sfxPlayer5; // 音效播放器5
  static Camera              camera;      // 摄像
  static ScriptRunner        scriptRunner;
  static ItemScreen      itemScreen;
  static BattleScene       battleScene;
  Image bgImage;
  Image cursorImage;
  private Image nameBkImage;
  Image resImage;
  Image skillImage;
  /**
   * Indexed by a layer's imageIndex. loadAnimations sizes it to 110, loadActorImages fills it as
   * needed, and resetResources clears it.
   */
  static Image[] actorImages; // 演员图像数组
  static Image moneyNumImage;
  /**
   * Filled at loading progress 60 from hitnum1.png to hitnum5.png.
   */
  static Image[] hitNumImages = new Image[5];
  /**
   * Holds only num1.png, loaded at loading progress 60.
   */
  static Image[] numImages = new Image[1];
  static Image lineImage;
  static Image pointImage; // 点数图像
  /**
   * Only indices 1 to 3 are loaded. Index 1 is the full-screen background, index 2 the ornament
   * drawn beside the title menu, and index 3 the strip the title menu rows are cut from.
   */
  private static Image[] splashImages = new Image[4];
  private static Image dialogImage; // 对话框图像
  static Image actor3Image;
  static Image speedKeyImage; // 按键提示图像
  static Image listIcon;
  static Image npcIcon;
  static Image leafImage;
  static Image missImage;
  /**
   * Shared by drawTitleScene (0 idle, 1 slide after up or left, 2 slide after down or right) and
   * drawSaveMenu (0 slot choice, 1 to 7 sub-dialogs). Both screens leave it at 0 when they switch
   * away, and the logo screen also sets it to 0, so each screen starts idle.
   */
  private static int menuPhase;
  public static boolean             paused;
  /**
   * While true, render draws only the pause message. The next key press goes to keyToMask, which
   * clears this flag and swallows the key.
   */
  static boolean popupActive; // 暂停提示框
  static int sceneFlags;
  /**
   * Step of the game-entry sequence on screen 2: 0 reset, 1 wait for the fade-out, 2 loading tip,
   * 3 load the map, 4 start the story, 5 wait out any dialog and set up the camera, 8 fade in, 9
   * hand over to screen 7.
   */
  private int stepIndex; // 步骤索引，用于游戏流程
  /**
   * Index into GameStrings.loadingTips. nextLoadingTip wraps it back to 0.
   */
  private int tipIndex = 0;
  /**
   * 0 leaves input open. A positive value lets through only input that shares a bit with it (see
   * isInputLocked), and checkKeyMask replaces it after the next accepted key.
   */
  static int             lockFlags = 0;
  private int menuIndex = 0; // 菜单索引

  short[]        listIds; // 当前列表的编号：商店的商品或进行中的任务
  /**
   * Top pages are 1, 2 and 3. Deeper steps use 10, 20, 30, then 100, 200, 300, then 1000, 2000,
   * 3000, each drawn and handled in drawShop.
   */
  int shopMode; // 商店与锻造画面的页面
  int                 buyCount;  // 商店购买数量
  private Image[] cgImages = new Image[4];
  private static int                filmId = 0;               // 电影ID，用于电影剧情
  /**
   * Each film's stage switch in screen 4 reads this value. clearCgImages resets it to 0.
   */
  static int                  filmStage = 0; // 剧情阶段，用于电影
  private static int                  frameCounter = 0; // 帧计数器，用于电影
  private int                selectedSlot = 0; // 选中的存档位
  private boolean            fromTitle = false; // 存档界面从标题画面打开（读取或新游戏，不能保存）
  static boolean             busyFlag;
  private boolean            confirming = false;
  /**
   * drawLoadingProgress adds 10 each frame, and each multiple of ten loads one batch of resources.
   */
  private int                loadProgress; // 加载进度，用于加载屏幕
  /**
   * Set on game entry and cleared by startTitleScene. When it is true, the back key on screen 11
   * returns to the system menu instead of the title.
   */
  private boolean            inGame;
  private byte               infoPage; // 信息画面的页面：2 声音 3 说明 4 关于游戏
  private Image              logoSmallImage; // 小型标志图像
  private Image              logoColorImage; // 彩色Logo图像
  /**
   * Row 0 maps item index i to (i+1) mod 7, row 1 to (i-1) mod 7, row 2 to (i-2) mod 7 and row 3
   * to (i+2) mod 7. drawTitleScene uses these to draw the rows around the selected title item; for
   * index 0 the rows above and below show entries 6 and 1.
   */
  private byte[][]           dirTable = {
                                            {1, 2, 3, 4, 5, 6, 0},
                                            {6, 0, 1, 2, 3, 4, 5}, {5, 6, 0, 1, 2, 3, 4}, {2, 3, 4, 5, 6, 0, 1}};

  // 对话系统变量
  private int                animTick = 0;
  private static int                 dialogId; // 对话ID
  private static int                 lineIndex; // 行索引
  /**
   * The ones digit picks the text source in startDialog and the follow-up action when the dialog
   * ends. The tens digit picks the layout in updateDialog: 0 is the boxed dialog, 1 is text on a
   * black screen.
   */
  private static int                 dialogKind;

  private static String[]    textLines; // 文本行
  private static String              speakerName; // 说话者名称
  private static String              dialogText; // 对话文本

  /**
   * Set once a portrait image has been loaded for the current line, which stops updateDialog from
   * loading it again on later frames. It is cleared when the line advances.
   */
  private boolean            portraitLoaded = false;
  private boolean            portraitChecked = false;

  /**
   * Creates the shared subsystems, loads every sound player and the two logo images. Setting
   * screenState to 1 makes the first render show the logo screen. ItemScreen is created before the
   * sound loads because the file names come from its soundFiles array.
   */
  public GameScreen()
  {
    rewardShop = new RewardShop();
    RewardShop.loadState();
    bgmPlayer = new SoundPlayer();
    sfxPlayer1 = new SoundPlayer(); // 音效播放器1
    sfxPlayer2 = new SoundPlayer(); // 音效播放器2
    sfxPlayer3 = new SoundPlayer(); // 音效播放器3
    sfxPlayer4 = new SoundPlayer(); // 音效播放器4
    sfxPlayer5 = new SoundPlayer(); // 音效播放器5
    camera = new Camera();
    scriptRunner = new ScriptRunner();
    itemScreen = new ItemScreen(this);
    battleScene = new BattleScene(this);

    // The background player loops soundFiles[0]. The effect players load entries 8 to 12 and do
    // not loop.
    bgmPlayer.loadSound(itemScreen.soundFiles[0], true, 1);
    sfxPlayer1.loadSound(itemScreen.soundFiles[8], false, 2);
    sfxPlayer2.loadSound(itemScreen.soundFiles[9], false, 2);
    sfxPlayer3.loadSound(itemScreen.soundFiles[10], false, 2);
    sfxPlayer4.loadSound(itemScreen.soundFiles[11], false, 2);
    sfxPlayer5.loadSound(itemScreen.soundFiles[12], false, 2);

    logoSmallImage = ResourceLoader.loadImage("/logo_s.png");
    logoColorImage = ResourceLoader.loadImage("/logo_c.png");

    screenState = 1;
  }

  /**
   * 加载演员图像，根据层数据中的图像索引加载对应的演员图像
   */
  static void loadActorImages()
  {
    // spriteData is a flat array of records, each spriteRecordSize long, whose first value is a
    // layer index. That layer's imageIndex names the Actor png to load, and the null check loads
    // each distinct image once; two records on layers sharing imageIndex 7 load Actor7.png a
    // single time. This needs layers and actorImages from loadAnimations.
    for (int i = 0; i < spriteData.length; i += spriteRecordSize)
    {
      int imageIndex = layers[spriteData[i]].imageIndex;
      if (actorImages[imageIndex] == null)
      {
        actorImages[imageIndex] = ResourceLoader.loadImage("/m_s_image/Actor" + imageIndex + ".png");
      }
    }
    // Every layer is bound, not only those named in spriteData, and binding happens after all
    // loads have finished.
    for (int i = 0; i < layers.length; i++)
    {
      layers[i].bindImage();
    }
  }

  /**
   * 释放场景图像、演员图像、启动画面图像、层坐标和地图图像的资源
   */
  private static void resetResources(boolean reloadCamera)
  {
    // Drops scene images so the next scene or the title can load its own. Actor, splash, Camera
    // slot, map image and falling-leaf state are all reset before System.gc() asks the runtime to
    // reclaim memory.
    leafImage = null;

    // 释放演员图像
    for (int i = 0; i < actorImages.length; i++)
    {
      actorImages[i] = null;
    }

    // 释放启动画面图像
    for (int i = 0; i < splashImages.length; i++)
    {
      splashImages[i] = null;
    }

    // 释放层坐标
    Camera.resetSlots();

    // 释放地图图像
    TileMap.releaseImages();

    // Setting a slot's kind to 0 frees it, so the title animation starts empty.
    for (int i = 0; i < itemScreen.fallingLeaves.length; i++)
    {
      itemScreen.fallingLeaves[i][0] = 0;
    }

    System.gc();
  }
  /**
   * 运行主循环，处理游戏屏幕状态和定时器
   */
  public final void runLoop()
  {
    // Drives the game until screenState drops to 0 or below (title items 3 and 7 set 0 and -1),
    // then releases music and destroys the MIDlet.
    Thread.yield();
    while (screenState > 0)
    {
      Thread.yield();
      // Runs on every pass, including while the game is suspended.
      rewardShop.purchase();
      if (!suspended)
      {
        // inputLock counts down once per repainted frame. lockInput sets it.
        if (inputLock > 0)
        {
          inputLock--;
        }
        // The timestamp is taken before the repaint, so the 80 ms wait below includes render time.
        // serviceRepaints blocks until render has run.
        timestamp = System.currentTimeMillis();
        cMIDlet.canvas.repaint();
        cMIDlet.canvas.serviceRepaints();
      }
      long elapsed;
      // Yields until 80 ms have passed since the timestamp, which caps the rate near 12.5 frames a
      // second. A non-positive elapsed value, from a clock that moved back, also ends the wait.
      // While suspended the timestamp is not refreshed, so the wait ends at once and the loop only
      // yields.
      do
      {
        Thread.yield();
      } while ((elapsed = System.currentTimeMillis() - timestamp) < 80L && elapsed > 0L);
    }
    ScriptRunner.releaseMusic();
    cMIDlet.instance.destroyApp(true);
  }
  /**
   * 渲染游戏画面，根据当前屏幕状态调用不同的绘制方法
   * @param g 图形上下文
   */
  public final void render(Graphics g)
  {
    // newKeys holds bits set in keyState now but not in the previous snapshot. For example, a held
    // value of 4 and a keyState of 4 | 32 give newKeys 32. heldKeys then becomes this frame's
    // snapshot.
    newKeys = ((heldKeys ^ -1) & keyState);// 新按下的键
    heldKeys = keyState;
    // Handlers draw through the static graphics field rather than g. It is set to null at the end
    // of the frame.
    graphics = g;
    GraphicsUtil.beginFrame(g);

    try
    {
      // The pause popup overrides every screen until keyToMask dismisses it.
      if (popupActive)
      {
        GraphicsUtil.fillScreen(graphics, 0);
        // The rule is 40 px wider than the message and centred on 240 px; a 100 px message gives a
        // width of 140 starting at x 50.
        int textWidth = font.stringWidth(GameStrings.gameTerms[51]) + 40;
        int lineX = (240 - textWidth) >> 1;

        graphics.setColor(16777215);
        graphics.drawLine(lineX, 160, lineX + textWidth, 160);

        TextPager.drawShadowText(graphics, GameStrings.gameTerms[52], -1, 160 - fontHeight - 2, 16777215, 12189714, 20);
        TextPager.drawShadowText(graphics, GameStrings.gameTerms[51], -1, 162, 16777215, 12189714, 20);

        // Any key pressed while the popup shows is discarded rather than reaching the game.
        if (keyPressedBits != 0)
        {
          keyState = 0;
        }
        keyPressedBits = 0;
        graphics = null;
        return;
      }

      switch (screenState)
      {
        case 1:  // 标志画面
          // While the incremented screenTimer is below 20 the small logo shows, and below 40 the
          // colour logo, both on white; from a start of 0 that is about 1.6 s each at 80 ms a
          // frame. At 40 the logos are dropped, splashes 1 to 3 are loaded, and the sound prompt
          // on screen 8 takes over.
          if (++screenTimer < 20)
          {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            if (logoSmallImage != null)
            {
              graphics.drawImage(logoSmallImage, 120, 160, 3);
            }
            break;
          }
          if (screenTimer < 40)
          {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            if (logoColorImage != null)
            {
              graphics.drawImage(logoColorImage, 120, 160, 3);
            }
            break;
          }
          logoSmallImage = null;
          logoColorImage = null;
          System.gc();
          for (int i = 1; i < splashImages.length; i++)
          {
            splashImages[i] = ResourceLoader.loadImage("/UI/splash" + i + ".png");
          }
          ResourceLoader.loadImage("/logo/box.png");
          screenState = 8;
          screenTimer = 0;
          menuPhase = 0;
          break;

        case 2:  // 游戏进入
          // Step 0 clears dialog, script and UI state, starts a fade-out, and fetches the story
          // key for this entry into GameState.pendingAction.
          if (stepIndex == 0)
          {
            GameState.pendingAction = 0;
            Camera.clearFocus();
            focusSlot = 0;
            dialogId = -1;
            inGame = true;
            sceneFlags = 0;
            itemScreen.bannerTimer = 0;

            busyFlag = false;
            keyQueueEnabled = true;
            isBusy = true;
            itemScreen.lightningActive = false;
            itemScreen.setKeyHint(-1, -1);
            TextPager.reset(false);
            ItemScreen.setShake(0, 0);

            GraphicsUtil.startFadeOut();

            GameState.pendingAction = GameState.getProgressKey();
            System.out.println("GameGate >>>>>>>>>= " + GameState.pendingAction);
            stepIndex = 1;
          }
          else if (stepIndex == 1)
          {
            // Waits for the fade-out to finish before loadStory runs, so the story starts against
            // a finished fade.
            if (!GraphicsUtil.isFading(graphics))
            {
              stepIndex = 2;
              ScriptRunner.loadStory(GameState.pendingAction);
            }

          }
          else if (stepIndex == 2)
          {
            // The loading tip is drawn on this one frame, and only when no story is playing. Step
            // 3's heavy loading happens during the next render, so this frame is what stays on
            // screen meanwhile.
            GraphicsUtil.fillScreen(graphics, 0);
            if(!storyPlaying)
            {
              drawLoadingTip();
              TextPager.drawShadowText(graphics, GameStrings.gameTerms[50], -1, 300, 16777215, 0, 20);
              nextLoadingTip();
            }
            stepIndex = 3;
          }
          else if (stepIndex == 3)// 加载地图、脚本，初始化镜头
          {
            // Clears keys and blocks input for 3 frames, frees the previous scene, then loads
            // scripts and map data for mapId. The map image number is (mapId % 10000) / 100; mapId
            // 307 gives 3 and loads map3_1.png and map3_2.png.
            lockInput(3);
            resetResources(true);
            scriptRunner.loadScripts(mapId);
            ScriptRunner.loadMapFile(mapId);
            int mapIndex = mapId % 10000 / 100;

            TileMap.loadImages("/m_image/map" + mapIndex + "_1.png",
              "/m_image/map" + mapIndex + "_2.png", null, true);

            // Actor images are loaded after the map file and before the camera enters the map.
            loadActorImages();
            camera.enterMap();

            itemScreen.playTrack(1);
            stepIndex = 4;
          }
          else if (stepIndex == 4)
          {
            // When a story is pending, its script runs now. Otherwise itemScreen.bannerTimer is
            // set to 30.
            if (storyPlaying)
            {
              ScriptRunner.dismount();
              scriptRunner.runScript();
            }
            else
            {
              itemScreen.bannerTimer = 30;
            }
            stepIndex = 5;
          }
          else if (stepIndex == 5)
          {
            // An open dialog holds the sequence at step 5 until it closes, so the fade-in starts
            // only afterwards.
            if (dialogOpen)// 有对话框
            {
              updateDialog();
              break;
            }
            camera.updateSprites();
            Camera.updateCameraFocus();
            GraphicsUtil.startFadeIn();
            stepIndex = 8;
          }
          else if (stepIndex == 8)
          {
            // The map and sprites are redrawn every frame while the fade-in runs. Step 9 then
            // resets stepIndex for the next entry and hands over to screen 7.
            TileMap.drawMap(cameraX, cameraY, graphics);
            camera.render();
            if (!GraphicsUtil.isFading(graphics))
            {
              stepIndex = 9;
            }
          }
          else if (stepIndex == 9)
          {
            stepIndex = 0;
            screenState = 7;
          }
          break;

        case 4:// 剧情动画
          System.out.println("FilmID = " + filmId);

          switch (filmId)
          {
            /* CG动画1 */
            case 1:
              GraphicsUtil.fillScreen(graphics, 0);

              // Stages 0 to 5 each show one prologue page and advance when drawStoryText reports
              // it finished. Stage 6 frees the CG images and then sets screen 2, so game entry
              // follows whatever the resumed script set.
              switch (filmStage)
              {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                  if (ItemScreen.drawStoryText(GameStrings.prologueText[filmStage], -1, 56, 176, 208, 16777215))
                  {
                    filmStage++;
                  }
                  break;
                case 6:
                  clearCgImages();
                  screenState = 2;
                  break;
              }
              break;

            /* CG动画2 */
            case 2:
              GraphicsUtil.fillScreen(graphics, 0);

              // Film 2 cuts regions of cgImages[0] into the 176 by 73 window at (32, 58).
              // frameCounter times each stage and returns to 0 when the stage advances.
              switch (filmStage)
              {
                case 0:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 29, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 118, 58, 67, 73, 0, 73);
                  // The overlay's colour has alpha 255 - frameCounter * 16 and black RGB. It fades
                  // from opaque at frame 0 to alpha 15 at frame 15, after which the stage
                  // advances.
                  GraphicsUtil.fillRect(graphics, 32, 58, 176, 73, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 1:
                  // Both source regions slide 1 px per frame for 18 frames, ending next to the
                  // offsets 11 and 100 that stage 2 draws.
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 29 - frameCounter, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 118 - frameCounter, 58, 67, 73, 0, 73);
                  if (++frameCounter >= 18)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;

                case 2:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 11, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 100, 58, 67, 73, 0, 73);
                  if (++frameCounter >= 10)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;

                case 3:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 146);
                  // The clip limits the shifted full-image draw to the 35 px strip at the window's
                  // right edge.
                  GraphicsUtil.setClip(graphics, 173, 58, 35, 73);
                  GraphicsUtil.drawImage(graphics, cgImages[0], 71, -15, 1);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 35, 73, 67, 73);
                  GraphicsUtil.fillRect(graphics, 32, 58, 176, 73, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 4:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 146);
                  // The strip and its source move right 1 px per frame, narrowing from 35 to 24 px
                  // over 12 frames.
                  GraphicsUtil.setClip(graphics, 173 + frameCounter, 58, 35 - frameCounter, 73);
                  GraphicsUtil.drawImage(graphics, cgImages[0], 71 + frameCounter, -15, 1);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 35 - frameCounter, 73, 67 + frameCounter, 73);
                  if (++frameCounter >= 12)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 5:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 219);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 294 + frameCounter);
                  if (++frameCounter >= 10)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 6:
                // Stages 6 to 17 each last one frame, alternating layered cuts with white or
                // tinted flashes. Stage 18 frees the images and does not change screenState
                // itself.
                case 8:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 219);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 304);
                  filmStage++;
                  break;
                case 7:
                case 9:
                  GraphicsUtil.fillRect(graphics, 32, 58, 176, 73, 16777215);
                  filmStage++;
                  break;
                case 10:
                case 12:
                case 14:
                case 16:
                  GraphicsUtil.fillRect(graphics, 32, 58, 176, 73, 16777215);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 379);
                  filmStage++;
                  break;
                case 11:
                case 13:
                case 15:
                case 17:
                  GraphicsUtil.fillRect(graphics, 32, 58, 176, 73, 16765403);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 379);
                  filmStage++;
                  break;
                case 18:
                  clearCgImages();
                  break;
              }
              break;

            /* CG动画3 */
            case 3:
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                case 0:
                  // Film 3 layers small cuts over a background in the same window. Most stages
                  // advance when RandomUtil.everyNthAlt returns true for that stage's argument.
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 16);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 77, 21, 41, 203, 110);
                  if (RandomUtil.everyNthAlt(5))
                  {
                    filmStage++;
                  }
                  break;
                case 1:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 16 - frameCounter);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 77 + frameCounter, 21, 41, 203, 110);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 2:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 93, 21, 41, 203, 110);
                  filmStage++;
                  break;
                case 3:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 93, 21, 41, 203, 110);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 83, 21, 37, 192, 73);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 4:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 93, 21, 41, 203, 110);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 36, 84, 37, 37, 176, 73);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 5:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 93, 21, 41, 203, 110);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 65, 92, 27, 27, 216, 78);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 6:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 93, 21, 41, 203, 110);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 73, 92, 27, 27, 216, 78);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 7:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 93, 21, 41, 203, 110);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 92, 99, 18, 18, 246, 82);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 8:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 110, 93, 21, 41, 203, 110);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 109, 94, 30, 41, 89, 110);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;

                case 9:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 105, 89, 41, 41, 122, 110);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 10:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 106, 90, 26, 41, 170, 110);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 11:
                  // The source row alternates between 0 and 1 with frameCounter's parity, so the
                  // picture shakes by one pixel.
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, frameCounter % 2);
                  frameCounter++;
                  if (RandomUtil.everyNthAlt(8))
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 12:
                case 14:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 112, 94, 19, 41, 231, 110);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    // Stages 12 and 14 also play track 10 as they advance.
                    itemScreen.playTrack(10);
                    filmStage++;
                  }
                  break;
                case 13:
                case 15:
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 176, 73, 0, 0);
                  GraphicsUtil.drawRegion(graphics, cgImages[0], 32, 58, 97, 73, 176, 0);
                  if (RandomUtil.everyNthAlt(1))
                  {
                    filmStage++;
                  }
                  break;
                case 16:
                case 18:
                case 20:
                  // Stages 16 to 20 flash the window white and red for one frame each before stage
                  // 21 ends the film.
                  GraphicsUtil.fillRect(graphics, 32, 58, 176, 73, 16777215);
                  filmStage++;
                  break;
                case 17:
                case 19:
                  GraphicsUtil.fillRect(graphics, 32, 58, 176, 73, 16711680);
                  filmStage++;
                  break;
                case 21:
                  clearCgImages();
                  break;
              }
              break;

            /* CG动画4 */
            case 4:
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                case 0:
                  // Films 4 to 8 and 10 share one pattern. The picture is centred horizontally at
                  // the top and faded in over 16 frames, then story text fills the area below it
                  // until drawStoryText reports done. A 240 by 200 picture, for example, leaves a
                  // 240 by 120 text area at y 200.
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 1:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  if (ItemScreen.drawStoryText(GameStrings.storyScene1[0], -1, cgImages[0].getHeight(), 240, 320 - cgImages[0].getHeight(), 16777215))
                  {
                    filmStage++;
                  }
                  break;
                case 2:
                  clearCgImages();
                  break;
              }
              break;
            case 5:
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                case 0:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 1:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  if (ItemScreen.drawStoryText(GameStrings.storyScene2[0], -1, cgImages[0].getHeight(), 240, 320 - cgImages[0].getHeight(), 16777215))
                  {
                    filmStage++;
                  }
                  break;
                case 2:
                  clearCgImages();
                  break;
              }
              break;

            case 6:
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                case 0:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 1:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  if (ItemScreen.drawStoryText(GameStrings.storyScene3[0], -1, cgImages[0].getHeight(), 240, 320 - cgImages[0].getHeight(), 16777215))
                  {
                    filmStage++;
                  }
                  break;
                case 2:
                  clearCgImages();
                  break;
              }
              break;
            case 7:
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                case 0:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 1:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  if (ItemScreen.drawStoryText(GameStrings.storyScene4[0], -1, cgImages[0].getHeight(), 240, 320 - cgImages[0].getHeight(), 16777215))
                  {
                    filmStage++;
                  }
                  break;
                case 2:
                  clearCgImages();
                  break;
              }
              break;
            case 8:
            case 10:
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                case 0:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 1:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1, 0);
                  if (ItemScreen.drawStoryText(GameStrings.storyScene5[0], -1, cgImages[0].getHeight(), 240, 320 - cgImages[0].getHeight(), 16777215))
                  {
                    filmStage++;
                  }
                  break;
                case 2:
                  // Film 10 opens the title scene before the images are freed. Film 8 only frees
                  // them.
                  if (filmId == 10)
                  {
                    startTitleScene();
                  }
                  clearCgImages();
                  break;
              }
              break;

            case 9:
              GraphicsUtil.fillScreen(graphics, 0);
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                // Film 9 shows its picture at (32, 58) until everyNthAlt(20) returns true.
                case 0:
                  GraphicsUtil.drawImage(graphics, cgImages[0], 32, 58);
                  if (RandomUtil.everyNthAlt(20))
                  {
                    filmStage++;
                  }
                  break;
                case 1:
                  clearCgImages();
                  break;
              }
              break;
            case 11:
              GraphicsUtil.fillScreen(graphics, 0);
              switch (filmStage)
              {
                case 0:
                  // Film 11 centres the picture on both axes, fades it in, holds it for 10 frames,
                  // then ends.
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1,
                    (320 - cgImages[0].getHeight()) >> 1);
                  GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, (255 - (frameCounter << 4)) << 24);
                  if (++frameCounter >= 16)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 1:
                  GraphicsUtil.drawImage(graphics, cgImages[0], (240 - cgImages[0].getWidth()) >> 1,
                    (320 - cgImages[0].getHeight()) >> 1);
                  if (++frameCounter >= 10)
                  {
                    frameCounter = 0;
                    filmStage++;
                  }
                  break;
                case 2:
                  clearCgImages();
                  break;
              }
              break;
          }
          break;

        case 5:// 标题画面
          drawTitleScene();
          break;

        case 6:// 加载游戏
          drawLoadingProgress();
          break;

        case 7:// 游戏中
          // While endingPending is set, screen 7 does nothing but call showEnding.
          if (endingPending)
          {
            showEnding();
            break;
          }

          // Overlays are checked in priority order: dialog, queued messages, detail panel,
          // three-way choice. The first one present draws over the scene and ends the frame, so
          // the script and camera do not advance meanwhile.
          if (dialogOpen)// 对话框绘制
          {
            camera.render();
            updateDialog();
            break;
          }

          if (itemScreen.messagesQueued)
          {
            camera.render();
            itemScreen.drawMessages();
            break;
          }

          if (itemScreen.showingDetail)
          {
            camera.render();
            itemScreen.drawTwoColumnInfo();
            break;
          }

          if (itemScreen.choiceVisible)
          {
            camera.render();
            // 三选一对话框
            String first = GameStrings.choiceTexts[itemScreen.questionIndex * 3];
            String second = GameStrings.choiceTexts[itemScreen.questionIndex * 3 + 1];
            String third = GameStrings.choiceTexts[itemScreen.questionIndex * 3 + 2];
            // The three boxes are 46 px wide at x 46, 92 and 138, and the chosen one gets a
            // highlight gradient.
            GraphicsUtil.fillGradient(graphics, 38, 139, 164, 42, new int[]{0, 13428728});
            GraphicsUtil.fillGradient(graphics, 41, 142, 158, 36, new int[]{13428728, 5294815});
            if (itemScreen.choice == 0)
            {
              GraphicsUtil.fillGradient(graphics, 46, 149, 46, 25, new int[]{0, 12630930});
            }
            else if (itemScreen.choice == 1)
            {
              GraphicsUtil.fillGradient(graphics, 92, 149, 46, 25, new int[]{0, 12630930});
            }
            else if (itemScreen.choice == 2)
            {
              GraphicsUtil.fillGradient(graphics, 138, 149, 46, 25, new int[]{0, 12630930});
            }
            // Each label is centred in its box; a 24 px label in the first box starts at 46 + (46
            // - 24) / 2 = 57.
            TextPager.drawShadowText(graphics, first, 46 + ((46 - font.stringWidth(first)) >> 1),
              149 + ((25 - fontHeight) >> 1), 15259487, 0, 20);
            TextPager.drawShadowText(graphics, second, 92 + ((46 - font.stringWidth(second)) >> 1),
              149 + ((25 - fontHeight) >> 1), 15259487, 0, 20);
            TextPager.drawShadowText(graphics, third, 138 + ((46 - font.stringWidth(third)) >> 1),
              149 + ((25 - fontHeight) >> 1), 15259487, 0, 20);
            // 49184 is 32768 | 16416, the masks keyToMask gives for key codes -6 and -5, so either
            // one confirms. Only question 0 stores its answer, in GameState.optionChoice.
            if (isKeyPressed(49184))
            {
              switch (itemScreen.questionIndex)
              {
                case 0:
                  switch (itemScreen.choice)
                  {
                    case 0:
                      GameState.optionChoice = 0;
                      break;
                    case 1:
                      GameState.optionChoice = 1;
                      break;
                    case 2:
                      GameState.optionChoice = 2;
                      break;
                  }
                  break;
              }
              TextPager.reset(false);
              itemScreen.choice = 0;
              itemScreen.choiceVisible = false;
              break;
            }
            // 4112 is the left mask (key -3 or digit 4) and 8256 the right mask (key -4 or digit
            // 6). The choice stays within 0 to 2.
            if (isKeyPressed(4112))
            {
              if (itemScreen.choice > 0)
              {
                itemScreen.choice--;
              }
              break;
            }
            if (isKeyPressed(8256) && itemScreen.choice < 2)
            {
              itemScreen.choice++;
            }
            break;
          }

          /* 主要帧绘制 */
          if (!itemScreen.updateBlink())
          {
            // When updateBlink is false, the pending story runs, and the camera renders only if
            // the script left the screen at 7. Otherwise the camera renders with TileMap.released
            // set to true around the call.
            scriptRunner.runScript();
            camera.tick();
            if (screenState == 7)
            {
              scriptRunner.runPendingStory();
              camera.render();
            }
          }
          else
          {
            scriptRunner.runScript();
            camera.tick();
            TileMap.released = true;
            camera.render();
            TileMap.released = false;
          }
          break;

        case 8:// 开场声音选项
          GraphicsUtil.drawImage(graphics, splashImages[1], 0, 0);
          // The sound prompt reads newKeys directly, which bypasses lockFlags and the key sound.
          // 0x8000 and 0x10000 are the masks for key codes -6 and -7. Either answer goes to the
          // loading screen 6, and yes also starts track 0.
          TextPager.drawShadowText(graphics, GameStrings.gameTerms[64] + GameStrings.punctuationMarks[6], -1, 267 + ((26 - fontHeight) >> 1), 16770143, 0, 20);
          TextPager.drawSoftKeys(graphics, "是", "否");
          if ((newKeys & 0x8000) != 0)// 是
          {
            screenState = 6;
            itemScreen.playTrack(0);
            soundOn = true;
          }
          else if ((newKeys & 0x10000) != 0)// 否
          {
            screenState = 6;
            soundOn = false;
          }
          break;

        case 9:// 游戏内系统菜单
          // The map and sprites are drawn only when screenTimer is 0. Each navigation resets it to
          // 0, so the scene is redrawn under the menu on the next frame.
          if (screenTimer == 0)
          {
            TileMap.drawMap(cameraX, cameraY, graphics);
            camera.render();
            screenTimer++;
          }
          // A quit confirmation replaces the menu. Yes goes to the title; no returns to the menu
          // and forces a redraw.
          if (confirming)
          {
            GraphicsUtil.fillScreen(graphics, 0);
            TextPager.drawShadowText(graphics, GameStrings.gameTerms[66] + GameStrings.punctuationMarks[6], -1, (320 - fontHeight) >> 1, 16711680, 16777215, 20);
            TextPager.drawSoftKeys(graphics, "是", "否");
            if (isKeyPressed(32768))// 是
            {
              confirming = false;
              startTitleScene();
              break;
            }
            if (isKeyPressed(65536))// 否
            {
              confirming = false;
              screenTimer = 0;
            }
            break;
          }
          // Entry 1 shows gameTerms[130] when sound is on and gameTerms[131] when it is off,
          // refreshed every frame.
          GameStrings.menuOptions[1] = (soundOn) ? GameStrings.gameTerms[130] : GameStrings.gameTerms[131];
          if (GameStrings.menuOptions != null)
          {
            drawMenuItems(GameStrings.menuOptions, menuState);

            if (itemScreen.messagesQueued)// 有文字框时不执行菜单操作
            {
              itemScreen.drawMessages();
              screenTimer = 0;
              break;
            }

            // Up and down wrap; up from entry 0 selects the last entry.
            if (upPressed(true))
            {
              if ((--menuState) < 0)
              {
                menuState = GameStrings.menuOptions.length - 1;
              }
              screenTimer = 0;
            }
            if (downPressed(true))
            {
              if ((++menuState) >= GameStrings.menuOptions.length)
              {
                menuState = 0;
              }
              screenTimer = 0;
            }
            if (isKeyPressed(49184))
            {
              // Entry 0 resumes play and music, 1 toggles sound, 2 opens the intro page (screen
              // 11, page 3), 3 asks whether to quit. Back goes to the in-game main menu on screen
              // 20.
              switch (menuState)
              {
                case 0:
                  screenState = 7;
                  screenTimer = 0;
                  itemScreen.playTrack(1);
                  break;

                // 切换声音
                case 1:
                  soundOn = !soundOn;
                  break;

                case 2:
                  screenState = 11;
                  infoPage = 3;
                  break;

                case 3:
                  confirming = true;
                  break;

                default:
                  break;
              }
              screenTimer = 0;
              break;
            }
            if (isKeyPressed(65536))// 返回
            {
              screenState = 20;
              screenTimer = 0;
            }
          }

          break;
        case 20: // 游戏内主菜单
          drawMainMenu();
          break;

        case 21:
          runTeachScreen();
          break;

        case 11: // 设置、说明等信息画面
          // Back returns to the title when no game is running and to the system menu otherwise,
          // and it resets the page scroll.
          if (isKeyPressed(65536))
          {
            if (! (inGame))
            {
              screenState = 5;
            }
            else
            {
              screenTimer = 0;
              screenState = 9;
            }
            TextPager.resetScroll();
            break;
          }

          if (infoPage == 2)
          {
            // The sound page draws a fixed banded frame. Confirm toggles soundOn and then plays
            // track 0.
            GraphicsUtil.fillScreen(graphics, 866139);
            GraphicsUtil.fillRect(graphics, 0, 0, 240, 7, 2440273);
            GraphicsUtil.fillRect(graphics, 0, 7, 240, 7, 70433);
            GraphicsUtil.drawLine(graphics, 0, 14, 240, 14, 0);
            GraphicsUtil.drawLine(graphics, 0, 15, 240, 15, 3568808);
            GraphicsUtil.drawLine(graphics, 0, 296, 240, 296, 0);
            GraphicsUtil.drawLine(graphics, 0, 297, 240, 297, 3568808);
            GraphicsUtil.fillRect(graphics, 0, 298, 240, 11, 2440273);
            GraphicsUtil.fillRect(graphics, 0, 309, 240, 11, 70433);

            String s;
            s = soundOn ? GameStrings.gameTerms[70] + GameStrings.punctuationMarks[0] + "开" : GameStrings.gameTerms[70]
              + GameStrings.punctuationMarks[0] + "关";
            TextPager.drawShadowText(graphics, s, ((240 - font.stringWidth(s)) >> 1), 160, 0, 16777215, 20);

            TextPager.drawSoftKeys(graphics, "更改", "返回");
            if (isKeyPressed(49184))
            {
              soundOn = !soundOn;
              itemScreen.playTrack(0);
            }
          }
          else if (infoPage == 4)
          {
            TextPager.drawDetailText(graphics, GameStrings.getAboutText());

            TextPager.drawSoftKeys(graphics, null, "返回");

            // The about and intro pages keep scrolling while up or down is held, because heldKeys
            // is tested rather than newKeys.
            if (downPressed(false))
            {
              TextPager.scrollDown();
            }
            else if (upPressed(false))
            {
              TextPager.scrollUp();
            }
          }
          else if (infoPage == 3)
          {
            TextPager.drawDetailText(graphics, GameStrings.getIntroText());

            TextPager.drawSoftKeys(graphics, null, "返回");

            if (downPressed(false))
            {
              TextPager.scrollDown();
            }
            else if (upPressed(false))
            {
              TextPager.scrollUp();
            }
          }
          break;

        case 14: // NPC 商店与锻造画面
          drawShop();
          break;

        case 16:
          // Screen 16 shows text over the title splash when entered from the title (previousScreen
          // 5) and over the map otherwise. When the skip transition ends it returns to
          // previousScreen, and back starts that transition.
          if (previousScreen == 5)
          {
            GraphicsUtil.drawImage(graphics, splashImages[1], 0, 0);
          }
          else
          {
            // 剧情中的字幕：背景为地图（标题图已释放）
            TileMap.drawMap(cameraX, cameraY, graphics);
            camera.render();
          }

          if (TextPager.drawSkipTransition(graphics))
          {
            screenState = previousScreen;
          }
          else if (isKeyPressed(65536))
          {
            TextPager.startTransition();
          }
          break;

        case 17: // 菜单子画面
          TileMap.drawMap(cameraX, cameraY, graphics);
          // Screen 17 first draws the page for menuPage, then, unless messages are queued, runs
          // the script and passes input to that page's handler. menuPage grows by factors of ten
          // as the player goes deeper: 2 bag tabs, 20 item grid, 200 action menu, 2000 target
          // choice, 20000 and above confirmations.
          camera.sortSprites();

          switch (menuPage)
          {
            case 0:
              // Page 0 draws page sprite 27 + page and tab sprite 32 + page * 3 + tab.
              itemScreen.drawSprite(0, 0, 27 + itemScreen.page, false);
              itemScreen.drawSprite(0, 0, 32 + itemScreen.page * 3 + itemScreen.tab, false);
              // The highlighted tab steps through 0, 1 and 2 each time RandomUtil.everyNthAlt(3)
              // returns true.
              if (RandomUtil.everyNthAlt(3))
              {
                itemScreen.tab++;
                itemScreen.tab %= 3;
              }
              break;

            case 1:
            case 10:
              // Pages 1 and 10 draw the same stats panel, but page 1 takes input through
              // handleInfoInput and page 10 through handleRealmInput.
              itemScreen.drawStatsPanel(0, 0);
              break;

            case 2:
            case 20:
            case 200:
            case 2000:
            case 20000:
            case 200000:
            case 2000000:
              itemScreen.drawSprite(0, 0, 64, false);
              itemScreen.drawSprite(0, 0, 65, false);
              itemScreen.drawSprite(0, 0, 66, false);
              itemScreen.drawSprite(0, 0, 67, false);
              // Tab 0 draws sprite 68 + category and any other tab draws 73 + category.
              itemScreen.drawSprite(0, 0, 68 + (itemScreen.tab == 0 ? 0 : 5) + itemScreen.category, false);
              GraphicsUtil.drawNumber(graphics, moneyNumImage, GameState.points, 100, 252, 7, 7, 0);
              // The grid is 5 by 3 at (48, 111). Selection and the info box appear from menuPage
              // 20 onwards.
              itemScreen.drawItemGrid(graphics, itemScreen.category, 48, 111, 5, 3, menuPage >= 20);
              if (menuPage >= 20)
              {
                itemScreen.drawInfoBox(GameState.describeResource(GameState.getInvId(itemScreen.category, itemScreen.getSelectedIndex()), 0, true, false), 42, 198, 157, 43, 13428728);
              }
              if (menuPage == 200)
              {
                // Categories 0 and 1 get their own first action plus gameTerms[91] and cancel.
                // Category 2 gets only gameTerms[91] and cancel.
                switch (itemScreen.category)
                {
                  case 0:
                    itemScreen.runMenu(graphics, new String[]{GameStrings.gameTerms[90], GameStrings.gameTerms[91], "取消"}, 176, false);
                    break;
                  case 1:
                    itemScreen.runMenu(graphics, new String[]{GameStrings.gameTerms[92], GameStrings.gameTerms[91], "取消"}, 176, false);
                    break;
                  case 2:
                    itemScreen.runMenu(graphics, new String[]{GameStrings.gameTerms[91], "取消"}, 176, false);
                    break;
                }
                break;
              }
              if (menuPage == 2000)
              {
                switch (itemScreen.category)
                {
                  case 0:
                    itemScreen.runMenu(graphics, itemScreen.heroNames, 176, false);
                    break;
                  case 1:
                    itemScreen.runHeroMenu(graphics, 132, false);
                    break;
                }
                break;
              }
              if (menuPage == 20000)
              {
                switch (itemScreen.category)
                {
                  case 0:
                  {
                    String name = GameState.getResName(GameState.getInvId(itemScreen.category, itemScreen.getSelectedIndex()));
                    // Category 0 asks yes or no for the named item. Categories 1 and 2 pick a
                    // quantity first, then confirm at page 200000 with the count shown.
                    itemScreen.runConfirmDialog("是否" + GameStrings.gameTerms[91] + name + GameStrings.punctuationMarks[6], "是", "否", 0);
                    break;
                  }
                  case 1:
                  case 2:
                    itemScreen.runQuantityPicker(false, false, false);
                    break;
                }
                break;
              }
              if (menuPage == 200000)
              {
                switch (itemScreen.category)
                {
                  case 1:
                  case 2:
                  {
                    String name = GameState.getResName(GameState.getInvId(itemScreen.category, itemScreen.getSelectedIndex()));
                    itemScreen.runConfirmDialog("是否" + GameStrings.gameTerms[91] + name + "x" + itemScreen.quantity
                      + GameStrings.punctuationMarks[6], "是", "否", 0);
                    break;
                  }
                }
                break;
              }
              if (menuPage == 2000000)
              {
                switch (itemScreen.category)
                {
                  case 0:
                    itemScreen.drawStatList(0, 0);
                    break;
                }
              }
              break;

            case 3:
              itemScreen.drawSkillPanel(0, 0);
              break;

            case 4:
              itemScreen.drawEquipPanel(0, 0);
              break;

            case 5:
              itemScreen.drawQuestPage(0, 0);
              break;

            case 30:
              itemScreen.drawSkillUpgrade(0, 0);
              break;

            case 40:
              itemScreen.drawItemDetail(0, 0);
              break;

            case 100:
              itemScreen.drawRealmMenu(0, 0);
              break;

            case 400:
            case 4000:
            case 40000:
            case 400000:
              itemScreen.drawEquipChange(0, 0);
              break;

            case 10000:
              itemScreen.drawStatsPanel(0, 0);
              itemScreen.drawStatList(0, 0);
              break;
          }
          // Queued messages block both the script and the page's input handler for this frame.
          if (itemScreen.messagesQueued)
          {
            itemScreen.drawMessages();
            break;
          }
          scriptRunner.runScript();
          // Input uses the same menuPage values. Pages 20000, 200000 and 2000000 share one confirm
          // handler.
          switch (menuPage)
          {
            case 0:
              itemScreen.handleMenu();
              break;

            case 1:
              itemScreen.handleInfoInput();
              break;

            case 2:
              itemScreen.handleBagTabInput();
              break;

            case 3:
              itemScreen.handleListInput();
              break;

            case 4:
              itemScreen.handleEquipInput();
              break;

            case 5:
              itemScreen.handleQuestInput();
              break;

            case 10:
              itemScreen.handleRealmInput();
              break;

            case 20:
              itemScreen.handleBagGridInput();
              break;

            case 30:
              itemScreen.handleSkillUpgradeInput();
              break;

            case 40:
              itemScreen.handlePartInput();
              break;

            case 100:
              itemScreen.handleRealmMenuInput();
              break;

            case 200:
              itemScreen.handleItemMenuInput();
              break;

            case 400:
              itemScreen.handleEquipMenuInput();
              break;

            case 2000:
              itemScreen.handleItemTargetInput();
              break;

            case 4000:
              itemScreen.handleEquipListInput();
              break;

            case 10000:
              itemScreen.handleCultivateConfirm();
              break;

            case 20000:
            case 200000:
            case 2000000:
              itemScreen.handleItemConfirm();
              break;

            case 40000:
              itemScreen.handleCompareInput();
              break;

            case 400000:
              itemScreen.handleEquipConfirm();
              break;
          }
          break;

        case 18: // 进度保存/载入界面
          drawSaveMenu();
          break;

      }
      // When keyPressedBits is nonzero, keyState is cleared so a press counts for this frame and
      // does not carry into the next. The pause popup does the same reset itself before it
      // returns.
      if (keyPressedBits != 0)
      {
        keyState = 0;
      }
      keyPressedBits = 0;
      graphics = null;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * 显示当前的加载提示
   */
  final void drawLoadingTip()
  {
    // Draws a framed box from y 92 to 182 with a heading and the current tip. The tip is wrapped
    // at 240 divided by one character's width, minus 1; 16 px characters give 240 / 16 - 1 = 14.
    // Lines go 20 px apart from y 117.
    GraphicsUtil.fillGradient(graphics, 0, 92, 240, 90, new int[]{0, 13428728});
    GraphicsUtil.fillGradient(graphics, 1, 93, 238, 88, new int[]{13428728, 5294815});

    TextPager.drawShadowText(graphics, GameStrings.gameTerms[49], -1, 97, 15597476, 6362880, 20);

    String[] lines = TextPager.splitByWidth(GameStrings.loadingTips[tipIndex], 240 / font.stringWidth("进") - 1);
    for (int i = 0; i < lines.length; i++)
    {
      TextPager.drawShadowText(graphics, lines[i], -1, 117 + i * 20, 15259487, 0, 20);
    }
  }

  /**
   * 换到下一条加载提示
   */
  final void nextLoadingTip()
  {
    // Moves to the next tip and wraps to 0 after the last.
    tipIndex++;
    tipIndex %= GameStrings.loadingTips.length;
  }

  /**
   * 暂停游戏，停止背景音乐并进入挂起状态
   */
  public static void pauseGame()
  {
    // Clears keys and stops music, and shows the pause popup unless the reward shop is active or
    // screenState is no longer positive. Setting suspended stops runLoop from repainting until
    // resumeGame.
    lockInput(0);
    bgmPlayer.release();
    if (! (RewardShop.active) && screenState > 0)
    {
      popupActive = true;
    }
    suspended = true;
  }

  /**
   * 恢复游戏，将挂起状态设为false
   */
  public static void resumeGame()
  {
    // Only lifts the suspension. Music restarts when a key dismisses the popup in keyToMask.
    suspended = false;
  }

  /**
   * 设置输入锁定时间，并清空各类按键相关的状态变量
   * @param ticks 输入被锁定的帧数
   */
  public static void lockInput(int ticks)
  {
    // Also clears held, new, current and queued key state, so no press made before the lock
    // survives it.
    inputLock = ticks;

    heldKeys = 0;
    newKeys = 0;
    keyState = 0;
    queuedKey = 0;
  }

  /**
   * 设置键盘标志位值
   * @param flags 新的标志值
   */
  public static void setLockFlags(int flags)
  {
    // A positive value restricts input as described at isInputLocked.
    lockFlags = flags;
  }

  /**
   * 将按键编码转换为按键掩码；弹出提示时先关闭提示
   * @param keyCode 按下的按键对应的编码
   * @return 按键掩码，未知按键返回0
   */
  public static int keyToMask(int keyCode)
  {
    // While the pause popup is up, a key only dismisses it, replaying the last background sound if
    // sound is on. It returns 0 so the game ignores the key.
    if (popupActive)
    {
      popupActive = false;
      if (soundOn)
      {
        bgmPlayer.play(bgmPlayer.lastSound, bgmPlayer.lastLooping, 1);
      }
      TextPager.resetScroll();
      return 0;
    }
    // Direction and fire codes map to two bits, one of which is the matching digit key's bit, so
    // digit keys double as directions. Up 1028 is 1024 | 4, matched by -1 and digit 2. Down 2304
    // matches -2 and 8, left 4112 matches -3 and 4, right 8256 matches -4 and 6, fire 16416
    // matches -5 and 5. Codes -6 and -7 give 32768 and 65536, star and pound give 262144 and
    // 524288, and unknown keys give 0.
    switch (keyCode)
    {
      case -7:
        return 65536;

      case -6:
        return 32768;

      case -5:
        return 16416;

      case -4:
        return 8256;

      case -3:
        return 4112;

      case -2:
        return 2304;

      case -1:
        return 1028;

      case Canvas.KEY_POUND:
        return 524288;

      case Canvas.KEY_STAR:
        return 262144;

      case Canvas.KEY_NUM0:
        return 1;

      case Canvas.KEY_NUM1:
        return 2;

      case Canvas.KEY_NUM2:
        return 4;

      case Canvas.KEY_NUM3:
        return 8;

      case Canvas.KEY_NUM4:
        return 16;

      case Canvas.KEY_NUM5:
        return 32;

      case Canvas.KEY_NUM6:
        return 64;

      case Canvas.KEY_NUM7:
        return 128;

      case Canvas.KEY_NUM8:
        return 256;

      case Canvas.KEY_NUM9:
        return 512;

      default:
        return 0;
    }
  }

  /**
   * 判断按键状态是否命中掩码；命中时在菜单类画面播放按键音效
   * @return 命中返回true
   */
  private static boolean checkKeyMask(int keyState, int keyMask)
  {
    // A hit while lockFlags is positive sets it to 1048576, a bit no keyToMask mask uses, so
    // isInputLocked then refuses every key until setLockFlags changes it. On screens 5, 8, 9, 11,
    // 14, 17, 18, 20 and 21 a hit also plays track 6.
    if ((keyState & keyMask) != 0)
    {
      if (lockFlags > 0)
      {
        lockFlags = 1048576;
      }
      if (screenState == 5 || screenState == 8 || screenState == 9 || screenState == 11 || screenState == 14 || screenState == 17 || screenState == 18
        || screenState == 20 || screenState == 21)
      {
        itemScreen.playTrack(6);
      }
      return true;
    }
    return false;
  }
  /**
   * 判断按键是否被按下，先检查按键是否被锁定
   * @param keyMask 要判断的按键对应的掩码
   */
  public static boolean isKeyPressed(int keyMask)
  {
    // Tests newKeys, so a key counts only on the frame it goes down. A locked mask returns false
    // without playing the key sound.
    if (isInputLocked(keyMask))
    {
      return false;
    }
    return checkKeyMask(newKeys, keyMask);
  }

  /**
   * 判断按键是否刚被按下，不考虑锁定
   * @param keyMask 要判断的按键对应的掩码
   */
  public static boolean isKeyNew(int keyMask)
  {
    // Ignores lockFlags and plays no sound.
    if ((newKeys & keyMask) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 检查确认键是否被按下（对话或菜单中无效）
   */
  static boolean firePressed(boolean b)
  {
    // Returns false while a dialog is open or a story is playing. The lock test here is applied to
    // the whole newKeys value rather than the fire mask, so under a lock it passes whenever any
    // new key shares a bit with lockFlags; fire is tested after that.
    if (!dialogOpen &&  !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = newKeys)))
      {
        return false;
      }
      return checkKeyMask(keyState, 16416);
    }
    return false;
  }

  /**
   * 检查下方向键是否被按下（对话或菜单中无效）
   * @param newOnly 为true时检查新按下的键，否则检查持续按住的键
   */
  static boolean downPressed(boolean newOnly)
  {
    // newOnly picks newKeys for single steps or heldKeys to repeat while held. The lock test uses
    // the whole chosen state, as in firePressed.
    if (!dialogOpen && !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = (newOnly ? newKeys : heldKeys))))
      {
        return false;
      }
      return checkKeyMask(keyState, 2304);
    }
    return false;
  }

  /**
   * 检查上方向键是否被按下（对话或菜单中无效）
   * @param newOnly 为true时检查新按下的键，否则检查持续按住的键
   */
  static boolean upPressed(boolean newOnly)
  {
    // Follows the same rules as downPressed with the up mask 1028.
    if (!dialogOpen && !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = (newOnly ? newKeys : heldKeys))))
      {
        return false;
      }
      return checkKeyMask(keyState, 1028);
    }
    return false;
  }

  /**
   * 检查左方向键是否被按住（对话或菜单中无效）
   */
  static boolean leftPressed(boolean b)
  {
    // Tests heldKeys, so it stays true on every frame the key is held.
    if (!dialogOpen && !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = heldKeys)))
      {
        return false;
      }
      return checkKeyMask(keyState, 4112);
    }
    return false;
  }

  /**
   * 检查右方向键是否被按住（对话或菜单中无效）
   */
  static boolean rightPressed(boolean b)
  {
    // Tests heldKeys against the right mask 8256, under the same dialog and lock rules as
    // leftPressed.
    if (!dialogOpen && !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = heldKeys)))
      {
        return false;
      }
      return checkKeyMask(keyState, 8256);
    }
    return false;
  }

  /**
   * 检查数字键7是否被按下（对话或菜单中无效）
   */
  static boolean key7Pressed(boolean b)
  {
    // Tests the digit-7 bit 128 in newKeys under the same dialog and lock rules.
    if (!dialogOpen && !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = newKeys)))
      {
        return false;
      }
      return checkKeyMask(keyState, 128);
    }
    return false;
  }


  /**
   * 检查数字键9是否被按下（对话或菜单中无效）
   */
  static boolean key9Pressed(boolean b)
  {
    // Tests the digit-9 bit 512 in newKeys under the same rules.
    if (!dialogOpen && !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = newKeys)))
      {
        return false;
      }
      return checkKeyMask(keyState, 512);
    }
    return false;
  }
  /**
   * 检查数字键0是否被按下（对话或菜单中无效）
   */
  static boolean key0Pressed(boolean b)
  {
    // Tests the digit-0 bit 1 in newKeys under the same rules.
    if (!dialogOpen && !storyPlaying)
    {
      int keyState;
      if (isInputLocked((keyState = newKeys)))
      {
        return false;
      }
      return checkKeyMask(keyState, 1);
    }
    return false;
  }

  /**
   * The New checks read newKeys alone and ignore dialogs, stories, lockFlags and the key sound.
   * 0x4020 is the fire mask 16416.
   */
  static boolean fireNew(boolean b)
  {
    if ((newKeys & 0x4020) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 0x100 | 0x800 is the down mask 2304.
   */
  static boolean downNew(boolean b)
  {
    if ((newKeys & (0x100 | 0x800)) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 0x404 is the up mask 1028.
   */
  static boolean upNew(boolean b)
  {
    if ((newKeys & 0x404) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 0x1010 is the left mask 4112.
   */
  static boolean leftNew(boolean b)
  {
    if ((newKeys & 0x1010) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 0x2040 is the right mask 8256.
   */
  static boolean rightNew(boolean b)
  {
    if ((newKeys & 0x2040) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 0x80 is the digit-7 bit 128.
   */
  static boolean key7New(boolean b)
  {
    if ((newKeys & 0x80) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 0x200 is the digit-9 bit 512.
   */
  static boolean key9New(boolean b)
  {
    if ((newKeys & 0x200) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Bit 1 is the digit-0 key.
   */
  static boolean key0New(boolean b)
  {
    if ((newKeys & 1) != 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 锁定标志大于0且按键不在锁定标志内时，输入被锁定
   * @param keyMask 输入的按键掩码
   * @return 输入被锁定时返回true
   */
  private static boolean isInputLocked(int keyMask)
  {
    // With lockFlags at 0 nothing is locked. With a positive value, input is locked only when it
    // shares no bit with lockFlags; lockFlags 16416 lets fire (16416) through but locks up (1028).
    if (lockFlags > 0)
    {
      if ((lockFlags & keyMask) == 0)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * 加载动画资源，初始化动画图层数组并逐个加载动画文件
   */
  private void loadAnimations()
  {
    // Creates 110 layer frame sets from /anim/0.anim to /anim/109.anim and a 110-slot actorImages
    // array. Scene layers come from ids -1 and -2, which are /anim/-1.anim and /anim/-2.anim. Runs
    // at loading progress 10, before anything reads layers.
    layers = new SpriteFrames[110];
    actorImages = new Image[110];

    for (int i = 0; i < 110; i++)
    {
      SpriteFrames frames = new SpriteFrames();
      layers[i] = frames;
      loadAnimFile(i, frames);
    }

    sceneLayers = new SpriteFrames[2];
    for (int i = 0; i < 2; i++)
    {
      SpriteFrames frames = new SpriteFrames();
      sceneLayers[i] = frames;
      loadAnimFile(-(i + 1), frames);
    }
  }

  /**
   * 从 /anim/&lt;id&gt;.anim 读取动画数据
   * @param id 动画文件编号
   * @param spriteFrames 接收动画数据的对象
   */
  final void loadAnimFile(int id, SpriteFrames spriteFrames)
  {
    try
    {
      // Any exception while opening or reading is caught and only logged with the id.
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/anim/" + id + ".anim"));
      spriteFrames.read(dis, id);
      dis.close();
    }
    catch (Exception _ex)
    {
      System.out.println("LoadAnim:err-ID=" + id);
    }
  }

  /**
   * Screen 21 handles input before drawing, so the drawn frame already reflects this frame's key.
   */
  private static void runTeachScreen()
  {
    itemScreen.handleTeachInput();
    itemScreen.drawTeachScreen();
  }

  /**
   * 绘制主菜单界面，处理按键事件并执行相应操作
   */
  private void drawMainMenu()
  {
    // Entries 0 to 5 open RewardShop items 3, 1, 4, 5, 6 and 7; entry 6 opens the save menu; entry
    // 7 opens the system menu (screen 9) and releases the music. Back resumes play with track 1
    // and resets the cursor. Up and down wrap.
    TileMap.drawMap(cameraX, cameraY, graphics);  // 绘制背景
    camera.render(); // 绘制前景
    drawMenuItems(GameStrings.mainMenuItems, menuIndex);

    if (upPressed(true))
    {
      menuIndex--;
      if (menuIndex < 0)
      {
        menuIndex = GameStrings.mainMenuItems.length - 1;
      }
    }
    if (downPressed(true))
    {
      menuIndex++;
      if (menuIndex >= GameStrings.mainMenuItems.length)
      {
        menuIndex = 0;
      }
    }
    if (isKeyPressed(49184))
    {
      switch (menuIndex)
      {
        case 0:
          RewardShop.selectItem(3);
          return;

        case 1:
          RewardShop.selectItem(1);
          return;

        case 2:
          RewardShop.selectItem(4);
          return;

        case 3:
          RewardShop.selectItem(5);
          return;

        case 4:
          RewardShop.selectItem(6);
          return;

        case 5:
          RewardShop.selectItem(7);
          return;

        case 6:
          openSaveMenu();
          return;

        case 7:
          screenState = 9;
          menuState = 0;
          screenTimer = 0;
          bgmPlayer.release();
          break;
      }
      return;
    }
    if (isKeyPressed(65536))
    {
      itemScreen.playTrack(1);
      screenState = 7;
      menuIndex = 0;
    }
  }

  /**
   * 打开 NPC 商店或锻造，更新商品列表和类别，进入商店画面
   * @param shopMode 1 道具店 2 装备店 3 锻造；随后用作商店画面的页面
   */
  final void openShop(int shopMode)
  {
    // Mode 2 lists category 0 goods but is stored as page 1, so both shops share page 1 and differ
    // only by itemScreen.category (1 for mode 1, 0 for mode 2). Mode 3 sets category -1 and page
    // 3. The buy count resets and screen 14 takes over.
    switch (shopMode)
    {
      case 1:
        itemScreen.buildFilteredList(1);
        itemScreen.category = 1;
        break;

      case 2:
        itemScreen.buildFilteredList(0);
        itemScreen.category = 0;
        shopMode = 1;
        break;

      case 3:
        itemScreen.category = -1;
        break;
    }
    this.shopMode = shopMode;
    buyCount = 0;
    screenState = 14;
  }


  /**
   * Clears the goods list, page, category and scrolls before returning to play, so the next
   * openShop starts from a clean state.
   */
  final void closeShop()
  {
    listIds = null;
    shopMode = 0;
    itemScreen.category = 0;
    itemScreen.resetScroll();
    itemScreen.resetTextScroll();
    screenState = 7;
  }

  /**
   * Screen 14 draws the map, sorts sprites and draws the page for shopMode. Then, unless messages
   * are queued, it runs the script and passes input to that page's handler. Pages 1, 10, 100 and
   * 1000 pass true to their draw and input calls, and pages 2, 20, 200 and 2000 pass false.
   */
  private void drawShop()
  {
    TileMap.drawMap(cameraX, cameraY, graphics);
    camera.sortSprites();
    switch (shopMode)
    {
      case 1:
        itemScreen.drawShopFrame(0, 0, true);
        itemScreen.drawShopGoods(0, 0, true, false);
        break;

      case 2:
        itemScreen.drawShopFrame(0, 0, false);
        itemScreen.drawShopGoods(0, 0, false, false);
        break;

      case 3:
        itemScreen.drawSprite(0, 0, 99, false);
        GraphicsUtil.drawNumber(graphics, moneyNumImage, GameState.points, 100, 252, 7,
          7, 0);

        itemScreen.runMenu(graphics, GameStrings.getEquipmentCategories(), 128, false);
        break;

      case 10:
        itemScreen.drawShopFrame(0, 0, true);
        itemScreen.drawShopGoods(0, 0, true, true);
        break;

      case 20:
        itemScreen.drawShopFrame(0, 0, false);
        itemScreen.drawShopGoods(0, 0, false, true);
        break;

      case 30:
        itemScreen.drawRecipeList(0, 0);
        break;

      case 100:
        itemScreen.drawShopFrame(0, 0, true);
        itemScreen.drawShopGoods(0, 0, true, false);
        itemScreen.runQuantityPicker(false, true, true);
        break;

      case 200:
        itemScreen.drawShopFrame(0, 0, false);
        itemScreen.drawShopGoods(0, 0, false, false);
        itemScreen.runQuantityPicker(false, true, false);
        break;

      case 300:
        itemScreen.drawRecipe(0, 0);
        break;

      case 1000:
        itemScreen.drawTradeConfirm(0, 0, true);
        break;

      case 2000:
        itemScreen.drawTradeConfirm(0, 0, false);
        break;

      case 3000:
        itemScreen.drawRecipe(0, 0);
        itemScreen.runConfirmDialog(GameStrings.gameTerms[125], "是", "否", 0);
        break;

      default:
        break;
    }
    if (itemScreen.messagesQueued)
    {
      itemScreen.drawMessages();
      return;
    }
    scriptRunner.runScript();

    switch (shopMode)
    {
      case 1:
        itemScreen.handleShopTabInput(true);
        return;

      case 2:
        itemScreen.handleShopTabInput(false);
        return;

      case 3:
        itemScreen.handleForgeSeriesInput();
        return;

      case 10:
        itemScreen.handleShopGoodsInput(true);
        return;

      case 20:
        itemScreen.handleShopGoodsInput(false);
        return;

      case 30:
        itemScreen.handleRecipeListInput();
        return;

      case 100:
        itemScreen.handleTradeAmountInput(true);
        return;

      case 200:
        itemScreen.handleTradeAmountInput(false);
        return;

      case 300:
        itemScreen.handleRecipeInput();
        return;

      case 1000:
        itemScreen.handleTradeConfirm(true);
        return;

      case 2000:
        itemScreen.handleTradeConfirm(false);
        return;

      case 3000:
        itemScreen.handleForgeConfirm();
        break;
    }
  }

  /**
   * 根据胶片ID加载CG图像，并进入剧情动画画面
   * @param filmId 胶片ID，用于确定要加载的CG图像资源
   */
  public final void showCg(int filmId)
  {
    // Loads the film's pictures and switches to screen 4: four for film 1, one for each other
    // film, with films 8, 10 and 11 sharing cg8_1.png. An unlisted id loads nothing but still sets
    // filmId.
    switch (filmId)
    {
      case 1:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg1_1.png");
        cgImages[1] = ResourceLoader.loadImage("/CG/cg1_2.png");
        cgImages[2] = ResourceLoader.loadImage("/CG/cg1_3.png");
        cgImages[3] = ResourceLoader.loadImage("/CG/cg1_4.png");
        break;

      case 2:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg2_1.png");
        break;

      case 3:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg3_1.png");
        break;

      case 9:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg9_1.png");
        break;

      case 4:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg4_1.png");
        break;

      case 5:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg5_1.png");
        break;

      case 6:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg6_1.png");
        break;

      case 7:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg7_1.png");
        break;

      case 8:
      case 10:
      case 11:
        cgImages[0] = ResourceLoader.loadImage("/CG/cg8_1.png");
        break;
    }

    GameScreen.filmId = filmId;
    screenState = 4;
  }

  /**
   * 清理CG图像，重置剧情动画计数并继续执行脚本
   */
  private void clearCgImages()
  {
    for (int i = 0; i < cgImages.length; i++)
    {
      cgImages[i] = null;
      System.gc();
    }
    // Counters and filmId are reset before runScript, so a film the resumed script starts keeps
    // its own state.
    frameCounter = 0;
    filmStage = 0;
    filmId = 0;
    scriptRunner.runScript();
  }

  /**
   * 根据已上场角色构建列表，并进入菜单子画面
   * @param page 菜单子画面的页面编号
   */
  final void openMenuScreen(int page)
  {
    // Plays track 9, then rebuilds heroNames and heroIds in party order from party slots that hold
    // an id of 0 or more. The arrays are sized by BattleScene.countActiveSlots(), which must equal
    // that count for the fill to stay in bounds. Then sets menuPage and screen 17.
    itemScreen.playTrack(9);
    itemScreen.category = 0;
    itemScreen.heroNames = null;
    itemScreen.heroIds = null;
    System.gc();

    itemScreen.heroNames = new String[BattleScene.countActiveSlots()];
    itemScreen.heroIds = new int[BattleScene.countActiveSlots()];
    int count = 0;
    for (int i = 0; i < GameState.party.length; i++)
    {
      if (GameState.party[i] >= 0)
      {
        itemScreen.heroIds[count] = GameState.party[i];
        itemScreen.heroNames[count] = GameStrings.characterNames[GameState.party[i]];
        count++;
      }
    }

    menuPage = page;
    screenState = 17;
  }

  /**
   * 关闭菜单子画面，重置相关变量并返回游戏
   */
  final void closeMenuScreen()
  {
    // Resets the list, page, tab, category, scrolls and text pager before returning to screen 7.
    // RandomUtil.everyNthAlt(0) is called along with these resets.
    listIds = null;
    itemScreen.page = 0;
    itemScreen.tab = 0;

    RandomUtil.everyNthAlt(0);
    itemScreen.category = 0;

    itemScreen.resetScroll();

    itemScreen.resetTextScroll();

    TextPager.reset(false);
    menuPage = 0;

    screenState = 7;
  }

  /**
   * 保存当前画面状态，并进入存档画面
   */
  private static void openSaveMenu()
  {
    // Stores the caller so that back returns to it and drawSaveMenu can choose its background: the
    // title splash when previousScreen is 5, the map otherwise.
    previousScreen = screenState;
    screenState = 18;
  }

  /**
   * 绘制存档菜单，显示各存档位信息并处理用户的交互操作
   */
  private void drawSaveMenu()
  {
    // Draws three slot boxes and runs a phase machine in menuPhase, starting at 0 to choose a
    // slot. From the title, a saved slot goes to phase 5 (load or delete) and an empty one to 6
    // (new game). In play, a saved slot goes to 1 (load or overwrite) and an empty one to 7
    // (save).
    if (previousScreen == 5)
    {
      GraphicsUtil.drawImage(graphics, splashImages[1], 0, 0);
    }
    else
    {
      TileMap.drawMap(cameraX, cameraY, graphics);
      camera.render();
    }
    // Slots are 76 px tall and 82 px apart from y 22, so slot 2 spans 186 to 262. The selected
    // slot gets the lighter translucent fill Integer.MAX_VALUE (0x7FFFFFFF) and a white border;
    // the others get 0x7F000000.
    for (int i = 0; i < 3; i++)
    {
      graphics.setColor(0);
      if (i != selectedSlot)
      {
        GraphicsUtil.fillRect(graphics, 22, 22 + (i * 82), 195, 76, 2130706432);
      }
      else
      {
        GraphicsUtil.fillRect(graphics, 22, 22 + (i * 82), 195, 76, Integer.MAX_VALUE);
      }
      if (selectedSlot == i)
      {
        graphics.setColor(16777215);
        graphics.drawRect(22, 22 + (i * 82), 195, 76);
        if (GameState.slotSaved[i])
        {
          // Minutes under 10 get a leading zero, so 9 becomes 09.
          String txt = GameStrings.gameTerms[53] + GameStrings.punctuationMarks[0] + GameState.savedMonth[i]
            + GameStrings.gameTerms[54] + GameState.savedDay[i] + GameStrings.gameTerms[55] + " "
            + GameState.savedHour[i] + GameStrings.punctuationMarks[0] + (GameState.savedMinute[i] < 10 ? "0" : "")
            + GameState.savedMinute[i];
          TextPager.drawShadowText(graphics, txt, 24, 24 + 0 + i * 82, 0, 12369084, 20);
        }
        else
        {
          TextPager.drawShadowText(graphics, GameStrings.gameTerms[57] + GameStrings.gameTerms[56], -1, 22 + ((76 - fontHeight) >> 1) + i * 82, 0,
            12369084, 20);
        }
      }
      else
      {
        graphics.setColor(0);
        graphics.drawRect(22, 22 + (i * 82), 195, 76);
        if (GameState.slotSaved[i])
        {
          String txt = GameStrings.gameTerms[53] + GameStrings.punctuationMarks[0] + GameState.savedMonth[i]
            + GameStrings.gameTerms[54] + GameState.savedDay[i] + GameStrings.gameTerms[55] + " "
            + GameState.savedHour[i] + GameStrings.punctuationMarks[0] + (GameState.savedMinute[i] < 10 ? "0" : "")
            + GameState.savedMinute[i];
          TextPager.drawShadowText(graphics, txt, 24, 24 + 0 + i * 82, 15597476, 7553536, 20);
        }
        else
        {
          TextPager.drawShadowText(graphics, GameStrings.gameTerms[57] + GameStrings.gameTerms[56], -1, 22 + ((76 - fontHeight) >> 1) + i * 82, 15597476,
            7553536, 20);
        }
      }
    }
    TextPager.drawSoftKeys(graphics, "确定", "返回");

    int result;
    switch (menuPhase)
    {
      case 0:
        if (isKeyPressed(49184))// 确定
        {
          if (GameState.slotSaved[selectedSlot])
          {
            TextPager.reset(false);
            if (fromTitle)
            {
              menuPhase = 5;
            }
            else
            {
              menuPhase = 1;
            }
          }
          else
          {
            if (fromTitle)
            {
              menuPhase = 6;
            }
            else
            {
              menuPhase = 7;
            }
          }
        }
        else if (isKeyPressed(65536))// 返回
        {
          screenState = previousScreen;
          fromTitle = false;
        }

        // 5140 is the left and up masks together (4112 | 1028), and 10560 is right and down (8256
        // | 2304). The slot wraps within 0 to 2.
        if (isKeyPressed(5140))
        {
          selectedSlot--;
          if (selectedSlot < 0)
          {
            selectedSlot = 2;
            return;
          }
          break;
        }
        if (isKeyPressed(10560))
        {
          selectedSlot++;
          if (selectedSlot > 2)
          {
            selectedSlot = 0;
            return;
          }
        }
        break;

      case 1:
        // runYesNo returns 1 or 2 for its two options. Here option 2 goes to loading and option 1
        // to overwriting.
        if ((result = itemScreen.runYesNo(GameStrings.gameTerms[58], GameStrings.gameTerms[59])) == 2)
        {
          TextPager.reset(false);
          menuPhase = 2;
        }
        else if (result == 1)
        {
          TextPager.reset(false);
          menuPhase = 4;
        }
        if (isKeyPressed(65536))// 返回
        {
          TextPager.reset(false);
          menuPhase = 0;
          return;
        }
        break;

      case 2: // 读取进度
        if ((result = itemScreen.runConfirmDialog(GameStrings.gameTerms[59]
          + GameStrings.gameTerms[56] + GameStrings.punctuationMarks[6], "确定", "取消", -1))
          == 1)
        {
          // Loading resets game state, reads the slot and enters game entry on screen 2, which
          // starts again from stepIndex 0.
          if (screenState == 17)
          {
            menuPage = 0;
            itemScreen.resetScroll();
          }
          resetGameState(true);
          GameState.loadGame(selectedSlot);
          TextPager.reset(false);
          screenState = 2;
          menuPhase = 0;
          fromTitle = false;
        }
        else if (result == 2)// 返回
        {
          menuPhase = 0;
          TextPager.reset(false);
        }
        if (isKeyPressed(65536))// 返回
        {
          TextPager.reset(false);
          menuPhase = 0;
          return;
        }
        break;

      case 3: // 删除进度
        if ((result = itemScreen.runConfirmDialog(GameStrings.gameTerms[61]
          + GameStrings.gameTerms[56] + GameStrings.punctuationMarks[6], "确定", "取消", -1))
          == 1)
        {
          try
          {
            // Any RecordStoreException is ignored, and the slot is marked empty either way.
            RecordStore.deleteRecordStore(GameState.saveSlotPrefix + selectedSlot);
          }
          catch (RecordStoreException _ex)
          {
          }
          GameState.slotSaved[selectedSlot] = false;
          TextPager.reset(false);
          menuPhase = 0;
        }
        else if (result == 2)// 返回
        {
          menuPhase = 0;
          TextPager.reset(false);
        }
        if (isKeyPressed(65536))// 返回
        {
          TextPager.reset(false);
          menuPhase = 0;
          return;
        }
        break;

      case 4: // 覆盖进度
        if ((result = itemScreen.runConfirmDialog(GameStrings.gameTerms[60]
          + GameStrings.gameTerms[56] + GameStrings.punctuationMarks[6], "确定", "取消", -1)) == 1)
        {
          TextPager.reset(false);
          GameState.saveGame(selectedSlot);
          menuPhase = 0;
        }
        else if (result == 2)// 返回
        {
          menuPhase = 0;
          TextPager.reset(false);
        }
        if (isKeyPressed(65536))// 返回
        {
          TextPager.reset(false);
          menuPhase = 0;
          return;
        }
        break;

      case 5:
        // From the title, option 1 loads and option 2 deletes.
        if ((result = itemScreen.runYesNo(GameStrings.gameTerms[59], GameStrings.gameTerms[61])) == 1)
        {
          TextPager.reset(false);
          menuPhase = 2;
        }
        else if (result == 2)
        {
          TextPager.reset(false);
          menuPhase = 3;
        }
        if (isKeyPressed(65536))// 返回
        {
          TextPager.reset(false);
          menuPhase = 0;
          return;
        }
        break;

      case 6: // 新游戏
        if ((result = itemScreen.runConfirmDialog(GameStrings.gameTerms[62]
          + GameStrings.punctuationMarks[6], "确定", "取消", -1)) == 1)
        {
          if (screenState == 17)
          {
            menuPage = 0;
            itemScreen.resetScroll();
          }
          // A new game resets state, then starts film 1, which ends in game entry.
          resetGameState(true);
          menuPhase = 0;
          fromTitle = false;
          TextPager.reset(false);
          showCg(1);
        }
        else if (result == 2)// 返回
        {
          menuPhase = 0;
          TextPager.reset(false);
        }
        if (isKeyPressed(65536))// 返回
        {
          TextPager.reset(false);
          menuPhase = 0;
          return;
        }
        break;

      case 7: // 保存进度
        if ((result = itemScreen.runConfirmDialog(GameStrings.gameTerms[63]
          + GameStrings.punctuationMarks[6], "确定", "取消", -1)) == 1)
        {
          TextPager.reset(false);
          GameState.saveGame(selectedSlot);
          menuPhase = 0;
        }
        else if (result == 2)// 返回
        {
          menuPhase = 0;
          TextPager.reset(false);
        }
        if (isKeyPressed(65536))// 返回
        {
          TextPager.reset(false);
          menuPhase = 0;
        }
        break;

    }
  }

  /**
   * 绘制加载进度界面，显示加载进度、进度条，并根据不同进度加载相应资源
   * 在加载进度达到100时，重置进度并调用startTitleScene方法
   */
  private void drawLoadingProgress()
  {
    // Each frame draws the progress text and bar, loads the batch for the current value, then adds
    // 10. At 100 the value resets to 0 and the title opens without the add. Values 0, 70 and 80
    // load nothing. The bar is 240 * progress / 100 px long, for example 120 px at 50.
    GraphicsUtil.drawImage(graphics, splashImages[1], 0, 0);
    TextPager.drawShadowText(graphics, GameStrings.gameTerms[50] + loadProgress + GameStrings.punctuationMarks[2], -1, 270, 15597476,
      6362880, 20);
    // 进度条
    int w = 240 * loadProgress / 100;
    graphics.setColor(16711680);
    graphics.drawLine(0, 319, 240, 319);
    graphics.setColor(16777215);
    graphics.drawLine(0, 319, w, 319);

    switch (loadProgress)
    {
      case 10:
        loadAnimations();
        break;

      case 20:
        resImage = ResourceLoader.loadImage("/UI/resicon.png");
        skillImage = ResourceLoader.loadImage("/UI/skillsicon.png");
        nameBkImage = ResourceLoader.loadImage("/UI/namebk.png");
        dialogImage = ResourceLoader.loadImage("/UI/dalog.png");
        listIcon = ResourceLoader.loadImage("/UI/listIcon.png");
        moneyNumImage = ResourceLoader.loadImage("/UI/moneynum.png");
        npcIcon = ResourceLoader.loadImage("/UI/NpcIcon.png");
        missImage = ResourceLoader.loadImage("/UI/miss.png");
        break;

      case 30:
        if (pointImage == null)
        {
          pointImage = ResourceLoader.loadImage("/UI/point.png");
        }
        // Scene layer 0 takes its image straight from actor0.png.
        sceneLayers[0].image = ResourceLoader.loadImage("/UI/actor0.png");
        break;

      case 40:
        speedKeyImage = ResourceLoader.loadImage("/UI/speedkey.png");
        break;

      case 50:
        lineImage = ResourceLoader.loadImage("/UI/line.png");
        break;

      case 60:
        actor3Image = ResourceLoader.loadImage("/m_s_image/Actor3.png");
        for (int i = 0; i < hitNumImages.length; i++)
        {
          hitNumImages[i] = ResourceLoader.loadImage("/UI/hitnum" + (i + 1) + ".png");
        }
        for (int i = 0; i < numImages.length; i++)
        {
          numImages[i] = ResourceLoader.loadImage("/UI/num" + (i + 1) + ".png");
        }
        break;

      case 90:
        TileMap.initBuffer();
        break;

      case 100:
        loadProgress = 0;
        startTitleScene();
        return;
    }

    loadProgress += 10;
  }

  /**
   * 结局（脚本请求结束游戏时）：载入标题画面的图像和音乐，显示结局字幕，字幕结束后回到标题画面
   */
  private void showEnding()
  {
    // Frees the scene, reloads the title splashes and leaf image, sets the title cursor to 1 and
    // starts track 0. It then shows the final story text with previousScreen set to 5, so screen
    // 16 draws the title splash behind the text and returns to the title when it ends.
    resetResources(true);

    // 加载图像资源
    for (int i = 1; i < splashImages.length; i++)
    {
      splashImages[i] = ResourceLoader.loadImage("/UI/splash" + i + ".png");
    }
    // 字幕结束后回到标题画面：飘落物图片与菜单光标
    leafImage = ResourceLoader.loadImage("/CG/yezi.png");
    menuState = 1;

    // 准备背景音乐
    itemScreen.playTrack(0);
    ScriptRunner.showText(GameStrings.storyScene5[0]);
    previousScreen = 5;
  }

  /**
   * 绘制标题画面，包含背景、飘落物动画和菜单选项，并处理用户输入
   */
  private void drawTitleScene()
  {
    // 绘制背景
    GraphicsUtil.drawImage(graphics, splashImages[1], 0, 0);

    // 绘制场景对象
    for (int i = 0; i < itemScreen.fallingLeaves.length; i++)
    {
      // Each fallingLeaves row holds kind (0 means free), x, frame, frame tick, dx, dy and y.
      // getLeafValue(kind, frame, n) gives width, height, source x, source y, last frame, frame
      // delay and next kind for n from 0 to 6.
      if (itemScreen.fallingLeaves[i][0] != 0)
      {
        int x = itemScreen.fallingLeaves[i][1];
        int y = itemScreen.fallingLeaves[i][6];

        int w = ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 0);
        int h = ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 1);
        int srcX = ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 2);
        int srcY = ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 3);

        GraphicsUtil.drawRegion(graphics, leafImage, x, y, w, h, srcX, srcY);

      }
    }

    // 绘制动画效果
    GraphicsUtil.fillRect(graphics, 0, 270, 240, 21, Integer.MAX_VALUE);

    // (animTick / 3) % 3 runs 0,0,0,1,1,1,2,2,2,0,0,0 over the 12-tick cycle. The left ornament
    // sits at x 33, 32 or 31 and its mirror at 173, 174 or 175.
    GraphicsUtil.drawImage(graphics, splashImages[2], 33 - (animTick / 3) % 3, 271);
    GraphicsUtil.drawRegionMirrored(graphics, splashImages[2], 173 + (animTick / 3) % 3, 271, 33, 19, 0, 0);

    animTick++;
    animTick %= 12;

    // 每10帧在空闲槽位生成一个新对象
    itemScreen.spawnTick++;
    // Every 10 frames one leaf spawns in the first free slot, or none if every slot is taken. Kind
    // is always 1 here. Its x is 120 plus a random multiple of 48 from 0 to 192, so a random 2
    // gives 216, and it moves -6 across and -4 down per frame from y 320.
    if (itemScreen.spawnTick == 10)
    {
      int startX = RandomUtil.randomBelow(5) * 48;
      int kind = 1;
      int slot = 0;
      while (slot < itemScreen.fallingLeaves.length)
      {
        if (itemScreen.fallingLeaves[slot][0] != 0)
        {
          slot++;
          continue;
        }
        itemScreen.fallingLeaves[slot][0] = kind;
        itemScreen.fallingLeaves[slot][1] = startX;
        itemScreen.fallingLeaves[slot][2] = 0;
        itemScreen.fallingLeaves[slot][3] = 0;
        switch (kind)
        {
          case 1:
            itemScreen.fallingLeaves[slot][1] += 120;
            itemScreen.fallingLeaves[slot][4] = -6;
            itemScreen.fallingLeaves[slot][5] = -4;
            break;
          case 2:
            itemScreen.fallingLeaves[slot][4] = -4;
            itemScreen.fallingLeaves[slot][5] = -8;
            break;
          case 3:
          case 4:
            itemScreen.fallingLeaves[slot][1] += RandomUtil.randomBelow(48);
            itemScreen.fallingLeaves[slot][4] = RandomUtil.randomBit(2);
            itemScreen.fallingLeaves[slot][5] = -4;
            break;
        }
        itemScreen.fallingLeaves[slot][6] = 320;
        break;
      }
      itemScreen.spawnTick = 0;
    }

    // 移动对象并推进动画帧，移出屏幕的对象被清除
    for (int i = 0; i < itemScreen.fallingLeaves.length; i++)
    {
      if (itemScreen.fallingLeaves[i][0] > 0)
      {
        // Leaves with negative dy are freed once fully past the left or top edge, and the others
        // once past the right or bottom edge. The test runs before the move, so a leaf is freed on
        // the frame after it leaves.
        if (itemScreen.fallingLeaves[i][5] < 0)
        {
          if (itemScreen.fallingLeaves[i][1] < -ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 0)
            || itemScreen.fallingLeaves[i][6] < -ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 1))
          {
            itemScreen.fallingLeaves[i][0] = 0;
            continue;
          }
        }
        else if (itemScreen.fallingLeaves[i][1] > 240 || itemScreen.fallingLeaves[i][6] > 320)
        {
          itemScreen.fallingLeaves[i][0] = 0;
          continue;
        }
        itemScreen.fallingLeaves[i][1] += itemScreen.fallingLeaves[i][4];
        itemScreen.fallingLeaves[i][6] += itemScreen.fallingLeaves[i][5];
        int lastFrame = ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 4);
        int frameDelay = ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 5);
        int nextKind = ItemScreen.getLeafValue(itemScreen.fallingLeaves[i][0], itemScreen.fallingLeaves[i][2], 6);
        // Once the tick exceeds frameDelay, the frame advances. Past lastFrame it wraps to 0 and
        // the kind becomes nextKind, which frees the slot when that is 0.
        itemScreen.fallingLeaves[i][3]++;
        if (itemScreen.fallingLeaves[i][3] > frameDelay)
        {
          itemScreen.fallingLeaves[i][2]++;
          itemScreen.fallingLeaves[i][3] = 0;
          if (itemScreen.fallingLeaves[i][2] > lastFrame)
          {
            itemScreen.fallingLeaves[i][2] = 0;
            itemScreen.fallingLeaves[i][0] = nextKind;
          }
        }
      }
    }

    // 绘制菜单选项
    int menuLength = GameStrings.titleMenuItems.length;
    // menuState runs from 1 to menuLength. Index menuState - 1 picks the middle row from column 0
    // in 18 px rows, and, through dirTable, the neighbours above and below from column 107 in 15
    // px rows.
    int firstItem = 1;
    switch (menuPhase)
    {
      case 0:
        GraphicsUtil.drawRegion(graphics, splashImages[3], 83, 252, 74, 15, 6 + 101, dirTable[1][menuState - firstItem]
          * 15);
        GraphicsUtil.drawRegion(graphics, splashImages[3], 66, 252 + 20, 107, 18, 0, (menuState - firstItem) * 18);

        GraphicsUtil.drawRegion(graphics, splashImages[3], 83, 252 + 20 * 2, 74, 15, 6 + 101, dirTable[0][menuState
          - firstItem] * 15);
        // Items 3 and 7 end runLoop by setting screenState to -1 and 0. Items 1 and 2 refresh each
        // slot's saved flag and open the save menu from the title. Items 4 to 6 open info pages 2
        // to 4 (menuState - 2).
        if (isKeyPressed(49184))
        {
          switch (menuState)
          {
            case 3:
              screenState = -1;
              break;

            case 2:
            case 1:
              for (int j = 0; j < GameState.slotSaved.length; j++)
              {
                GameState.hasSave(j);
              }
              fromTitle = true;
              openSaveMenu();
              break;

            case 6:
            case 5:
            case 4:
              screenTimer = 0;
              infoPage = (byte) (menuState - 2);
              screenState = 11;
              break;

            case 7:
              screenState = 0;
              break;

          }
          screenTimer = 0;
          menuPhase = 0;
        }

        break;
      case 1:
        // Phase 1 slides the rows down 4 px per frame for 5 frames, clipping the rows that enter
        // from above and leave below. At 20 px the previous item is selected, wrapping from 1 to
        // menuLength.
        GraphicsUtil.drawRegion(graphics, splashImages[3], 83, 252 + screenTimer, 74, 15, 6 + 101, dirTable[1][menuState
          - firstItem] * 15);
        GraphicsUtil.drawRegion(graphics, splashImages[3], 83, 252 + screenTimer + 20, 74, 15, 6 + 101, (menuState
          - firstItem) * 15);
        graphics.setClip(83, 252 + screenTimer + 20 * 2, 74, 15 - screenTimer);
        graphics
          .drawImage(splashImages[3], 83 - 107, 252 + screenTimer + 20 * 2 - dirTable[0][menuState - firstItem] * 15, 20);

        graphics.setClip(83, 252, 74, (screenTimer - 4 < 0) ? 0 : (screenTimer - 4));
        graphics.drawImage(splashImages[3], 83 - 107, 252 + screenTimer - 20 - dirTable[2][menuState - firstItem] * 15,
          20);
        screenTimer += 4;
        if (screenTimer >= 20)
        {
          screenTimer = 0;
          menuPhase = 0;
          menuState--;
          if (menuState < firstItem)
          {
            menuState = menuLength;
          }
        }
        break;

      case 2:
        // Phase 2 mirrors phase 1 upwards and selects the next item, wrapping from menuLength to
        // 1.
        graphics.setClip(83, 252, 74, 15 - screenTimer);
        graphics.drawImage(splashImages[3], 83 - 107, 252 - screenTimer - dirTable[1][menuState - firstItem] * 15, 20);
        GraphicsUtil.drawRegion(graphics, splashImages[3], 83, 252 + 20 - screenTimer, 74, 15, 6 + 101, (menuState
          - firstItem) * 15);
        GraphicsUtil.drawRegion(graphics, splashImages[3], 83, 252 + 20 + 20 - screenTimer, 74, 15, 6 + 101, dirTable[0][menuState
          - firstItem] * 15);

        graphics.setClip(83, 312 - screenTimer, 74, (screenTimer > 15) ? 15 : screenTimer);
        graphics.drawImage(splashImages[3], 83 - 107, 312 - screenTimer - dirTable[3][menuState - firstItem] * 15, 20);
        screenTimer += 4;
        if (screenTimer >= 20)
        {
          screenTimer = 0;
          menuPhase = 0;
          menuState++;
          if (menuState > menuLength)
          {
            menuState = firstItem;
          }
        }
        break;
    }

    // 处理按键事件
    if (isKeyPressed(5140))
    {
      menuPhase = 1;
    }
    else if (isKeyPressed(10560))
    {
      menuPhase = 2;
    }

  }

  /**
   * 准备标题界面，重置资源并加载图像
   */
  public final void startTitleScene()
  {
    // Frees scene resources, loads the title images and sets the cursor to 1. It clears inGame so
    // info pages return to the title, plays track 0 and shows screen 5.
    resetResources(true);

    for (int i = 1; i < splashImages.length; i++)
    {
      splashImages[i] = ResourceLoader.loadImage("/UI/splash" + i + ".png");
    }

    leafImage = ResourceLoader.loadImage("/CG/yezi.png");

    screenTimer = 0;
    menuState = 1;
    inGame = false;

    itemScreen.playTrack(0);
    screenState = 5;
  }

  /**
   * 绘制菜单背景框和菜单项，选中项与未选中项使用不同颜色
   * @param items 存储菜单项文本的字符串数组
   * @param selectedIndex 当前选中项的索引
   */
  private static void drawMenuItems(String[] items, int selectedIndex)
  {
    int menuLength, itemSpace, start;
    // Rows are fontHeight + 3 apart, and the block is centred in the 208 px band starting at y 56;
    // fontHeight 16 and 8 items give 152 px starting at y 84. Unselected items use one colour
    // pair, but the last two items, and every item on screen 9, use another.
    itemSpace = ((menuLength = ((fontHeight + 3) * items.length)) / items.length);
    start = 56 + ((208 - menuLength) >> 1);

    // 绘制选择框
    itemScreen.drawSprite(0, 0, 126, false);

    for (int i = 0; i < items.length; i++)
    {
      if (selectedIndex == i)
      {
        TextPager.drawShadowText(graphics, items[i], -1, start + (i * itemSpace) + ((22 - fontHeight) >> 1), 0,
          16777215, 20);
      }
      else
      {
        if (i < items.length - 2 &&  !(screenState == 9))
        {
          TextPager.drawShadowText(graphics, items[i], -1, start + (i * itemSpace) + ((22 - fontHeight) >> 1),
            1461638, 15232256, 20);
        }
        else
        {
          TextPager.drawShadowText(graphics, items[i], -1, start + (i * itemSpace) + ((22 - fontHeight) >> 1),
            14796032, 804964, 20);
        }
      }
    }
  }

  /**
   * 重置游戏状态，复位对话、脚本、地图对象等
   * @param clearScripts 未使用
   */
  private static void resetGameState(boolean clearScripts)
  {
    // Clears the dialog, message and ending flags, stops the script, and resets GameState and map
    // objects. The start position becomes map 307 with entry gate 0.
    endingPending = false;
    dialogOpen = false;
    itemScreen.messagesQueued = false;

    scriptRunner.stopScript();

    GameState.reset(true);
    MapObjects.init();
    entryGateId = 0;
    mapId = 307;
    paused = false;
  }

  /**
   * 启动对话框，根据传入的 id 和类型选择对话内容
   * @param dialogIndex 对话框索引，用于选择对话内容
   * @param dialogKind 对话框类型
   */
  public static void startDialog(int dialogIndex, int dialogKind)
  {
    if ( !  (dialogOpen))
    {
      GameScreen.dialogKind = dialogKind; // 对话框类型
      lineIndex = 0; // 行索引
      dialogId = dialogIndex; // 对话框索引
      dialogOpen = true;
      TextPager.reset(false);
      // 根据类型选择消息
      switch (dialogKind % 10)
      {
        case 0:
          textLines = GameStrings.getDialogLines(dialogIndex);
          break;

        case 1:
          textLines = GameStrings.questTexts[dialogIndex][1];
          break;

        case 2:
          textLines = GameStrings.questTexts[dialogIndex][3];
          break;

        case 3:
          textLines = GameStrings.questTexts[dialogIndex][4];
          break;

        default:
          break;
      }

      // 分离说话人和文本内容
      speakerName = splitSpeakerText(textLines[lineIndex])[0];
      dialogText = splitSpeakerText(textLines[lineIndex])[1];
    }
  }

  /**
   * 更新对话框：绘制说话人头像、名称和文本，按确定键翻页，
   * 对话结束时根据对话类型执行后续操作
   */
  private void updateDialog()
  {
    if ( !  (dialogOpen))
    {
      return;
    }
    // The text box holds as many rows of fontHeight + 2 as fit in 67 px; fontHeight 16 gives 3
    // rows in a 54 px box, centred in the 71 px band.
    int subWidth = dialogImage.getWidth() - 8;
    int rows = 67 / (fontHeight + 2);
    int subHeight = rows * (fontHeight + 2);

    if (dialogKind / 10 == 0)
    {
      if (speakerName != null)
      {
        GraphicsUtil.drawImage(graphics, dialogImage, 0, 320 - dialogImage.getHeight());

        // Looks up the speaker's portrait animation id and loads its frames. If they carry no
        // image, the Actor png with that id is loaded and portraitLoaded is set.
        if ( !  (portraitLoaded))
        {
          portraitChecked = false;
          int id = findActorId(speakerName);
          if (id != -1)
          {
            speakerPortrait = new SpriteFrames();
            loadAnimFile(id, speakerPortrait);
            if (speakerPortrait.image == null)
            {
              speakerPortrait.image = ResourceLoader.loadImage("/m_s_image/Actor" + id
                + ".png");
              portraitLoaded = true;
            }
          }
        }

        if (portraitLoaded)
        {
          // 绘制发言人图像
          itemScreen.drawAnimatedSprite(240, 249, false);
        }
        // 绘制名称背景
        GraphicsUtil.drawImage(graphics, nameBkImage, 0, 221);
        // 绘制发言人姓名
        TextPager.drawString(graphics, speakerName, 255, (92 - font.stringWidth(speakerName)) >> 1, 221
          + ((28 - fontHeight) >> 1), 20);
        // 绘制对话文本
        TextPager.drawPagedText(graphics, dialogText, 0, (240 - subWidth) >> 1, ((71 - subHeight) >> 1)
          + 320 - 71, subWidth, subHeight, true, 8838624);

      }
      else
      {
        // 无说话人时绘制居中对话框
        GraphicsUtil.drawImage(graphics, dialogImage, 0, 124);
        TextPager.drawPagedText(graphics, dialogText, 0, (240 - subWidth) >> 1, ((71 - subHeight) >> 1)
          + 124, subWidth, subHeight, true, 8838624);
      }
    }
    else if (dialogKind / 10 == 1)
    {
      // Tens digit 1 shows the text centred on a black screen, with no speaker.
      GraphicsUtil.fillScreen(graphics, 0);

      TextPager.drawPagedText(graphics, dialogText, 16777215, (240 - subWidth) >> 1, ((71 - subHeight) >> 1) + 124,
        subWidth, subHeight, false, 8838624);
    }

    // 处理按键事件
    if (isKeyPressed(49184) && TextPager.advancePage())
    {
      // The line advances only on a confirm press that advancePage accepts, and short-circuiting
      // means advancePage is called only on that press. The portrait is freed so the next line's
      // speaker is looked up again.
      lineIndex++;

      if (portraitLoaded)
      {
        speakerPortrait.image = null;
        speakerPortrait = null;
        portraitLoaded = false;
        itemScreen.animFrame = 0;
      }

      System.gc();
      // 检查对话结束
      if (lineIndex >= textLines.length)
      {
        // After the last line the dialog closes, and the ones digit of its kind picks a follow-up.
        // 0 runs story 26 for dialog 418 when resource 116 is at least 8, otherwise story 27. 1
        // moves the map object's state by kind: 1 to 2 with updateStates, 2 to 3, 3 to 2. 2 hands
        // the object in.
        lineIndex = 0;
        dialogOpen = false;

        textLines = null;
        switch (dialogKind % 10)
        {
          case 0:
            switch (dialogId)
            {
              case 418:
                if (GameState.getResource(116) >= 8)
                {
                  scriptRunner.requestStory(26);
                  break;
                }
                scriptRunner.requestStory(27);
                break;
            }
            break;

          case 1:
            switch (MapObjects.getKind(dialogId))
            {
              case 1:
                MapObjects.setState(dialogId, 2);
                MapObjects.updateStates();
                break;

              case 2:
                MapObjects.setState(dialogId, 3);
                break;

              case 3:
                MapObjects.setState(dialogId, 2);
                break;

            }
            break;

          case 2:
            MapObjects.handIn(dialogId);
            break;
        }
        TextPager.reset(false);
        return;
      }

      // 更新说话人和文本
      speakerName = splitSpeakerText(textLines[lineIndex])[0];
      dialogText = splitSpeakerText(textLines[lineIndex])[1];
    }
  }

  /**
   * 按冒号拆分说话人姓名和对话文本；没有冒号时说话人为null
   * @param dialogText 待分割的字符串
   * @return 数组元素为说话人姓名（若有）和对话文本
   */
  private static String[] splitSpeakerText(String dialogText)
  {
    String speaker;
    String text;
    String[] result = new String[2];
    // Splits at the first punctuationMarks[0]. With that mark written as M, "NameMHello" gives
    // {"Name", "Hello"}, and a line without M gives {null, line}. One character is skipped after
    // the mark.
    int pos = dialogText.indexOf(GameStrings.punctuationMarks[0]);
    if (pos >= 0)
    {
      speaker = dialogText.substring(0, pos);
      text = dialogText.substring(pos + 1);
    }
    else
    {
      speaker = null;
      text = dialogText;
    }
    result[0] = speaker;
    result[1] = text;
    return result;
  }

  /**
   * 根据传入的姓名查找对应的头像动画id
   * @param characterName 角色姓名
   * @return 对应id，未找到时为-1
   */
  static int findActorId(String characterName)
  {
    // Compares the name against ten fixed characterNames entries (0, 1, 2, 47, 65, 55, 69, 45, 75,
    // 76) and returns animation ids 99 to 108 in that order. Any other name returns -1.
    int actorId = -1;

    if (characterName.equals(GameStrings.characterNames[0]))
    {
      actorId = 99;
    }
    else if (characterName.equals(GameStrings.characterNames[1]))
    {
      actorId = 101;
    }
    else if (characterName.equals(GameStrings.characterNames[2]))
    {
      actorId = 102;
    }
    else if (characterName.equals(GameStrings.characterNames[47]))
    {
      actorId = 100;
    }
    else if (characterName.equals(GameStrings.characterNames[65]))
    {
      actorId = 103;
    }
    else if (characterName.equals(GameStrings.characterNames[55]))
    {
      actorId = 104;
    }
    else if (characterName.equals(GameStrings.characterNames[69]))
    {
      actorId = 105;
    }
    else if (characterName.equals(GameStrings.characterNames[45]))
    {
      actorId = 106;
    }
    else if (characterName.equals(GameStrings.characterNames[75]))
    {
      actorId = 107;
    }
    else if (characterName.equals(GameStrings.characterNames[76]))
    {
      actorId = 108;
    }

    return actorId;
  }
}
