/*
 * Plays story scripts, which are integer tables loaded into GameState2.itemTable, one group of
 * rows at a time. The first row at itemCursor gives the group size in column 6. runScript starts
 * each row of the group once, polls rows that wait on the camera, keys, a timer or a battle, and
 * moves the cursor past the group once every row is finished. requestStory only records an id, and
 * runPendingStory loads it later. loadScripts joins the script files and a block of free actor
 * records into GameState2.spriteData, and spawned actors take the first free slot in that block.
 */
package main;

import unnamed.FontConfig;
import unnamed.TileMap;
import unnamed.ResourceLoader;
import unnamed.TextPager;

public final class ScriptRunner {
   /**
    * Story id recorded by requestStory; used only while hasPendingStory is true.
    */
   private int pendingStory = 0;
   private boolean hasPendingStory = false;
   /**
    * First and limit slot indices for spawned actors, recomputed by each loadScripts call and
    * shared by every instance.
    */
   private static int actorFirst = 3;
   private static int actorLimit = 12;
   /**
    * Always 0, because 0 divided by the record size is 0.
    */
   int loadedActorStart;
   /**
    * Number of whole records from the loaded script files, excluding the appended free actor
    * records.
    */
   int loadedActorEnd;

   static void loadStory(int storyId) {
      // When no table is returned, storyPlaying and key queueing keep their previous values.
      GameState2.itemTable = ResourceLoader.loadIntMatrix("/story_data/s" + storyId + ".bin");
      if(GameState2.itemTable != null) {
         // Key queueing stays off for the whole story, until stopScript turns it back on.
         GameState2.keyQueueEnabled = false;
         GameState2.itemCursor = 0;
         GameState2.storyPlaying = true;
      }
   }

   static void dismount() {
      GameState.mounted = false;
      if(false) {
         GameState.mounted = false;
         Actor player = GameState2.activeSprites[0];
         player.solid = true;
         player.setState(player.state - 9, true);
      }

   }

   /**
    * Loads before dismounting and clears the flag, so a requested story starts once, on the next
    * call after requestStory.
    */
   final void runPendingStory() {
      if(this.hasPendingStory) {
         loadStory(this.pendingStory);
         dismount();
         this.hasPendingStory = false;
      }

   }

   /**
    * Resets the cursor, table, pending request and playing flag together, so runScript does
    * nothing until a new story loads.
    */
   final void stopScript() {
      GameState2.itemTable = null;
      GameState2.itemCursor = 0;
      GameState2.storyPlaying = false;
      this.hasPendingStory = false;
      this.pendingStory = 0;
      GameState2.keyQueueEnabled = true;
      System.gc();
   }

   final void requestStory(int storyId) {
      this.hasPendingStory = true;
      this.pendingStory = storyId;
   }

   /**
    * runScript relies on storyPlaying being true only while itemTable is set: loadStory sets it
    * only for a loaded table, and stopScript clears both.
    */
   final void runScript() {
      if(GameState2.storyPlaying) {
         int allDone = 1;
         // The first row of a group gives the group size; with cursor 4 and count 3, rows 4, 5 and
         // 6 run together.
         int count = GameState2.itemTable[GameState2.itemCursor][6];

         // Column 7 of each record tracks progress: 0 not started, 1 waiting, 99 finished.
         for(int row = GameState2.itemCursor; row < GameState2.itemCursor + count; ++row) {
            // Rows are dispatched only while not started; a row set to 1 goes on to the polling
            // switch below, and a row set to 99 is done.
            if(GameState2.itemTable[row][7] == 0) {
               // Column 0 is the command code; columns 1 to 5 are its arguments.
               switch(GameState2.itemTable[row][0]) {
               case 1:
                  showText(GameStrings.prologueText[GameState2.itemTable[row][1]]);
                  // Column 2 is stored as the screen to return to after the text page.
                  GameState2.previousScreen = GameState2.itemTable[row][2];
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 2: {
                  int mapId = GameState2.itemTable[row][1];
                  int gateId = GameState2.itemTable[row][2];
                  openGate(mapId, gateId);
                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 3: {
                  int fileIndex = GameState2.itemTable[row][1];
                  String soundFile = GameScreen.itemScreen.soundFiles[fileIndex];
                  // A 0 in column 2 means the sound loops.
                  boolean looping = GameState2.itemTable[row][2] == 0;
                  int audioType = GameState2.itemTable[row][3];
                  GameScreen.bgmPlayer.play(soundFile, looping, audioType);
                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 4:
                  GameScreen.bgmPlayer.release();
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 5: {
                  int dialogId = GameState2.itemTable[row][1];
                  int base = GameState2.itemTable[row][2];
                  int tens = GameState2.itemTable[row][3];
                  // Columns 2 and 3 form the number as base + tens * 10: base 3 and tens 2 give
                  // 23.
                  GameScreen.startDialog(dialogId, base + tens * 10);
                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 6: {
                  int actorId = GameState2.itemTable[row][1];
                  int state = GameState2.itemTable[row][2];
                  // A 0 in column 3 keeps the actor on its last animation frame.
                  boolean holdLast = GameState2.itemTable[row][3] == 0;
                  int type = GameState2.itemTable[row][4];
                  if(GameState2.activeSprites[actorId] != null && GameState2.activeSprites[actorId].flags[3]) {
                     // A negative type changes only the state; otherwise the actor's type is
                     // replaced as well.
                     if(type < 0) {
                        GameState2.activeSprites[actorId].setState(state, true);
                     } else {
                        GameState2.activeSprites[actorId].setType(type, state);
                     }

                     if(holdLast) {
                        GameState2.activeSprites[actorId].holdLastFrame = true;
                     }

                     // Links the actor to this row, which stays at 1 because the polling switch
                     // has no case for this command.
                     GameState2.activeSprites[actorId].scriptIndex = row;
                  }

                  if(GameState2.itemTable[row][5] == 1) {
                     GameState2.activeSprites[GameState2.itemTable[row][1]].velX = 0;
                  }

                  GameState2.itemTable[row][7] = 1;
                  break;
               }
               case 7: {
                  int actorId = GameState2.itemTable[row][1];
                  int destX = GameState2.itemTable[row][2];
                  int speed = GameState2.itemTable[row][3];
                  int state = GameState2.itemTable[row][4];
                  if(GameState2.activeSprites[actorId] != null && GameState2.activeSprites[actorId].flags[3]) {
                     GameState2.storyPlaying = true;
                     GameState2.activeSprites[actorId].setState(state, true);
                     GameState2.activeSprites[actorId].targetX = destX;
                     // Speed is shifted into the 8-bit fixed-point velocity: speed 2 becomes 512.
                     GameState2.activeSprites[actorId].velX = speed << 8;
                     GameState2.activeSprites[actorId].scriptIndex = row;
                  }

                  GameState2.itemTable[row][7] = 1;
                  break;
               }
               case 8: {
                  int actorId = GameState2.itemTable[row][1];
                  int destY = GameState2.itemTable[row][2];
                  int speed = GameState2.itemTable[row][3];
                  int state = GameState2.itemTable[row][4];
                  if(GameState2.activeSprites[actorId] != null && GameState2.activeSprites[actorId].flags[3]) {
                     GameState2.storyPlaying = true;
                     GameState2.activeSprites[actorId].setState(state, true);
                     GameState2.activeSprites[actorId].targetY = destY;
                     // Same fixed-point shift as the horizontal move; speed 3 becomes 768.
                     GameState2.activeSprites[actorId].velY = speed << 8;
                     GameState2.activeSprites[actorId].scriptIndex = row;
                  }

                  GameState2.itemTable[row][7] = 1;
                  break;
               }
               case 9: {
                  int actorId = GameState2.itemTable[row][1];
                  boolean flipped = GameState2.itemTable[row][2] == 1;
                  if(GameState2.activeSprites[actorId] != null && GameState2.activeSprites[actorId].flags[3]) {
                     GameState2.activeSprites[actorId].setFlipped(flipped);
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 10: {
                  int actorId = GameState2.itemTable[row][1];
                  boolean active = GameState2.itemTable[row][2] == 1;
                  if(GameState2.activeSprites[actorId] != null) {
                     // flags[3] marks an actor slot as in use: commands that act on actors check
                     // it, and spawnActorAt skips slots where it is set.
                     GameState2.activeSprites[actorId].flags[3] = active;
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 11: {
                  int actorId = GameState2.itemTable[row][1];
                  if(GameState2.activeSprites[actorId] != null) {
                     GameState2.activeSprites[actorId].flags[2] = false;
                     GameState2.activeSprites[actorId].flags[3] = false;
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 12:
                  break;
               case 13: {
                  int cgId = GameState2.itemTable[row][1];
                  int stage = GameState2.itemTable[row][2];
                  // A cgId of 0 or less shows no image, and a negative stage leaves filmStage
                  // unchanged, so each argument can be used alone.
                  if(cgId > 0) {
                     cMIDlet.world.showCg(cgId);
                  }

                  if(stage >= 0) {
                     GameScreen.filmStage = stage;
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 14:
                  GameState2.screenState = GameState2.itemTable[row][1];
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 15: {
                  // A positive column 5 names a source actor, counted from 1: a value of 1 copies
                  // the position of actor 0. Otherwise columns 2 and 3 give pixel coordinates.
                  if(GameState2.itemTable[row][5] > 0) {
                     int actorId = GameState2.itemTable[row][1];
                     int sourceId = GameState2.itemTable[row][5] - 1;
                     if(GameState2.activeSprites[actorId] != null && GameState2.activeSprites[actorId].flags[3]) {
                        GameState2.activeSprites[actorId].posX = GameState2.activeSprites[sourceId].posX;
                        GameState2.activeSprites[actorId].posY = GameState2.activeSprites[sourceId].posY;
                     }
                  } else {
                     int actorId = GameState2.itemTable[row][1];
                     int x = GameState2.itemTable[row][2];
                     int y = GameState2.itemTable[row][3];
                     if(GameState2.activeSprites[actorId] != null && GameState2.activeSprites[actorId].flags[3]) {
                        GameState2.activeSprites[actorId].posX = x << 8;
                        GameState2.activeSprites[actorId].posY = y << 8;
                     }
                  }

                  // A positive column 4 also scrolls the camera to the moved actor.
                  if(GameState2.itemTable[row][4] > 0) {
                     Camera.scrollTo(true, GameState2.activeSprites[GameState2.itemTable[row][1]]);
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 16:
                  GameState2.endingPending = true;
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 17: {
                  Actor anchor = GameState2.activeSprites[GameState2.itemTable[row][1]];
                  // Spawns type 5 with the state from column 2, at the anchor's pixel x and 42 px
                  // above its y.
                  int spawnedId = this.spawnActor(5, GameState2.itemTable[row][2], false, anchor.posX >> 8, (anchor.posY >> 8) - 42);
                  GameState2.activeSprites[spawnedId].scriptIndex = row;
                  GameState2.itemTable[row][7] = 1;
                  break;
               }
               case 18: {
                  int stored = GameState2.itemTable[row][2];
                  // A column 2 of 0 or less uses the current map id as the progress key.
                  int progressKey = stored > 0?stored:GameState2.mapId;
                  GameState.setProgress(progressKey, GameState2.itemTable[row][1]);
                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 19:
               case 20:
               case 31:
               case 32:
               case 34:
               default:
                  // These codes only log, and column 7 is not changed.
                  System.out.println("Script: err");
                  break;
               case 21:
                  // A non-negative column 4 replaces the target in columns 1 and 2 with that
                  // actor's pixel position, written back into the table.
                  if(GameState2.itemTable[row][4] >= 0) {
                     GameState2.itemTable[row][1] = GameState2.activeSprites[GameState2.itemTable[row][4]].posX >> 8;
                     GameState2.itemTable[row][2] = GameState2.activeSprites[GameState2.itemTable[row][4]].posY >> 8;
                  }

                  // A 0 in column 3 is passed to setFocus as true.
                  Camera.setFocus(GameState2.itemTable[row][1], GameState2.itemTable[row][2], GameState2.itemTable[row][3] == 0);
                  GameState2.itemTable[row][7] = 1;
                  break;
               case 22:
                  Camera.clearFocus();
                  GameState2.itemTable[row][7] = 1;
                  break;
               case 23:
                  // Column 7 stays at 0 while selectSlot returns false, so the command is retried
                  // on each call until it succeeds.
                  if(Camera.selectSlot(GameState2.itemTable[row][1])) {
                     GameState2.itemTable[row][7] = 99;
                  }
                  break;
               case 24:
                  if(Camera.selectPlayerSlot()) {
                     GameState2.itemTable[row][7] = 99;
                  }
                  break;
               case 25:
                  GameScreen.itemScreen.showPage(GameState2.itemTable[row][1]);
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 26:
                  GameScreen.itemScreen.hidePage(GameState2.itemTable[row][1]);
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 28:
                  ItemScreen.shake(GameState2.itemTable[row][1], GameState2.itemTable[row][2]);
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 29:
                  // Message 22 is not shown while the game is paused, but the row still finishes.
                  if(GameState.paused && GameState2.itemTable[row][1] == 22) {
                     GameState2.itemTable[row][7] = 99;
                     break;
                  }

                  GameScreen.itemScreen.showMessage(GameStrings.messageTexts[GameState2.itemTable[row][1]]);
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 30: {
                  int keyKind = GameState2.itemTable[row][2];
                  int slot = GameState2.itemTable[row][1];
                  GameScreen.itemScreen.showKeyHint(keyKind, slot);
                  // Records the row that showed the hint; the row waits at 1 because the polling
                  // switch has no case for this command.
                  GameScreen.itemScreen.keyHintRow = row;
                  GameState2.itemTable[row][7] = 1;
                  break;
               }
               case 33: {
                  int keyIndex = GameState2.itemTable[row][1];
                  GameScreen.setLockFlags(keyMasks()[keyIndex]);
                  // Key number 0 has mask 0, so it finishes at once; other key numbers wait for
                  // their key in the polling switch.
                  if(GameState2.itemTable[row][1] == 0) {
                     GameState2.itemTable[row][7] = 99;
                  } else {
                     GameState2.itemTable[row][7] = 1;
                  }
                  break;
               }
               case 35:
                  GameState2.itemTable[row][7] = 1;
                  break;
               case 36:
                  // A -1 in column 3 lifts the camera limits; otherwise columns 1 and 2 set them.
                  if(GameState2.itemTable[row][3] == -1) {
                     Camera.setFullBounds();
                  } else {
                     Camera.setBounds(GameState2.itemTable[row][1], GameState2.itemTable[row][2]);
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               case 37:
                  GameState.hintId = GameState2.itemTable[row][1];
                  // A negative hint id is stored without showing a message.
                  if(GameState.hintId >= 0) {
                     GameScreen.itemScreen.showMessage(GameState.getHelpText(GameState.hintId));
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               case 38: {
                  int type = GameState2.itemTable[row][1];
                  int state = GameState2.itemTable[row][2];
                  int x = GameState2.itemTable[row][3];
                  int y = GameState2.itemTable[row][4];
                  int spawnedId = this.spawnActor(type, state, false, x, y);
                  GameState2.activeSprites[spawnedId].scriptIndex = row;
                  GameState2.itemTable[row][7] = 1;
                  break;
               }
               case 39:
                  GameState2.activeSprites[GameState2.itemTable[row][1]].solid = GameState2.itemTable[row][2] == 1;
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 40: {
                  // Exactly three enemy ids, from columns 1 to 3; the row then waits until the
                  // battle reaches phase 1.
                  int[] enemyIds = new int[3];
                  enemyIds[0] = GameState2.itemTable[row][1];
                  enemyIds[1] = GameState2.itemTable[row][2];
                  enemyIds[2] = GameState2.itemTable[row][3];
                  GameScreen.battleScene.setEnemies(enemyIds, true);
                  GameState2.itemTable[row][7] = 1;
                  break;
               }
               case 41:
                  // Columns 1 to 3 become the three party slots, in order.
                  for(int slot = 0; slot < 3; ++slot) {
                     GameState.party[slot] = GameState2.itemTable[row][slot + 1];
                  }

                  GameState2.itemTable[row][7] = 99;
                  break;
               case 42:
                  BattleScene.storyAfterBattle = GameState2.itemTable[row][1];
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 43:
                  GameState.addSkill(GameState2.itemTable[row][1], GameState2.itemTable[row][2]);
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 44:
                  GameState.addResource(GameState2.itemTable[row][1], GameState2.itemTable[row][2]);
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 45:
                  GameState.removeResource(GameState2.itemTable[row][1], GameState2.itemTable[row][2], -1);
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 46:
                  GameScreen.itemScreen.startFlash();
                  GameState2.itemTable[row][7] = 99;
                  break;
               case 47: {
                  ItemScreen screen = GameScreen.itemScreen;
                  int value = GameState2.itemTable[row][1];
                  screen.lightningCount = value;
                  screen.lightningPending = true;
                  GameState2.itemTable[row][7] = 99;
                  break;
               }
               case 48:
                  RewardShop.selectItem(GameState2.itemTable[row][1]);
                  GameState2.itemTable[row][7] = 99;
               }
            }

            // This also runs in the call that started the row, so a camera move that has already
            // stopped can finish at once. allDone is cleared even when this switch sets 99, so the
            // group moves on one call later.
            if(GameState2.itemTable[row][7] < 99) {
               switch(GameState2.itemTable[row][0]) {
               case 21:
                  if(!GameState2.cameraMoved) {
                     GameState2.itemTable[row][7] = 99;
                  }
                  break;
               case 22:
                  if(!GameState2.cameraMoved) {
                     GameState2.itemTable[row][7] = 99;
                  }
                  break;
               case 33: {
                  int keyIndex = GameState2.itemTable[row][1];
                  int[] masks = keyMasks();
                  // Any other newly pressed key shows a message naming the key the script wants;
                  // the row keeps waiting.
                  if(GameState2.newKeys != 0 && (GameState2.newKeys & masks[keyIndex]) == 0) {
                     GameScreen.itemScreen.showMessage(new StringBuffer(String.valueOf(GameStrings.gameTerms[82])).append(GameStrings.getPhoneKeyNames()[keyIndex]).toString());
                  }

                  if((GameState2.newKeys & masks[keyIndex]) != 0) {
                     GameState2.itemTable[row][7] = 99;
                  }
                  break;
               }
               case 35: {
                  // Column 2 counts calls and column 1 is the limit. With a limit of 3, elapsed
                  // reads 0, 1, 2, 3, so the row finishes on the fourth call, the first being the
                  // one that started it.
                  int elapsed = GameState2.itemTable[row][2]++;
                  if(elapsed >= GameState2.itemTable[row][1]) {
                     GameState2.itemTable[row][7] = 99;
                  }
                  break;
               }
               case 40:
                  // Waits until a battle is running and its phase is 1.
                  if(GameState2.battleRunning && GameScreen.battleScene.getPhase() == 1) {
                     GameState2.itemTable[row][7] = 99;
                  }
               }

               allDone = 0;
            }
         }

         if(allDone != 0) {
            // Moves to the next group only when no row was below 99 during this call.
            GameState2.itemCursor += count;
            // Running past the last row ends the story and turns key queueing back on.
            if(GameState2.itemCursor >= GameState2.itemTable.length) {
               this.stopScript();
            }
         }
      }

   }

   // Key bit masks indexed by the script's key number; entry 0 matches no key.
   private static int[] keyMasks() {
      // Built anew on each call; the script uses key numbers 1 to 20 to index it directly.
      int[] masks = new int[21];
      masks[1] = 32768;
      masks[2] = 65536;
      masks[3] = 1028;
      masks[4] = 2304;
      masks[5] = 4112;
      masks[6] = 8256;
      masks[7] = 16416;
      masks[8] = 1;
      masks[9] = 2;
      masks[10] = 4;
      masks[11] = 8;
      masks[12] = 16;
      masks[13] = 32;
      masks[14] = 64;
      masks[15] = 128;
      masks[16] = 256;
      masks[17] = 512;
      masks[18] = 262144;
      masks[19] = 524288;
      masks[20] = 49184;
      return masks;
   }

   static void showText(String text) {
      // Splits the text to the width argument 240 / lineHeight - 1; a line height of 16 gives 14.
      TextPager.scrollLines = TextPager.splitByWidth(text, 240 / FontConfig.lineHeight - 1);
      GameState2.screenState = 16;
   }

   static void openGate(int mapId, int gateId) {
      // A map id of 0 or less is ignored and the screen state is left unchanged.
      if(mapId > 0) {
         GameState2.entryGateId = gateId;
         GameState2.mapId = mapId;
         GameState2.screenTimer = 0;
         // Sets the gate and map first, then resets the timer and switches screen state, so the
         // new screen reads the new target.
         GameState2.screenState = 2;
         System.out.println("Gate:" + GameState2.mapId);
      }

   }

   static void releaseMusic() {
      GameScreen.bgmPlayer.release();
   }

   static void loadMapFile(int mapId) {
      // Only the last four digits of the id select the file: 10203 loads p203.DAT.
      TileMap.loadMap("/m_date/p" + mapId % 10000 + ".DAT");
      GameState2.cameraX = 0;
      GameState2.cameraY = 0;
      // A new map starts with the camera at the origin and no camera limits.
      Camera.setFullBounds();
   }

   private int spawnActor(int type, int state, boolean flipped, int x, int y) {
      // Always searches from actorFirst; actors spawned through here are never flipped.
      return this.spawnActorAt(actorFirst, type, state, false, x, y);
   }

   private int spawnActorAt(int slot, int type, int state, boolean flipped, int x, int y) {
      // Tries slots in order from the given one and returns the first whose flags[3] is clear, or
      // -1 once the search reaches actorLimit.
      if(slot >= actorLimit) {
         System.out.println("out of creat ID=(" + slot + ")Actor! so All Actor useing.");
         return -1;
      } else if(GameState2.activeSprites[slot].flags[3]) {
         return this.spawnActorAt(slot + 1, type, state, flipped, x, y);
      } else {
         // Resets collision, depth and flags before placing the actor and setting its type, so a
         // reused slot keeps none of its previous state.
         GameState2.activeSprites[slot].solid = false;
         GameState2.activeSprites[slot].depth = 200;
         GameState2.activeSprites[slot].flags[0] = flipped;
         GameState2.activeSprites[slot].flags[1] = false;
         GameState2.activeSprites[slot].flags[2] = true;
         GameState2.activeSprites[slot].flags[3] = true;
         GameState2.activeSprites[slot].posX = x << 8;
         GameState2.activeSprites[slot].posY = y << 8;
         GameState2.activeSprites[slot].setType(type, state);
         System.out.println("creat ID=(" + slot + ")Actor!");
         return slot;
      }
   }

   final void loadScripts(int mapId) {
      // The common script file is chosen by GameState.pendingAction, and the map script by the map
      // id; a missing file counts as length 0.
      short[] commonScript = ResourceLoader.loadShortArray("/s_date/script" + GameState.pendingAction + ".bin");
      short[] mapScript = ResourceLoader.loadShortArray("/m_s_date/m_script" + mapId + ".bin");
      short[] battleScript = null;
      // The battle script is loaded only when no story is playing.
      if(!GameState2.storyPlaying) {
         battleScript = ResourceLoader.loadShortArray("/b_s_data/b_script" + mapId + ".bin");
      }

      // Actor slot records appended after the loaded scripts.
      short[] actorSlots = new short[]{(short)5, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)47, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110, (short)0, (short)0, (short)20, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)110};
      int commonLength = 0;
      int mapLength = 0;
      int battleLength = 0;
      int slotsLength = 0;
      if(commonScript != null) {
         commonLength = commonScript.length;
      }

      if(mapScript != null) {
         mapLength = mapScript.length;
      }

      if(battleScript != null) {
         battleLength = battleScript.length;
      }

      this.loadedActorStart = 0 / GameState2.spriteRecordSize;
      this.loadedActorEnd = (commonLength + 0 + mapLength + battleLength) / GameState2.spriteRecordSize;
      slotsLength = actorSlots.length;
      // Spawn slots are the appended records. With script lengths 40, 60 and 0 and a record size
      // of 10, actorFirst is 10 and actorLimit is 10 plus the block length divided by 10.
      actorFirst = (commonLength + 0 + mapLength + battleLength) / GameState2.spriteRecordSize;
      actorLimit = (commonLength + 0 + mapLength + battleLength + slotsLength) / GameState2.spriteRecordSize;
      // Layout in spriteData: common, then map, then battle script, then the actor records, each
      // copied right after the previous one.
      GameState2.spriteData = new short[commonLength + 0 + mapLength + battleLength + slotsLength];
      if(commonLength > 0) {
         System.arraycopy(commonScript, 0, GameState2.spriteData, 0, commonLength);
      }

      if(mapLength > 0) {
         System.arraycopy(mapScript, 0, GameState2.spriteData, commonLength + 0, mapLength);
      }

      if(battleLength > 0) {
         System.arraycopy(battleScript, 0, GameState2.spriteData, commonLength + 0 + mapLength, battleLength);
      }

      if(slotsLength > 0) {
         System.arraycopy(actorSlots, 0, GameState2.spriteData, commonLength + 0 + mapLength + battleLength, slotsLength);
      }

      // Camera arrays are sized to the new data length before non-permanent entries are released.
      Camera.initArrays(GameState2.spriteData.length);
      Camera.releaseNonPermanent();
   }
}
