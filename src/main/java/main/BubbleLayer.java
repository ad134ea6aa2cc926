/*
 * Shows floating numbers above actors, plus an optional icon over one actor, from a pool of 15
 * slots. The add methods fill the slot at nextSlot. drawBubbles is called each frame; it draws
 * every active slot raised by its age and frees the slot after 10 draws.
 */
package main;

import unnamed.GraphicsUtil;

public final class BubbleLayer {
   // Columns per bubble: 0 x, 1 y, 2 age, 3 value, 4 kind, 5 active flag.
   int[][] bubbles = new int[15][6];
   /**
    * Wraps to 0 once it reaches 15 and advances only when a slot was actually filled.
    */
   int nextSlot = 0;
   private int iconIndex = -1;

   public BubbleLayer() {
      this.iconIndex = -1;
   }

   final void drawBubbles(Actor actor) {
      // Cuts a 27x21 frame at source x = iconIndex * 27 (index 2 reads x 54) and draws it 13 px
      // left of and 21 px above the actor's point.
      if(this.iconIndex >= 0) {
         int screenX = (actor.posX >> 8) - GameState2.cameraX;
         int screenY = (actor.posY >> 8) + actor.baseY * 3 - GameState2.cameraY;
         GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.npcIcon, screenX - 13, screenY - 21, 27, 21, this.iconIndex * 27, 0);
      }

      // Skips the scan in the state clearBubbles leaves: nextSlot 0 and slot 0 inactive.
      if(this.nextSlot != 0 || this.bubbles[0][5] == 1) {
         for(int slot = 0; slot < this.bubbles.length; ++slot) {
            if(this.bubbles[slot][5] == 1) {
               // Rise per half-age: ages 0-1 rise 0 px, 2-3 rise 8, up to 16 at ages 8-9; age
               // resets at 10, so step stays within 0..4.
               int[] offsets = new int[5];
               offsets[1] = 8;
               offsets[2] = 12;
               offsets[3] = 14;
               offsets[4] = 16;
               int step = this.bubbles[slot][2] / 2;
               // Kind 0 draws with hitNumImages[1], 1 with [2], 2 with [3], 3 with [4]; kind 4
               // draws missImage only when the value is -1.
               if(this.bubbles[slot][4] == 1) {
                  GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.hitNumImages[2], this.bubbles[slot][3], this.bubbles[slot][0], this.bubbles[slot][1] - 15 - offsets[step], 13, 15, 2);
               } else if(this.bubbles[slot][4] == 0) {
                  GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.hitNumImages[1], this.bubbles[slot][3], this.bubbles[slot][0], this.bubbles[slot][1] - 15 - offsets[step], 13, 15, 2);
               } else if(this.bubbles[slot][4] == 2) {
                  GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.hitNumImages[3], this.bubbles[slot][3], this.bubbles[slot][0], this.bubbles[slot][1] - 15 - offsets[step], 13, 15, 2);
               } else if(this.bubbles[slot][4] == 3) {
                  GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.hitNumImages[4], this.bubbles[slot][3], this.bubbles[slot][0], this.bubbles[slot][1] - 15 - offsets[step], 13, 15, 2);
               } else if(this.bubbles[slot][4] == 4 && this.bubbles[slot][3] == -1) {
                  GraphicsUtil.drawImageAnchored(GameState2.graphics, GameScreen.missImage, this.bubbles[slot][0], this.bubbles[slot][1] - offsets[step], 33);
               }

               ++this.bubbles[slot][2];
               if(this.bubbles[slot][2] >= 10) {
                  this.bubbles[slot][2] = 0;
                  this.bubbles[slot][5] = 0;
               }
            }
         }
      }

   }

   /**
    * If the slot at nextSlot is still active, nothing is added and nextSlot stays put, so the next
    * add retries that slot.
    */
   final void addDamageNumber(Actor actor, int damage, boolean critical) {
      if(this.nextSlot >= this.bubbles.length) {
         this.nextSlot = 0;
      }

      // Pixel x plus the midpoint of the box edges; posX 25600 (100 px) with edges -10 and 10
      // gives 100.
      int centerX = (actor.posX >> 8) + (actor.computeBounds(false)[0] + actor.computeBounds(false)[2]) / 2;
      int topY = (actor.posY >> 8) + actor.bounds[1];
      if(this.bubbles[this.nextSlot][5] == 0) {
         // drawBubbles uses the stored point unchanged, so for screen-relative actors the camera
         // offset is removed here.
         this.bubbles[this.nextSlot][0] = centerX - (actor.screenRelative?GameState2.cameraX:0);
         this.bubbles[this.nextSlot][1] = topY - (actor.screenRelative?GameState2.cameraY:0);
         this.bubbles[this.nextSlot][2] = 0;
         this.bubbles[this.nextSlot][3] = damage;
         this.bubbles[this.nextSlot][4] = critical?1:0;
         this.bubbles[this.nextSlot][5] = 1;
         ++this.nextSlot;
      }

   }

   final void addHealNumber(Actor actor, int amount) {
      if(this.nextSlot >= this.bubbles.length) {
         this.nextSlot = 0;
      }

      int centerX = (actor.posX >> 8) + (actor.computeBounds(false)[0] + actor.computeBounds(false)[2]) / 2;
      int topY = (actor.posY >> 8) + actor.bounds[1];
      if(this.bubbles[this.nextSlot][5] == 0) {
         this.bubbles[this.nextSlot][0] = centerX - (actor.screenRelative?GameState2.cameraX:0);
         this.bubbles[this.nextSlot][1] = topY - (actor.screenRelative?GameState2.cameraY:0);
         this.bubbles[this.nextSlot][2] = 0;
         this.bubbles[this.nextSlot][3] = amount;
         this.bubbles[this.nextSlot][4] = 2;
         this.bubbles[this.nextSlot][5] = 1;
         ++this.nextSlot;
      }

   }

   final void addMpNumber(Actor actor, int amount) {
      if(this.nextSlot >= this.bubbles.length) {
         this.nextSlot = 0;
      }

      int centerX = (actor.posX >> 8) + (actor.computeBounds(false)[0] + actor.computeBounds(false)[2]) / 2;
      int topY = (actor.posY >> 8) + actor.bounds[1];
      if(this.bubbles[this.nextSlot][5] == 0) {
         this.bubbles[this.nextSlot][0] = centerX - (actor.screenRelative?GameState2.cameraX:0);
         this.bubbles[this.nextSlot][1] = topY - (actor.screenRelative?GameState2.cameraY:0);
         this.bubbles[this.nextSlot][2] = 0;
         this.bubbles[this.nextSlot][3] = amount;
         this.bubbles[this.nextSlot][4] = 3;
         this.bubbles[this.nextSlot][5] = 1;
         ++this.nextSlot;
      }

   }

   /**
    * The icon index is left unchanged.
    */
   final void clearBubbles() {
      for(int slot = 0; slot < this.bubbles.length; ++slot) {
         this.bubbles[slot][5] = 0;
         this.nextSlot = 0;
      }

   }

   final void setIconIndex(int iconIndex) {
      this.iconIndex = iconIndex;
   }
}
