package main;

import javax.microedition.lcdui.Graphics;

public class GameState2 {

    public static int pointerX = 0;
    public static int pointerY = 0;

    /**
     * When true, GameCanvas restores the key held before the current one once the current key is
     * released.
     */
    static boolean keyQueueEnabled = false;
    // Current key bitmask
    static int     keyState   = 0;

    // Keys that went down since the previous frame
    static int newKeys = 0;
    // Keys down in the current frame; their release clears them from keyState
    static int     heldKeys   = 0;

    // Released keys that are not part of heldKeys
    static int     keyPressedBits = 0;

    // While greater than 0, key and pointer presses are ignored
    static int     inputLock = 0;

    // Key held before the current one, restored when the current key is released
    static int     queuedKey;

    // The graphics object that in-game drawing is performed on
    static Graphics graphics;

    long timestamp;

    static boolean musicOn = false;
    static boolean suspended   = false;

    // The current screen state; selects what is drawn and updated
    static int     screenState;

    static int     menuPage = 0;

    // Screen state to return to
    static int     previousScreen;

    // Sprite slot the camera tracks
    static int     focusSlot = 0;

    // Whether the camera tracks an explicit focus point instead of a sprite slot
    static boolean hasFocusTarget = false;
    // Whether the camera position changed in the last scroll
    static boolean cameraMoved = false;

    static int     pendingScene = 0;

    static int     menuState = 1;

    static int     screenTimer = 0;

    // Id of the current map
    static int     mapId;

    /**
     * When positive, enterMap places slot 0 beside the type 8 or 9 actor whose actionFlags equal
     * this id.
     */
    static int     entryGateId;

    static byte    spriteFlags = 0;

    static boolean soundOn;

    static boolean dialogOpen = false;

    static boolean battleRunning     = false;

    static boolean endingPending;

    // The sprite table itself: every spriteRecordSize elements form one sprite record
    static short[]         spriteData;

    // The number of elements inside one sprite record of spriteData
    static byte            spriteRecordSize = 11;

    // Current camera offset used to calculate the screen position of every sprite per frame
    static int cameraX = 0;
    static int cameraY = 0;

    // Pool of spriteCount reusable actors
    static Actor[]         spritePool;

    // Owner of each pool slot — stores the sprite ID currently occupying that slot
    static short[] poolOwner;

    // Which pool slots are currently in use
    static boolean[]       poolUsed;

    // Active sprite slots; a null entry means the sprite is off-screen and has not been created yet
    static Actor[] activeSprites;

    /**
     * Never released by updateSprites; enterMap resets it and releaseNonPermanent hides it by
     * clearing flags[3].
     */
    static Actor playerSprite = new Actor();

    // Total count of sprites in the loaded sprite table
    static int spriteCount;

    /**
     * resetSlots clears every entry's image but keeps the entries, so none may be null.
     */
    static SpriteFrames[] layers;

    static SpriteFrames[] sceneLayers;
    static SpriteFrames   speakerPortrait;

    // spriteStart[i] = index into spriteData where sprite slot i's record begins
    static int[]   spriteStart;

    // spritePositions[i] = {x, y} stored position of sprite slot i for off-screen culling
    static int[][] spritePositions;

    // Screen shake state: shakeStepsY/X count remaining shake frames; shakeAmplitude sets the offset magnitude
    static int shakeStepsY;
    static int shakeStepsX;
    static int shakeAmplitude;

    /**
     * While true, the location banner is hidden and key prompts are checked; with no lock flags
     * the screen is letterboxed and tick ignores menu keys.
     */
    static boolean storyPlaying = false;

    static boolean isBusy;

    /**
     * render reads column 2 of a prompt row as the expected key, 1 to 8, and writes 99 to column 7
     * once that key is pressed.
     */
    static int[][] itemTable;

    static int itemCursor;

}
