/*
 * Game object driven each tick. It is loaded from a run of shorts, keeps its position, velocity
 * and acceleration in fixed point with 8 fractional bits, and animates through rows of a sprite's
 * frame table. advancePosition moves it through the tile map and past blocking actors, then adds
 * acceleration to velocity. updateBehavior first advances any attached script step, then
 * dispatches on type: map interaction objects, triggers and doors, battle combo prompts, item and
 * skill effects, wandering encounters, and the battle unit state machine. setState must run after
 * sprite is assigned, because it reloads the frame, the hit box and the motion from that sprite's
 * tables. Battle actors find each other through GameScreen.battleScene.actors using index and
 * links.
 */
package main;

import unnamed.RandomUtil;
import unnamed.TileMap;

/**
 * Each instance is one slot. reset empties it, load fills it, and a layer of -1 marks it unused
 * for advancePosition and updateBehavior.
 */
public class Actor {

    /**
     * Supplies the frame sequences, tick counts, per-state row lengths (pairCounts), motion
     * quadruples and frame boxes. It is taken from GameState2.layers[type].
     */
    SpriteFrames sprite;

    /**
     * Both are set from the spawn argument in load. index addresses this actor in
     * battleScene.actors and lets the collision scans skip the actor itself; spawnIndex is what
     * other actors store in links[1] to name their attacker.
     */
    int spawnIndex;
    int index;

    /**
     * flags[0] mirrors horizontally: setState and setFlipped negate velX and accelX, and
     * computeBounds swaps and negates the box edges. flags[1] mirrors vertically for velY and
     * accelY. flags[3] must be true for the actor to move, update or block others, and clearing it
     * is how most branches retire an actor.
     */
    boolean[] flags;
    /**
     * Selects the sprite layer and the branch taken in updateBehavior; setType changes it together
     * with the sprite.
     */
    int type;
    /**
     * A negative value read in load stops loading early. Setting it to -1 makes advancePosition
     * and updateBehavior return false at once.
     */
    int layer;
    /**
     * Team 0 keeps its hit points in GameState, looked up by the hero id held in actionFlags. Any
     * other team uses the hp field, and applyDamage handles only teams 0 and 1.
     */
    int team;

    /**
     * These three come from flag bits 0x20, 0x40 and 0x100 in load. With hasSound set, the actor
     * is not drawn while the item screen blinks and is not moved by advancePosition. hasHp makes
     * load compute hp. hasAction routes updateBehavior to the interaction handler.
     */
    private boolean hasSound;
    private boolean hasHp;
    private boolean hasAction;

    /**
     * Body box in pixels relative to the position, ordered left, top, right, bottom.
     * computeBounds(true) rebuilds it for the current frame and mirroring.
     */
    int[] bounds;
    /**
     * Attack box with the same layout, built from entries 4 to 7 of the frame box record. It is
     * filled on the attacking actor by checkHit of the actor being hit.
     */
    private int[] attackBounds;

    /**
     * Frame id within the sprite, or -1, which stops animation, motion and behaviour.
     */
    int frame;
    /**
     * Counts ticks spent on the current frame. It is a byte, and advanceFrame returns -1 while it
     * is negative.
     */
    private byte frameTick;
    /**
     * Animation row. It also serves as the behaviour state in updateBehavior, and -1 after reset.
     */
    int state;
    /**
     * Position within the row for the current state.
     */
    private int frameIndex;
    /**
     * When set, reaching the end of the row keeps the last frame instead of wrapping. setState
     * clears it, so callers set it after calling setState.
     */
    boolean holdLastFrame;
    /**
     * Set when the row runs past its end and cleared by setState. isFinished reports it.
     */
    private boolean animEnded;
    private boolean landReady;

    /**
     * Tile type met on each side during the last moveWithCollision: -1 when nothing was touched,
     * 12 for a blocking actor, and 5 to 8 when slope snapping recorded the floor type.
     */
    byte hitUp;
    byte hitDown;
    byte hitLeft;
    byte hitRight;
    private byte lastDir;
    /**
     * Tick counter for timerElapsed; 0 means no timer is running.
     */
    private long holdTicks;

    /**
     * Hit points used by actors whose team is not 0. Load sets it only when hasHp is set.
     */
    int hp;
    /**
     * Row in GameState2.itemTable that runScript watches, or -1 for none.
     */
    int scriptIndex;

    /**
     * The eight motion fields hold pixels shifted left by 8. A map x of 100 is stored as 25600,
     * and render shifts right by 8 to draw at 100.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * Damage numbers and icon bubbles. load creates a new layer for each loaded actor.
     */
    BubbleLayer effects;
    /**
     * When false, both collide methods return false immediately and slope snapping is skipped, so
     * the actor passes through tiles and blocking actors.
     */
    boolean solid;
    /**
     * When true, moving down also stops on tile type 4, and slope snapping also accepts floor
     * types 7 and 8.
     */
    private boolean canStepUp;
    /**
     * When true, render subtracts the camera offsets, and bubbles spawned in state 5 are placed
     * relative to the camera.
     */
    boolean screenRelative;
    boolean hidden;
    int depth;
    /**
     * Reused per type: a one-shot latch for hints and help text, the sub-step counter in
     * moveToTarget, and a sound-once latch for skill effects.
     */
    int stepCounter;
    int cameraOffsetX;
    /**
     * Phase of moveToTarget (0 setup, 1 approach, 2 arrived, 3 returned). Interaction objects use
     * 1 while their key hint is shown, and type 96 counts idle ticks here.
     */
    int subState;
    boolean boss;
    /**
     * In state 7 this is 0 until the defeat bookkeeping has run, then 1, so that bookkeeping
     * happens once.
     */
    private int phase;
    /**
     * Hits landed in the current combo chain; tryCombo reads it and finishAttack resets it.
     */
    private int comboCount;
    /**
     * Used together with idleLimit by throttle, which returns true once idleTicks reaches
     * idleLimit.
     */
    private int idleTicks;
    private int idleLimit;
    /**
     * Destination in whole pixels for script steps 7 and 8; it is shifted by 8 before comparing
     * with the position.
     */
    int targetX;
    int targetY;
    /**
     * Top edge of the box as it was right after the last setState.
     */
    int baseY;
    int pendingRoll;
    /**
     * In battle, links[0] is the target's slot in battleScene.actors and links[1] is the
     * spawnIndex of the actor whose attack box can hit this one. Map objects use both as
     * destinations or enemy ids.
     */
    int[] links;
    private int scratchA;
    private int scratchB;
    /**
     * Depth before an attack raised it above the target; finishAttack restores it.
     */
    private int savedDepth;
    /**
     * moveToTarget splits the pixel gap to the target into four equal steps (stepX, stepY) plus a
     * remainder (gapX, gapY).
     */
    private int gapX;
    private int gapY;
    private int stepX;
    private int stepY;
    int permanent;
    /**
     * Meaning depends on type: a hero id or enemy level for battle units, an item id for type 10,
     * and a bit mask of interactions for hasAction objects. argument holds a dialog or enemy id, a
     * trigger height, or a once-only counter.
     */
    int argument;
    int actionFlags;

    /**
     * Number of advancePosition calls during which checkHit does nothing; checkHit sets it to 2
     * after a hit.
     */
    int cooldown;

    /**
     * The arrays are allocated before reset runs, because reset writes into all of them.
     */
    public Actor() {
        hidden = false;
        solid = true;
        canStepUp = true;
        screenRelative = true;
        landReady = true;
        targetY = 0;
        targetX = 0;
        scratchA = 0;
        scratchB = 0;
        pendingRoll = 0;
        idleTicks = 0;
        idleLimit = 0;
        flags = new boolean[4];
        bounds = new int[4];
        attackBounds = new int[4];
        links = new int[2];
        reset();
    }

    /**
     * Returns the slot to an empty state. layer, index, spawnIndex, hp, links and depth keep their
     * values and are overwritten by the next load.
     */
    final void reset() {
        sprite = null;
        effects = null;
        posX = 0;
        posY = 0;
        targetX = 0;
        targetY = 0;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        subState = 0;
        holdTicks = 0L;
        for (int slot = 0; slot < 4; slot++) {
            flags[slot] = false;
            bounds[slot] = 0;
            attackBounds[slot] = 0;
        }
        frame = 0;
        frameTick = 0;
        frameIndex = 0;
        state = -1;
        type = 0;
        team = 0;
        blocking = false;
        lastDir = 0;
        stepCounter = 0;
        phase = 0;
        comboCount = 0;
        holdLastFrame = false;
        animEnded = false;
        landReady = true;
        cooldown = 0;
        scriptIndex = -1;
        solid = true;
        canStepUp = true;
        screenRelative = true;
        hasSound = false;
        hasHp = false;
        boss = false;
    }

    /**
     * Reads 11 consecutive shorts starting at pos: layer, state, flag bits, actionFlags, argument,
     * both links, x, y, team and depth. A negative layer ends the read after setting spawnIndex
     * and index.
     */
    void load(short[] data, int pos, int spawn) {
        spawnIndex = spawn;
        index = spawnIndex;
        layer = data[pos++];

        if (layer < 0) {
            return;
        }
        type = layer;
        // The sprite must be set before setState below, which reads its frame and motion tables.
        sprite = GameState2.layers[type];

        state = data[pos++];

        // Bits 0 to 3 go to flags[0..3]. Bits 0x20, 0x40, 0x80, 0x100 and 0x200 select hasSound,
        // hasHp, boss, hasAction and blocking. For example, 0x209 sets flags[0], flags[3] and
        // blocking.
        short flagBits = data[pos++];
        flags[0] = (flagBits & 0x01) != 0;
        flags[1] = (flagBits & 0x02) != 0;
        flags[2] = (flagBits & 0x04) != 0;
        flags[3] = (flagBits & 0x08) != 0;
        hasSound = (flagBits & 0x20) != 0;
        hasHp = (flagBits & 0x40) != 0;
        boss = (flagBits & 0x80) != 0;
        hasAction = (flagBits & 0x100) != 0;
        blocking = (flagBits & 0x200) != 0;
        cameraOffsetX = 0;

        actionFlags = data[pos++];
        argument = data[pos++];
        links[0] = data[pos++];
        links[1] = data[pos++];

        // Converts map pixels to fixed point; a stored y of 40 becomes 10240.
        posX = data[pos++] << 8;
        posY = data[pos++] << 8;

        team = data[pos++];
        depth = data[pos];
        scriptIndex = -1;
        subState = 0;
        stepCounter = 0;
        phase = 0;
        // Needs actionFlags already read, since it is passed as the level to the hp formula.
        if (hasHp) {
            hp = GameState.calcHpByLevel(actionFlags, boss);
        }
        // Loads the first frame, the box and the motion for the stored state, applying the
        // mirroring flags read above.
        setState(state, true);
        effects = new BubbleLayer();
        effects.clearBubbles();
    }

    /**
     * Draws at the pixel position. When screenRelative is set, the offsets are subtracted: posX
     * 25600 with offsetX 40 draws at x 60.
     */
    void render(int offsetX, int offsetY) {
        // Actors with the hasSound bit are neither drawn nor animated while the item screen is
        // blinking.
        if (hasSound && GameScreen.itemScreen.isBlinking()) {
            return;
        }

        if (Camera.isInView(this)) {
            int drawX;
            int drawY;

            if (screenRelative) {
                drawX = (posX >> 8) - offsetX;
                drawY = (posY >> 8) - offsetY;
            } else {
                drawX = posX >> 8;
                drawY = posY >> 8;
            }

            sprite.drawGroup(drawX, drawY, flags[0], flags[1], frame);

            if (effects != null) {
                effects.drawBubbles(this);
            }
        }

        // The animation advances only in screen state 7, and it advances even when the actor is
        // out of view.
        if (GameState2.screenState == 7) {
            advanceFrame(false);
        }
    }

    /**
     * Adds one tick and moves to the next frame once the current frame has lasted its tick count.
     * With a count of 3, the first two calls return the same frame and the third switches frames
     * and resets frameTick. At the end of the row it wraps to the first frame or, with
     * holdLastFrame, stays on the last; either way animEnded is set.
     */
    final int advanceFrame(boolean forceAdvance) {
        if (this.frame == -1) {
            return -1;
        }
        if (this.frameTick < 0) {
            return -1;
        }

        this.frameTick++;
        if (this.frameTick < this.sprite.getTicksAt(this.state, this.frameIndex)) {
            return this.frame;
        }
        this.frameIndex++;
        if (this.frameIndex >= this.sprite.pairCounts[this.state]) {
            if (this.holdLastFrame) {
                this.frameIndex--;
            } else {
                this.frameIndex = 0;
            }
            this.animEnded = true;
        }
        this.frame = this.sprite.getFrameAt(this.state, this.frameIndex);
        this.frameTick = 0;

        return this.frame;
    }

    /**
     * True once the current row has played through after the last setState. With holdLastFrame it
     * stays true while the last frame shows.
     */
    final boolean isFinished() {
        if (this.animEnded && this.landReady) {
            return true;
        }
        return false;
    }

    /**
     * Counts one call and reports true when idleLimit is reached, resetting the count. When
     * GameState2.isBusy is false it returns true on every call.
     */
    private boolean throttle() {
        idleTicks++;
        if (idleTicks >= idleLimit || !GameState2.isBusy) {
            idleTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * The sprite is swapped only when the type changes, but the state is reapplied either way,
     * which restarts the animation and reloads the motion.
     */
    final void setType(int type, int state) {
        if (type == this.type) {
            setState(state, true);
        } else {
            this.type = type;
            this.sprite = GameState2.layers[this.type];
            setState(state, true);
        }
    }

    /**
     * Returns false without moving when the slot is empty, inactive, frameless, paused by dialog
     * or messages, or outside Camera.isInBounds.
     */
    boolean advancePosition() {
        if (layer == -1) {
            return false;
        }
        if (!flags[3]) {
            return false;
        }
        if (frame == -1) {
            return false;
        }
        if (GameState2.dialogOpen || GameScreen.itemScreen.messagesQueued) {
            return false;
        }
        if (!Camera.isInBounds(this)) {
            return false;
        }
        // Counting down here makes checkHit wait a number of movement ticks after each hit.
        if (cooldown > 0) {
            cooldown--;
        }

        if (!hasSound) {
            moveWithCollision(false);
        }

        // Velocity is updated after the move, so each move uses the velocity from before this
        // tick's acceleration.
        this.velX += this.accelX;
        this.velY += this.accelY;

        return true;
    }

    /**
     * The return value only reports whether the actor was processed: false for an empty, inactive
     * or frameless slot, for an actor outside Camera.isInBounds, or while a dialog is open or
     * messages are queued.
     */
    boolean updateBehavior() {
        if (layer == -1) {
            return false;
        }
        if (!flags[3]) {
            return false;
        }
        if (frame == -1) {
            return false;
        }

        // The script step runs before the camera and dialog checks, so a scripted move or
        // animation can complete while the actor is off screen.
        runScript();

        if (!Camera.isInBounds(this)) {
            return false;
        }
        if (GameState2.dialogOpen || GameScreen.itemScreen.messagesQueued) {
            return false;
        }

        int doneIdx;
        int activeIdx;
        int keyIdx;

        // Interaction objects take this branch and never reach the type switch. A zero actionFlags
        // makes them do nothing.
        if (hasAction) {
            if (actionFlags != 0) {
                doneIdx = -1;
                activeIdx = -1;
                keyIdx = -1;
                // With bit 0x10, the three MapObjects lookups on argument each set their own icon
                // when an entry is found: done (2), then active (1), then key (0).
                if ((actionFlags & 0x10) != 0) {
                    doneIdx = MapObjects.findDoneEntry(argument);
                    if (doneIdx >= 0) {
                        effects.setIconIndex(2);
                    }
                    activeIdx = MapObjects.findActiveEntry(argument);
                    if (activeIdx >= 0) {
                        effects.setIconIndex(1);
                    }
                    keyIdx = MapObjects.findEntryByKey(argument);
                    if (keyIdx >= 0) {
                        effects.setIconIndex(0);
                    }
                }
                // Bits 0x02, 0x01, 0x04 and 0x100 set icons 3 to 6 in that order, but only when
                // none of the three lookups found an entry.
                if ((actionFlags & 0x02) != 0 && doneIdx < 0 && activeIdx < 0 && keyIdx < 0) {
                    effects.setIconIndex(3);
                }
                if ((actionFlags & 0x01) != 0 && doneIdx < 0 && activeIdx < 0 && keyIdx < 0) {
                    effects.setIconIndex(4);
                }
                if ((actionFlags & 0x04) != 0 && doneIdx < 0 && activeIdx < 0 && keyIdx < 0) {
                    effects.setIconIndex(5);
                }
                if ((actionFlags & 0x100) != 0 && doneIdx < 0 && activeIdx < 0 && keyIdx < 0) {
                    effects.setIconIndex(6);
                }

                // While a story plays, the icons stay updated but no key hint or input is handled.
                if (GameState2.storyPlaying) {
                    return true;
                }
                // nearPlayer with a margin of 1 counts the player within one pixel of the box.
                // Leaving the range removes the hint only if this actor showed it (subState 1).
                if (!nearPlayer(1)) {
                    if (subState == 1) {
                        GameScreen.itemScreen.setKeyHint(-1, -1);
                        subState = 0;
                    }
                } else {
                    if (subState == 0 && !GameScreen.itemScreen.keyHintShown) {
                        // An object whose only bit is 0x10 and that has no matching entry offers
                        // nothing, so no key hint appears.
                        if ((actionFlags & ~0x10) == 0 && doneIdx < 0 && activeIdx < 0 && keyIdx < 0) {
                            return true;
                        }

                        GameScreen.itemScreen.setKeyHint(5, -1);
                        subState = 1;
                    }
                    // On fire, the dialog lookups are tried in the order done (mode 2), active
                    // (mode 3), key (mode 1), and the first one found returns at once.
                    if ((subState == 1) && GameScreen.firePressed(true)) {
                        if ((actionFlags & 0x10) != 0) {
                            doneIdx = MapObjects.findDoneEntry(argument);
                            if (doneIdx >= 0) {
                                GameScreen.startDialog(doneIdx, 2);
                                effects.setIconIndex(-1);
                                GameScreen.itemScreen.setKeyHint(-1, -1);
                                return true;
                            }
                            activeIdx = MapObjects.findActiveEntry(argument);
                            if (activeIdx >= 0) {
                                GameScreen.startDialog(activeIdx, 3);
                                GameScreen.itemScreen.setKeyHint(-1, -1);
                                return true;
                            }
                            keyIdx = MapObjects.findEntryByKey(argument);
                            if (keyIdx >= 0) {
                                GameScreen.startDialog(keyIdx, 1);
                                effects.setIconIndex(-1);
                                GameScreen.itemScreen.setKeyHint(-1, -1);
                                return true;
                            }
                        }
                        // Bit 0x04 opens the dialog for argument, and processing continues, so
                        // other bits can act in the same press.
                        if ((actionFlags & 0x04) != 0) {
                            GameScreen.startDialog(argument, 0);
                        }
                        // Bit 0x100 queues a message built from game terms and the name and
                        // template of unit argument, then starts a battle against links[0],
                        // argument and links[1]. The shop and menu bits are then skipped.
                        if ((actionFlags & 0x100) != 0) {
                            GameScreen.itemScreen.addMessage(new StringBuffer(String.valueOf(GameStrings.gameTerms[0x89])).append("\n").append(GameStrings.gameTerms[0x8b])
                                    .append(GameStrings.characterNames[argument]).append(GameState.getUnitTemplate(argument)[1]).append(GameStrings.gameTerms[0x8a]).toString());
                            GameScreen.itemScreen.setMode(2);
                            GameScreen.battleScene.setEnemies(new int[] { links[0], argument, links[1] }, false);
                        } else {
                            if ((actionFlags & 0x02) != 0) {
                                cMIDlet.world.openShop(1);
                            }
                            if ((actionFlags & 0x01) != 0) {
                                cMIDlet.world.openShop(2);
                            }
                            if ((actionFlags & 0x20) != 0) {
                                ItemScreen itemScreen = GameScreen.itemScreen;
                                GameState2.previousScreen = GameState2.screenState;
                                itemScreen.category = 0;
                                itemScreen.loadTeachableSkills();
                                GameState2.screenState = 21;
                            }
                            if ((actionFlags & 0x40) != 0) {
                                cMIDlet.world.openMenuScreen(4);
                            }
                            if ((actionFlags & 0x80) != 0) {
                                cMIDlet.world.openShop(3);
                            }
                            // The input lock follows any shop, skill or menu action, so the same
                            // press is not read again.
                            GameScreen.lockInput(0);
                        }
                    }
                }
            }
            return true;
        }
        // Types not listed here only get the common checks above and still return true.
        switch (type) {
            case 3:
                // A prompt actor sits at the top edge of the battle actor named by index: the top
                // bound is shifted into fixed point and added to that actor's y.
                posX = GameScreen.battleScene.actors[index].posX;
                posY = GameScreen.battleScene.actors[index].posY + (GameScreen.battleScene.actors[index].computeBounds(false)[1] << 8);
                // States 0 to 4 expect up, down, left, right and fire. The right key sets
                // popupMode 1 and removes the prompt.
                switch (state) {
                    case 0:
                        if (GameScreen.upNew(true)) {
                            GameScreen.lockInput(0);
                            GameScreen.battleScene.popupMode = 1;
                            GameScreen.battleScene.comboPromptShown = false;
                            flags[3] = false;
                            return true;
                        }
                        break;
                    case 1:
                        if (GameScreen.downNew(true)) {
                            GameScreen.lockInput(0);
                            GameScreen.battleScene.popupMode = 1;
                            GameScreen.battleScene.comboPromptShown = false;
                            flags[3] = false;
                            return true;
                        }
                        break;
                    case 2:
                        if (GameScreen.leftNew(true)) {
                            GameScreen.lockInput(0);
                            GameScreen.battleScene.popupMode = 1;
                            GameScreen.battleScene.comboPromptShown = false;
                            flags[3] = false;
                            return true;
                        }
                        break;
                    case 3:
                        if (GameScreen.rightNew(true)) {
                            GameScreen.lockInput(0);
                            GameScreen.battleScene.popupMode = 1;
                            GameScreen.battleScene.comboPromptShown = false;
                            flags[3] = false;
                            return true;
                        }
                        break;
                    case 4:
                        if (GameScreen.fireNew(true)) {
                            GameScreen.lockInput(0);
                            GameScreen.battleScene.popupMode = 1;
                            GameScreen.battleScene.comboPromptShown = false;
                            flags[3] = false;
                            return true;
                        }
                        break;
                }
                // Any other new key, or the timer running out, sets popupMode 2 and removes the
                // prompt; tryCombo then ends the chain.
                if (timerElapsed(GameScreen.battleScene.popupTimer) || GameState2.newKeys != 0) {
                    GameScreen.lockInput(0);
                    GameScreen.battleScene.popupMode = 2;
                    flags[3] = false;
                    GameScreen.battleScene.comboPromptShown = false;
                }
                break;
            // Trigger zone, handled only for team 0 and not during battle. It fires once, when the
            // player is within actionFlags pixels horizontally and argument pixels vertically of
            // its position.
            case 4:
                if (GameState2.battleRunning) {
                    break;
                }
                switch (team) {
                    case 0:
                        // Both limits are shifted into fixed point to match the positions. It
                        // records links[1] as progress for the current map and opens gate
                        // links[0].
                        if (!GameState2.storyPlaying && Math.abs(posX - GameState2.activeSprites[0].posX) <= actionFlags << 8
                                && Math.abs(posY - GameState2.activeSprites[0].posY) <= argument << 8) {
                            flags[3] = false;
                            GameState.setProgress(GameState2.mapId, links[1]);
                            ScriptRunner.openGate(links[0], 0);
                        }
                        break;
                }
                break;
            // Plays its animation once and deactivates when it ends, unless a story is playing.
            case 5:
                if (!GameState2.storyPlaying && isFinished()) {
                    flags[3] = false;
                    return true;
                }
                break;
            // When its box lies wholly outside the 240 by 320 pixel rectangle at the camera, it is
            // moved to the camera's left or right edge, depending on flags[0]. Only x changes.
            case 6:
                solid = false;
                if ((posX >> 8) + bounds[2] < GameState2.cameraX || (posX >> 8) + bounds[0] > GameState2.cameraX + 240 || (posY >> 8) + bounds[3] < GameState2.cameraY
                        || (posY >> 8) + bounds[1] > GameState2.cameraY + 320) {
                    if (!flags[0]) {
                        // The subtraction happens before the shift, so with cameraX 0 and
                        // bounds[2] 16 the right edge ends exactly at x 0.
                        posX = GameState2.cameraX - bounds[2] << 8;
                    } else {
                        posX = GameState2.cameraX + 240 - bounds[0] << 8;
                    }
                }
                break;
            // Types 8 and 9 compare the player's box with their own. With a negative links[0],
            // overlapping shows a help message once per entry; stepCounter rearms when the player
            // leaves.
            case 8:
            case 9:
                if (!GameState2.storyPlaying && !GameState2.battleRunning) {
                    Actor player = GameState2.activeSprites[0];
                    if (links[0] < 0) {
                        if (overlapsEntity(player, 0)) {
                            if (stepCounter == 0) {
                                GameScreen.itemScreen.addMessage(new StringBuffer(String.valueOf(GameStrings.gameTerms[0x80])).append(GameState.getHelpText(GameState.hintId)).toString());
                                stepCounter = 1;
                            }
                        } else if (stepCounter == 1) {
                            stepCounter = 0;
                        }
                    } else {
                        // Type 8 shows the fire hint while overlapping and clears it on exit. Type
                        // 9 needs no key, and its gate opens on overlap.
                        if (type == 8) {
                            if (overlapsEntity(player, 0)) {
                                if (stepCounter == 0) {
                                    GameScreen.itemScreen.setKeyHint(5, -1);
                                    stepCounter = 1;
                                }
                            } else if (stepCounter == 1) {
                                GameScreen.itemScreen.setKeyHint(-1, -1);
                                stepCounter = 0;
                            }
                        }
                        switch (state) {
                            case 0:
                                if ((GameScreen.firePressed(true) || type == 9) && overlapsEntity(player, 0)) {
                                    // Normally gate links[0] opens with entry argument. When not
                                    // paused, pendingAction is one of the two listed values and
                                    // the destination is 101, progress for 608 is set and gate 608
                                    // opens instead.
                                    if (GameState.paused || (GameState.pendingAction != 40310 && GameState.pendingAction != 50310) || links[0] != 101) {
                                        // Destination 0 with entry 0 is a return trip: the saved
                                        // return position and state become the spawn, and the
                                        // saved map becomes the destination.
                                        if (links[0] == 0 && argument == 0) {
                                            GameState.spawnX = GameState.returnX;
                                            GameState.spawnY = GameState.returnY;
                                            GameState.spawnState = GameState.returnState;
                                            links[0] = GameState.returnMap;
                                        }
                                        ScriptRunner.openGate(links[0], argument);
                                    } else {
                                        GameState.setProgress(608, 1);
                                        ScriptRunner.openGate(608, 0);
                                    }
                                }
                                break;
                        }
                    }
                }
                break;
            // Item effect in battle. actionFlags is the item, the battle actor at index is the
            // target, and the target's actionFlags is its hero id.
            case 10:
                switch (state) {
                    case 0:
                        int item = actionFlags;
                        Actor target = GameScreen.battleScene.actors[index];
                        int targetHero = target.actionFlags;
                        // argument starts at 0 and is incremented right after, so MP is restored
                        // on the first tick only. The gain is the flat value plus a percentage of
                        // max MP: 10 plus 5% of 200 gives 20.
                        if (argument == 0) {
                            int gain;
                            // MP goes only to team 0 targets that are alive, or to fallen ones
                            // when the item's special bonus is 1.
                            if ((gain = GameState.getItemMp(item) + GameState.getMaxMp(targetHero) * GameState.getItemMpPercent(item) / 100) > 0 && target.team == 0 &&
                                    (GameState.getCurrentHp(targetHero) > 0 || GameState.getSpecialBonus(item) == 1)) {
                                GameState.restoreMp(targetHero, gain);
                                target.effects.addMpNumber(target, gain);
                            }
                            argument++;
                        }
                        // HP is applied when the animation ends. Enemies use calcHpByLevel of
                        // their level as the base for the percentage, since they have no GameState
                        // max hp.
                        if (isFinished()) {
                            int amount = 0;
                            if (target.team == 0) {
                                amount = GameState.getItemHp(item) + GameState.getMaxHp(targetHero) * GameState.getItemHpPercent(item) / 100;
                            } else {
                                amount = GameState.getItemHp(item) + GameState.calcHpByLevel(target.actionFlags, target.boss) * GameState.getItemHpPercent(item) / 100;
                            }
                            if (amount > 0) {
                                if (target.team == 0) {
                                    if (GameState.getCurrentHp(targetHero) > 0 || GameState.getSpecialBonus(item) == 1) {
                                        GameState.healHp(targetHero, amount);
                                        target.effects.addHealNumber(target, amount);
                                    }
                                } else if (target.hp > 0 || GameState.getSpecialBonus(item) == 1) {
                                    target.hp += amount;
                                    target.effects.addHealNumber(target, amount);
                                }
                            }
                            // Bonus 1 revives a target in state 7 to state 1 and lowers the fallen
                            // or defeated count. Bonus 2 checks retreat. Bonus 3 clears the
                            // target's debuffs.
                            switch (GameState.getSpecialBonus(item)) {
                                case 1:
                                    if (target.state == 7) {
                                        target.setState(1, true);
                                        if (target.team == 0) {
                                            GameScreen.battleScene.decrementFallenHeroes();
                                        } else {
                                            GameScreen.battleScene.decrementDefeated();
                                        }
                                    }
                                    break;
                                case 2:
                                    GameScreen.battleScene.checkRetreat();
                                    break;
                                case 3:
                                    if (target.team == 0) {
                                        GameScreen.battleScene.clearHeroDebuffs(index);
                                    } else {
                                        GameScreen.battleScene.clearEnemyDebuffs(index);
                                    }
                                    break;
                            }
                            // Marks the battle action complete, then frees the slot and drops the
                            // images cached for this type.
                            GameScreen.battleScene.decrementActionCount();
                            layer = -1;
                            flags[3] = false;
                            GameScreen.actorImages[type] = null;
                            GameState2.layers[type].image = null;
                            System.gc();
                        }
                        break;
                }
                break;
            // Skill effect types. They act only during battle, and only in state 0.
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                if (GameState2.battleRunning) {
                    switch (state) {
                        case 0:
                            if (stepCounter == 0) {
                                GameScreen.itemScreen.playTrack(5);
                                stepCounter = 1;
                            }
                            // The shake fires on the first tick of the frame that is shakeFrame
                            // frames before the end of the row. With 10 frames and shakeFrame 3,
                            // that is frameIndex 7.
                            int shakeFrame = GameState.getSkillShakeFrame(GameScreen.battleScene.getSelectedItem());
                            if (frameIndex == sprite.pairCounts[state] - shakeFrame && frameTick == 0) {
                                GameScreen.battleScene.addShake(3, 8);
                            }
                            // On the last frame, the skill applies its effect to the actor at
                            // index, counts the action done and releases its slot and images.
                            if (isFinished()) {
                                stepCounter = 0;
                                GameScreen.battleScene.applyEffect(index);
                                GameScreen.battleScene.decrementActionCount();
                                layer = -1;
                                flags[3] = false;
                                GameScreen.actorImages[sprite.imageIndex] = null;
                                GameState2.layers[type].image = null;
                                System.gc();
                            }
                            break;
                    }
                }
                break;
            // Battle unit types. Every branch of the state switch is followed by syncPartners.
            // Story playback and a negative argument skip the whole update, including
            // syncPartners.
            case 26:
            case 27:
            case 28:
            case 29:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                if (GameState2.storyPlaying) {
                    break;
                }
                if (argument < 0) {
                    break;
                }
                switch (state) {
                    // Entry animation: when it finishes, the unit idles in state 6 if it is a
                    // low-hp hero and in state 1 otherwise.
                    case 0:
                        if (isFinished()) {
                            if (team == 0 && GameState.isLowHp(actionFlags)) {
                                setState(6, true);
                            } else {
                                setState(1, true);
                            }
                        }
                        break;
                    // Idle. Zero hit points switch to state 7 holding its last frame, and a low-hp
                    // hero switches to state 6. checkHit still runs after that switch.
                    case 1:
                        if (team == 0) {
                            int hero = actionFlags;
                            if (GameState.getCurrentHp(hero) <= 0) {
                                setState(7, true);
                                holdLastFrame = true;
                                phase = 0;
                            } else if (GameState.isLowHp(hero)) {
                                setState(6, true);
                            }
                        } else if (hp <= 0) {
                            setState(7, true);
                            holdLastFrame = true;
                            phase = 0;
                        }
                        checkHit();
                        break;
                    // Approach: when moveToTarget reports arrival (subState 2), effect mode 0
                    // starts a plain attack in state 9, and any other mode starts the combo in
                    // state 13.
                    case 2:
                        moveToTarget();
                        if (subState == 2) {
                            if (GameScreen.battleScene.getEffectMode() == 0) {
                                setState(9, true);
                                if (GameScreen.battleScene.isConfusedAttack()) {
                                    setFlipped(!flags[0]);
                                }
                            } else {
                                setState(13, true);
                                holdLastFrame = true;
                            }
                            // Puts the attacker 5 depth units above its target for the attack;
                            // finishAttack restores the saved value.
                            savedDepth = depth;
                            depth = GameScreen.battleScene.actors[links[0]].depth + 5;
                        }
                        break;
                    // Return trip: on reaching the start (subState 3), the action is counted done
                    // and the unit goes back to idle.
                    case 3:
                        moveToTarget();
                        if (subState == 3) {
                            subState = 0;
                            GameScreen.battleScene.decrementActionCount();
                            if (team == 0 && GameState.isLowHp(actionFlags)) {
                                setState(6, true);
                            } else {
                                setState(1, true);
                            }
                        }
                        break;
                    // Hit reaction: a new hit restarts it. Otherwise, at the end of the animation
                    // a low-hp hero goes to state 6, an enemy with no hp to state 7, and the rest
                    // to state 1.
                    case 4:
                        if (!checkHit() && isFinished()) {
                            if (team == 0) {
                                if (GameState.isLowHp(actionFlags)) {
                                    setState(6, true);
                                    break;
                                }
                            } else if (hp <= 0) {
                                setState(7, true);
                                holdLastFrame = true;
                                phase = 0;
                                break;
                            }
                            setState(1, true);
                        }
                        break;
                    // Dodge: waits until no battle action is pending, then spawns one bubble above
                    // the box centre, without checking for hits, and goes back to idle.
                    case 5:
                        if (GameScreen.battleScene.getActionCount() == 0) {
                            BubbleLayer effects = this.effects;
                            // nextSlot wraps around the bubble array, and a slot whose entry 5 is
                            // non-zero is treated as in use and left alone.
                            if (effects.nextSlot >= effects.bubbles.length) {
                                effects.nextSlot = 0;
                            }
                            int bubbleX = (posX >> 8) + (computeBounds(false)[0] + computeBounds(false)[2]) / 2;
                            int bubbleY = (posY >> 8) + this.bounds[1];
                            if (effects.bubbles[effects.nextSlot][5] == 0) {
                                effects.bubbles[effects.nextSlot][0] = bubbleX - (screenRelative ? GameState2.cameraX : 0);
                                effects.bubbles[effects.nextSlot][1] = bubbleY - (screenRelative ? GameState2.cameraY : 0);
                                effects.bubbles[effects.nextSlot][2] = 0;
                                effects.bubbles[effects.nextSlot][3] = -1;
                                effects.bubbles[effects.nextSlot][4] = 4;
                                effects.bubbles[effects.nextSlot][5] = 1;
                                effects.nextSlot++;
                            }
                            if (team == 0 && GameState.isLowHp(actionFlags)) {
                                setState(6, true);
                            } else {
                                setState(1, true);
                            }
                        }
                        break;
                    // Low-hp idle: the same as state 1, except that recovering above the low-hp
                    // line returns the unit to state 1.
                    case 6:
                        if (team == 0) {
                            int hero = actionFlags;
                            if (GameState.getCurrentHp(hero) <= 0) {
                                setState(7, true);
                                holdLastFrame = true;
                                phase = 0;
                            } else if (!GameState.isLowHp(hero)) {
                                setState(1, true);
                            }
                        } else if (hp <= 0) {
                            setState(7, true);
                            holdLastFrame = true;
                            phase = 0;
                        }
                        checkHit();
                        break;
                    // Defeat bookkeeping runs once, after the animation finishes, with phase
                    // latching it. Heroes clear their buffs and count as fallen but stay active.
                    // Enemies also grant rewards, update the map counters for argument, and
                    // deactivate.
                    case 7:
                        if (isFinished() && phase == 0) {
                            if (team == 0) {
                                GameScreen.battleScene.clearHeroBuffs(spawnIndex);
                                GameScreen.battleScene.clearHeroDebuffs(spawnIndex);
                                GameScreen.battleScene.incrementFallenHeroes();
                            } else {
                                GameScreen.battleScene.clearEnemyBuffs(spawnIndex);
                                GameScreen.battleScene.clearEnemyDebuffs(spawnIndex);
                                GameScreen.battleScene.incrementDefeated();
                                GameState.grantEnemyRewards(this);
                                MapObjects.decrementCounters(argument);
                                flags[3] = false;
                            }
                            phase = 1;
                        }
                        break;
                    // A plain attack finishes into finishAttack, which deals the damage. A
                    // confused attacker flips back to face its original direction.
                    case 9:
                        if (isFinished()) {
                            if (GameScreen.battleScene.isConfusedAttack()) {
                                setFlipped(!flags[0]);
                            }
                            finishAttack();
                        }
                        break;
                    case 10:
                        if (isFinished()) {
                            GameScreen.battleScene.decrementActionCount();
                            if (team == 0 && GameState.isLowHp(actionFlags)) {
                                setState(6, true);
                            } else {
                                setState(1, true);
                            }
                        }
                        break;
                    case 11:
                        if (isFinished()) {
                            GameScreen.battleScene.decrementActionCount();
                            if (team == 0 && GameState.isLowHp(actionFlags)) {
                                setState(6, true);
                            } else {
                                setState(1, true);
                            }
                        }
                        break;
                    // State 12 also calls useSkillOnTarget once its animation ends.
                    case 12:
                        if (isFinished()) {
                            GameScreen.battleScene.decrementActionCount();
                            GameScreen.battleScene.useSkillOnTarget();
                            if (team == 0 && GameState.isLowHp(actionFlags)) {
                                setState(6, true);
                            } else {
                                setState(1, true);
                            }
                        }
                        break;
                    // Combo states 13 to 16 cycle through tryCombo. When tryCombo declines,
                    // finishAttack deals the accumulated damage.
                    case 13:
                        if (isFinished()) {
                            showComboPrompt();
                            if (!tryCombo()) {
                                finishAttack();
                            }
                        }
                        break;
                    case 14:
                        if (isFinished()) {
                            showComboPrompt();
                            if (!tryCombo()) {
                                finishAttack();
                            }
                        }
                        break;
                    case 15:
                        if (isFinished()) {
                            showComboPrompt();
                            if (!tryCombo()) {
                                finishAttack();
                            }
                        }
                        break;
                    case 16:
                        if (isFinished()) {
                            showComboPrompt();
                            if (!tryCombo()) {
                                finishAttack();
                            }
                        }
                        break;
                }
                // Keeps the two partner actors, six and twelve slots further on, at this unit's
                // position.
                syncPartners();
                break;
            // When the player overlaps and GameState.mounted is false, it puts the player into
            // state 24 (state 0 here) or 23 (state 1). The player then holds its last frame and
            // loses collision.
            case 91: {
                Actor player = GameState2.activeSprites[0];
                switch (state) {
                    case 0:
                        if (overlapsEntity(player, 0) && !GameState.mounted) {
                            player.setState(24, true);
                            player.holdLastFrame = true;
                            player.solid = false;
                            player.stepCounter = 0;
                            // A negative actionFlags leaves the selected item unchanged.
                            if (actionFlags >= 0) {
                                GameState.selectedItem = actionFlags;
                            }
                            GameScreen.itemScreen.setKeyHint(24, -1);
                        }
                        break;
                    case 1:
                        if (overlapsEntity(player, 0) && !GameState.mounted) {
                            player.setState(23, true);
                            player.holdLastFrame = true;
                            player.solid = false;
                            player.stepCounter = 0;
                            if (actionFlags >= 0) {
                                GameState.selectedItem = actionFlags;
                            }
                            GameScreen.itemScreen.setKeyHint(24, -1);
                        }
                        break;
                }
                break;
            }
            // Battle effect that counts its action done and frees its slot and images when its
            // animation ends.
            case 93:
                if (GameState2.battleRunning) {
                    switch (state) {
                        case 0:
                            if (isFinished()) {
                                GameScreen.battleScene.decrementActionCount();
                                layer = -1;
                                flags[3] = false;
                                GameScreen.actorImages[type] = null;
                                GameState2.layers[type].image = null;
                                System.gc();
                            }
                            break;
                    }
                }
                break;
            // Wandering encounter. Touching the player (margin 0) on the field, while not mounted,
            // stops the player and starts a battle with random enemies. The actor deactivates, so
            // this happens once.
            case 96: {
                Actor player = GameState2.activeSprites[0];

                if (!GameState.mounted && nearPlayer(0) && !GameState2.battleRunning && !GameState2.storyPlaying) {
                    player.velX = 0;
                    player.velY = 0;
                    GameScreen.battleScene.chooseRandomEnemies();
                    flags[3] = false;
                    break;
                }
                switch (state) {
                    case 0:
                        if ((!GameState2.storyPlaying) && (!nearPlayer(0))) {
                            // Waits 12 calls (the post-increment passes 10 on the twelfth), then
                            // picks a walk limit of 3 to 7 ticks and one of states 1 to 4.
                            if (subState++ > 10) {
                                subState = 0;
                                idleTicks = 0;
                                idleLimit = RandomUtil.randomBelow(5) + 3;
                                setState(RandomUtil.randomBelow(4) + 1, true);
                            }
                        }
                        break;
                    // Each walking state ends on the throttle limit, or when the last move met a
                    // solid tile (type 3) on the side tested for that state.
                    case 1:
                        if (throttle() || hitLeft == 3) {
                            setState(0, true);
                        }
                        break;
                    case 2:
                        if (throttle() || hitRight == 3) {
                            setState(0, true);
                        }
                        break;
                    case 3:
                        if (throttle() || hitUp == 3) {
                            setState(0, true);
                        }
                        break;
                    case 4:
                        if (throttle() || hitDown == 3) {
                            setState(0, true);
                        }
                        break;
                }
                break;
            }
            // Disappears when its animation ends; its images are left in place.
            case 97:
                if (isFinished()) {
                    layer = -1;
                    flags[3] = false;
                }
                break;
        }

        return true;
    }

    /**
     * Checks whether the script step at itemTable[scriptIndex] has completed. A step completes by
     * writing 99 into entry 7 and clearing scriptIndex; opcodes not handled here never complete
     * this way.
     */
    final void runScript() {
        if (scriptIndex < 0) {
            return;
        }

        int[] script = GameState2.itemTable[scriptIndex];

        switch (script[0]) {
            case 6:
                // Completes on the last tick of the frame that is script[5]+1 frames from the
                // row's end, in state script[2]. With 8 frames and script[5] 0, that is frameIndex
                // 7 on its final tick.
                if (state == script[2] && (frameIndex == sprite.pairCounts[state] - (script[5] + 1)) && frameTick == sprite.getTicksAt(state, frameIndex) - 1) {
                    script[7] = 99;
                    scriptIndex = -1;
                    return;
                }
                break;
            case 7:
                // The move along x is over once the position reaches or passes targetX in the
                // direction of velX. Snapping to the target removes any overshoot: with targetX
                // 120, a posX of 30800 becomes 30720.
                if (((posX >= targetX << 8) && (velX > 0)) || ((posX <= targetX << 8) && (velX < 0))) {
                    posX = targetX << 8;
                    velX = 0;
                    script[7] = 99;
                    scriptIndex = -1;
                    return;
                }
                break;
            case 8:
                // The same overshoot snap as opcode 7, applied along y with targetY and velY.
                if (((posY >= targetY << 8) && (velY > 0)) || ((posY <= targetY << 8) && (velY < 0))) {
                    posY = targetY << 8;
                    velY = 0;
                    script[7] = 99;
                    scriptIndex = -1;
                    return;
                }
                break;
            // Waits for the animation of state script[2] to end, then deactivates the actor.
            case 17:
                if ((state == script[2]) && animEnded) {
                    flags[3] = false;
                    script[7] = 99;
                    scriptIndex = -1;
                    return;
                }
                break;
            // Completes once the actor is in state 0 with type 0, and forces state 1 back to state
            // 0 while waiting.
            case 31:
                if ((state == 0) && (type == 0)) {
                    script[7] = 99;
                    scriptIndex = -1;
                    return;
                } else if (state == 1) {
                    setState(0, true);
                }
                break;
            case 38:
                if (state == script[2]) {
                    // script[5] equal to 1 marks the step done at once, but the actor is still
                    // deactivated, and scriptIndex cleared, only when the animation ends.
                    if (script[5] == 1) {
                        script[7] = 99;
                    }
                    if (animEnded) {
                        script[7] = 99;
                        flags[3] = false;
                        scriptIndex = -1;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Set from load bit 0x200. Actors with it are obstacles in both collide methods of every other
     * actor.
     */
    private boolean blocking;

    /**
     * Tests the column at the leading edge for solid tiles (type 3) and then the blocking actors,
     * pushing the actor out on contact. probe looks one pixel beyond the edge, and with probe the
     * hit side is recorded even when nothing is found.
     */
    final boolean collideHorizontal(int dir, boolean probe) {
        byte hitType = 0;
        boolean hit;

        if (!solid) {
            return false;
        }


        int posXTile;
        hit = probe;
        posXTile = posX >> 8;
        // dir 0 tests the column of the actor's x position, without the box offsets.
        if (dir < 0) {
            posXTile += bounds[0];
            if (probe) {
                posXTile--;
            }
        } else if (dir > 0) {
            posXTile += bounds[2];
            if (probe) {
                posXTile++;
            }
        }
        // Integer division rounds toward zero, so x -5 would wrongly land in column 0; any
        // negative x is mapped to column -1 instead.
        if (posXTile < 0) {
            posXTile = -1;
        } else {
            posXTile /= TileMap.getTileWidth();
        }
        // Rows run from one pixel below the top edge to the bottom edge and are scanned bottom up.
        int topTileY = ((posY >> 8) + bounds[1] + 1) / TileMap.getTileHeight();
        int bottomTileY = ((posY >> 8) + bounds[3]) / TileMap.getTileHeight();
        for (int i = bottomTileY; i >= topTileY; i--) {
            if ((hitType = TileMap.getTileType(posXTile, i)) == 3) {
                // On contact the edge is placed against the tile. Moving left with tile width 16,
                // column 4 and bounds[0] -8 gives posX = (5*16+8)<<8, which puts the left edge at
                // x 80.
                if ((dir == -1) || ((dir == 0) && flags[0])) {
                    posX = (posXTile + 1) * TileMap.getTileWidth() - bounds[0] << 8;
                } else if (dir == 1) {
                    posX = posXTile * TileMap.getTileWidth() - 1 - bounds[2] << 8;
                }
                hit = true;
                break;
            }
        }
        // Only actors in the range loaded by the script runner are tested. When probing, a marginX
        // of 1 lets touching boxes count.
        int idx = GameScreen.scriptRunner.loadedActorStart;
        while (idx < GameScreen.scriptRunner.loadedActorEnd) {
            Actor other;
            if (((other = GameState2.activeSprites[idx]) != null)
                    && ((other.flags[3]))
                    && (other.index != index)
                    && (other.blocking)) {
                if (overlapsSide(other.posX, other.posY, other.computeBounds(false), probe ? 1 : 0, 0, dir == -1 ? 0 : 1)) {
                    if (dir == -1) {
                        if (posX > other.posX) {
                            posX = other.posX + (other.computeBounds(false)[2] - bounds[0] + 1 << 8);
                        }
                    } else if (dir == 1) {
                        if (posX < other.posX) {
                            posX = other.posX + (other.computeBounds(false)[0] - bounds[2] - 1 << 8);
                        }
                    }
                    hitType = 12;
                    hit = true;
                    break;
                }
            }
            idx++;
        }
        // hitType is whatever the last tile or actor check produced, so a probe with no contact
        // records 0 or a non-solid tile type.
        if (hit) {
            if (dir == -1) {
                hitLeft = hitType;
            } else if (dir == 1) {
                hitRight = hitType;
            }
        }
        // Only solid tiles and blocking actors count as a collision for the caller.
        if (((hitType == 3) || (hitType == 12))) {
            return true;
        }
        return false;
    }

    /**
     * Vertical counterpart of collideHorizontal, testing the row at the top or bottom edge across
     * every column the box spans.
     */
    final boolean collideVertical(int dir, boolean probe) {
        byte hitType = 0;
        boolean hit;

        if (!solid) {
            return false;
        }


        int leftTileX = ((posX >> 8) + bounds[0]) / TileMap.getTileWidth();
        int rightTileX = ((posX >> 8) + bounds[2]) / TileMap.getTileWidth();
        int posYTile = posY >> 8;
        hit = probe;
        if (dir < 0) {
            posYTile += bounds[1];
            if (probe) {
                posYTile--;
            }
        } else if (dir > 0) {
            posYTile += bounds[3];
            if (probe) {
                posYTile++;
            }
        }
        // Like the column case, y values from -15 to -1 would divide to row 0, so they are mapped
        // to row -1. Values of -16 and below already divide to a negative row.
        int check = posYTile;
        int tileY = posYTile / TileMap.getTileHeight();
        if (check < 0) {
            if (check > -16) {
                tileY = -1;
            }
        }
        for (int i = leftTileX; i <= rightTileX; i++) {
            hitType = TileMap.getTileType(i, tileY);
            // upward only solid tiles stop; downward also platforms when stepping up is allowed
            if (((dir < 0) && (hitType != 3))
                    || ((dir > 0) && (!canStepUp ? hitType != 3 : (hitType != 3) && (hitType != 4)))) {
                continue;
            }
            // On contact the edge is placed against the tile boundary, just as in the horizontal
            // case.
            if (dir == -1) {
                posY = (tileY + 1) * TileMap.getTileHeight() - bounds[1] << 8;
            } else if (dir == 1) {
                posY = tileY * TileMap.getTileHeight() - 1 - bounds[3] << 8;
            }
            hit = true;
            break;
        }
        // Blocking actors are tested as in collideHorizontal, with marginY used when probing.
        int idx = GameScreen.scriptRunner.loadedActorStart;
        while (idx < GameScreen.scriptRunner.loadedActorEnd) {
            Actor other;
            if (((other = GameState2.activeSprites[idx]) != null)
                    && ((other.flags[3]))
                    && (other.index != index)
                    && (other.blocking)) {
                if (overlapsSide(other.posX, other.posY, other.computeBounds(false), 0, probe ? 1 : 0, dir == -1 ? 2 : 3)) {
                    if (dir == -1) {
                        if (posY > other.posY) {
                            posY = other.posY + (other.computeBounds(false)[3] - bounds[1] + 1 << 8);
                        }
                    } else {
                        if (posY < other.posY) {
                            posY = other.posY + (other.computeBounds(false)[1] - bounds[3] - 1 << 8);
                        }
                    }
                    hitType = 12;
                    hit = true;
                    break;
                }
            }
            idx++;
        }
        if (hit) {
            if (dir < 0) {
                hitUp = hitType;
            } else if (dir > 0) {
                hitDown = hitType;
            }
        }
        // Moving up, only solid tiles and actors stop the actor. Moving down, type 4 also counts.
        if (dir < 0) {
            if (((hitType == 3) || (hitType == 12))) {
                return true;
            }
            return false;
        }
        if (!(((hitType == 3) || (hitType == 12) || (hitType == 4)))) {
            return false;
        }
        return true;
    }

    /**
     * Moves by the current velocity in sub-steps, so no step crosses more than a tile, and
     * resolves each axis in turn. Returns false when not moving.
     */
    final boolean moveWithCollision(boolean force) {
        boolean collided;
        if ((velX == 0) && (velY == 0)) {
            return false;
        }
        // With velX 9000 and tile width 16: 9000/16 = 562, and 562>>8 = 2 tiles. That gives 3
        // steps of dx 3000, about 11.7 pixels each.
        int tilesX =
                Math.abs(velX / TileMap.getTileWidth()) >> 8;
        int tilesY = Math.abs(velY / TileMap.getTileHeight()) >> 8;
        int steps = Math.max(tilesX, tilesY) + 1;

        int dx = velX / steps;
        int dy = velY / steps;
        // Sides reset to -1 here stay -1 unless contact is found, and then get probed after the
        // loop.
        hitLeft = -1;
        hitRight = -1;
        hitUp = -1;
        hitDown = -1;
        // X is moved and resolved before Y in every step. A collision zeroes only that axis' step,
        // so the actor can still slide along a wall.
        for (int i = 0; i < steps; i++) {
            posX += dx;
            if (velX != 0) {
                if (velX > 0) {
                    collided = collideHorizontal(1, false);
                } else {
                    collided = collideHorizontal(-1, false);
                }
                if (collided) {
                    dx = 0;
                }
            }
            posY += dy;
            if (velY != 0) {
                if (velY > 0) {
                    collided = collideVertical(1, false);
                } else {
                    collided = collideVertical(-1, false);
                }
                if (collided) {
                    dy = 0;
                }
            }
            {

                int my;
                int bx;
                int bx2;
                int by;
                int by2;
                collided = false;
                // Slope snapping is skipped for non-solid actors.
                if (solid) {
                    if ((velX != 0) || (velY != 0)) {
                        // bx and bx2 are the columns of the right and left edges. mx is the right
                        // edge's offset into its tile plus one, and mx2 is the left edge's offset.
                        bx =
                                ((posX >> 8) + bounds[2]) / TileMap.getTileWidth();
                        int mx =
                                ((posX >> 8) + bounds[2]) % TileMap.getTileWidth() + 1;
                        bx2 =
                                ((posX >> 8) + bounds[0]) / TileMap.getTileWidth();
                        int mx2 =
                                ((posX >> 8) + bounds[0]) % TileMap.getTileWidth();
                        // by2 equals by, so each outer loop examines only the foot row, while the
                        // individual checks reach one row above and below.
                        by2 =
                        by =
                                ((posY >> 8) + bounds[3]) / TileMap.getTileHeight();
                        // snap onto the diagonal tile types 9 and 10
                        boolean sliding = false;
                        // The right edge is tested on tiles where isBlocked is false, and the left
                        // edge where it is true. Every checked neighbour sets the feet one pixel
                        // higher for each pixel across the tile.
                        int[] slipTiles = { 9, 10 };
                        for (int tileY = by; tileY >= by2; tileY--) {
                            for (int si = 0; si < slipTiles.length; si++) {
                                if (!TileMap.isBlocked(bx, tileY) && TileMap.getTileType(bx, tileY) == slipTiles[si]) {
                                    // Tile height 16, row 5, right edge at offset 5 (mx 6): the
                                    // bottom goes to 96 - 1 - 6 = 89.
                                    posY = (tileY + 1) * TileMap.getTileHeight() - 1 - mx << 8;
                                    sliding = true;
                                    break;
                                }
                                if (TileMap.isBlocked(bx2, tileY) && TileMap.getTileType(bx2, tileY) == slipTiles[si]) {
                                    posY = tileY * TileMap.getTileHeight() - 1 + mx2 << 8;
                                    sliding = true;
                                    break;
                                }
                                if (!TileMap.isBlocked(bx, tileY - 1) && TileMap.getTileType(bx, tileY - 1) == slipTiles[si]) {
                                    posY = tileY * TileMap.getTileHeight() - 1 - mx << 8;
                                    sliding = true;
                                    break;
                                }
                                if (!TileMap.isBlocked(bx, tileY + 1) && TileMap.getTileType(bx, tileY + 1) == slipTiles[si]) {
                                    posY = (tileY + 2) * TileMap.getTileHeight() - 1 - mx << 8;
                                    sliding = true;
                                    break;
                                }
                                // A slope tile just right of the foot column, with a solid tile
                                // below, puts the feet on the bottom pixel row of the foot row.
                                if (TileMap.getTileType(bx + 1, tileY) == slipTiles[si] && TileMap.getTileType(bx, tileY + 1) == 3) {
                                    posY = (tileY + 1) * TileMap.getTileHeight() - 1 << 8;
                                    sliding = true;
                                    break;
                                }
                                if (TileMap.isBlocked(bx2, tileY - 1) && TileMap.getTileType(bx2, tileY - 1) == slipTiles[si]) {
                                    posY = (tileY - 1) * TileMap.getTileHeight() - 1 + mx2 << 8;
                                    sliding = true;
                                    break;
                                }
                                if (TileMap.isBlocked(bx2, tileY + 1) && TileMap.getTileType(bx2, tileY + 1) == slipTiles[si]) {
                                    posY = (tileY + 1) * TileMap.getTileHeight() - 1 + mx2 << 8;
                                    sliding = true;
                                    break;
                                }
                                if (TileMap.isBlocked(bx2 - 1, tileY) && TileMap.getTileType(bx2 - 1, tileY) == slipTiles[si] && TileMap.getTileType(bx2, tileY + 1) == 3) {
                                    posY = (tileY + 1) * TileMap.getTileHeight() - 1 << 8;
                                    sliding = true;
                                    break;
                                }
                            }
                            if (sliding)
                                break;
                        }
                        // snap onto the half-height slope tiles while not moving up
                        boolean onFloor = false;
                        // Half-height slopes are snapped only while falling or level, so jumping
                        // up through them is not stopped.
                        if (velY >= 0) {
                            bx =
                                    ((posX >> 8) + bounds[2]) / TileMap.getTileWidth();
                            // Offsets are halved for these slopes. Tile 16 and right-edge offset
                            // 10 give mx 6 and my 6+8 = 14, so heights climb half a pixel per
                            // pixel across.
                            mx =
                                    ((posX >> 8) + bounds[2]) % TileMap.getTileWidth() / 2 + 1;
                            my = mx + TileMap.getTileHeight() / 2;
                            bx2 =
                                    ((posX >> 8) + bounds[0]) / TileMap.getTileWidth();
                            mx2 =
                                    ((posX >> 8) + bounds[0]) % TileMap.getTileWidth() / 2;
                            int my2 = mx2 + TileMap.getTileHeight() / 2;
                            by =
                                    ((posY >> 8) + bounds[3]) / TileMap.getTileHeight();
                            by2 = by;
                            byte[] floorTypes;
                            // The floor types line up by index with the offset tables below: types
                            // 5 and 7 take mx on the right edge and my2 on the left, and types 6
                            // and 8 the reverse.
                            if (canStepUp) {
                                floorTypes = new byte[] { 5, 6, 7, 8 };
                            } else {
                                floorTypes = new byte[] { 5, 6 };
                            }
                            int[] groundOffsets = { my2, mx2, my2, mx2 };
                            int[] slopeOffsets = { mx, my, mx, my };
                            for (int tileY = by2; tileY >= by; tileY--) {
                                for (int fi = 0; fi < floorTypes.length; fi++) {
                                    byte ft = floorTypes[fi];
                                    if (!TileMap.isBlocked(bx, tileY) && TileMap.getTileType(bx, tileY) == ft) {
                                        posY = (tileY + 1) * TileMap.getTileHeight() - 1 - slopeOffsets[fi] << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                    if (TileMap.isBlocked(bx2, tileY) && TileMap.getTileType(bx2, tileY) == ft) {
                                        posY = tileY * TileMap.getTileHeight() - 1 + groundOffsets[fi] << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                    if (!TileMap.isBlocked(bx, tileY - 1) && TileMap.getTileType(bx, tileY - 1) == ft) {
                                        posY = tileY * TileMap.getTileHeight() - 1 - slopeOffsets[fi] << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                    if (!TileMap.isBlocked(bx, tileY + 1) && TileMap.getTileType(bx, tileY + 1) == ft) {
                                        posY = (tileY + 2) * TileMap.getTileHeight() - 1 - slopeOffsets[fi] << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                    if (TileMap.getTileType(bx + 1, tileY) == ft
                                            && (TileMap.getTileType(bx, tileY + 1) == 3 || TileMap.getTileType(bx, tileY + 1) == 4)) {
                                        posY = (tileY + 1) * TileMap.getTileHeight() - 1 << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                    if (TileMap.isBlocked(bx2, tileY - 1) && TileMap.getTileType(bx2, tileY - 1) == ft) {
                                        posY = (tileY - 1) * TileMap.getTileHeight() - 1 + groundOffsets[fi] << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                    if (TileMap.isBlocked(bx2, tileY + 1) && TileMap.getTileType(bx2, tileY + 1) == ft) {
                                        posY = (tileY + 1) * TileMap.getTileHeight() - 1 + groundOffsets[fi] << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                    if (TileMap.isBlocked(bx2 - 1, tileY) && TileMap.getTileType(bx2 - 1, tileY) == ft
                                            && (TileMap.getTileType(bx2, tileY + 1) == 3 || TileMap.getTileType(bx2, tileY + 1) == 4)) {
                                        posY = (tileY + 1) * TileMap.getTileHeight() - 1 << 8;
                                        hitDown = ft;
                                        onFloor = true;
                                        break;
                                    }
                                }
                                if (onFloor)
                                    break;
                            }
                        }
                        // A snap zeroes the rest of the vertical step, so the remaining sub-steps
                        // do not push past the surface.
                        if (sliding || onFloor) {
                            collided = true;
                        }
                    }
                }
                if (collided) {
                    dy = 0;
                }
            }
        }

        // After the move, each untouched side is probed one pixel out, so the hit fields describe
        // contact even when the actor moved away from a wall or the floor.
        if (hitLeft == -1) {
            collideHorizontal(-1, true);
        }
        if (hitRight == -1) {
            collideHorizontal(1, true);
        }
        if (hitUp == -1) {
            collideVertical(-1, true);
        }
        if (hitDown == -1) {
            collideVertical(1, true);
        }
        return true;
    }

    /**
     * Mirroring negates the horizontal motion and the camera offset and rebuilds the box. Calling
     * it with the current value does nothing.
     */
    final void setFlipped(boolean flipped) {
        if (flags[0] == flipped) {
            return;
        }

        flags[0] = flipped;
        velX = -velX;
        accelX = -accelX;
        cameraOffsetX = -cameraOffsetX;
        computeBounds(true);
    }

    /**
     * Starts the row for newState at its first frame. forceAnim is not read.
     */
    final void setState(int newState, boolean forceAnim) {
        animEnded = false;
        state = newState;
        frameIndex = 0;
        frameTick = 0;
        frame = sprite.getFrameAt(this.state, frameIndex);
        holdLastFrame = false;
        computeBounds(true);
        // baseY keeps the top edge as it is on the first frame of this state.
        baseY = bounds[1];

        // sprite.motions holds four values per state: x velocity, y velocity, x acceleration, y
        // acceleration. State 3 reads indices 12 to 15, and each value is negated by the matching
        // mirror flag.
        velX = sprite.motions[(this.state << 2)];
        if (flags[0]) {
            velX = -velX;
        }

        velY = sprite.motions[(this.state << 2) + 1];
        if (flags[1]) {
            velY = -velY;
        }

        accelX = sprite.motions[(this.state << 2) + 2];
        if (flags[0]) {
            accelX = -accelX;
        }

        accelY = sprite.motions[(this.state << 2) + 3];
        if (flags[1]) {
            accelY = -accelY;
        }
    }

    /**
     * Returns the same bounds array each time, so callers see later changes. Without refresh it
     * returns the stored box unchanged.
     */
    final int[] computeBounds(boolean refresh) {
        if (!refresh) {
            return bounds;
        }

        for (int k = 0; k < 4; k++) {
            bounds[k] = 0;
        }

        // Each frame has eight shorts: the body box at 0 to 3 and the attack box at 4 to 7. A
        // frame of -1 or missing boxes leaves an all-zero box, which the overlap tests treat as no
        // box.
        short[] frameBoxes = sprite.frameBoxes;
        if ((frame != -1) && (frameBoxes != null)) {
            bounds[1] = frameBoxes[(frame << 3) + 1];
            bounds[3] = frameBoxes[(frame << 3) + 3];

            // Mirroring negates and swaps the horizontal edges: left -6 and right 10 become left
            // -10 and right 6.
            if (flags[0]) {
                bounds[0] = -frameBoxes[(frame << 3) + 2];
                bounds[2] = -frameBoxes[frame << 3];
            } else {
                bounds[0] = frameBoxes[frame << 3];
                bounds[2] = frameBoxes[(frame << 3) + 2];
            }
        }

        return bounds;
    }

    /**
     * Counts calls while ticks stays positive and fires when the count exceeds 2% of ticks, then
     * starts over. With 1500 the limit is 30, so the 31st call returns true. A ticks value of zero
     * or less stops the count.
     */
    final boolean timerElapsed(int ticks) {
        if (ticks <= 0) {
            holdTicks = 0L;
            return false;
        }
        if (holdTicks == 0L) {
            holdTicks = 1L;
            return false;
        }
        holdTicks += 1L;
        if (holdTicks > ticks * 2 / 100) {
            holdTicks = 0L;
            return true;
        }
        return false;
    }

    /**
     * Damages this actor on behalf of attacker. A critical hit doubles the attack, defense is
     * subtracted, and at least 1 damage is dealt. For example, attack 40 critical gives 80, minus
     * defense 30 is 50.
     */
    final void applyDamage(Actor attacker) {
        boolean critical = false;
        int attack = 0;
        // A confused attack swaps which formula applies: a team 0 defender normally takes an enemy
        // attack, but a hero attack when confused.
        boolean isAlly = GameScreen.battleScene.isConfusedAttack();

        switch (team) {
            case 0: {
                critical = RandomUtil.randomBelow(100) <= GameScreen.battleScene.getCritChance(isAlly,
                        attacker.index);
                if (GameScreen.battleScene.getEffectMode() == 0) {
                    if (isAlly) {
                        attack = GameState.getAttack(attacker.actionFlags);
                    } else {
                        attack = GameState.calcEnemyAttack(attacker);
                    }
                    if (critical) {
                        attack <<= 1;
                    }
                } else {
                    // Any other effect mode uses the attack accumulated for the skill or combo,
                    // which tryCombo raises as the chain grows.
                    attack = GameScreen.battleScene.getMaxAttack();
                    if (critical) {
                        attack <<= 1;
                    }
                }
                int dmg;
                if ((dmg = attack - GameScreen.battleScene.getEffectiveDefense(true, index)) <= 0) {
                    dmg = 1;
                }
                // Hero damage is applied to GameState by hero id, while team 1 damage comes off
                // the local hp.
                GameState.damageHp(actionFlags, dmg);
                effects.addDamageNumber(this, dmg, critical);
                break;
            }
            case 1: {
                critical = RandomUtil.randomBelow(100) <= GameScreen.battleScene.getCritChance(!isAlly,
                        attacker.index);
                if (GameScreen.battleScene.getEffectMode() == 0) {
                    if (!isAlly) {
                        attack = GameState.getAttack(attacker.actionFlags);
                    } else {
                        attack = GameState.calcEnemyAttack(attacker);
                    }
                    if (critical) {
                        attack <<= 1;
                    }
                } else {
                    attack = GameScreen.battleScene.getMaxAttack();
                    if (critical) {
                        attack <<= 1;
                    }
                }
                int dmg;
                if ((dmg = attack - GameScreen.battleScene.getEffectiveDefense(false, index)) <= 0) {
                    dmg = 1;
                }
                hp -= dmg;
                effects.addDamageNumber(this, dmg, critical);
                break;
            }
        }
    }

    /**
     * Box overlap against the player, widened by margin pixels and compared in fixed point.
     * Inactive actors never count as near.
     */
    private boolean nearPlayer(int margin) {
        if (!flags[3]) {
            return false;
        }
        Actor player = GameState2.activeSprites[0];

        if (posY + (bounds[1] - margin << 8) > player.posY + (player.bounds[3] << 8)) {
            return false;
        }
        if (posY + (bounds[3] + margin << 8) < player.posY + (player.bounds[1] << 8)) {
            return false;
        }
        if (posX + (bounds[0] - margin << 8) > player.posX + (player.bounds[2] << 8)) {
            return false;
        }
        if (posX + (bounds[2] + margin << 8) < player.posX + (player.bounds[0] << 8)) {
            return false;
        }

        return true;
    }

    /**
     * Tests overlap with the other actor's current box, using a zero margin.
     */
    private boolean overlapsEntity(Actor other, int margin) {
        int box[] = other.computeBounds(false);
        return overlapsBox(other.posX, other.posY, box, 0);
    }

    /**
     * Compares boxes in pixels, taking the offset between the two positions. Edges are inclusive,
     * so boxes that only touch overlap. An all-zero box never overlaps.
     */
    private boolean overlapsBox(int x, int y, int[] box, int margin) {
        if ((box[0] == 0) && (box[1] == 0) && (box[2] == 0) && (box[3] == 0)) {
            return false;
        }

        int[] ownBox = computeBounds(false);
        int dx = (x - posX) >> 8;
        int dy = (y - posY) >> 8;

        // With own box -8..8 and the other at dx 16 with left edge -8, the test is 8 <= 8, so
        // touching counts.
        if (dx + box[0] <= ownBox[2] + margin && dy + box[1] <= ownBox[3] + margin) {
            if (dx + box[2] >= ownBox[0] - margin && dy + box[3] >= ownBox[1] - margin) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The first four tests compare the boxes widened by the margins.
     */
    private boolean overlapsSide(int x, int y, int[] box, int marginX, int marginY, int direction) {
        if ((box[0] == 0) && (box[1] == 0) && (box[2] == 0) && (box[3] == 0)) {
            return false;
        }

        int[] ownBox = computeBounds(false);

        int dx = (x - posX) >> 8;
        int dy = (y - posY) >> 8;

        // marginX widens the box horizontally, marginY vertically
        if (dx + box[0] <= ownBox[2] + marginX) {
            if (dy + box[1] <= ownBox[3] + marginY) {
                if (dx + box[2] >= ownBox[0] - marginX) {
                    if (dy + box[3] >= ownBox[1] - marginY) {
                        boolean hit = false;
                        // Cases 0 and 2 recheck one edge with the margin taken off. Cases 1 and 3
                        // repeat the widened test and pass whenever the widened boxes overlap.
                        switch (direction) {
                            case 0:
                                if (dx + box[0] <= ownBox[2] - marginX) {
                                    hit = true;
                                }
                                break;
                            case 1:
                                if (dx + box[2] >= ownBox[0] - marginX) {
                                    hit = true;
                                }
                                break;
                            case 2:
                                if (dy + box[1] <= ownBox[3] - marginY) {
                                    hit = true;
                                }
                                break;
                            case 3:
                                if (dy + box[3] >= ownBox[1] - marginY) {
                                    hit = true;
                                }
                                break;
                        }
                        return hit;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Partners sit six and twelve slots after index: index 2 moves actors 8 and 14.
     */
    private void syncPartners() {
        for (int partner = 1; partner <= 2; partner++) {
            GameScreen.battleScene.actors[index + partner * 6].posX = posX;
            GameScreen.battleScene.actors[index + partner * 6].posY = posY;
        }
    }

    /**
     * Continues the chain while the target lives. The first three links chain automatically; after
     * that, a prompt result decides: popupMode 2 or the combo limit ends the chain, and 1 advances
     * it.
     */
    private boolean tryCombo() {
        if ((GameScreen.battleScene.actors != null) && (GameScreen.battleScene.actors[links[0]].hp > 0)) {
            if (comboCount >= 3) {
                if ((GameScreen.battleScene.popupMode == 2)
                        || (comboCount >= GameState.getComboLimit(GameScreen.battleScene.getSkillLevel()))) {
                    return false;
                }
            }
            // With no prompt result yet, it returns true without changing state, so it waits on
            // the held last frame.
            if (comboCount >= 3) {
                if (GameScreen.battleScene.popupMode != 1) {
                    return true;
                }
            }
            comboCount++;
            if (comboCount >= 3) {
                // From the third hit on, the attack grows by a shrinking share: 100 becomes 150,
                // then 150 + 37 = 187, then 187 + 31 = 218.
                int bonus = GameScreen.battleScene.getMaxAttack() / (2 + 2 * (comboCount - 3));
                GameScreen.battleScene.setMaxAttack(GameScreen.battleScene.getMaxAttack() + bonus);
            }
            // The combo animation cycles through states 13 to 16.
            int next = state + 1;
            if (next > 16) {
                next = 13;
            }
            setState(next, true);
            holdLastFrame = true;
            GameScreen.battleScene.endComboPrompt(index);
            return true;
        }
        return false;
    }

    /**
     * A prompt starts only from the third hit on, and only when no actor owns the prompt.
     */
    private void showComboPrompt() {
        if ((GameScreen.battleScene.popupOwner == -1) && (comboCount >= 3)) {
            GameScreen.battleScene.startComboPrompt(this, 4, 1500, index);
        }
    }

    /**
     * Ends an attack: the combo clears, the return trip starts, and depth is restored.
     */
    private void finishAttack() {
        comboCount = 0;
        GameScreen.battleScene.endComboPrompt(index);
        setState(3, true);
        depth = savedDepth;
        // Clearing the target's attacker link stops its checkHit from matching this attacker
        // again.
        GameScreen.battleScene.actors[links[0]].links[1] = -1;
        // A target in state 5 has dodged and takes no damage.
        if (GameScreen.battleScene.actors[links[0]].state != 5) {
            GameScreen.battleScene.actors[links[0]].applyDamage(this);
        }
    }

    /**
     * Approach and return in five ticks each, driven by subState. The path stops short of the
     * target by 10 pixels plus the two facing box edges, and ends one pixel greater in y.
     */
    private void moveToTarget() {
        Actor target = GameScreen.battleScene.actors[links[0]];

        switch (subState) {
            case 0:
                // Gaps are positive when this actor is to the right or below. The side adjustment
                // uses the edges that will face each other, and confusion reverses the side for
                // each team.
                gapX = posX - target.posX >> 8;
                gapY = posY - target.posY >> 8;
                if (GameScreen.battleScene.isConfusedAttack() && team == 1) {
                    gapX -= 10 + Math.abs(bounds[0]) + Math.abs(target.bounds[2]);
                } else if ((GameScreen.battleScene.isConfusedAttack() && team == 0)
                        || (gapX <= 0)) {
                    gapX += 10 + Math.abs(bounds[2]) + Math.abs(target.bounds[0]);
                } else {
                    gapX -= 10 + Math.abs(bounds[0]) + Math.abs(target.bounds[2]);
                }
                // The gap splits into four steps and a remainder. With a gap of 70 the step is 17
                // and the remainder 2, so four moves of 17 plus 2 cover 70.
                stepX = gapX / 4;
                stepY = gapY / 4;
                gapX -= stepX << 2;
                gapY -= stepY << 2;
                stepCounter = 0;
                subState = 1;
                break;
            case 1:
                // Ticks one to four take steps, and the fifth adds the remainder and marks
                // arrival.
                if (stepCounter++ < 4) {
                    posX -= stepX << 8;
                    posY -= stepY << 8;
                } else {
                    posX -= gapX << 8;
                    // Moving one pixel less in y keeps the attacker just off the target's line.
                    posY -= gapY - 1 << 8;
                    stepCounter = 0;
                    subState = 2;
                }
                break;
            case 2:
                // The return reverses the same amounts, including the one pixel, so the unit ends
                // exactly where it started.
                if (stepCounter++ < 4) {
                    posX += stepX << 8;
                    posY += stepY << 8;
                } else {
                    posX += gapX << 8;
                    posY += gapY - 1 << 8;
                    stepCounter = 0;
                    subState = 3;
                }
        }
    }

    /**
     * Looks for the battle actor named by links[1] and tests its attack box against this body. The
     * damage itself comes later from finishAttack.
     */
    private boolean checkHit() {
        Actor other;
        if (cooldown != 0) {
            return false;
        }
        for (int slot = 0; slot < GameScreen.battleScene.actors.length; slot++) {
            if (((other = GameScreen.battleScene.actors[slot]) != null) && (other.layer != -1)
                    && (other.flags[3])
                    && (other.spawnIndex != spawnIndex) && (links[1] == other.spawnIndex)) {
                short[] frames = other.sprite.frameBoxes;
                for (int k = 0; k < 4; k++) {
                    other.attackBounds[k] = 0;
                }
                // The attack box is rebuilt on the attacker from entries 4 to 7 of its current
                // frame, mirrored like the body box.
                if ((other.frame != -1) && (frames != null)) {
                    if (other.flags[0]) {
                        other.attackBounds[0] = -frames[(other.frame << 3) + 4 + 2];
                        other.attackBounds[2] = -frames[(other.frame << 3) + 4];
                    } else {
                        other.attackBounds[0] = frames[(other.frame << 3) + 4];
                        other.attackBounds[2] = frames[(other.frame << 3) + 4 + 2];
                    }
                    other.attackBounds[1] = frames[(other.frame << 3) + 4 + 1];
                    other.attackBounds[3] = frames[(other.frame << 3) + 4 + 3];
                }
                if (overlapsBox(other.posX, other.posY, other.attackBounds, 0)) {
                    int hero = actionFlags;
                    // A successful dodge puts the unit in state 5 and returns false, with no hit
                    // reaction.
                    if (GameScreen.battleScene.rollDodge(team == 0, spawnIndex)) {
                        setState(5, true);
                        holdLastFrame = true;
                        return false;
                    }
                    if ((other.state == 9) || (other.state == 13) || (other.state == 14) || (other.state == 15) || (other.state == 16)) {
                        GameScreen.itemScreen.playTrack(7);
                    }
                    // Spawns a type 97 actor at this unit, with a random value from 0 to 3 and
                    // half the top bound as the last argument.
                    GameScreen.battleScene.createActor(index, 19, 97, RandomUtil.randomBelow(4), false, 0, computeBounds(false)[1] >> 1);
                    // Blocks further checks for two movement ticks, so one swing registers once.
                    cooldown = 2;
                    if (team == 0) {
                        if (GameState.getCurrentHp(hero) <= 0) {
                            setState(7, true);
                            holdLastFrame = true;
                            phase = 0;
                        } else if (GameState.isLowHp(hero)) {
                            setState(6, true);
                        } else {
                            setState(4, true);
                        }
                    } else if (hp <= 0) {
                        setState(7, true);
                        holdLastFrame = true;
                        phase = 0;
                    } else {
                        setState(4, true);
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
