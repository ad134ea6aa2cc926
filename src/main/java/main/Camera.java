package main;

import unnamed.FontConfig;
import unnamed.GraphicsUtil;
import unnamed.TextPager;
import unnamed.TileMap;

// Manages all visible sprites/entities and handles camera scrolling.
// Responsibilities: sprite pool allocation/release, depth sorting and rendering,
// on-screen detection for sprite loading, and camera tracking of a sprite or a fixed point.
public final class Camera extends GameState2 {

    // ---- Sprite pool creation ----

    // Allocates a pooled Actor for the given sprite slot, loading its data from the sprite table
    private static Actor createSprite(int slot) {
        // The pool holds spriteCount actors, one per slot, so a free entry exists as long as every
        // slot owns at most one entry.
        Actor actor = null;

        // Search the pool for a free slot
        for(int i = 0; i < spriteCount; ++i) {
            if (poolUsed[i]) {
                continue;
            }

            // Claim this pool slot for the requested sprite
            poolOwner[i] = (short)slot;
            poolUsed[i] = true;

            // Reset and return the pooled actor so it can be reused without reallocation
            spritePool[i].reset();
            actor = spritePool[i];
            break;
        }

        // Register the actor under its slot and load its raw sprite data
        activeSprites[slot] = actor;
        // Data is loaded after the reset, so the reset cannot overwrite values read from this
        // slot's record at spriteStart[slot].
        actor.load(spriteData, spriteStart[slot], slot);
        return actor;
    }

    // Frees the slots of all non-permanent actors and clears the player sprite's draw flag
    static void releaseNonPermanent() {
        // Permanent actors were created with new, not taken from the pool, so they keep their
        // slot. Every pool entry owned by a released slot is freed, not just the first.
        int slot;
        for(slot = 0; slot < spriteCount; ++slot) {
            if (activeSprites[slot] != null && !activeSprites[slot].equals(activeSprites) && activeSprites[slot].permanent == 0) {
                // Return the pooled slot back to the available pool
                activeSprites[slot] = null;
                for(int pool = 0; pool < spriteCount; ++pool) {
                    if (poolOwner[pool] == slot) {
                        poolUsed[pool] = false;
                    }
                }
            }
        }

        // flags[3] gates drawing in sortSprites, so the player sprite stays hidden until that flag
        // is set again.
        if (playerSprite != null) {
            playerSprite.flags[3] = false;
        }
    }

    // Clears all layer and sprite slot references without deallocating
    public static void resetSlots() {

        // Layer entries keep their objects and lose only their images, so every entry must be
        // non-null here.
        int i;
        if (layers != null) {
            for(i = 0; i < layers.length; ++i) {
                layers[i].image = null;
            }
        }

        // Clear non-permanent sprite slots
        if (activeSprites != null) {
            for(i = 0; i < spriteCount; ++i) {
                // Permanent actors stay in their slots because they never came from the pool.
                if (activeSprites[i] != null && activeSprites[i].permanent == 0) {
                    activeSprites[i] = null;
                }
            }
        }

        // Release all pool entries
        for(i = 0; i < spriteCount; ++i) {
            // Owner -1 matches no slot, so a later release scan cannot free an entry through a
            // stale owner left by releaseNonPermanent.
            poolOwner[i] = -1;
            poolUsed[i] = false;
        }

    }

    // Reloads all active actors and places actor 0 either beside the actor matching entryGateId
    // or at the stored spawn position, then snaps the camera to it
    public final void enterMap() {
        // Every existing actor is reloaded from its record. If several gate actors match, the last
        // slot scanned decides position and direction.
        playerSprite.reset();
        int targetX = 0;
        int targetY = 0;
        int direction = 0;

        int slot;
        Actor actor;
        for(slot = 0; slot < spriteCount; ++slot) {
            if ((actor = activeSprites[slot]) == null) {
                continue;
            }

            actor.load(spriteData, spriteStart[slot], slot);
            // A gate matches only when entryGateId is positive, the actor's type is 8 or 9, and
            // its actionFlags equal entryGateId.
            if (entryGateId <= 0 || (actor.type != 8 && actor.type != 9) || entryGateId != actor.actionFlags) {
                continue;
            }

            int offsetX = 0;
            int offsetY = 0;
            // Only type 9 gets an offset; a type 8 match puts slot 0 exactly at the actor's
            // position.
            if (actor.type == 9) {
                // Move the target to the side of the actor given by its link direction
                switch(actor.links[1]) {
                    case 0:
                        offsetY = actor.computeBounds(false)[1] - 1;
                        break;
                    case 1:
                        offsetY = actor.computeBounds(false)[3] + 12 + 1;
                        break;
                    case 2:
                        // For direction 2 the Y offset is a quarter of the top bound, e.g. a top
                        // of -20 gives -5.
                        offsetX = actor.computeBounds(false)[0] - 6 - 1;
                        offsetY = actor.computeBounds(false)[1] >> 2;
                        break;
                    case 3:
                        offsetX = actor.computeBounds(false)[2] + 6 + 1;
                        offsetY = actor.computeBounds(false)[1] >> 2;
                        break;
                    default:
                        break;
                }
            }

            // Offsets are in pixels and positions carry 8 fractional bits, so an offsetX of -7
            // adds -1792.
            targetX = actor.posX + (offsetX << 8);
            targetY = actor.posY + (offsetY << 8);
            direction = actor.links[1];
        }

        // A match whose X or Y comes out exactly 0 counts as no match and falls through to the
        // spawn position.
        if (targetX != 0 && targetY != 0) {
            activeSprites[0].posX = targetX;
            activeSprites[0].posY = targetY;
            activeSprites[0].solid = !GameState.mounted;
            // Mounted states are the direction plus 9, e.g. direction 2 gives state 11.
            activeSprites[0].setState(direction + (GameState.mounted ? 9 : 0), true);
        } else if (GameState.spawnX != 0 || GameState.spawnY != 0) {
            // Use the stored spawn position once, then clear it
            activeSprites[0].posX = GameState.spawnX;
            activeSprites[0].posY = GameState.spawnY;
            activeSprites[0].solid = !GameState.mounted;
            // Without a mount, states above 8 are shifted down by 5, e.g. 11 becomes 6.
            if (!GameState.mounted && GameState.spawnState > 8) {
                GameState.spawnState -= 5;
            }
            activeSprites[0].setState(GameState.spawnState, true);
            GameState.spawnX = 0;
            GameState.spawnY = 0;
        }

        // The camera must be snapped before the loop below, because isOnScreen tests against
        // cameraX and cameraY.
        scrollTo(true, activeSprites[0]);

        // Create any sprites that have entered the on-screen region
        for(slot = 0; slot < spriteCount; ++slot) {
            if (isOnScreen(cameraX, cameraY, slot) && activeSprites[slot] == null) {
                activeSprites[slot] = createSprite(slot);
            }
        }
    }

    // Allocates all game arrays (sprite table, pool, active slots) sized by total sprite data length
    public static int initArrays(int dataLength) {
        // A remainder that does not fill a whole record is dropped, e.g. 115 elements at 11 per
        // record give 10 slots. spriteData must already hold the table.
        spriteStart = new int[spriteCount = dataLength / spriteRecordSize];
        sortKeys = new int[spriteCount];
        depths = new int[spriteCount];
        drawOrder = new int[spriteCount];
        spritePositions = new int[spriteCount][];
        activeSprites = new Actor[spriteCount];

        int poolSize;
        // With one pool actor per slot, every non-permanent slot can be active at once.
        spritePool = new Actor[poolSize = spriteCount];
        poolOwner = new short[poolSize];
        poolUsed = new boolean[poolSize];

        for(int i = 0; i < poolSize; ++i) {
            spritePool[i] = new Actor();
            poolOwner[i] = -1;
            poolUsed[i] = false;
        }

        int offset = 0;
        for(int slot = 0; slot < spriteCount; ++slot) {
            // Offsets step by spriteRecordSize, so spriteStart[slot] equals slot *
            // spriteRecordSize.
            spriteStart[slot] = offset;

            // Records of type 0 and records with flag 0x10 get a permanent actor that is never released
            if (spriteData[slot * spriteRecordSize] == 0) {
                // Permanent actors are created here but not loaded; enterMap loads every non-null
                // slot.
                activeSprites[slot] = new PlayerSprite();
                activeSprites[slot].permanent = 1;
            } else if ((spriteData[slot * spriteRecordSize + 2] & 16) != 0) {
                activeSprites[slot] = new Actor();
                activeSprites[slot].permanent = 1;
            }

            // Store the record's position for quick on-screen checks without loading full actors
            spritePositions[slot] = new int[2];
            // Fields 7 and 8 are compared directly with cameraX and cameraY, so they are whole
            // pixels, not the 8-bit fixed point of posX and posY.
            spritePositions[slot][0] = spriteData[slot * spriteRecordSize + 7];
            spritePositions[slot][1] = spriteData[slot * spriteRecordSize + 8];

            offset += spriteRecordSize;
        }

        return 0;
    }

    // Draws one frame of the game screen
    public final void render() {
        // During a battle only the battle scene is drawn; the map and sprites are skipped.
        if (battleRunning) {
            GameScreen.battleScene.render();
            return;
        }

        TileMap.drawMap(cameraX, cameraY, graphics);

        // sortSprites also draws the sprites, so they sit above the map and below the banner and
        // key hints.
        sortSprites();

        ItemScreen screen;
        String name;
        // Location name centred on screen with a line beneath it
        if ((screen = GameScreen.itemScreen).bannerTimer > 0 && !storyPlaying && (name = GameStrings.getLocationName(mapId)) != null) {
            int width = FontConfig.font.stringWidth(name);
            // Subtraction binds tighter than the shift, so a 100-pixel name gives x = 70 on the
            // 240-pixel screen.
            int x = 240 - width >> 1;
            int y = 320 - FontConfig.fontHeight >> 1;

            // 16777215 is white; anchor 20 is TOP|LEFT, so x and y are the text's top-left corner.
            TextPager.drawShadowText(graphics, name, x, y, 0, 16777215, 20);
            GraphicsUtil.drawLine(graphics, x - 8, y + 1 + FontConfig.fontHeight, x + width + 8, y + 1 + FontConfig.fontHeight, 16777215);
            // The timer counts down only on frames the banner is drawn, so it pauses while a story
            // plays.
            --screen.bannerTimer;
        }

        if ((screen = GameScreen.itemScreen).keyHintShown) {
            // Subtracting 9 centres the 18-pixel icon box on the actor's X.
            int baseX = (activeSprites[screen.keyHintSlot].posX >> 8) - cameraX - 9;
            int baseY = (activeSprites[screen.keyHintSlot].posY >> 8) - cameraY - 18;

            // Draw the icons above the target actor, alternating between two frames
            for(int i = 0; i < screen.keyHintIcons.length; ++i) {
                if (screen.keyHintIcons[i] > 0) {
                    int x;
                    int y;
                    // Around slot 0, icon 1 sits highest, 2 to the left, 4 to the right and any
                    // other value directly above; other slots place every icon at the actor's top
                    // bound.
                    if (screen.keyHintSlot == 0) {
                        switch(screen.keyHintIcons[i]) {
                            case 1:
                                x = baseX;
                                y = baseY - 18 - 34;
                                break;
                            case 2:
                                x = baseX - 18;
                                y = baseY - 14;
                                break;
                            case 4:
                                x = baseX + 18;
                                y = baseY - 14;
                                break;
                            default:
                                x = baseX;
                                y = baseY - 34;
                                break;
                        }
                    } else {
                        x = baseX;
                        y = baseY + activeSprites[screen.keyHintSlot].bounds[1];
                    }

                    graphics.setClip(x, y, 18, 18);
                    // The hint alternates every three ticks: ticks 0-2 of each six use the first
                    // background frame and icon row, ticks 3-5 the second.
                    if (screen.keyHintTick % 6 < 3) {
                        graphics.drawImage(GameScreen.speedKeyImage, x, y - 24, 20);
                        // Icon value v picks the 12-pixel column v-1, e.g. value 4 shifts the
                        // sheet 36 pixels left inside the 12x12 clip.
                        int frame = screen.keyHintIcons[i] - 1;
                        int iconY = y + 3;
                        int iconX = x + 3;
                        graphics.setClip(iconX, iconY, 12, 12);
                        graphics.drawImage(GameScreen.speedKeyImage, iconX - frame * 12, iconY, 20);
                    } else {
                        graphics.drawImage(GameScreen.speedKeyImage, x - 18, y - 24, 20);
                        int frame = screen.keyHintIcons[i] - 1;
                        int iconY = y + 3;
                        int iconX = x + 3;
                        graphics.setClip(iconX, iconY, 12, 12);
                        graphics.drawImage(GameScreen.speedKeyImage, iconX - frame * 12, iconY - 12, 20);
                    }
                }
            }

            ++screen.keyHintTick;
            keyPrompt: {
                // Column 2 of the itemTable row names the prompted key. Pressing it stores 99 in
                // column 7 and clears the hint.
                if (storyPlaying && screen.keyHintRow != -1 && !screen.messagesQueued) {
                    String keyName = "";
                    switch(itemTable[screen.keyHintRow][2]) {
                        case 1:
                            if (GameScreen.upNew(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[3];
                            break;
                        case 2:
                            if (GameScreen.leftNew(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[5];
                            break;
                        case 3:
                            if (GameScreen.downNew(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[4];
                            break;
                        case 4:
                            if (GameScreen.rightNew(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[6];
                            break;
                        case 5:
                            if (GameScreen.fireNew(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[7];
                            break;
                        case 6:
                            if (GameScreen.key7New(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[15];
                            break;
                        case 7:
                            if (GameScreen.key9New(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[17];
                            break;
                        case 8:
                            if (GameScreen.key0New(true)) {
                                itemTable[screen.keyHintRow][7] = 99;
                                screen.setKeyHint(-1, -1);
                                screen.keyHintRow = -1;
                                break keyPrompt;
                            }
                            keyName = GameStrings.getPhoneKeyNames()[8];
                            break;
                        default:
                    }

                    // If any other key is held, a reminder naming the expected key is queued; for
                    // an unlisted code the name is empty.
                    if (keyState != 0) {
                        screen.addMessage((new StringBuffer()).append(GameStrings.gameTerms[82]).append(keyName).toString());
                        GameScreen.lockInput(0);
                    }
                }
            }
        }

        screen = GameScreen.itemScreen;
        // With a story playing and no lock flags, 20-pixel black bars cover the top and bottom of
        // the 240x320 screen.
        if (storyPlaying && GameScreen.lockFlags == 0) {
            GraphicsUtil.resetClip(graphics);
            GraphicsUtil.fillRect(graphics, 0, 0, 240, 20, 0);
            GraphicsUtil.fillRect(graphics, 0, 300, 240, 20, 0);
        } else if (!dialogOpen && !screen.messagesQueued && screenState == 7) {
            screen.drawSprite(0, 320, 125, true);
            screen.drawSprite(240, 320, 124, true);
        }

        // Drawn last so the flash covers everything above it.
        GameScreen.itemScreen.drawFlash();
    }

    // Sorts sprites by depth priority and Y position, then draws them in order
    final void sortSprites() {
        int i;
        int j;
        int swap;
        // needsSort is never cleared here, so the order is rebuilt every frame.
        if (needsSort) {
            for(i = spriteCount - 1; i >= 0; --i) {
                if (activeSprites[i] != null
                        && activeSprites[i].flags[3]
                        && isInBounds(activeSprites[i])) {
                    // Store depth and Y position for sorting; mark for drawing by storing its slot
                    depths[i] = activeSprites[i].depth;
                    sortKeys[i] = activeSprites[i].posY;
                    drawOrder[i] = i;
                } else {
                    // Exclude from sort/draw by setting draw order to -1
                    drawOrder[i] = -1;
                }
            }

            // Slot 0 ignores its own depth: 100 puts it in the Y-sorted group, and 200 when
            // mounted draws it after every depth-100 sprite.
            depths[0] = GameState.mounted ? 200 : 100;

            // Sprites with higher depth values move toward index 0, so they are drawn last
            for(i = spriteCount - 1; i >= 1; --i) {
                if (drawOrder[i] < 0) {
                    continue;
                }

                // After this inner loop, position i holds the smallest depth among positions 0..i,
                // so depths end up descending from index 0.
                for(j = i - 1; j >= 0; --j) {
                    if (drawOrder[j] >= 0 && depths[i] > depths[j]) {
                        swap = depths[i];
                        depths[i] = depths[j];
                        depths[j] = swap;
                        swap = sortKeys[i];
                        sortKeys[i] = sortKeys[j];
                        sortKeys[j] = swap;
                        swap = drawOrder[i];
                        drawOrder[i] = drawOrder[j];
                        drawOrder[j] = swap;
                    }
                }
            }

            for(i = spriteCount - 1; i >= 1; --i) {
                if (drawOrder[i] >= 0 && depths[i] == 100) {
                    // Secondary sort: among depth-100 sprites, lower sprites on screen are drawn last (painter's algorithm)
                    for(j = i - 1; j >= 0; --j) {
                        // Only depth-100 entries are reordered here; their depths need no swap
                        // because both equal 100.
                        if (drawOrder[j] >= 0 && depths[j] == 100 && sortKeys[i] > sortKeys[j]) {
                            swap = sortKeys[i];
                            sortKeys[i] = sortKeys[j];
                            sortKeys[j] = swap;
                            swap = drawOrder[i];
                            drawOrder[i] = drawOrder[j];
                            drawOrder[j] = swap;
                        }
                    }
                }
            }
        }

        // Index 0 is drawn last and so appears on top. The null and flags[3] checks are repeated
        // because drawOrder is only rebuilt while needsSort is set.
        for(i = spriteCount - 1; i >= 0; --i) {
            Actor actor;
            if (drawOrder[i] >= 0 && (actor = activeSprites[drawOrder[i]]) != null && actor.flags[3]) {
                actor.render(cameraX, cameraY);
            }
        }

    }

    // Quick check whether a sprite slot falls within 150 px of the current camera viewport
    private static boolean isOnScreen(int viewX, int viewY, int slot) {
        // Uses the record's stored position, not the actor's current one. With the camera at x =
        // 0, slots whose X lies from -150 to 390 count as on screen.
        return viewX <= spritePositions[slot][0] + 150
                && viewY <= spritePositions[slot][1] + 150
                && viewX + 240 >= spritePositions[slot][0] - 150
                && viewY + 320 >= spritePositions[slot][1] - 150;
    }

    // Returns true if the actor's world bounds overlap the extended viewport area
    public static boolean isInView(Actor actor) {
        // Permanent actors and actors that are not screen-relative always count as visible.
        if (actor.permanent == 1 || !actor.screenRelative) {
            return true;
        }

        // Identical to isInBounds.
        return (actor.posX >> 8) + actor.bounds[0] <= cameraX + 240 + 120
                && (actor.posX >> 8) + actor.bounds[2] >= cameraX - 120
                && (actor.posY >> 8) + actor.bounds[1] <= cameraY + 320 + 160
                && (actor.posY >> 8) + actor.bounds[3] >= cameraY - 160;
    }

    // Returns true if the actor's world bounds overlap the extended viewport area
    public static boolean isInBounds(Actor actor) {
        if (actor.permanent == 1 || !actor.screenRelative) {
            return true;
        }

        // The margin is half a screen each way, 120 across and 160 down; with cameraX = 100 the
        // bounds must overlap -20 to 460.
        return (actor.posX >> 8) + actor.bounds[0] <= cameraX + 240 + 120
                && (actor.posX >> 8) + actor.bounds[2] >= cameraX - 120
                && (actor.posY >> 8) + actor.bounds[1] <= cameraY + 320 + 160
                && (actor.posY >> 8) + actor.bounds[3] >= cameraY - 160;
    }

    // Updates game logic for one frame
    public final void tick() {
        if (battleRunning) {
            GameScreen.battleScene.update();
            return;
        }

        // Sprites are created, released and advanced before behaviours run, and the camera follows
        // afterwards, so it uses this frame's positions.
        updateSprites();

        for(int i = spriteCount - 1; i >= 0; --i) {
            Actor actor;
            if ((actor = activeSprites[i]) != null) {
                actor.updateBehavior();
            }
        }

        updateCameraFocus();

        // Menu keys are handled only in screen state 7, outside battles and outside story scenes
        // with no lock flags.
        if (battleRunning || (storyPlaying && GameScreen.lockFlags == 0) || screenState != 7) {
            return;
        }

        if (GameScreen.isKeyPressed(65536)) {
            // The menu opens only while GameState.getCurrentHp(0) is above 0.
            if (GameState.getCurrentHp(0) > 0) {
                TextPager.reset(false);
                cMIDlet.world.openMenuScreen(0);
            }
        } else if (GameScreen.isKeyPressed(32768)) {
            // Music playback is released when switching to state 20.
            previousScreen = screenState;
            screenState = 20;
            GameScreen.bgmPlayer.release();
        } else {
            GameScreen.isKeyPressed(262144);
        }

        if (GameScreen.key9Pressed(true)) {
            cMIDlet.world.openMenuScreen(5);
            MapObjects.buildActiveIndex();
        } else {
            if (GameScreen.key0Pressed(true)) {
                return;
            }

        }
    }

    // Iterates all sprite slots: creates sprites entering view, releases ones leaving view, advances positions
    final void updateSprites() {
        // Slots are scanned from last to first; an actor created here also advances in the same
        // frame.
        for(int i = spriteCount - 1; i >= 0; --i) {
            Actor actor = activeSprites[i];
            if (isOnScreen(cameraX, cameraY, i)) {
                if (actor == null) {
                    actor = createSprite(i);
                }
            } else if (actor != null && actor.permanent == 0 && !actor.flags[2] && !actor.equals(playerSprite)) {
                activeSprites[i] = null;
                // Only the first pool entry owned by the slot is freed here, and it is reset at
                // once.
                for(int pool = 0; pool < spriteCount; ++pool) {
                    if (poolOwner[pool] == i) {
                        poolUsed[pool] = false;
                        spritePool[pool].reset();
                        break;
                    }
                }
                // Released actors do not advance.
                continue;
            }

            if (actor != null) {
                actor.advancePosition();
            }
        }

    }

    // --- Camera auto-scroll: tracks whichever sprite slot currently has focus ---

    // Updates camera position to track the focused sprite, or the focus point if an explicit target is set
    static void updateCameraFocus() {
        // When no focus point is set, activeSprites[focusSlot] must be non-null.
        if (hasFocusTarget) {
            // Scroll towards explicit focus coordinates
            scrollToFocus(false);
        } else {
            // Scroll towards the currently focused sprite's position
            scrollTo(false, activeSprites[focusSlot]);
        }
    }

    // Computes a clamped step for camera movement; uses a sub-linear scale based on distance and velocity
    private static int clampStep(int delta, int vel) {
        // When the distance is no larger than the target's speed, the whole distance is returned
        // so the camera lands exactly on target.
        int step = delta;

        if (Math.abs(delta) > Math.abs(vel)) {
            // The speed is removed only when it points the same way as delta, and it is added back
            // after the step is chosen.
            if (vel != 0 && delta / vel > 0) {
                delta -= vel;
            }

            // Worked numbers: delta 100 and vel 0 give 16; delta 100 and vel 5 give 95, then 16,
            // then 21; delta 5 and vel 10 return 5; delta -100 and vel 0 give -16.
            if (delta > 0) {
                if (delta < 8) {
                    delta = 1;
                } else if (delta < 16) {
                    delta = 2;
                } else if (delta < 32) {
                    delta = 4;
                } else if (delta < 64) {
                    delta = 8;
                } else if (delta < 128) {
                    delta = 16;
                } else {
                    delta = 32;
                }

                if (vel > 0) {
                    delta += vel;
                }
            } else {
                if (delta > -8) {
                    delta = -1;
                } else if (delta > -16) {
                    delta = -2;
                } else if (delta > -32) {
                    delta = -4;
                } else if (delta > -64) {
                    delta = -8;
                } else if (delta > -128) {
                    delta = -16;
                } else {
                    delta = -32;
                }

                if (vel < 0) {
                    delta += vel;
                }
            }

            step = delta;
        }

        return step;
    }

    // Advances camera toward the target actor, applies screen shake, and clamps to map bounds
    static void scrollTo(boolean snap, Actor target) {
        // Subtracting half of the 240x320 screen puts the target at its centre.
        int centerX = (target.posX >> 8) - 120;
        int centerY = (target.posY >> 8) - 160;
        int deltaX;
        int deltaY;

        // Type 0 targets add cameraOffsetX and baseY to the centred position.
        if (target.type == 0) {
            deltaX = centerX + (target.cameraOffsetX - cameraX);
            deltaY = centerY + (target.baseY - cameraY);
        } else {
            deltaX = centerX - cameraX;
            deltaY = centerY - cameraY;
        }

        if (snap) {
            // Only a snap marks TileMap dirty; smooth steps leave it as it is.
            TileMap.dirty = true;
            cameraX += deltaX;
            cameraY += deltaY;
        } else {
            deltaX = clampStep(deltaX, target.velX >> 8);
            deltaY = clampStep(deltaY, target.velY >> 8);
            cameraX += deltaX;
            cameraY += deltaY;
            if (shakeStepsY > 0) {
                // Odd counts add the amplitude and even counts subtract it, so 4 steps give -a,
                // +a, -a, +a and end where they began.
                cameraY += shakeStepsY % 2 != 1 ? -shakeAmplitude : shakeAmplitude;
                --shakeStepsY;
            }

            if (shakeStepsX > 0) {
                cameraX += shakeStepsX % 2 != 1 ? -shakeAmplitude : shakeAmplitude;
                --shakeStepsX;
            }
        }

        // Clamping follows the shake, so shake is cut off at map edges. maxX is applied after
        // minX, so if maxX is below minX the camera sits at maxX.
        if (cameraX < minX) {
            cameraX = minX;
        }

        if (cameraX > maxX) {
            cameraX = maxX;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > maxY) {
            cameraY = maxY;
        }

        if (clampEnabled) {
            // With clamping on, the target is pushed back inside the area the camera can show.
            if ((target.posX >> 8) + target.computeBounds(false)[0] <= minX) {
                // Shift binds looser than subtraction, so this is (minX - left bound) << 8; with
                // minX 0 and a left bound of -8, posX becomes 2048.
                target.posX = minX - target.computeBounds(false)[0] << 8;
            } else if ((target.posX >> 8) + target.computeBounds(false)[2] >= maxX + 240) {
                target.posX = maxX + 240 - target.computeBounds(false)[2] << 8;
            }

            if ((target.posY >> 8) + target.computeBounds(false)[1] <= 0) {
                target.posY = 0 - target.computeBounds(false)[1] << 8;
            } else if ((target.posY >> 8) + target.computeBounds(false)[3] >= maxY + 320) {
                target.posY = maxY + 320 - target.computeBounds(false)[3] << 8;
            }
        }

        // Checked after clamping, so a camera held at a map edge reports no movement even while
        // its target is elsewhere, and selectSlot reads that as arrival.
        if (lastX == cameraX && lastY == cameraY) {
            cameraMoved = false;
        } else {
            lastX = cameraX;
            lastY = cameraY;
            cameraMoved = true;
        }
    }

    // Advances camera toward the explicit focus coordinates with optional screen shake and map clamping
    private static void scrollToFocus(boolean snap) {
        // The focus point is centred; the step ignores speed, and no actor is clamped here.
        int targetX = focusX - 120;
        int targetY = focusY - 160;
        int deltaX = targetX - cameraX;
        int deltaY = targetY - cameraY;
        if (snap) {
            TileMap.dirty = true;
            cameraX += deltaX;
            cameraY += deltaY;
        } else {
            deltaX = clampStep(deltaX, 0);
            deltaY = clampStep(deltaY, 0);
            cameraX += deltaX;
            cameraY += deltaY;
            if (shakeStepsY > 0) {
                cameraY += shakeStepsY % 2 != 1 ? -shakeAmplitude : shakeAmplitude;
                --shakeStepsY;
            }

            if (shakeStepsX > 0) {
                cameraX += shakeStepsX % 2 != 1 ? -shakeAmplitude : shakeAmplitude;
                --shakeStepsX;
            }
        }

        if (cameraX < minX) {
            cameraX = minX;
        }

        if (cameraX > maxX) {
            cameraX = maxX;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > maxY) {
            cameraY = maxY;
        }

        if (lastX == cameraX && lastY == cameraY) {
            cameraMoved = false;
        } else {
            lastX = cameraX;
            lastY = cameraY;
            cameraMoved = true;
        }
    }



    // Sets the horizontal camera bounds; (-1, -1) locks the camera at its current X
    public static void setBounds(int left, int right) {
        // (-1, -1) pins both limits to the current X, so the camera cannot scroll sideways.
        if (left == -1 && right == -1) {
            minX = cameraX;
            maxX = cameraX;
        } else {
            minX = left;
            if (left < 0) {
                minX = 0;
            }

            // right is the right edge of the visible area: right 600 gives maxX 360, showing
            // pixels 360 to 600. Vertical limits are left unchanged.
            maxX = right - 240;
            if (maxX > TileMap.getPixelWidth() - 240) {
                maxX = TileMap.getPixelWidth() - 240;
            }
        }

        // Setting any bounds also enables clamping of the tracked actor.
        clampEnabled = true;
    }

    // Sets camera bounds to the full tilemap size with 240×320 viewport subtracted from right/bottom
    public static void setFullBounds() {
        minX = 0;
        // For example, a 480-pixel-wide map gives maxX 240.
        maxX = TileMap.getPixelWidth() - 240;
        minY = 0;
        maxY = TileMap.getPixelHeight() - 320;
        clampEnabled = true;
    }

    // Selects a sprite slot by index for auto-tracking; signals whether the camera already reached it
    static boolean selectSlot(int slot) {
        // Returns false on the call that switches slots, and true only once a scroll frame leaves
        // the camera still.
        hasFocusTarget = false;
        if (focusSlot != slot) {
            focusSlot = slot;
            return false;
        } else {
            return !cameraMoved;
        }
    }

    // Selects slot 0 for auto-tracking; signals whether the camera already reached it
    static boolean selectPlayerSlot() {
        // Unlike selectSlot, hasFocusTarget is left as it is, so an active focus point still takes
        // precedence.
        if (focusSlot != 0) {
            focusSlot = 0;
            return false;
        } else {
            return !cameraMoved;
        }
    }

    // Sets the camera focus to a point; when smooth is false the camera jumps to the point immediately
    static void setFocus(int x, int y, boolean smooth) {
        hasFocusTarget = true;
        // Forced true so no caller reads the camera as settled before the next scroll frame.
        cameraMoved = true;
        focusX = x;
        focusY = y;
        smoothFocus = smooth;
        if (!smooth) {
            scrollToFocus(true);
        }
    }

    // Clears the explicit focus point and reverts to slot-based auto-tracking
    static void clearFocus() {
        hasFocusTarget = false;
        // Forced true so callers polling cameraMoved wait for at least one scroll frame after the
        // switch.
        cameraMoved = true;
    }

    // Camera focus point – used while hasFocusTarget is true.
    // When it is false the camera tracks the sprite at activeSprites[focusSlot] (auto-scroll mode).
    private static int focusX;            // World-pixel X the camera is centred on
    private static int focusY;            // World-pixel Y the camera is centred on
    private static boolean smoothFocus;  // Flag passed to setFocus
    private static boolean clampEnabled = false;  // When true, the tracked actor is also kept inside the camera bounds

    // Scratch arrays for depth sorting: depths[i] = render priority, sortKeys[i] = Y position, drawOrder[i] = sprite slot
    private static int[] depths;
    private static int[] sortKeys;
    private static int[] drawOrder;

    // When true, the draw order is recomputed on every frame
    private static boolean needsSort = true;

    /**
     * Camera position after the previous scroll, compared to set cameraMoved.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Camera limits in world pixels, set by setBounds and setFullBounds; maxX and maxY are the
     * largest top-left position.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
}
