/*
 * Runs one turn-based battle between up to three heroes and up to three enemies as a frame-driven
 * state machine: update advances phase and, inside phase 3, menuState, while render draws whatever
 * the current phase and menu need. A battle starts through chooseRandomEnemies or setEnemies,
 * which fill enemyIds and call initBattle; loading then builds a 25-slot actor table of heroes,
 * enemies, buff and debuff overlays, a popup and effect actors. Each round lets every able hero
 * choose a plain action, a skill, an item or a purchase, then runs enemy turns picked by random
 * rolls. When a skill or item lands, applyEffect turns it into damage, healing, revival or
 * turn-limited stat changes kept in per-slot modifier tables. actionCount counts animations still
 * in flight, and most steps wait for it to return to zero; when every hero or every enemy is down
 * the scene moves to the reward pages or the game-over curtain, and resetBattle releases the
 * battle's images.
 */
package main;

import unnamed.FontConfig;
import unnamed.GraphicsUtil;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.TextPager;

public final class BattleScene {
   private GameScreen gameCanvas;
   /**
    * Story id passed to scriptRunner.requestStory once resetBattle tears the battle down; only
    * values above 0 trigger it, and it is set back to -1 afterwards, so -1 means none pending.
    */
   static int storyAfterBattle;
   /**
    * Screen positions as x,y pairs per hero slot, read at index slot<<1 and (slot<<1)+1: slot 1
    * stands at 190,200. The same pairs also place the target cursor in drawActorPanel and
    * drawAllyPanel.
    */
   private static final int[] heroOffsets = new int[]{200, 160, 190, 200, 210, 240};
   /**
    * Enemy positions in the same x,y pair format; enemies stand on the left at x 30 to 50 while
    * heroes stand at x 190 to 210.
    */
   private static final int[] enemyOffsets = new int[]{40, 160, 50, 200, 30, 240};
   /**
    * 25 actors built during loading: 0-2 hero slots, 3-5 enemy slots, 6-11 buff overlays for slots
    * 0-5 (slot + 6), 12-17 debuff overlays (slot + 12), 18 the popup, and 19-24 effect actors
    * handed out by createActor and spawnActor. Null outside a battle.
    */
   Actor[] actors;
   /**
    * True for random encounters from chooseRandomEnemies and false for fixed ones from setEnemies;
    * checkRetreat and the item menu consult it.
    */
   private boolean canEscape;
   /**
    * Top-level stage: 0 loading, 1 first idle frame, 2 start of a round, 3 commands and turns, 5
    * rewards, 6 game over, 12 retreat, 10 teardown.
    */
   private int phase;
   /**
    * How the pending action resolves: 0 plain action, 1 skill, 2 item. Hero and enemy code both
    * switch on it.
    */
   private int effectMode;
   /**
    * Index 0-2 of the acting hero during the hero phase, or of the acting enemy during enemy
    * turns, whose actor then sits at currentActor + 3.
    */
   private int currentActor;
   /**
    * Chosen target; 0-2 while picking, but skill and enemy code add 3 in place when the target
    * lies in the enemy block, so it can also hold 3-5.
    */
   private int targetIndex;
   private int menuIndex;
   /**
    * Loading percentage, stepped by 5 per update; each loading stage runs when it hits an exact
    * value.
    */
   private int loadProgress;
   /**
    * Skill or item id of the pending action, read by applyEffect and copied into the effect actors
    * created for it.
    */
   private int selectedItem;
   private int skillLevel;
   private int actionCount;
   /**
    * Power of the pending skill from GameState.calcPower; applyEffect deals hit damage only when
    * it is above 0, and poison and drain amounts are derived from it.
    */
   private int maxAttack;
   /**
    * Experience earned this battle, split evenly across partySize when rewards are granted.
    */
   private int battleExp;
   private int gold;
   /**
    * Number of entries in rewards; stays 0 while rewards is null.
    */
   private int rewardCount;
   /**
    * Drop list, each entry itemId * 100 + count with the count capped at 99: three copies of item
    * 12 are stored as 1203.
    */
   private int[] rewards;
   /**
    * Indexed by hero id: first the six stat gains from the last experience award, later reused for
    * learned skill ids with -1 marking an empty entry.
    */
   private int[][] statSnapshots;
   private int[] levelGains;
   /**
    * Whether the caster of the current skill is a hero; applyEffect picks actors[currentActor] or
    * actors[currentActor + 3] from it.
    */
   private boolean heroCasting;
   /**
    * Result of the last confusion roll of either side; isConfusedAttack exposes it.
    */
   private boolean isConfused;
   /**
    * Count of filled hero slots, fixed by initBattle.
    */
   private int partySize;
   /**
    * Heroes that have acted or were dead at the start of this round; reaching partySize ends the
    * hero phase.
    */
   private int heroesDone;
   /**
    * Heroes currently down, raised and lowered through the increment and decrement methods; a
    * revive skill subtracts one.
    */
   private int fallenHeroes;
   /**
    * Encoded hero slots, partyId * 10000 + 260, 270 or 280, or -1 when empty; getSlotLayer and
    * getSlotHeroId decode them.
    */
   private int[] heroSlots;
   /**
    * Per hero slot: whether the hero may still be picked this round and whether it already acted;
    * isUnselectable rejects a slot on either.
    */
   private boolean[] canAct;
   private boolean[] acted;
   /**
    * Per hero slot, the active debuff type and buff type with their remaining turns; a slot holds
    * one type of each at a time, and a new one replaces the type and turn count.
    */
   private byte[] heroDebuffType;
   private byte[] heroBuffType;
   private int[] heroDebuffTurns;
   private int[] heroBuffTurns;
   /**
    * Per hero slot, eleven modifiers: 0 poison damage, 1 HP regen amount, 2 MP regen amount, then
    * up/down pairs 3/4 defense, 5/6 crit rate, 7/8 block rate and 9/10 the calcLuck amount.
    * Indices 1, 2, 3, 5, 7 and 9 belong to buffs and 0, 4, 6, 8 and 10 to debuffs, matching what
    * the clear methods reset.
    */
   private int[][] heroBuffs;
   /**
    * Number of enemies in this battle, 1 to 3.
    */
   private int enemyTotal;
   /**
    * Enemies that have used their turn this round; the round ends when it reaches enemyTotal.
    */
   private int enemyAttackCount;
   /**
    * Enemies down, compared with enemyTotal by checkBattleEnd; a revive skill on an enemy lowers
    * it.
    */
   private int defeatedEnemies;
   /**
    * Order in which enemy turns visit enemy indices; setupEnemyOrder sets it to 1, 2, 0.
    */
   private int[] enemyOrder;
   /**
    * Enemy unit ids per enemy index, -1 where the slot is empty.
    */
   private int[] enemyIds;
   private boolean[] enemyCanAct;
   private boolean[] enemyActed;
   private byte[] enemyDebuffType;
   private byte[] enemyBuffType;
   private int[] enemyDebuffTurns;
   private int[] enemyBuffTurns;
   /**
    * Enemy modifiers in the same eleven-entry layout as heroBuffs, indexed by actor slot - 3.
    */
   private int[][] enemyBuffs;
   /**
    * Step of the reward pages: 0 experience summary, 1 per-hero level-up, 2 learned skills, 3
    * items and gold, 4 done.
    */
   private int rewardPhase = 0;
   /**
    * Hero id whose level-up page is shown during reward step 1.
    */
   private int rewardIndex = 0;
   /**
    * Height in pixels of each black curtain bar on the game-over screen, growing by 4 per update
    * until 160, where the two bars meet.
    */
   private int gameOverCurtain = 0;
   /**
    * Offset of the sliding game-over texts, grown by 10 until it reaches 230.
    */
   private int gameOverSlide = 0;
   /**
    * State of the popup shown by actor 18: whether it is up, its mode and timer, and the owner id
    * that may close it.
    */
   boolean comboPromptShown = false;
   int popupMode = 2;
   int popupTimer = 0;
   int popupOwner = -1;
   /**
    * Scratch arrays for sortActorsByOrder: depth keys and the actor index each key belongs to, -1
    * where that actor is not drawn.
    */
   private int[] sortKeys;
   private int[] sortOrder;
   /**
    * Background offset for screen shake; updateShake moves it and drawBackground applies it.
    */
   private int shakeOffsetX = 0;
   private int shakeOffsetY = 0;
   /**
    * Frames of vertical and horizontal shake still to run; their parity picks the direction of
    * each step.
    */
   private int shakeFramesY = 0;
   private int shakeFramesX = 0;
   private int shakeAmplitude = 0;
   /**
    * Shop sub-step inside menu state 20: 0 browsing, 1 quantity picker, 2 confirmation.
    */
   private int subMenuState = 0;
   /**
    * Step inside phase 3: 4 wait for the hero's action, 7 skill list, 8 item grid, 9
    * start-of-action tick, 11 carry out the action, 13 choose hero, 14 enemy target, 15 command
    * wheel, 16-18 enemy turns, 19 hero target, 20 shop, 21 intro sweep.
    */
   private int menuState;
   /**
    * Animation frame 0-2 of the highlighted command sprite.
    */
   private int commandFrame;
   /**
    * Enemy turn step: 0 choose the next enemy and its action, 1 wait for that enemy, 2 wait for
    * every hero to settle.
    */
   private int enemyAttackState;

   /**
    * Allocates the per-slot tables for three heroes and three enemies; actors and the sort arrays
    * are made only during loading, so they stay null until phase 0 reaches 20.
    */
   public BattleScene(GameScreen gameCanvas) {
      this.gameCanvas = gameCanvas;
      this.heroSlots = new int[3];
      this.canAct = new boolean[3];
      this.acted = new boolean[3];
      this.heroDebuffType = new byte[3];
      this.heroBuffType = new byte[3];
      this.heroDebuffTurns = new int[3];
      this.heroBuffTurns = new int[3];
      this.heroBuffs = new int[3][11];
      this.enemyOrder = new int[3];
      this.enemyIds = new int[3];
      this.enemyCanAct = new boolean[3];
      this.enemyActed = new boolean[3];
      this.enemyDebuffType = new byte[3];
      this.enemyBuffType = new byte[3];
      this.enemyDebuffTurns = new int[3];
      this.enemyBuffTurns = new int[3];
      this.levelGains = new int[3];
      this.statSnapshots = new int[3][6];
      this.enemyBuffs = new int[3][11];
      storyAfterBattle = -1;
   }

   /**
    * Writes one modifier entry; hero slots are 0-2, enemy slots are passed as actor slots 3-5 and
    * shifted down, so slot 4 writes enemyBuffs[1].
    */
   private void setSlotStat(boolean hero, int slot, int stat, int value) {
      if (hero) {
         this.heroBuffs[slot][stat] = value;
      } else {
         this.enemyBuffs[slot - 3][stat] = value;
      }
   }

   private int getSlotStat(boolean hero, int slot, int stat) {
      return hero ? this.heroBuffs[slot][stat] : this.enemyBuffs[slot - 3][stat];
   }

   /**
    * Shows hero slot's debuff overlay, actor slot + 12, in the given state and records type and
    * turns. Does nothing when turns is 0 or less.
    */
   private void setHeroDebuff(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 12].flags[3] = true;
         this.actors[slot + 12].setState(type, true);
         this.heroDebuffTurns[slot] = turns;
         this.heroDebuffType[slot] = (byte)type;
      }
   }

   /**
    * Buff counterpart at overlay slot + 6. Regen skills pass turns - 1, so a one-turn regen heals
    * once right away and leaves no buff running.
    */
   private void setHeroBuff(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 6].flags[3] = true;
         this.actors[slot + 6].setState(type, true);
         this.heroBuffTurns[slot] = turns;
         this.heroBuffType[slot] = (byte)type;
      }
   }

   /**
    * Takes the enemy's actor slot 3-5; the overlay index is computed from that before slot is
    * shifted to the 0-2 table index.
    */
   private void setEnemyDebuff(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 12].flags[3] = true;
         this.actors[slot + 12].setState(type, true);
         slot -= 3;
         this.enemyDebuffTurns[slot] = turns;
         this.enemyDebuffType[slot] = (byte)type;
      }
   }

   private void setEnemyBuff(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 6].flags[3] = true;
         this.actors[slot + 6].setState(type, true);
         slot -= 3;
         this.enemyBuffTurns[slot] = turns;
         this.enemyBuffType[slot] = (byte)type;
      }
   }

   /**
    * Ends the hero slot's buff: clears type and turns, zeroes only the buff entries 1, 2, 3, 5, 7
    * and 9 so debuff values survive, and hides the overlay.
    */
   final void clearHeroBuffs(int slot) {
      this.heroBuffType[slot] = 0;
      this.heroBuffTurns[slot] = 0;
      int[] stats = new int[]{1, 2, 3, 5, 7, 9};

      for(int i = 0; i < stats.length; ++i) {
         this.heroBuffs[slot][stats[i]] = 0;
      }

      this.actors[slot + 6].flags[3] = false;
   }

   /**
    * Ends the hero slot's debuff, zeroing only entries 0, 4, 6, 8 and 10 and hiding the overlay at
    * slot + 12.
    */
   final void clearHeroDebuffs(int slot) {
      this.heroDebuffType[slot] = 0;
      this.heroDebuffTurns[slot] = 0;
      int[] stats = new int[]{0, 4, 6, 8, 10};

      for(int i = 0; i < stats.length; ++i) {
         this.heroBuffs[slot][stats[i]] = 0;
      }

      this.actors[slot + 12].flags[3] = false;
   }

   /**
    * Enemy version taking actor slot 3-5; the overlay flag is cleared before slot is shifted to
    * the table index.
    */
   final void clearEnemyBuffs(int slot) {
      this.actors[slot + 6].flags[3] = false;
      slot -= 3;
      this.enemyBuffType[slot] = 0;
      this.enemyBuffTurns[slot] = 0;
      int[] stats = new int[]{1, 2, 3, 5, 7, 9};

      for(int i = 0; i < stats.length; ++i) {
         this.enemyBuffs[slot][stats[i]] = 0;
      }

   }

   final void clearEnemyDebuffs(int slot) {
      this.actors[slot + 12].flags[3] = false;
      slot -= 3;
      this.enemyDebuffType[slot] = 0;
      this.enemyDebuffTurns[slot] = 0;
      int[] stats = new int[]{0, 4, 6, 8, 10};

      for(int i = 0; i < stats.length; ++i) {
         this.enemyBuffs[slot][stats[i]] = 0;
      }

   }

   /**
    * Applies the pending skill or item to the actor in targetSlot: hit damage first when maxAttack
    * is positive, then one secondary effect picked by GameState.getSkillEffect. Hero and enemy
    * casters have mirrored tables, so a kind that debuffs enemies when a hero casts it debuffs
    * heroes when an enemy casts it. Targets in state 5 are skipped entirely; a target with no HP
    * left gets nothing beyond the damage, except that a hero target still receives kind 8.
    */
   final void applyEffect(int targetSlot) {
      Actor caster = this.actors[this.heroCasting ? this.currentActor : this.currentActor + 3];
      Actor target = this.actors[targetSlot];
      if (target.state == 5) {
         return;
      }

      if (this.maxAttack > 0) {
         target.applyDamage(caster);
      }

      // skill and level are whatever the caster's menu or the enemy AI left behind, so this must
      // run before the next action overwrites selectedItem and skillLevel.
      int skill = this.selectedItem;
      int level = this.skillLevel;
      int turns = GameState.getSkillEffectTurns(skill);
      int kind = GameState.getSkillEffect(skill);
      // Hero casters pass side 0 to calcEffectChance and enemy casters side 1.
      switch(caster.team) {
      case 0:
         switch(target.team) {
         case 0:
            if (GameState.getCurrentHp(target.actionFlags) <= 0 && kind != 8) {
               return;
            }
            break;
         case 1:
            if (target.hp <= 0) {
               return;
            }
         }

         switch(kind) {
         // Poison: the per-turn damage is derived from maxAttack and stored in entry 0, where the
         // debuff ticks read it. It needs both a positive amount and a passed chance roll.
         case 1: {
            int amount;
            if ((amount = GameState.calcPoisonDamage(GameScreen.battleScene.maxAttack, skill, false)) > 0 && RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 0, this.skillLevel))) {
               this.setEnemyDebuff(targetSlot, turns, 1);
               this.setSlotStat(false, targetSlot, 0, amount);
               return;
            }
            break;
         }
         // Kinds 2 and 3 only set a debuff type; the effect lives where the type is read: type 2
         // keeps the affected unit from acting, type 3 drives the confusion rolls.
         case 2:
            if (RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 0, this.skillLevel))) {
               this.setEnemyDebuff(targetSlot, turns, 2);
               return;
            }
            break;
         case 3:
            if (RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 0, this.skillLevel))) {
               this.setEnemyDebuff(targetSlot, turns, 3);
               return;
            }
            break;
         // Drain heals a hero caster through GameState, while an enemy caster's drain raises its
         // hp field directly.
         case 4: {
            int amount;
            if ((amount = GameState.calcLifeDrain(GameScreen.battleScene.maxAttack, skill)) > 0 && RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 0, this.skillLevel))) {
               GameState.healHp(caster.actionFlags, amount);
               caster.effects.addHealNumber(caster, amount);
               return;
            }
            break;
         }
         // Regen on a hero heals now and stores the amount in entry 1 for tickHeroBuffs to heal
         // again on later actions: with 3 turns, one heal now and two buffed turns.
         case 5: {
            int amount;
            if ((amount = GameState.calcHpRecovery(GameState.getMaxHp(target.actionFlags), level, skill)) > 0) {
               GameState.healHp(target.actionFlags, amount);
               target.effects.addHealNumber(target, amount);
               this.setHeroBuff(targetSlot, turns - 1, 5);
               this.setSlotStat(true, targetSlot, 1, amount);
               return;
            }
            break;
         }
         // MP regen only stores the amount; no MP returns until tickHeroBuffs runs.
         case 6: {
            int amount;
            if ((amount = GameState.calcMpRecovery(GameState.getMaxMp(target.actionFlags), level, skill)) > 0) {
               this.setHeroBuff(targetSlot, turns - 1, 6);
               this.setSlotStat(true, targetSlot, 2, amount);
               return;
            }
            break;
         }
         // Cure strips every debuff first, so it works even when the heal amount below is 0.
         case 7: {
            this.clearHeroDebuffs(targetSlot);
            int amount;
            if ((amount = GameState.calcHpRecovery(GameState.getMaxHp(target.actionFlags), level, skill)) > 0) {
               GameState.healHp(target.actionFlags, amount);
               target.effects.addHealNumber(target, amount);
               return;
            }
            break;
         }
         // Revive heals even a downed hero, and a target in state 7 goes back to state 1 and
         // leaves fallenHeroes.
         case 8: {
            int amount;
            if ((amount = GameState.calcHpRecovery(GameState.getMaxHp(target.actionFlags), level, skill)) > 0) {
               GameState.healHp(target.actionFlags, amount);
               target.effects.addHealNumber(target, amount);
            }

            if (target.state == 7) {
               target.setState(1, true);
               this.decrementFallenHeroes();
               return;
            }
            break;
         }
         // Stat kinds: entries 3, 5, 7 and 9 raise a hero's defense, crit, block and calcLuck
         // amount, while 4, 6, 8 and 10 lower an enemy's. An amount of 0 still sets the buff
         // because the test is >= 0.
         case 9: {
            int amount;
            if ((amount = GameState.calcDefenseChange(GameState.getDefense(target.actionFlags), level, skill)) >= 0) {
               this.setHeroBuff(targetSlot, turns, 9);
               this.setSlotStat(true, targetSlot, 3, amount);
               return;
            }
            break;
         }
         case 10: {
            int amount;
            if ((amount = GameState.calcDefenseChange(GameState.calcEnemyDefense(target.actionFlags, target.boss), level, skill)) >= 0) {
               this.setEnemyDebuff(targetSlot, turns, 10);
               this.setSlotStat(false, targetSlot, 4, amount);
               return;
            }
            break;
         }
         case 11: {
            int amount;
            if ((amount = GameState.calcCritRateChange(GameState.getCritRate(target.actionFlags), level, skill)) >= 0) {
               this.setHeroBuff(targetSlot, turns, 11);
               this.setSlotStat(true, targetSlot, 5, amount);
               return;
            }
            break;
         }
         // Enemies keep no crit or block rate, so their bases here are 0 and 1, the same constants
         // getCritChance and rollDodge use for enemies.
         case 12: {
            int amount;
            if ((amount = GameState.calcCritRateChange(0, level, skill)) >= 0) {
               this.setEnemyDebuff(targetSlot, turns, 12);
               this.setSlotStat(false, targetSlot, 6, amount);
               return;
            }
            break;
         }
         case 13: {
            int amount;
            if ((amount = GameState.calcBlockRateChange(GameState.getBlockRate(target.actionFlags), level, skill)) >= 0) {
               this.setHeroBuff(targetSlot, turns, 13);
               this.setSlotStat(true, targetSlot, 7, amount);
               return;
            }
            break;
         }
         case 14: {
            int amount;
            if ((amount = GameState.calcBlockRateChange(1, level, skill)) >= 0) {
               this.setEnemyDebuff(targetSlot, turns, 14);
               this.setSlotStat(false, targetSlot, 8, amount);
               return;
            }
            break;
         }
         case 15: {
            int amount;
            if ((amount = GameState.calcLuck(0, level, skill)) >= 0) {
               this.setHeroBuff(targetSlot, turns, 15);
               this.setSlotStat(true, targetSlot, 9, amount);
               return;
            }
            break;
         }
         case 16: {
            int amount;
            if ((amount = GameState.calcLuck(0, level, skill)) >= 0) {
               this.setEnemyDebuff(targetSlot, turns, 16);
               this.setSlotStat(false, targetSlot, 10, amount);
            }
         }
         }
         // Every hero-caster case ends here, whether or not an effect was applied.
         return;
      case 1:
         switch(target.team) {
         case 0:
            if (GameState.getCurrentHp(target.actionFlags) <= 0 && kind != 8) {
               return;
            }
            break;
         case 1:
            if (target.hp <= 0) {
               return;
            }
         }

         // Enemy casters: the same kinds, with buffs landing on enemy slots and debuffs on hero
         // slots.
         switch(GameState.getSkillEffect(skill)) {
         case 1: {
            int amount;
            if ((amount = GameState.calcPoisonDamage(GameScreen.battleScene.maxAttack, skill, false)) > 0 && RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 1, this.skillLevel))) {
               this.setHeroDebuff(targetSlot, turns, 1);
               this.setSlotStat(true, targetSlot, 0, amount);
               return;
            }
            break;
         }
         case 2:
            if (RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 1, this.skillLevel))) {
               this.setHeroDebuff(targetSlot, turns, 2);
               return;
            }
            break;
         case 3:
            if (RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 1, this.skillLevel))) {
               this.setHeroDebuff(targetSlot, turns, 3);
               return;
            }
            break;
         case 4: {
            int amount;
            if ((amount = GameState.calcLifeDrain(GameScreen.battleScene.maxAttack, skill)) > 0 && RandomUtil.chance(GameState.calcEffectChance(this.selectedItem, 1, this.skillLevel))) {
               caster.hp += amount;
               caster.effects.addHealNumber(caster, amount);
               return;
            }
            break;
         }
         // Enemy regen records the buff before healing, with the same turns - 1 rule;
         // tickEnemyBuffs adds entry 1 to hp again at the end of each hero phase.
         case 5: {
            int amount;
            if ((amount = GameState.calcHpRecovery(GameState.calcHpByLevel(target.actionFlags, target.boss), level, skill)) > 0) {
               this.setEnemyBuff(targetSlot, turns - 1, 5);
               this.setSlotStat(false, targetSlot, 1, amount);
               target.hp += amount;
               target.effects.addHealNumber(target, amount);
               return;
            }
            break;
         }
         case 6: {
            int amount;
            if ((amount = GameState.calcMpRecovery(0, level, skill)) > 0) {
               this.setEnemyBuff(targetSlot, turns - 1, 6);
               this.setSlotStat(false, targetSlot, 2, amount);
               return;
            }
            break;
         }
         case 7: {
            this.clearEnemyDebuffs(targetSlot);
            int amount;
            if ((amount = GameState.calcHpRecovery(GameState.calcHpByLevel(target.actionFlags, target.boss), level, skill)) > 0) {
               target.hp += amount;
               target.effects.addHealNumber(target, amount);
               return;
            }
            break;
         }
         // Enemy revive restores hp before the state check; a state-7 enemy returns to state 1 and
         // defeatedEnemies drops by one.
         case 8: {
            int amount;
            if ((amount = GameState.calcHpRecovery(GameState.calcHpByLevel(target.actionFlags, target.boss), level, skill)) > 0) {
               target.hp += amount;
               target.effects.addHealNumber(target, amount);
            }

            if (target.state == 7) {
               target.setState(1, true);
               this.decrementDefeated();
               return;
            }
            break;
         }
         case 9: {
            int amount;
            if ((amount = GameState.calcDefenseChange(GameState.calcEnemyDefense(target.actionFlags, target.boss), level, skill)) >= 0) {
               this.setEnemyBuff(targetSlot, turns, 9);
               this.setSlotStat(false, targetSlot, 3, amount);
               return;
            }
            break;
         }
         case 10: {
            int amount;
            if ((amount = GameState.calcDefenseChange(GameState.getDefense(target.actionFlags), level, skill)) >= 0) {
               this.setHeroDebuff(targetSlot, turns, 10);
               this.setSlotStat(true, targetSlot, 4, amount);
               return;
            }
            break;
         }
         case 11: {
            int amount;
            if ((amount = GameState.calcCritRateChange(0, level, skill)) >= 0) {
               this.setEnemyBuff(targetSlot, turns, 11);
               this.setSlotStat(false, targetSlot, 5, amount);
               return;
            }
            break;
         }
         case 12: {
            int amount;
            if ((amount = GameState.calcCritRateChange(GameState.getCritRate(target.actionFlags), level, skill)) >= 0) {
               this.setHeroDebuff(targetSlot, turns, 12);
               this.setSlotStat(true, targetSlot, 6, amount);
               return;
            }
            break;
         }
         case 13: {
            int amount;
            if ((amount = GameState.calcBlockRateChange(1, level, skill)) >= 0) {
               this.setEnemyBuff(targetSlot, turns, 13);
               this.setSlotStat(false, targetSlot, 7, amount);
               return;
            }
            break;
         }
         case 14: {
            int amount;
            if ((amount = GameState.calcBlockRateChange(GameState.getBlockRate(target.actionFlags), level, skill)) >= 0) {
               this.setHeroDebuff(targetSlot, turns, 14);
               this.setSlotStat(true, targetSlot, 8, amount);
               return;
            }
            break;
         }
         case 15: {
            int amount;
            if ((amount = GameState.calcLuck(0, level, skill)) >= 0) {
               this.setEnemyBuff(targetSlot, turns, 15);
               this.setSlotStat(false, targetSlot, 9, amount);
               return;
            }
            break;
         }
         case 16: {
            int amount;
            if ((amount = GameState.calcLuck(0, level, skill)) >= 0) {
               this.setHeroDebuff(targetSlot, turns, 16);
               this.setSlotStat(true, targetSlot, 10, amount);
            }
         }
         }
      }

   }

   /**
    * Defense used in combat: base plus entry 3 minus entry 4. A hero with defense 20, a +5 buff
    * and a -3 debuff gets 22. The enemy base comes from calcEnemyDefense with its boss flag.
    */
   final int getEffectiveDefense(boolean hero, int slot) {
      if (hero) {
         return GameState.getDefense(this.actors[slot].actionFlags) + this.heroBuffs[slot][3] - this.heroBuffs[slot][4];
      } else {
         slot -= 3;
         return GameState.calcEnemyDefense(this.actors[slot + 3].actionFlags, this.actors[slot + 3].boss) + this.enemyBuffs[slot][3] - this.enemyBuffs[slot][4];
      }
   }

   /**
    * Crit chance by the same up-minus-down rule; enemies start from 0, so only buffs and debuffs
    * move it.
    */
   final int getCritChance(boolean hero, int slot) {
      if (hero) {
         return GameState.getCritRate(this.actors[slot].actionFlags) + this.heroBuffs[slot][5] - this.heroBuffs[slot][6];
      } else {
         slot -= 3;
         return 0 + this.enemyBuffs[slot][5] - this.enemyBuffs[slot][6];
      }
   }

   /**
    * Compares randomBelow(100) with the block chance; heroes start from their stored block rate,
    * enemies from 1. The test is <=, so a roll equal to the chance also counts.
    */
   final boolean rollDodge(boolean hero, int slot) {
      int chance;
      if (hero) {
         chance = GameState.getBlockRate(this.actors[slot].actionFlags) + this.heroBuffs[slot][7] - this.heroBuffs[slot][8];
      } else {
         slot -= 3;
         chance = 1 + this.enemyBuffs[slot][7] - this.enemyBuffs[slot][8];
      }

      return RandomUtil.randomBelow(100) <= chance;
   }

   final int getSelectedItem() {
      return this.selectedItem;
   }

   final int getSkillLevel() {
      return this.skillLevel;
   }

   /**
    * Returns the value so a caller can set and use it in one expression.
    */
   final int setMaxAttack(int maxAttack) {
      this.maxAttack = maxAttack;
      return maxAttack;
   }

   final int getMaxAttack() {
      return this.maxAttack;
   }

   final int getEffectMode() {
      return this.effectMode;
   }

   /**
    * These four counters are what checkBattleEnd compares with partySize and enemyTotal, so every
    * fall and revival has to go through them.
    */
   final void incrementFallenHeroes() {
      ++this.fallenHeroes;
   }

   final void decrementFallenHeroes() {
      --this.fallenHeroes;
   }

   final void incrementDefeated() {
      ++this.defeatedEnemies;
   }

   final void decrementDefeated() {
      --this.defeatedEnemies;
   }

   /**
    * Zero actions in flight is the gate for every step that waits on animations: isActorReady,
    * checkBattleEnd and killAllEnemies.
    */
   private boolean isActionIdle() {
      return this.actionCount == 0;
   }

   final int getActionCount() {
      return this.actionCount;
   }

   /**
    * Counterpart to the increments made for each action and effect actor started in this class.
    */
   final void decrementActionCount() {
      --this.actionCount;
   }

   /**
    * Starts a random encounter from the current map's list. The count is 1, plus 1 when more than
    * one party slot is filled, plus 1 when chance(50) passes, so a full party meets 2 or 3 enemies
    * and a lone hero 1 or 2. Ids are drawn independently, so repeats are possible. Nothing happens
    * when the map has no list.
    */
   final void chooseRandomEnemies() {
      int[] group;
      if ((group = GameState.getMapEnemies(GameState2.mapId)) != null) {
         this.enemyTotal = 1 + (countActiveSlots() > 1 ? 1 : 0) + (RandomUtil.chance(50) ? 1 : 0);
         GameState.fillInts(this.enemyIds, -1);

         for(int i = 0; i < this.enemyTotal; ++i) {
            this.enemyIds[i] = group[RandomUtil.randomBelow(group.length)];
         }

         this.initBattle(true);
      }
   }

   /**
    * Starts a fixed encounter; ids may hold at most three entries, and negative ones leave a gap
    * that does not count toward enemyTotal. With start false only the ids are stored.
    */
   final void setEnemies(int[] ids, boolean start) {
      this.enemyTotal = 0;
      GameState.fillInts(this.enemyIds, -1);

      for(int i = 0; i < ids.length; ++i) {
         this.enemyIds[i] = ids[i];
         if (this.enemyIds[i] >= 0) {
            ++this.enemyTotal;
         }
      }

      if (start) {
         this.initBattle(false);
      }

   }

   /**
    * Encodes each party member into a slot value; slot order is party[2], party[0], party[1], so
    * party member 2 stands in hero slot 0. For party[0] = 2 the value is 20260. Phase 0 then loads
    * the battle over the following updates.
    */
   final void initBattle(boolean canEscape) {
      GameScreen.itemScreen.playTrack(8);
      int first = GameState.party[0] == -1 ? -1 : GameState.party[0] * 10000 + 260;
      int second = GameState.party[1] == -1 ? -1 : GameState.party[1] * 10000 + 270;
      int third = GameState.party[2] == -1 ? -1 : GameState.party[2] * 10000 + 280;
      int[] slots = new int[]{third, first, second};
      this.partySize = 0;

      for(int i = 0; i < 3; ++i) {
         this.heroSlots[i] = slots[i];
         if (this.heroSlots[i] >= 0) {
            ++this.partySize;
         }
      }

      this.gameCanvas.nextLoadingTip();
      this.loadProgress = 0;
      this.phase = 0;
      this.canEscape = canEscape;
      GameState2.isBusy = false;
      GameState2.battleRunning = true;
   }

   static int countActiveSlots() {
      int count = 0;

      for(int i = 0; i < GameState.party.length; ++i) {
         if (GameState.party[i] >= 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Layer id from the encoding: 20260 % 10000 / 10 = 26.
    */
   private short getSlotLayer(int slot) {
      return (short)(this.heroSlots[slot] < 0 ? -1 : this.heroSlots[slot] % 10000 / 10);
   }

   /**
    * 20260 / 10000 = 2, the party member's id.
    */
   private short getSlotHeroId(int slot) {
      return (short)(this.heroSlots[slot] < 0 ? -1 : this.heroSlots[slot] / 10000);
   }

   /**
    * Empty slots get 4; filled ones 76 + 128 times the last digit, which is 0 for every value
    * initBattle builds, giving 76.
    */
   private short getSlotFlags(int slot) {
      return (short)(this.heroSlots[slot] < 0 ? 4 : 76 + 128 * (this.heroSlots[slot] % 10));
   }

   private static short getHeroX(int slot) {
      return (short)heroOffsets[slot << 1];
   }

   private static short getHeroY(int slot) {
      return (short)heroOffsets[(slot << 1) + 1];
   }

   private short getEnemyId(int slot) {
      return (short)(this.enemyIds[slot] < 0 ? -1 : this.enemyIds[slot]);
   }

   /**
    * Layer, level and flags come from entries 0, 1 and 2 of the unit template; an empty enemy slot
    * gives -1.
    */
   private short getEnemyLayer(int slot) {
      short enemy;
      if ((enemy = this.getEnemyId(slot)) < 0) {
         return -1;
      }
      return GameState.getUnitTemplate(enemy)[0];
   }

   private short getEnemyLevel(int slot) {
      short enemy;
      if ((enemy = this.getEnemyId(slot)) < 0) {
         return -1;
      }
      return GameState.getUnitTemplate(enemy)[1];
   }

   /**
    * 77 + 128 * template[2]: a template value of 1 gives 205.
    */
   private short getEnemyFlags(int slot) {
      short enemy;
      if ((enemy = this.getEnemyId(slot)) < 0) {
         return -1;
      }
      return (short)(77 + 128 * GameState.getUnitTemplate(enemy)[2]);
   }

   private static short getEnemyX(int slot) {
      return (short)enemyOffsets[slot << 1];
   }

   private static short getEnemyY(int slot) {
      return (short)enemyOffsets[(slot << 1) + 1];
   }

   final int getPhase() {
      return this.phase;
   }

   /**
    * Releases every image the battle loaded, the actor layers, background, cursor and portrait,
    * then reloads the normal actor images and leaves battle mode. System.gc runs only after every
    * reference has been cleared and before loadActorImages allocates again. A pending story is
    * requested before the music switches.
    */
   private void resetBattle() {
      for(int i = 0; i < this.actors.length; ++i) {
         if (this.actors[i] != null && this.actors[i].layer >= 0) {
            GameScreen.actorImages[this.actors[i].sprite.imageIndex] = null;
            GameState2.layers[this.actors[i].layer].image = null;
         }
      }

      this.actors = null;
      GameState2.sceneLayers[1].image = null;
      this.gameCanvas.cursorImage = null;
      this.gameCanvas.bgImage = null;
      GameState2.speakerPortrait.image = null;
      GameState2.speakerPortrait = null;
      GameScreen.itemScreen.animFrame = 0;
      System.gc();
      GameScreen.loadActorImages();
      GameState2.battleRunning = false;
      GameState2.isBusy = true;
      if (storyAfterBattle > 0) {
         GameScreen.scriptRunner.requestStory(storyAfterBattle);
         storyAfterBattle = -1;
      }

      GameScreen.itemScreen.playTrack(1);
   }

   /**
    * Phases 1-3 and 5 first draw the shaken background and the actors in depth order, then any
    * panel for the current menuState or rewardPhase on top.
    */
   final void render() {
      switch(this.phase) {
      case 0:
         GraphicsUtil.fillScreen(GameState2.graphics, 0);
         this.gameCanvas.drawLoadingTip();
         TextPager.drawShadowText(GameState2.graphics, (new StringBuffer(String.valueOf(GameStrings.gameTerms[50]))).append(this.loadProgress).append(GameStrings.punctuationMarks[2]).toString(), -1, 295, 16777215, 0, 20);
         // The bar maps 0-100 onto 240 pixels: at 45 percent it is 108 wide.
         int barWidth = 240 * this.loadProgress / 100;
         GraphicsUtil.drawLine(GameState2.graphics, 0, 319, 240, 319, 16711680);
         GraphicsUtil.drawLine(GameState2.graphics, 0, 319, barWidth, 319, 16777215);
         break;
      case 1:
      case 2:
         this.drawBackground();
         this.sortActorsByOrder();
         break;
      case 3:
         this.drawBackground();
         this.sortActorsByOrder();
         switch(this.menuState) {
         case 7: {
            GameScreen.itemScreen.drawSprite(0, 0, 112, false);
            GameScreen.itemScreen.drawSprite(0, 0, 106, false);
            GameScreen.itemScreen.drawSprite(0, 0, 107, false);
            GameScreen.itemScreen.drawSprite(0, 0, 113, false);
            // Skill list for the acting hero, with the description of the highlighted skill or a
            // default text when the hero has none.
            GameScreen.itemScreen.drawSkillList(this.actors[this.currentActor].actionFlags, 83, 86, 136, 82);
            String text = GameStrings.gameTerms[79];
            int heroId = this.actors[this.currentActor].actionFlags;
            short skillId = GameState.getSkillId(heroId, GameScreen.itemScreen.getSelectedIndex());
            short level = GameState.getSkillLevel(heroId, GameScreen.itemScreen.getSelectedIndex());
            if (GameState.getSkillCount(heroId) > 0) {
               text = GameState.describeSkill(heroId, GameScreen.itemScreen.getSelectedIndex());
            }

            GameScreen.itemScreen.drawInfoBox(text, 64, 179, 112, 43, 13428728);
            // MP readout: the highlighted skill's cost at its level left of the divider sprite,
            // the hero's current MP to its right.
            GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.moneyNumImage, 122, 233, 7, 7, 70, 0);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.calcSkillMpCost(level, skillId), 121, 233, 7, 7, 1);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getCurrentMp(heroId), 130, 233, 7, 7, 0);
            break;
         }
         case 8:
            GameScreen.itemScreen.drawSprite(0, 0, 108, false);
            GameScreen.itemScreen.drawSprite(0, 0, 106, false);
            GameScreen.itemScreen.drawSprite(0, 0, 107, false);
            GameScreen.itemScreen.drawSprite(0, 0, 109, false);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.points, 100, 233, 7, 7, 0);
            // Item grid of consumables with the player's points; a description appears only when
            // there is at least one entry.
            GameScreen.itemScreen.drawItemGrid(GameState2.graphics, 1, 61, 91, 4, 3, true);
            if (GameState.getConsumableEntries() > 0) {
               String text = GameState.describeResource(GameState.getInvId(1, GameScreen.itemScreen.getSelectedIndex()), 0, true, false);
               GameScreen.itemScreen.drawInfoBox(text, 64, 179, 112, 43, 13428728);
            }
            break;
         case 13:
            this.drawAllyPanel();
            break;
         case 14:
            this.drawActorPanel(false);
            break;
         case 15:
            this.drawSelectedPanel();
            GameScreen.itemScreen.drawSprite(120, 160, this.menuIndex, true);
            // Sprite 5 + menuIndex * 3 + commandFrame picks one of three frames per command:
            // command 2 at frame 1 is sprite 12.
            GameScreen.itemScreen.drawSprite(120, 160, 5 + this.menuIndex * 3 + this.commandFrame, true);
            break;
         case 19:
            this.drawActorPanel(true);
            break;
         case 20: {
            GameScreen.itemScreen.drawSprite(0, 0, 111, false);
            GameScreen.itemScreen.drawSprite(0, 0, 106, false);
            GameScreen.itemScreen.drawSprite(0, 0, 107, false);
            GameScreen.itemScreen.drawSprite(0, 0, 109, false);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.points, 100, 233, 7, 7, 0);
            GameScreen.itemScreen.drawShopList(GameState2.graphics, 61, 91, 4, 3, true);
            // Shop list; the quantity picker or the confirmation dialog is drawn over it according
            // to subMenuState.
            String text = GameState.describeResource(this.gameCanvas.listIds[GameScreen.itemScreen.getSelectedIndex()], 0, true, false);
            GameScreen.itemScreen.drawInfoBox(text, 64, 179, 112, 43, 13428728);
            if (this.subMenuState == 1) {
               GameScreen.itemScreen.runQuantityPicker(false, true, true);
            } else if (this.subMenuState == 2) {
               GameScreen.itemScreen.runConfirmDialog((new StringBuffer(String.valueOf(GameStrings.gameTerms[76]))).append(GameState.getResName(this.gameCanvas.listIds[GameScreen.itemScreen.getSelectedIndex()])).append("x").append(this.gameCanvas.buyCount).append("？").toString(), "确定", "取消", 0);
            }
         }
         }
         break;
      case 5:
         this.drawBackground();
         this.sortActorsByOrder();
         switch(this.rewardPhase) {
         case 0:
            this.drawRewardSummary(0, 0);
            break;
         case 1:
            this.drawNextRewardHeader(0, 0);
            break;
         case 2:
            this.drawStatLines(0, 0);
            break;
         case 3:
            this.drawItemRewards(0, 0);
         }
         break;
      case 6:
         // The full-screen tint is drawn only while the curtain is still at 0.
         if (this.gameOverCurtain == 0) {
            GraphicsUtil.fillRect(GameState2.graphics, 0, 0, 240, 320, 1627324416);
         }

         GameState2.graphics.clipRect(0, 0, 240, 320);
         GameState2.graphics.setColor(0);
         // Two black bars grow from top and bottom; at 160 each covers half of the 320-pixel
         // screen and they meet at the middle line.
         GameState2.graphics.fillRect(0, 0, 240, this.gameOverCurtain);
         GameState2.graphics.fillRect(0, 320 - this.gameOverCurtain, 240, this.gameOverCurtain);
         if (this.gameOverCurtain >= 160) {
            GameState2.graphics.setColor(16777215);
            GameState2.graphics.drawLine(0, 160, 240, 160);
            // The texts slide in from opposite sides: the first starts at x 240 and moves left,
            // the second starts just off the left edge and moves right, both by gameOverSlide.
            TextPager.drawShadowText(GameState2.graphics, GameStrings.gameTerms[74], 240 - this.gameOverSlide, 160 - FontConfig.lineHeight - 2, 16777215, 12189714, 20);
            TextPager.drawShadowText(GameState2.graphics, GameStrings.gameTerms[75], 0 - FontConfig.font.stringWidth(GameStrings.gameTerms[75]) + this.gameOverSlide, 162, 16777215, 12189714, 20);
            if (this.gameOverSlide < 230) {
               this.gameOverSlide += 10;
            }
         }
      }

   }

   /**
    * Phases 1-3 call checkBattleEnd first and do nothing else on a frame where it ends the battle;
    * otherwise shake and actors are updated before the menu step, so menus see this frame's actor
    * states.
    */
   final void update() {
      switch(this.phase) {
      case 0:
         // Steps of 5 hit each case value exactly once: 10 clears battle data, 20 allocates the
         // arrays, 30 creates the actors, 80 lays them out and loads images, 90 loads the UI
         // images and a background, 100 hands over to phase 1.
         this.loadProgress += 5;
         switch(this.loadProgress) {
         case 10:
            this.resetBattleData();
            break;
         case 20:
            this.sortKeys = new int[25];
            this.sortOrder = new int[25];
            this.actors = new Actor[25];
            break;
         case 30:
            for(int i = 0; i < 25; ++i) {
               this.actors[i] = new Actor();
            }
            break;
         case 80: {
            // Six parallel per-slot values, heroes first then enemies; an empty slot carries a -1
            // layer, which marks its actor as absent everywhere else.
            short[] spriteIds = new short[]{this.getSlotLayer(0), this.getSlotLayer(1), this.getSlotLayer(2), this.getEnemyLayer(0), this.getEnemyLayer(1), this.getEnemyLayer(2)};
            short[] flagBits = new short[]{this.getSlotFlags(0), this.getSlotFlags(1), this.getSlotFlags(2), this.getEnemyFlags(0), this.getEnemyFlags(1), this.getEnemyFlags(2)};
            short[] types = new short[]{this.getSlotHeroId(0), this.getSlotHeroId(1), this.getSlotHeroId(2), this.getEnemyLevel(0), this.getEnemyLevel(1), this.getEnemyLevel(2)};
            short[] ids = new short[]{0, 1, 2, this.getEnemyId(0), this.getEnemyId(1), this.getEnemyId(2)};
            short[] xs = new short[]{getHeroX(0), getHeroX(1), getHeroX(2), getEnemyX(0), getEnemyX(1), getEnemyX(2)};
            short[] ys = new short[]{getHeroY(0), getHeroY(1), getHeroY(2), getEnemyY(0), getEnemyY(1), getEnemyY(2)};
            // one record per actor slot: heroes, enemies, then effect slots
            short[] layout = new short[275];
            // Records are 11 shorts each, at offsets 11 * i, and the load loop reads them at i *
            // spriteRecordSize, so that size has to be 11 for the 275 = 25 * 11 entries to line
            // up. Fields written: 0 layer, 2 flags, 3 type, 4 id, 5 and 6 set to -1, 7 and 8
            // position, 9 set to 1 for enemy records, 10 a per-row value of 20, 40 or 60.
            layout[0] = spriteIds[0];
            layout[2] = flagBits[0];
            layout[3] = types[0];
            layout[4] = ids[0];
            layout[5] = -1;
            layout[6] = -1;
            layout[7] = xs[0];
            layout[8] = ys[0];
            layout[10] = 20;
            layout[11] = spriteIds[1];
            layout[13] = flagBits[1];
            layout[14] = types[1];
            layout[15] = ids[1];
            layout[16] = -1;
            layout[17] = -1;
            layout[18] = xs[1];
            layout[19] = ys[1];
            layout[21] = 40;
            layout[22] = spriteIds[2];
            layout[24] = flagBits[2];
            layout[25] = types[2];
            layout[26] = ids[2];
            layout[27] = -1;
            layout[28] = -1;
            layout[29] = xs[2];
            layout[30] = ys[2];
            layout[32] = 60;
            layout[33] = spriteIds[3];
            layout[35] = flagBits[3];
            layout[36] = types[3];
            layout[37] = ids[3];
            layout[38] = -1;
            layout[39] = -1;
            layout[40] = xs[3];
            layout[41] = ys[3];
            layout[42] = 1;
            layout[43] = 20;
            layout[44] = spriteIds[4];
            layout[46] = flagBits[4];
            layout[47] = types[4];
            layout[48] = ids[4];
            layout[49] = -1;
            layout[50] = -1;
            layout[51] = xs[4];
            layout[52] = ys[4];
            layout[53] = 1;
            layout[54] = 40;
            layout[55] = spriteIds[5];
            layout[57] = flagBits[5];
            layout[58] = types[5];
            layout[59] = ids[5];
            layout[60] = -1;
            layout[61] = -1;
            layout[62] = xs[5];
            layout[63] = ys[5];
            layout[64] = 1;
            layout[65] = 60;
            // Records 6-11 are overlays sharing layer 11: same position as their owner, field 2 is
            // 4 for heroes and 5 for enemies, field 10 one above the owner's. setHeroBuff and
            // setEnemyBuff show these.
            layout[66] = 11;
            layout[68] = 4;
            layout[73] = xs[0];
            layout[74] = ys[0];
            layout[76] = 21;
            layout[77] = 11;
            layout[79] = 4;
            layout[84] = xs[1];
            layout[85] = ys[1];
            layout[87] = 41;
            layout[88] = 11;
            layout[90] = 4;
            layout[95] = xs[2];
            layout[96] = ys[2];
            layout[98] = 61;
            layout[99] = 11;
            layout[101] = 5;
            layout[106] = xs[3];
            layout[107] = ys[3];
            layout[109] = 21;
            layout[110] = 11;
            layout[112] = 5;
            layout[117] = xs[4];
            layout[118] = ys[4];
            layout[120] = 41;
            layout[121] = 11;
            layout[123] = 5;
            layout[128] = xs[5];
            layout[129] = ys[5];
            layout[131] = 61;
            layout[132] = 11;
            // Records 12-17 repeat that pattern for the debuff overlays at slot + 12.
            layout[134] = 4;
            layout[139] = xs[0];
            layout[140] = ys[0];
            layout[142] = 21;
            layout[143] = 11;
            layout[145] = 4;
            layout[150] = xs[1];
            layout[151] = ys[1];
            layout[153] = 41;
            layout[154] = 11;
            layout[156] = 4;
            layout[161] = xs[2];
            layout[162] = ys[2];
            layout[164] = 61;
            layout[165] = 11;
            layout[167] = 5;
            layout[172] = xs[3];
            layout[173] = ys[3];
            layout[175] = 21;
            layout[176] = 11;
            layout[178] = 5;
            layout[183] = xs[4];
            layout[184] = ys[4];
            layout[186] = 41;
            layout[187] = 11;
            layout[189] = 5;
            layout[194] = xs[5];
            layout[195] = ys[5];
            layout[197] = 61;
            // Record 18, layer 3, is the popup actor that startComboPrompt moves.
            layout[198] = 3;
            layout[200] = 4;
            // Records 19-23 start with layer -1, which createActor and spawnActor treat as free;
            // record 24 gets layer 97. All six get field 10 set to 100.
            layout[208] = 100;
            layout[209] = -1;
            layout[219] = 100;
            layout[220] = -1;
            layout[230] = 100;
            layout[231] = -1;
            layout[241] = 100;
            layout[242] = -1;
            layout[252] = 100;
            layout[253] = -1;
            layout[263] = 100;
            layout[264] = 97;
            layout[274] = 100;

            // Each actor is reset before loading its record, and solid is cleared for every one.
            for(int i = 0; i < 25; ++i) {
               Actor actor = this.actors[i];
               int offset = i * GameState2.spriteRecordSize;
               if (actor != null) {
                  actor.reset();
                  actor.load(layout, offset, i);
                  actor.solid = false;
               }
            }

            // Loads each referenced actor image once, cached by image index so slots sharing a
            // layer share one image, then binds the layer to it.
            for(int i = 0; i < layout.length; i += GameState2.spriteRecordSize) {
               if (layout[i] >= 0) {
                  int imageId = GameState2.layers[layout[i]].imageIndex;
                  if (GameScreen.actorImages[imageId] == null) {
                     GameScreen.actorImages[imageId] = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(imageId).append(".png").toString());
                  }

                  GameState2.layers[layout[i]].bindImage();
               }
            }
            break;
         }
         case 90:
            GameState2.sceneLayers[1].image = ResourceLoader.loadImage("/UI/actor1.png");
            this.gameCanvas.cursorImage = ResourceLoader.loadImage("/UI/sel.png");
            // The background is battlebk1 or battlebk2, picked at random.
            this.gameCanvas.bgImage = ResourceLoader.loadImage((new StringBuffer("/m_image/battlebk")).append(RandomUtil.randomOneOrTwo(1, 2)).append(".png").toString());
            break;
         // Leaves loading; progress goes back to 0 for the next battle.
         case 100:
            this.resetToIdle();
            this.loadProgress = 0;
         }
         return;
      case 1:
         if (!this.checkBattleEnd()) {
            this.updateShake();
            this.tickActors();
            // Phase 1 lasts one frame and hands over to phase 2, which sets up the round;
            // beginTurn then sets phase 3 itself.
            this.phase = 2;
         }
         return;
      case 2:
         if (!this.checkBattleEnd()) {
            this.updateShake();
            this.tickActors();
            this.beginTurn();
         }
         return;
      case 3:
         if (!this.checkBattleEnd()) {
            this.updateShake();
            this.tickActors();
            switch(this.menuState) {
            case 4:
               this.updateHeroTurn();
               break;
            case 7:
               this.handleSkillList();
               break;
            case 8:
               // Item grid: mask 65536 returns to the command wheel, mask 49184 tries to use the
               // highlighted item, and the other masks move the grid cursor and restart the
               // description scroll.
               if (GameScreen.isKeyPressed(65536)) {
                  GameScreen.itemScreen.resetScroll();
                  GameScreen.itemScreen.resetTextScroll();
                  this.targetIndex = 0;
                  this.loadPortrait(GameStrings.characterNames[this.actors[this.currentActor].actionFlags]);
                  this.menuState = 15;
               } else if (GameScreen.isKeyPressed(49184)) {
                  GameScreen.itemScreen.playTrack(6);
                  if (GameState.getConsumableEntries() > 0) {
                     short item = GameState.getInvId(1, GameScreen.itemScreen.getSelectedIndex());
                     // Items with special bonus 2 are refused in fixed battles and items whose
                     // equip rule is neither 0 nor 1 everywhere. A use limit of 0 means the item
                     // covers the whole party, so one copy is spent at once and no target is
                     // chosen; otherwise the hero target menu opens.
                     if (!this.canEscape && GameState.getSpecialBonus(item) == 2) {
                        GameScreen.itemScreen.showMessage(GameStrings.gameTerms[136]);
                     } else if (GameState.getEquipRule(item) != 0 && GameState.getEquipRule(item) != 1) {
                        GameScreen.itemScreen.showMessage(GameStrings.gameTerms[81]);
                     } else if (GameState.getItemUseLimit(item) == 0) {
                        this.selectedItem = item;
                        this.tickHeroBuffs();
                        GameScreen.itemScreen.resetScroll();
                        GameScreen.itemScreen.resetTextScroll();
                        GameState.removeResource(this.selectedItem, 1, -1);
                     } else {
                        this.selectedItem = item;
                        this.moveCursor(true);
                        this.loadPortrait(GameStrings.characterNames[this.actors[this.targetIndex].actionFlags]);
                        this.menuState = 19;
                     }
                  }
               } else if (GameScreen.isKeyPressed(1028)) {
                  GameScreen.itemScreen.playTrack(6);
                  GameScreen.itemScreen.resetTextScroll();
                  GameScreen.itemScreen.cursorUp();
               } else if (GameScreen.isKeyPressed(2304)) {
                  GameScreen.itemScreen.playTrack(6);
                  GameScreen.itemScreen.resetTextScroll();
                  GameScreen.itemScreen.cursorDown();
               } else if (GameScreen.isKeyPressed(4112)) {
                  GameScreen.itemScreen.playTrack(6);
                  GameScreen.itemScreen.resetTextScroll();
                  GameScreen.itemScreen.cursorLeft();
               } else if (GameScreen.isKeyPressed(8256)) {
                  GameScreen.itemScreen.playTrack(6);
                  GameScreen.itemScreen.resetTextScroll();
                  GameScreen.itemScreen.cursorRight();
               }
               break;
            case 9:
               // Start of a hero's action, once it is idle: one turn of its debuff runs out, and
               // poison deals the damage stored in entry 0. Other debuff types only count down
               // here.
               if (this.isActorReady(this.currentActor)) {
                  if (this.heroDebuffTurns[this.currentActor] > 0) {
                     --this.heroDebuffTurns[this.currentActor];
                     Actor hero = this.actors[this.currentActor];
                     switch(this.heroDebuffType[this.currentActor]) {
                     case 1:
                        int damage = this.getSlotStat(true, this.currentActor, 0);
                        GameState.damageHp(hero.actionFlags, damage);
                        hero.effects.addDamageNumber(hero, damage, false);
                        hero.setState(4, true);
                     }
                  }

                  this.menuState = 11;
               }
               break;
            case 11:
               if (this.isActorReady(this.currentActor)) {
                  // A hero with no HP left, or one that just made a confused attack, skips the
                  // chosen action; either way the step moves on to 4.
                  if (GameState.getCurrentHp(this.actors[this.currentActor].actionFlags) > 0 && !this.tryConfusedAttack()) {
                     // a stunned hero may still use items
                     if (!(this.heroDebuffType[this.currentActor] == 2 && this.effectMode != 2)) {
                        switch(this.effectMode) {
                        case 0:
                           // Plain action: links[0] points the hero at the enemy actor and the
                           // enemy's links[1] back at the hero's spawnIndex, state 2 starts the
                           // action and actionCount tracks it.
                           this.actors[this.currentActor].links[0] = 3 + this.targetIndex;
                           this.actors[3 + this.targetIndex].links[1] = this.actors[this.currentActor].spawnIndex;
                           this.actors[this.currentActor].setState(2, true);
                           ++this.actionCount;
                           break;
                        case 1: {
                           // Skill: MP is spent before casting. Cast state 2 links attacker and
                           // target like a plain action, state 10 creates the effect actors at
                           // once through useSkillOnTarget, and state 12 only starts the caster.
                           int heroId = this.actors[this.currentActor].actionFlags;
                           GameState.spendMp(heroId, this.skillLevel, this.selectedItem);
                           int actionState;
                           switch(actionState = GameState.getSkillCastState(this.selectedItem)) {
                           case 2:
                              this.actors[this.currentActor].links[0] = 3 + this.targetIndex;
                              this.actors[3 + this.targetIndex].links[1] = this.actors[this.currentActor].spawnIndex;
                              this.actors[this.currentActor].setState(actionState, true);
                              ++this.actionCount;
                              break;
                           case 10:
                              this.actors[this.currentActor].setState(actionState, true);
                              ++this.actionCount;
                              this.useSkillOnTarget();
                              break;
                           case 12:
                              this.actors[this.currentActor].setState(actionState, true);
                              ++this.actionCount;
                           }
                           break;
                        }
                        case 2:
                           // Item: the hero enters state 11 and the effect actors are created
                           // immediately; the copy was already spent when the item was confirmed.
                           this.actors[this.currentActor].setState(11, true);
                           ++this.actionCount;
                           this.useItemOnTarget();
                        }
                     }
                  }

                  this.menuState = 4;
               }
               break;
            case 13:
               this.handleHeroChoice();
               break;
            case 14:
               this.handleEnemyTargetMenu();
               break;
            case 15:
               // commandFrame cycles 0, 1, 2, moving on the ticks everyNth(3) reports.
               if (RandomUtil.everyNth(3)) {
                  ++this.commandFrame;
                  this.commandFrame %= 3;
               }

               if (GameScreen.isKeyPressed(49184)) {
                  GameScreen.itemScreen.playTrack(6);
                  this.targetIndex = 0;
                  RandomUtil.everyNth(0);
                  // Command 0 targets enemies with a plain action, 2 opens the shop, 3 the skill
                  // list and 4 the item grid; 1 calls RewardShop.selectItem(8) only while
                  // GameState.paused is set.
                  switch(this.menuIndex) {
                  case 0:
                     this.moveCursor(false);
                     this.effectMode = 0;
                     this.loadPortrait("enemy");
                     this.menuState = 14;
                     break;
                  case 1:
                     if (!GameState.paused) {
                        GameScreen.itemScreen.showMessage(GameStrings.gameTerms[142]);
                     } else {
                        RewardShop.selectItem(8);
                     }
                     break;
                  case 2:
                     this.menuState = 20;
                     GameScreen.itemScreen.buildFilteredList(1);
                     break;
                  case 3:
                     this.effectMode = 1;
                     this.menuState = 7;
                     break;
                  case 4:
                     this.effectMode = 2;
                     this.menuState = 8;
                  }
               } else if (GameScreen.isKeyPressed(65536)) {
                  RandomUtil.everyNth(0);
                  this.menuIndex = 0;
                  this.menuState = 13;
               } else if (GameScreen.isKeyPressed(1028)) {
                  GameScreen.itemScreen.playTrack(6);
                  if (this.menuIndex == 2) {
                     this.menuIndex = 0;
                  } else {
                     this.menuIndex = 1;
                  }
               } else if (GameScreen.isKeyPressed(2304)) {
                  GameScreen.itemScreen.playTrack(6);
                  if (this.menuIndex == 1) {
                     this.menuIndex = 0;
                  } else {
                     this.menuIndex = 2;
                  }
               } else if (GameScreen.isKeyPressed(4112)) {
                  GameScreen.itemScreen.playTrack(6);
                  if (this.menuIndex == 4) {
                     this.menuIndex = 0;
                  } else {
                     this.menuIndex = 3;
                  }
               } else if (GameScreen.isKeyPressed(8256)) {
                  GameScreen.itemScreen.playTrack(6);
                  if (this.menuIndex == 3) {
                     this.menuIndex = 0;
                  } else {
                     this.menuIndex = 4;
                  }
               }
               break;
            case 16:
               this.tickEnemyDebuffs();
               break;
            case 17:
               this.setupEnemyOrder();
               break;
            case 18:
               this.updateEnemyAttack();
               break;
            case 19:
               this.handleHeroTargetMenu();
               break;
            case 20:
               switch(this.subMenuState) {
               case 0:
                  if (GameScreen.isKeyPressed(65536)) {
                     this.subMenuState = 0;
                     this.gameCanvas.listIds = null;
                     GameScreen.itemScreen.resetScroll();
                     GameScreen.itemScreen.resetTextScroll();
                     this.targetIndex = 0;
                     this.loadPortrait(GameStrings.characterNames[this.actors[this.currentActor].actionFlags]);
                     this.menuState = 15;
                  } else if (GameScreen.isKeyPressed(49184)) {
                     GameScreen.itemScreen.playTrack(6);
                     this.subMenuState = 1;
                  } else if (GameScreen.isKeyPressed(1028)) {
                     GameScreen.itemScreen.playTrack(6);
                     GameScreen.itemScreen.resetTextScroll();
                     GameScreen.itemScreen.cursorUp();
                  } else if (GameScreen.isKeyPressed(2304)) {
                     GameScreen.itemScreen.playTrack(6);
                     GameScreen.itemScreen.resetTextScroll();
                     GameScreen.itemScreen.cursorDown();
                  } else if (GameScreen.isKeyPressed(4112)) {
                     GameScreen.itemScreen.playTrack(6);
                     GameScreen.itemScreen.resetTextScroll();
                     GameScreen.itemScreen.cursorLeft();
                  } else if (GameScreen.isKeyPressed(8256)) {
                     GameScreen.itemScreen.playTrack(6);
                     GameScreen.itemScreen.resetTextScroll();
                     GameScreen.itemScreen.cursorRight();
                  }
                  break;
               case 1: {
                  int count;
                  // runQuantityPicker returns -1 to cancel, 0 while still picking, and the chosen
                  // count otherwise.
                  switch(count = GameScreen.itemScreen.runQuantityPicker(true, false, true)) {
                  case -1:
                     this.subMenuState = 0;
                     break;
                  case 0:
                     break;
                  default:
                     this.gameCanvas.buyCount = count;
                     this.subMenuState = 2;
                  }
                  break;
               }
               case 2:
                  switch(GameScreen.itemScreen.runConfirmDialog("?", "?", "?", 1)) {
                  case 1: {
                     int cost;
                     // Cost is count times unit price; the purchase goes through only when the
                     // points cover it, and either way the shop returns to browsing.
                     if (GameState.hasPoints(cost = this.gameCanvas.buyCount * GameState.getItemBuyPrice(this.gameCanvas.listIds[GameScreen.itemScreen.getSelectedIndex()]))) {
                        GameState.subtractPoints(cost);
                        GameState.addResource(this.gameCanvas.listIds[GameScreen.itemScreen.getSelectedIndex()], this.gameCanvas.buyCount);
                        GameScreen.itemScreen.showMessage((new StringBuffer(String.valueOf(GameStrings.gameTerms[77]))).append(GameState.getResName(this.gameCanvas.listIds[GameScreen.itemScreen.getSelectedIndex()])).append("x").append(this.gameCanvas.buyCount).toString());
                     } else {
                        GameScreen.itemScreen.showMessage(GameStrings.gameTerms[78]);
                     }

                     this.subMenuState = 0;
                     break;
                  }
                  case 2:
                     this.subMenuState = 0;
                  }
               }
               break;
            case 21:
               this.killAllEnemies();
            }
         }
         return;
      case 5:
         switch(this.rewardPhase) {
         case 0:
            this.updateRewardReady();
            break;
         case 1:
            this.advanceRewardIndex();
            break;
         case 2:
            // After the learned-skill page, the item page is skipped when there are no items and
            // no gold.
            if (GameScreen.isKeyPressed(49184)) {
               this.rewardPhase = 3;
               if (this.rewardCount == 0 && this.gold == 0) {
                  this.rewardPhase = 4;
               }
            }
            break;
         case 3:
            this.applyRewards();
            break;
         case 4:
            this.rewardPhase = 0;
            // Phase 10 runs resetBattle on the next update.
            this.phase = 10;
         }
         return;
      case 6:
         // The curtain closes at 4 pixels per update, 40 updates, then the texts slide; only after
         // both finish does mask 49184 go to the title, resetting these counters for the next game
         // over.
         if (this.gameOverCurtain >= 160) {
            if (this.gameOverSlide >= 230) {
               if (GameScreen.isKeyPressed(49184)) {
                  this.gameOverCurtain = 0;
                  this.gameOverSlide = 0;
                  this.resetBattle();
                  cMIDlet.world.startTitleScene();
               }
               break;
            }

            this.gameOverSlide += 10;
         } else {
            this.gameOverCurtain += 4;
         }
         return;
      case 10:
         this.resetBattle();
         break;
      case 12:
         // Retreat spends one frame in phase 12 and then tears down like a normal end.
         this.phase = 10;
         return;
      }

   }

   final void addExp(int amount) {
      this.battleExp += amount;
   }

   final void setGold(int gold) {
      this.gold = gold;
   }

   /**
    * Adds one copy of a drop. A negative id indexes GameState.oneShotDrops: -3 reads entry 3,
    * whose value is the real item, and that entry is set to -1 so the drop is given only once.
    * Items with unique flag 1 already owned are skipped. A repeated id raises its count up to 99;
    * a new id grows the list by one.
    */
   final void addDropItem(int itemId, int unused) {
      if (itemId < 0) {
         int dropIndex = Math.abs(itemId);
         if ((itemId = GameState.oneShotDrops[dropIndex]) < 0) {
            return;
         }

         GameState.oneShotDrops[dropIndex] = -1;
      }

      if (GameState.getItemUniqueFlag(itemId) == 1 && GameState.getResource(itemId) > 0) {
         return;
      }

      if (this.rewards != null) {
         for(int i = 0; i < this.rewards.length; ++i) {
            if (this.rewards[i] / 100 == itemId) {
               if (this.rewards[i] % 100 < 99) {
                  ++this.rewards[i];
               }

               return;
            }
         }

         ++this.rewardCount;
         // The list is copied out, dropped and reallocated one entry longer, and the new item goes
         // in the last entry with a count of 1.
         int[] grown = new int[this.rewardCount];
         System.arraycopy(this.rewards, 0, grown, 0, this.rewards.length);
         this.rewards = null;
         System.gc();
         this.rewards = new int[this.rewardCount];
         System.arraycopy(grown, 0, this.rewards, 0, grown.length);
         this.rewards[this.rewardCount - 1] = itemId * 100 + 1;
      } else {
         ++this.rewardCount;
         this.rewards = new int[this.rewardCount];
         this.rewards[this.rewardCount - 1] = itemId * 100 + 1;
      }

   }

   /**
    * On mask 49184, each present hero gets battleExp / partySize experience, and the level and six
    * stat differences before and after are stored per hero id: 100 experience over 3 heroes gives
    * 33 each, and the remainder is dropped. If any hero levelled up, the level-up pages start at
    * the first hero id with a gain; otherwise the item page follows, or the end when there is
    * nothing to hand out.
    */
   private void updateRewardReady() {
      if (GameScreen.isKeyPressed(49184)) {
         int nextPhase = 3;

         for(int i = 0; i < 3; ++i) {
            if (this.actors[i].layer != -1) {
               int heroId = this.actors[i].actionFlags;
               // levelGains and statSnapshots are indexed by hero id, which must be 0-2 since both
               // have three rows.
               this.levelGains[heroId] = GameState.getLevelOf(heroId);
               this.statSnapshots[heroId][0] = GameState.getMaxHp(heroId);
               this.statSnapshots[heroId][1] = GameState.getMaxMp(heroId);
               this.statSnapshots[heroId][2] = GameState.getAttack(heroId);
               this.statSnapshots[heroId][3] = GameState.getDefense(heroId);
               this.statSnapshots[heroId][4] = GameState.getCritRate(heroId);
               this.statSnapshots[heroId][5] = GameState.getBlockRate(heroId);
               GameState.addExp(heroId, this.battleExp / this.partySize);
               this.levelGains[heroId] = GameState.getLevelOf(heroId) - this.levelGains[heroId];
               this.statSnapshots[heroId][0] = GameState.getMaxHp(heroId) - this.statSnapshots[heroId][0];
               this.statSnapshots[heroId][1] = GameState.getMaxMp(heroId) - this.statSnapshots[heroId][1];
               this.statSnapshots[heroId][2] = GameState.getAttack(heroId) - this.statSnapshots[heroId][2];
               this.statSnapshots[heroId][3] = GameState.getDefense(heroId) - this.statSnapshots[heroId][3];
               this.statSnapshots[heroId][4] = GameState.getCritRate(heroId) - this.statSnapshots[heroId][4];
               this.statSnapshots[heroId][5] = GameState.getBlockRate(heroId) - this.statSnapshots[heroId][5];
               if (this.levelGains[heroId] > 0) {
                  nextPhase = 1;
               }
            }
         }

         this.rewardPhase = nextPhase;
         if (this.rewardPhase == 1) {
            this.rewardIndex = 0;

            // nextPhase is 1 only when some hero gained a level, so this search stops below 3.
            while(this.levelGains[this.rewardIndex] <= 0) {
               ++this.rewardIndex;
            }
         } else {
            this.rewardPhase = 3;
            if (this.rewardCount == 0 && this.gold == 0) {
               this.rewardPhase = 4;
            }
         }

      }
   }

   /**
    * Moves to the next hero id with a level gain. After the last one, statSnapshots is cleared to
    * -1 and refilled with the skills learned at each new level: a hero who went from level 5 to 7
    * checks the skills for levels 7 and 6. Any learned skill leads to page 2; otherwise page 3, or
    * 4 when there are no items or gold.
    */
   private void advanceRewardIndex() {
      if (GameScreen.isKeyPressed(114720)) {
         do {
            ++this.rewardIndex;
         } while(this.rewardIndex < 3 && this.levelGains[this.rewardIndex] <= 0);

         if (this.rewardIndex >= 3) {
            for(int i = 0; i < this.statSnapshots.length; ++i) {
               GameState.fillInts(this.statSnapshots[i], -1);
            }

            for(int i = 0; i < 3; ++i) {
               if (this.actors[i].layer != -1) {
                  int heroId = this.actors[i].actionFlags;
                  if (this.levelGains[heroId] > 0) {
                     int learned = 0;

                     for(int j = 0; j < this.levelGains[heroId]; ++j) {
                        this.statSnapshots[heroId][learned] = GameState.getSkillIdForLevel(heroId, GameState.getLevelOf(heroId) - j);
                        if (this.statSnapshots[heroId][learned] >= 0) {
                           GameState.addSkill(heroId, this.statSnapshots[heroId][learned]);
                           ++learned;
                           this.rewardPhase = 2;
                        }
                     }
                  }
               }
            }

            this.rewardIndex = 0;
            if (this.rewardPhase == 1) {
               this.rewardPhase = 3;
               if (this.rewardCount == 0 && this.gold == 0) {
                  this.rewardPhase = 4;
               }
            }
         }
      }

   }

   /**
    * Hands over every stacked item with its count and the gold, then clears the list so the next
    * battle starts empty.
    */
   private void applyRewards() {
      if (GameScreen.isKeyPressed(49184)) {
         if (this.rewardCount > 0) {
            for(int i = 0; i < this.rewards.length; ++i) {
               GameState.addResource(this.rewards[i] / 100, this.rewards[i] % 100);
            }
         }

         if (this.gold > 0) {
            GameState.addPoints(this.gold);
         }

         this.rewards = null;
         this.rewardPhase = 4;
      }

   }

   /**
    * Lists each present hero with the equal experience share.
    */
   private void drawRewardSummary(int x, int y) {
      GameScreen.itemScreen.drawSprite(0, 0, 114, false);
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].layer != -1) {
            int heroId = this.actors[i].actionFlags;
            buffer.append(GameStrings.characterNames[heroId]);
            buffer.append("：+");
            buffer.append(this.battleExp / this.partySize);
            if (i != 2) {
               buffer.append("\n");
            }
         }
      }

      GameScreen.itemScreen.drawInfoBox(buffer.toString(), 54, 87, 130, 78, 0);
   }

   /**
    * Shows six stat gains for the hero whose id is rewardIndex; the marker sprite goes only beside
    * non-negative values, and the numbers are drawn as absolute values.
    */
   private void drawNextRewardHeader(int x, int y) {
      if (this.rewardIndex < 3) {
         GameScreen.itemScreen.drawSprite(0, 0, 115, false);
         String title = (new StringBuffer(String.valueOf(GameStrings.characterNames[this.rewardIndex]))).append(GameStrings.gameTerms[71]).toString();
         // The title is centred in a 130-pixel box starting at x 54 and a 28-pixel band starting
         // at y 84.
         TextPager.drawString(GameState2.graphics, title, 0, 54 + (130 - FontConfig.font.stringWidth(title) >> 1), 84 + (28 - FontConfig.lineHeight >> 1), 20);

         for(int i = 0; i < this.statSnapshots[this.rewardIndex].length; ++i) {
            if (this.statSnapshots[this.rewardIndex][i] >= 0) {
               GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.moneyNumImage, 112, 111 + (i << 4), 7, 7, 84, 0);
            }

            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, Math.abs(this.statSnapshots[this.rewardIndex][i]), 120, 111 + (i << 4), 7, 7, 0);
         }

      }
   }

   /**
    * Reads statSnapshots after advanceRewardIndex refilled it with skill ids: one line per learned
    * skill, -1 entries skipped, and the final line break removed.
    */
   private void drawStatLines(int x, int y) {
      GameScreen.itemScreen.drawSprite(0, 0, 116, false);
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].layer != -1) {
            int heroId = this.actors[i].actionFlags;

            for(int j = 0; j < this.statSnapshots[heroId].length; ++j) {
               if (this.statSnapshots[heroId][j] >= 0) {
                  buffer.append(GameStrings.characterNames[heroId]);
                  buffer.append((new StringBuffer(String.valueOf(GameStrings.gameTerms[72]))).append(GameStrings.punctuationMarks[7]).toString());
                  buffer.append(GameState.getSkillName(this.statSnapshots[heroId][j]));
                  buffer.append((new StringBuffer(String.valueOf(GameStrings.punctuationMarks[8]))).append(GameStrings.gameTerms[73]).toString());
                  buffer.append("\n");
               }
            }
         }
      }

      if (buffer.length() > 0) {
         buffer.delete(buffer.length() - 1, buffer.length());
      }

      GameScreen.itemScreen.drawInfoBox(buffer.toString(), 54, 87, 130, 78, 0);
   }

   /**
    * One line per stacked item with its count, then the gold when there is any.
    */
   private void drawItemRewards(int x, int y) {
      GameScreen.itemScreen.drawSprite(0, 0, 117, false);
      StringBuffer buffer = new StringBuffer();
      if (this.rewardCount > 0) {
         for(int i = 0; i < this.rewards.length; ++i) {
            buffer.append(GameState.getResName(this.rewards[i] / 100));
            buffer.append(" x ");
            buffer.append(this.rewards[i] % 100);
            buffer.append("\n");
         }
      }

      if (this.gold > 0) {
         buffer.append("金币");
         buffer.append(GameStrings.punctuationMarks[5]);
         buffer.append(this.gold);
      }

      GameScreen.itemScreen.drawInfoBox(buffer.toString(), 54, 87, 130, 78, 0);
   }

   final void checkRetreat() {
      if (this.canEscape) {
         this.phase = 12;
      }
   }

   private void resetToIdle() {
      this.phase = 1;
      GameScreen.itemScreen.playTrack(2);
   }

   /**
    * Shows popup actor 18 at the source's position, lowered by the height from
    * source.computeBounds shifted left by 8 to the position scale. A second call while it is up is
    * ignored, so the first owner keeps it; the timer starts at 1500 and input is locked.
    */
   final void startComboPrompt(Actor source, int unusedA, int unusedB, int owner) {
      if (!this.comboPromptShown) {
         this.actors[18].index = source.index;
         this.actors[18].flags[0] = false;
         this.actors[18].flags[1] = false;
         this.actors[18].flags[2] = source.flags[2];
         this.actors[18].flags[3] = source.flags[3];
         this.actors[18].posX = source.posX;
         this.actors[18].posY = source.posY + (source.computeBounds(false)[1] << 8);
         this.actors[18].setType(3, 4);
         this.actors[18].timerElapsed(0);
         this.popupMode = 0;
         this.popupTimer = 1500;
         this.popupOwner = owner;
         this.comboPromptShown = true;
         GameScreen.lockInput(0);
      }
   }

   /**
    * Only the owner that opened the popup, or a caller passing a negative owner, can close it.
    */
   final void endComboPrompt(int owner) {
      if (this.popupOwner == owner || owner < 0) {
         this.actors[18].flags[3] = false;
         this.comboPromptShown = false;
         this.popupOwner = -1;
      }
   }

   /**
    * Clears every per-battle counter, modifier table and reward total. Loading step 10 and
    * restoreParty call it; phase, menuState and the shake offsets are left as they are.
    */
   private void resetBattleData() {
      GameState.fillInts(this.levelGains, 0);

      for(int i = 0; i < this.statSnapshots.length; ++i) {
         GameState.fillInts(this.statSnapshots[i], 0);
      }

      this.fallenHeroes = 0;
      GameState.fillBytes(this.heroDebuffType, (byte)0);
      GameState.fillBytes(this.heroBuffType, (byte)0);
      GameState.fillInts(this.heroDebuffTurns, 0);
      GameState.fillInts(this.heroBuffTurns, 0);

      for(int i = 0; i < this.heroBuffs.length; ++i) {
         GameState.fillInts(this.heroBuffs[i], 0);
      }

      this.defeatedEnemies = 0;
      GameState.fillBytes(this.enemyDebuffType, (byte)0);
      GameState.fillBytes(this.enemyBuffType, (byte)0);
      GameState.fillInts(this.enemyDebuffTurns, 0);
      GameState.fillInts(this.enemyBuffTurns, 0);

      for(int i = 0; i < this.enemyBuffs.length; ++i) {
         GameState.fillInts(this.enemyBuffs[i], 0);
      }

      this.currentActor = 0;
      this.actionCount = 0;
      this.selectedItem = 0;
      this.skillLevel = 0;
      this.battleExp = 0;
      this.gold = 0;
      this.rewardCount = 0;
      this.rewards = null;
      this.shakeFramesY = 0;
      this.shakeFramesX = 0;
   }

   /**
    * Loads the named actor's portrait into speakerPortrait, falling back to actor 98 when the name
    * is unknown and loading the actor image directly when the animation file supplies none.
    */
   private void loadPortrait(String name) {
      GameScreen.itemScreen.animFrame = 0;
      int actorId;
      if ((actorId = GameScreen.findActorId(name)) == -1) {
         actorId = 98;
      }

      GameState2.speakerPortrait = new SpriteFrames();
      this.gameCanvas.loadAnimFile(actorId, GameState2.speakerPortrait);
      if (GameState2.speakerPortrait.image == null) {
         GameState2.speakerPortrait.image = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(actorId).append(".png").toString());
      }

   }

   /**
    * Moves every actor before any runs its behavior, so behaviors read positions from the same
    * frame; both passes walk slots 24 down to 0.
    */
   private void tickActors() {
      for(int i = 24; i >= 0; --i) {
         Actor actor;
         if ((actor = this.actors[i]) != null) {
            actor.advancePosition();
         }
      }

      for(int i = 24; i >= 0; --i) {
         Actor actor;
         if ((actor = this.actors[i]) != null) {
            actor.updateBehavior();
         }
      }

   }

   /**
    * Draws visible actors back to front. The exchange pass leaves the smallest remaining depth at
    * each position from 24 downward, and drawing runs from 24 to 0, so larger depths appear on
    * top: hero rows at 20, 40 and 60 overlap in that order, and effect actors at source depth + 5
    * cover their source. Hidden actors keep -1 in sortOrder and take no part.
    */
   private void sortActorsByOrder() {
      for(int i = 24; i >= 0; --i) {
         if (this.actors[i] != null && this.actors[i].flags[3]) {
            this.sortKeys[i] = this.actors[i].depth;
            this.sortOrder[i] = i;
         } else {
            this.sortOrder[i] = -1;
         }
      }

      for(int i = 24; i >= 1; --i) {
         if (this.sortOrder[i] >= 0) {
            for(int j = i - 1; j >= 0; --j) {
               if (this.sortOrder[j] >= 0 && this.sortKeys[i] > this.sortKeys[j]) {
                  int key = this.sortKeys[i];
                  this.sortKeys[i] = this.sortKeys[j];
                  this.sortKeys[j] = key;
                  int order = this.sortOrder[i];
                  this.sortOrder[i] = this.sortOrder[j];
                  this.sortOrder[j] = order;
               }
            }
         }
      }

      for(int i = 24; i >= 0; --i) {
         Actor actor;
         if (this.sortOrder[i] >= 0 && (actor = this.actors[this.sortOrder[i]]) != null && actor.flags[3]) {
            actor.render(0, 0);
         }
      }

   }

   private void drawBackground() {
      GraphicsUtil.fillScreen(GameState2.graphics, 0);
      GraphicsUtil.drawImage(GameState2.graphics, this.gameCanvas.bgImage, this.shakeOffsetX, this.shakeOffsetY);
   }

   /**
    * Odd remaining counts step by +amplitude and even ones by -amplitude, so six frames of 8 go
    * -8, +8, -8, +8, -8, +8 and end where they started.
    */
   private void updateShake() {
      if (this.shakeFramesY > 0) {
         this.shakeOffsetY += this.shakeFramesY % 2 == 1 ? this.shakeAmplitude : -this.shakeAmplitude;
         --this.shakeFramesY;
      }

      if (this.shakeFramesX > 0) {
         this.shakeOffsetX += this.shakeFramesX % 2 == 1 ? this.shakeAmplitude : -this.shakeAmplitude;
         --this.shakeFramesX;
      }

   }

   /**
    * Ends the battle only when no action is in flight and the first six actors are all in state 1,
    * 6, 7 or -1. Defeat is tested first, so when both sides are down in the same frame the
    * game-over screen wins. On victory any hero at 0 HP is raised to 1 before the reward phase.
    */
   private boolean checkBattleEnd() {
      if (this.fallenHeroes >= this.partySize && this.isActionIdle()) {
         for(int i = 0; i < 6; ++i) {
            if (this.actors[i].state != 1 && this.actors[i].state != 6 && this.actors[i].state != 7 && this.actors[i].state != -1) {
               return false;
            }
         }

         this.phase = 6;
         GameScreen.itemScreen.playTrack(3);
         RewardShop.selectItem(0);
         return true;
      } else if (this.defeatedEnemies >= this.enemyTotal && this.isActionIdle()) {
         for(int i = 0; i < 6; ++i) {
            if (this.actors[i].state != 1 && this.actors[i].state != 6 && this.actors[i].state != 7 && this.actors[i].state != -1) {
               return false;
            }
         }

         for(int i = 0; i < 3; ++i) {
            if (GameState.getCurrentHp(i) <= 0) {
               GameState.healHp(i, 1);
            }
         }

         this.phase = 5;
         GameScreen.itemScreen.playTrack(3);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Refills HP and MP of every present hero, sets them back to state 1 and clears the battle
    * data, then restores defeatedEnemies so the battle resumes from phase 1 against the enemies
    * still standing.
    */
   static void restoreParty() {
      for(int i = 0; i < 3; ++i) {
         if (GameScreen.battleScene.actors[i].layer >= 0) {
            int heroId = GameScreen.battleScene.actors[i].actionFlags;
            GameState.restoreMp(heroId, GameState.getMaxMp(heroId));
            GameState.healHp(heroId, GameState.getMaxHp(heroId));
            GameScreen.battleScene.actors[i].setState(1, true);
         }
      }

      int defeated = GameScreen.battleScene.defeatedEnemies; // the fallen enemies stay fallen
      GameScreen.battleScene.resetBattleData();
      GameScreen.battleScene.defeatedEnemies = defeated;
      GameScreen.battleScene.resetToIdle();
   }

   /**
    * Keeps the parity of the frames still running and adds six, so an interrupted shake keeps
    * alternating: after -8, +8, -8 with 3 frames left it restarts at 7, whose seven steps net +8
    * and cancel the earlier -8.
    */
   final void addShake(int unusedA, int unusedB) {
      this.shakeFramesY %= 2;
      this.shakeFramesY += 6;
      this.shakeAmplitude = 8;
   }

   /**
    * Starts a round: resets per-round flags and counters, picks the first selectable hero and
    * expires buffs and debuffs whose turns ran out, before the command menus open. The search
    * increments before testing, so hero slots are tried in the order 1, 2, 0.
    */
   private void beginTurn() {
      this.effectMode = 0;
      this.heroesDone = 0;
      GameState.fillBooleans(this.acted, false);
      GameState.fillBooleans(this.canAct, true);

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].layer != -1 && GameState.getCurrentHp(this.actors[i].actionFlags) <= 0) {
            ++this.heroesDone;
            this.canAct[i] = false;
         }
      }

      this.enemyAttackCount = 0;
      GameState.fillBooleans(this.enemyActed, false);
      GameState.fillBooleans(this.canAct, true);
      this.currentActor = 0;

      do {
         ++this.currentActor;
         if (this.currentActor >= 3) {
            this.currentActor = 0;
         }
      } while(this.isUnselectable());

      if (this.currentActor < 3) {
         this.menuState = 13;
      }

      // A buff or debuff is removed only at round start, once its turns reach 0, and only for
      // actors that are present and drawn.
      for(int i = 0; i < 3; ++i) {
         Actor hero;
         if ((hero = this.actors[i]) != null && hero.layer != -1 && hero.flags[3]) {
            if (this.heroBuffTurns[i] <= 0 && this.heroBuffType[i] != 0) {
               this.clearHeroBuffs(i);
            }

            if (this.heroDebuffTurns[i] <= 0 && this.heroDebuffType[i] != 0) {
               this.clearHeroDebuffs(i);
            }
         }
      }

      for(int i = 0; i < 3; ++i) {
         Actor enemy;
         if ((enemy = this.actors[i + 3]) != null && enemy.layer != -1 && enemy.flags[3]) {
            if (this.enemyBuffTurns[i] <= 0 && this.enemyBuffType[i] != 0) {
               this.clearEnemyBuffs(i + 3);
            }

            if (this.enemyDebuffTurns[i] <= 0 && this.enemyDebuffType[i] != 0) {
               this.clearEnemyDebuffs(i + 3);
            }
         }
      }

      this.phase = 3;
   }

   /**
    * Spawns actor 93 at the screen centre in the first free slot from 19, counts it as an action
    * and switches to menu state 21, where enemies are wiped once actionCount is back to 0.
    */
   final void showIntro() {
      this.spawnActor(19, 93, 0, 120, 160, 110);
      ++this.actionCount;
      this.menuState = 21;
   }

   /**
    * Once idle, drops every drawn enemy with HP left to 0 and shows its remaining HP as a damage
    * number.
    */
   private void killAllEnemies() {
      if (this.isActionIdle()) {
         for(int i = 3; i < 6; ++i) {
            if (this.actors[i].layer != -1 && this.actors[i].flags[3] && this.actors[i].hp > 0) {
               GameScreen.battleScene.actors[i].effects.addDamageNumber(this.actors[i], this.actors[i].hp, false);
               GameScreen.battleScene.actors[i].hp = 0;
            }
         }
      }

   }

   /**
    * Mask 49184 loads the highlighted skill's id, level and power. Group 0 skills target enemies:
    * when their range covers every enemy left, no target is chosen and the action starts through
    * tickHeroBuffs, otherwise the enemy target menu opens. Other groups target heroes, with the
    * same all-or-one choice against partySize. Without enough MP a message is shown and the list
    * stays open.
    */
   private void handleSkillList() {
      if (GameScreen.isKeyPressed(65536)) {
         GameScreen.itemScreen.resetTextScroll();
         GameScreen.itemScreen.resetScroll();
         this.targetIndex = 0;
         this.loadPortrait(GameStrings.characterNames[this.actors[this.currentActor].actionFlags]);
         this.menuState = 15;
      } else if (GameScreen.isKeyPressed(49184)) {
         GameScreen.itemScreen.playTrack(6);
         int heroId = this.actors[this.currentActor].actionFlags;
         int selection = GameScreen.itemScreen.getSelectedIndex();
         this.selectedItem = GameState.getSkillId(heroId, selection);
         this.skillLevel = GameState.getSkillLevel(heroId, selection);
         if (GameState.canAffordMp(heroId, this.skillLevel, this.selectedItem)) {
            this.maxAttack = GameState.calcPower(GameState.getAttack(heroId), this.skillLevel, this.selectedItem);
            System.out.println((new StringBuffer("SavePropsID = ")).append(this.selectedItem).toString());
            System.out.println((new StringBuffer("SaveSkillsLv = ")).append(this.skillLevel).toString());
            System.out.println((new StringBuffer("SkillsMaxAtt = ")).append(this.maxAttack).toString());
            if (GameState.getGroup(this.selectedItem) == 0) {
               if (GameState.getRange(this.selectedItem, false) >= this.enemyTotal - this.defeatedEnemies) {
                  if (GameState.getSkillCastState(this.selectedItem) == 2) {
                     // Cast state 2 needs one actor to link to, so targetIndex is moved backwards
                     // to a valid enemy: from 0 it tries 2, then 1, then 0.
                     do {
                        --this.targetIndex;
                        if (this.targetIndex < 0) {
                           this.targetIndex = 2;
                        }
                     } while(this.isTargetBlocked(false));
                  }

                  this.tickHeroBuffs();
                  GameScreen.itemScreen.resetTextScroll();
                  GameScreen.itemScreen.resetScroll();
                  return;
               }

               this.moveCursor(false);
               this.loadPortrait("enemy");
               this.menuState = 14;
               return;
            }

            if (GameState.getRange(this.selectedItem, false) >= this.partySize) {
               this.tickHeroBuffs();
               GameScreen.itemScreen.resetTextScroll();
               GameScreen.itemScreen.resetScroll();
               return;
            }

            this.moveCursor(true);
            this.loadPortrait(GameStrings.characterNames[this.actors[this.targetIndex].actionFlags]);
            this.menuState = 19;
            return;
         }

         GameScreen.itemScreen.showMessage(GameStrings.gameTerms[80]);
      } else if (GameScreen.isKeyPressed(1028)) {
         GameScreen.itemScreen.playTrack(6);
         GameScreen.itemScreen.resetTextScroll();
         GameScreen.itemScreen.cursorUp();
      } else if (GameScreen.isKeyPressed(2304)) {
         GameScreen.itemScreen.playTrack(6);
         GameScreen.itemScreen.resetTextScroll();
         GameScreen.itemScreen.cursorDown();
      }

   }

   /**
    * Picks the target for an enemy. A confused enemy (debuff 3) with another enemy still counted
    * makes a chance(50) roll; on success a random drawn ally other than itself becomes the target,
    * stored as an actor slot 3-5. Otherwise a hero with a layer and not in state 7 is picked at
    * random, or by a linear scan when the party has one hero.
    */
   private void chooseAttackTarget() {
      this.isConfused = this.enemyDebuffType[this.currentActor] == 3 && this.enemyTotal - this.defeatedEnemies > 1 && RandomUtil.chance(50);
      if (!this.isConfused) {
         this.effectMode = 0;
         this.targetIndex = 0;
         if (this.partySize == 1) {
            while(this.actors[this.targetIndex].layer == -1 || this.actors[this.targetIndex].state == 7) {
               ++this.targetIndex;
            }
         } else {
            do {
               this.targetIndex = RandomUtil.randomBelow(3);
            } while(this.actors[this.targetIndex].layer == -1 || this.actors[this.targetIndex].state == 7);
         }
      } else {
         // a confused enemy strikes one of its allies
         do {
            this.targetIndex = RandomUtil.randomBelow(3);
         } while(this.actors[this.targetIndex + 3].layer == -1 || !this.actors[this.targetIndex + 3].flags[3] || this.targetIndex == this.currentActor);

         this.targetIndex += 3;
      }
   }

   final boolean isConfusedAttack() {
      return this.isConfused;
   }

   /**
    * Step 0 takes the next enemy in enemyOrder that has not acted, marks it as acted even when it
    * cannot move, and picks its action; step 1 waits for that enemy to settle and step 2 for every
    * hero, then loops to step 0 or starts a new round once enemyAttackCount reaches enemyTotal.
    */
   private void updateEnemyAttack() {
      System.out.println((new StringBuffer("EnemyAttackState = ")).append(this.enemyAttackState).toString());
      System.out.println((new StringBuffer("EnemyNum = ")).append(this.enemyTotal).toString());
      System.out.println((new StringBuffer("EnemyAttLike = ")).append(this.enemyAttackCount).toString());
      switch(this.enemyAttackState) {
      case 0:
         for(int i = 0; i < 3; ++i) {
            this.currentActor = this.enemyOrder[i];
            if (this.actors[3 + this.currentActor].layer != -1 && !this.enemyActed[this.currentActor]) {
               this.effectMode = 0;
               ++this.enemyAttackCount;
               this.enemyActed[this.currentActor] = true;
               this.enemyAttackState = 1;
               // Enemies with debuff 2 or no HP use up their turn without acting.
               this.enemyCanAct[this.currentActor] = this.enemyDebuffType[this.currentActor] != 2 && this.actors[3 + this.currentActor].hp > 0;
               if (this.enemyCanAct[this.currentActor]) {
                  this.chooseAttackTarget();
                  Actor enemy = this.actors[3 + this.currentActor];
                  int roll = RandomUtil.randomBelow(100);
                  short[] data = GameState.getUnitTemplate(enemy.argument);
                  // Skill data is packed as level * 100 + skill id: 305 is skill 5 at level 3.
                  int firstSkill = data[7] % 100;
                  int firstLevel = data[7] / 100;
                  int secondSkill = data[8] % 100;
                  int secondLevel = data[8] / 100;
                  // Bosses at or above 60% of their full HP use the second skill for rolls under
                  // 10, the first for rolls under 50 and a plain action otherwise; below 60% the
                  // cut-offs become 30 and 70. Other enemies use a plain action for rolls under 60
                  // when actionFlags is below 40, under 30 otherwise, and the first skill for the
                  // rest.
                  if (enemy.boss) {
                     if (enemy.hp >= GameState.calcHpByLevel(enemy.actionFlags, enemy.boss) * 60 / 100) {
                        if (roll < 10) {
                           this.effectMode = 1;
                           this.selectedItem = secondSkill;
                           this.skillLevel = secondLevel;
                        } else if (roll >= 50) {
                           this.effectMode = 0;
                        } else {
                           this.effectMode = 1;
                           this.selectedItem = firstSkill;
                           this.skillLevel = firstLevel;
                        }
                     } else if (roll < 30) {
                        this.effectMode = 1;
                        this.selectedItem = secondSkill;
                        this.skillLevel = secondLevel;
                     } else if (roll >= 70) {
                        this.effectMode = 0;
                     } else {
                        this.effectMode = 1;
                        this.selectedItem = firstSkill;
                        this.skillLevel = firstLevel;
                     }
                  } else if (roll < (enemy.actionFlags < 40 ? 60 : 30)) {
                     this.effectMode = 0;
                  } else {
                     this.effectMode = 1;
                     this.selectedItem = firstSkill;
                     this.skillLevel = firstLevel;
                  }

                  switch(this.effectMode) {
                  case 0: {
                     Actor target = this.actors[this.targetIndex];
                     enemy.setState(2, true);
                     enemy.links[0] = this.targetIndex;
                     target.links[1] = this.actors[3 + this.currentActor].spawnIndex;
                     ++this.actionCount;
                     return;
                  }
                  case 1: {
                     enemy.setState(10, true);
                     ++this.actionCount;
                     // Enemy skill power uses calcEnemyAttack; effect actors are created only when
                     // the skill has an effect sprite.
                     this.maxAttack = GameState.calcPower(GameState.calcEnemyAttack(this.actors[3 + this.currentActor]), this.skillLevel, this.selectedItem);
                     int effectSprite;
                     if ((effectSprite = GameState.getSkillEffectSprite(this.selectedItem)) >= 0) {
                        this.heroCasting = false;
                        // Group 0 from an enemy lands on heroes: every standing drawn hero when
                        // the range covers them all, else the chosen hero plus, for ranges above
                        // 1, the last standing hero in slot order other than the target. Other
                        // groups go to the enemy side with targetIndex shifted into 3-5.
                        if (GameState.getGroup(this.selectedItem) == 0) {
                           if (GameState.getRange(this.selectedItem, true) >= this.partySize - this.fallenHeroes) {
                              for(int j = 0; j < 3; ++j) {
                                 if (this.actors[j].layer != -1 && this.actors[j].flags[3] && this.actors[j].state != 7) {
                                    int effectSlot = this.createActor(j, 19, effectSprite, 0, true, 0, 0);
                                    this.actors[effectSlot].actionFlags = this.selectedItem;
                                    this.actors[j].links[1] = this.actors[effectSlot].spawnIndex;
                                    ++this.actionCount;
                                 }
                              }
                              break;
                           }

                           int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, true, 0, 0);
                           this.actors[effectSlot].actionFlags = this.selectedItem;
                           this.actors[this.targetIndex].links[1] = this.actors[effectSlot].spawnIndex;
                           ++this.actionCount;
                           if (GameState.getRange(this.selectedItem, false) > 1) {
                              int secondTarget = 0;

                              for(int j = 0; j < 3; ++j) {
                                 if (this.actors[j].layer != -1 && this.actors[j].flags[3] && this.actors[j].state != 7 && j != this.targetIndex) {
                                    secondTarget = j;
                                 }
                              }

                              int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, true, 0, 0);
                              this.actors[secondSlot].actionFlags = this.selectedItem;
                              this.actors[secondTarget].links[1] = this.actors[secondSlot].spawnIndex;
                              ++this.actionCount;
                           }
                        } else {
                           this.targetIndex += 3;
                           if (GameState.getRange(this.selectedItem, false) >= this.enemyTotal - this.defeatedEnemies) {
                              for(int j = 3; j < 6; ++j) {
                                 if (this.actors[j].layer != -1 && this.actors[j].flags[3]) {
                                    int effectSlot = this.createActor(j, 19, effectSprite, 0, false, 0, 0);
                                    this.actors[effectSlot].actionFlags = this.selectedItem;
                                    this.actors[j].links[1] = this.actors[effectSlot].spawnIndex;
                                    ++this.actionCount;
                                 }
                              }
                              break;
                           }

                           int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, false, 0, 0);
                           this.actors[effectSlot].actionFlags = this.selectedItem;
                           this.actors[this.targetIndex].links[1] = this.actors[effectSlot].spawnIndex;
                           ++this.actionCount;
                           if (GameState.getRange(this.selectedItem, false) > 1) {
                              int secondTarget = 0;

                              for(int j = 3; j < 6; ++j) {
                                 if (this.actors[j].layer != -1 && this.actors[j].flags[3]) {
                                    secondTarget = j;
                                 }
                              }

                              int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, false, 0, 0);
                              this.actors[secondSlot].actionFlags = this.selectedItem;
                              this.actors[secondTarget].links[1] = this.actors[secondSlot].spawnIndex;
                              ++this.actionCount;
                           }
                        }
                     }
                     return;
                  }
                  case 2: {
                     enemy.setState(11, true);
                     ++this.actionCount;
                     // Effect mode 2 mirrors useItemOnTarget for the enemy side, with a use limit
                     // of 0 covering every present enemy.
                     if (GameState.getItemUseLimit(this.selectedItem) == 0) {
                        for(int j = 3; j < 6; ++j) {
                           if (this.actors[j].layer != -1) {
                              int effectSlot = this.createActor(j, 19, 10, 0, true, 0, 0);
                              this.actors[effectSlot].actionFlags = this.selectedItem;
                              ++this.actionCount;
                           }
                        }
                        return;
                     }

                     int effectSlot = this.createActor(this.targetIndex, 19, 10, 0, true, 0, 0);
                     this.actors[effectSlot].actionFlags = this.selectedItem;
                     ++this.actionCount;
                  }
                  }
                  return;
               }
               return;
            }
         }
         return;
      case 1:
         // Waits for the acting enemy, at actor slot currentActor + 3, to be idle.
         if (this.isActorReady(3 + this.currentActor)) {
            this.enemyAttackState = 2;
         }
         break;
      case 2:
         for(int i = 0; i < 3; ++i) {
            Actor hero;
            // Any hero still animating, or in a state other than 1, 6 or 7, holds the enemy phase.
            if ((hero = this.actors[i]).layer != -1 && (hero.state != 1 && hero.state != 7 && hero.state != 6 || !hero.isFinished())) {
               return;
            }
         }

         if (this.enemyAttackCount >= this.enemyTotal) {
            this.phase = 2;
            return;
         }

         this.enemyAttackState = 0;
      }

   }

   /**
    * Idle means nothing in flight and the actor in state 1, 6 or 7.
    */
   private boolean isActorReady(int slot) {
      return this.isActionIdle() && (this.actors[slot].state == 1 || this.actors[slot].state == 6 || this.actors[slot].state == 7);
   }

   /**
    * A hero with debuff 3 and at least two living heroes makes a chance(50) roll; on success,
    * unless an item was chosen, it attacks a random drawn teammate not in state 7 instead of its
    * chosen action. Returns whether that happened.
    */
   private boolean tryConfusedAttack() {
      this.isConfused = this.heroDebuffType[this.currentActor] == 3 && this.partySize - this.fallenHeroes > 1 && RandomUtil.chance(50);
      if (this.isConfused && this.effectMode != 2) {
         this.effectMode = 0;

         do {
            this.targetIndex = RandomUtil.randomBelow(3);
         } while(this.actors[this.targetIndex].layer == -1 || !this.actors[this.targetIndex].flags[3] || this.actors[this.targetIndex].state == 7 || this.targetIndex == this.currentActor);

         this.actors[this.currentActor].links[0] = this.targetIndex;
         this.actors[this.targetIndex].links[1] = this.actors[this.currentActor].spawnIndex;
         this.actors[this.currentActor].setState(2, true);
         ++this.actionCount;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Item effects use layer 10. With a use limit of 0 every present hero gets an effect actor,
    * otherwise only targetIndex; each carries the item id in actionFlags and counts toward
    * actionCount.
    */
   private void useItemOnTarget() {
      if (GameState.getItemUseLimit(this.selectedItem) == 0) {
         for(int i = 0; i < 3; ++i) {
            if (this.actors[i].layer != -1) {
               int effectSlot = this.createActor(i, 19, 10, 0, false, 0, 0);
               this.actors[effectSlot].actionFlags = this.selectedItem;
               ++this.actionCount;
            }
         }
      } else {
         int effectSlot = this.createActor(this.targetIndex, 19, 10, 0, false, 0, 0);
         this.actors[effectSlot].actionFlags = this.selectedItem;
         ++this.actionCount;
      }

      System.out.println((new StringBuffer("User Props ID = ")).append(this.selectedItem).toString());
   }

   /**
    * Creates the effect actors for a hero's skill, taking slots from 19 up. Group 0 hits enemies:
    * every living drawn one when the range covers the enemies left, otherwise the target and, for
    * ranges above 1, the other enemy with the most HP. Other groups aid heroes: all when the range
    * covers the party, otherwise the target plus the last drawn hero in slot order. Nothing
    * happens without an effect sprite.
    */
   final void useSkillOnTarget() {
      int effectSprite;
      if ((effectSprite = GameState.getSkillEffectSprite(this.selectedItem)) < 0) {
         return;
      }

      this.heroCasting = true;
      if (GameState.getGroup(this.selectedItem) == 0) {
         // targetIndex becomes an actor slot 3-5 here and stays so for the effect actors.
         this.targetIndex += 3;
         if (GameState.getRange(this.selectedItem, false) >= this.enemyTotal - this.defeatedEnemies) {
            for(int i = 3; i < 6; ++i) {
               if (this.actors[i].layer != -1 && this.actors[i].flags[3] && this.actors[i].hp > 0) {
                  int effectSlot = this.createActor(i, 19, effectSprite, 0, false, 0, 0);
                  this.actors[effectSlot].actionFlags = this.selectedItem;
                  this.actors[i].links[1] = this.actors[effectSlot].spawnIndex;
                  ++this.actionCount;
               }
            }
            return;
         }

         int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, false, 0, 0);
         this.actors[effectSlot].actionFlags = this.selectedItem;
         this.actors[this.targetIndex].links[1] = this.actors[effectSlot].spawnIndex;
         ++this.actionCount;
         if (GameState.getRange(this.selectedItem, false) > 1) {
            // second hit goes to the healthiest remaining enemy
            int highestHp = 0;
            // Starting from 0, only strictly higher HP replaces the pick, so on a tie between
            // slots 4 and 5 at 30 HP slot 4 is kept.
            int secondTarget = 0;

            for(int i = 3; i < 6; ++i) {
               if (this.actors[i].layer != -1 && this.actors[i].flags[3] && this.actors[i].hp > 0 && i != this.targetIndex && highestHp < this.actors[i].hp) {
                  highestHp = this.actors[i].hp;
                  secondTarget = i;
               }
            }

            int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, false, 0, 0);
            this.actors[secondSlot].actionFlags = this.selectedItem;
            this.actors[secondTarget].links[1] = this.actors[secondSlot].spawnIndex;
            ++this.actionCount;
         }
      } else {
         if (GameState.getRange(this.selectedItem, false) >= this.partySize) {
            for(int i = 0; i < 3; ++i) {
               if (this.actors[i].layer != -1 && this.actors[i].flags[3]) {
                  int effectSlot = this.createActor(i, 19, effectSprite, 0, true, 0, 0);
                  this.actors[effectSlot].actionFlags = this.selectedItem;
                  this.actors[i].links[1] = this.actors[effectSlot].spawnIndex;
                  ++this.actionCount;
               }
            }
            return;
         }

         int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, true, 0, 0);
         this.actors[effectSlot].actionFlags = this.selectedItem;
         this.actors[this.targetIndex].links[1] = this.actors[effectSlot].spawnIndex;
         ++this.actionCount;
         if (GameState.getRange(this.selectedItem, false) > 1) {
            int secondTarget = 0;

            for(int i = 0; i < 3; ++i) {
               if (this.actors[i].layer != -1 && this.actors[i].flags[3]) {
                  secondTarget = i;
               }
            }

            int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, true, 0, 0);
            this.actors[secondSlot].actionFlags = this.selectedItem;
            this.actors[secondTarget].links[1] = this.actors[secondSlot].spawnIndex;
            ++this.actionCount;
         }
      }

   }

   /**
    * Once the hero's action has fully played out it is marked done. When every hero has acted the
    * enemy phase begins; otherwise the next selectable hero is searched from slot 2 down to 0, and
    * running out ends the hero phase as well.
    */
   private void updateHeroTurn() {
      if (this.isActorReady(this.currentActor)) {
         this.acted[this.currentActor] = true;
         ++this.heroesDone;
         if (this.heroesDone >= this.partySize) {
            this.endHeroPhase();
            return;
         }

         this.currentActor = 3;

         do {
            --this.currentActor;
            if (this.currentActor < 0) {
               this.currentActor = 0;
               this.endHeroPhase();
               return;
            }
         } while(this.isUnselectable());

         if (this.currentActor < 3) {
            this.menuState = 13;
         }
      }

   }

   /**
    * When every present hero is at 0 HP, menuState stays as it is and checkBattleEnd handles the
    * loss; otherwise enemy regen ticks once and the enemy debuff step begins.
    */
   private void endHeroPhase() {
      int dead = 0;

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].layer != -1 && GameState.getCurrentHp(this.actors[i].actionFlags) <= 0) {
            ++dead;
         }
      }

      if (dead >= this.partySize) {
         System.out.println((new StringBuffer("HeroDieNum = ")).append(this.fallenHeroes).toString());
         return;
      }

      this.tickEnemyBuffs();
      this.menuState = 16;
   }

   /**
    * Waits until every drawn enemy is idle, then runs one turn of each enemy debuff, with poison
    * taking entry 0 from hp.
    */
   private void tickEnemyDebuffs() {
      for(int i = 0; i < 3; ++i) {
         Actor enemy;
         if ((enemy = this.actors[i + 3]) != null && enemy.layer != -1 && enemy.flags[3] && !this.isActorReady(i + 3)) {
            return;
         }
      }

      for(int i = 0; i < 3; ++i) {
         if (this.enemyDebuffTurns[i] > 0) {
            --this.enemyDebuffTurns[i];
            Actor enemy = this.actors[i + 3];
            switch(this.enemyDebuffType[i]) {
            case 1:
               int damage = this.getSlotStat(false, enemy.spawnIndex, 0);
               enemy.hp -= damage;
               enemy.effects.addDamageNumber(enemy, damage, false);
               enemy.setState(4, true);
            }
         }
      }

      this.menuState = 17;
   }

   /**
    * Runs one turn of each enemy buff, adding regen entry 1 to hp; endHeroPhase calls it once per
    * round.
    */
   private void tickEnemyBuffs() {
      for(int i = 0; i < 3; ++i) {
         if (this.enemyBuffTurns[i] > 0) {
            --this.enemyBuffTurns[i];
            Actor enemy = this.actors[i + 3];
            switch(this.enemyBuffType[i]) {
            case 5:
               int heal = this.getSlotStat(false, enemy.spawnIndex, 1);
               enemy.hp += heal;
               enemy.effects.addHealNumber(enemy, heal);
            }
         }
      }

   }

   /**
    * Waits for every drawn enemy to be idle, then fixes the turn order and starts enemy step 0.
    */
   private void setupEnemyOrder() {
      for(int i = 0; i < 3; ++i) {
         Actor enemy;
         if ((enemy = this.actors[i + 3]) != null && enemy.layer != -1 && enemy.flags[3] && !this.isActorReady(i + 3)) {
            return;
         }
      }

      this.enemyOrder[0] = 1;
      this.enemyOrder[1] = 2;
      this.enemyOrder[2] = 0;
      this.enemyAttackState = 0;
      this.menuState = 18;
   }

   /**
    * Runs one turn of the acting hero's buff, applying HP or MP regen, and moves to step 9. Every
    * confirmed action passes through here, so a hero's buffs count down only on turns it acts.
    */
   private void tickHeroBuffs() {
      if (this.heroBuffTurns[this.currentActor] > 0) {
         --this.heroBuffTurns[this.currentActor];
         Actor hero = this.actors[this.currentActor];
         switch(this.heroBuffType[this.currentActor]) {
         case 5: {
            int amount = this.getSlotStat(true, this.currentActor, 1);
            GameState.healHp(hero.actionFlags, amount);
            hero.effects.addHealNumber(hero, amount);
            break;
         }
         case 6: {
            int amount = this.getSlotStat(true, this.currentActor, 2);
            GameState.restoreMp(hero.actionFlags, amount);
            hero.effects.addMpNumber(hero, amount);
         }
         }
      }

      this.menuState = 9;
   }

   /**
    * Confirming an item spends one copy here, then the action starts. Mask 65536 returns to the
    * skill or item list with actionCount cleared. The movement masks step through present heroes
    * with wrap-around.
    */
   private void handleHeroTargetMenu() {
      if (GameScreen.isKeyPressed(49184)) {
         switch(this.effectMode) {
         case 1:
            GameScreen.itemScreen.resetTextScroll();
            GameScreen.itemScreen.resetScroll();
            break;
         case 2:
            GameScreen.itemScreen.resetScroll();
            GameScreen.itemScreen.resetTextScroll();
            GameState.removeResource(this.selectedItem, 1, -1);
         }

         this.tickHeroBuffs();
      } else if (GameScreen.isKeyPressed(65536)) {
         switch(this.effectMode) {
         case 1:
            this.menuState = 7;
            break;
         case 2:
            this.menuState = 8;
         }

         this.actionCount = 0;
         this.targetIndex = 0;
         this.loadPortrait(GameStrings.characterNames[this.actors[this.currentActor].actionFlags]);
      } else if (GameScreen.isKeyPressed(5140)) {
         do {
            --this.targetIndex;
            if (this.targetIndex < 0) {
               this.targetIndex = 2;
            }
         } while(this.actors[this.targetIndex].layer == -1);

         this.loadPortrait(GameStrings.characterNames[this.actors[this.targetIndex].actionFlags]);
      } else if (GameScreen.isKeyPressed(10560)) {
         do {
            ++this.targetIndex;
            if (this.targetIndex >= 3) {
               this.targetIndex = 0;
            }
         } while(this.actors[this.targetIndex].layer == -1);

         this.loadPortrait(GameStrings.characterNames[this.actors[this.targetIndex].actionFlags]);
      }

   }

   /**
    * Same pattern for enemies: movement skips slots without a layer or not drawn, and returning
    * from a plain action goes back to the command wheel.
    */
   private void handleEnemyTargetMenu() {
      if (GameScreen.isKeyPressed(49184)) {
         switch(this.effectMode) {
         case 1:
            GameScreen.itemScreen.resetTextScroll();
            GameScreen.itemScreen.resetScroll();
            break;
         case 2:
            GameScreen.itemScreen.resetScroll();
            GameScreen.itemScreen.resetTextScroll();
            GameState.removeResource(this.selectedItem, 1, -1);
         }

         this.tickHeroBuffs();
      } else if (GameScreen.isKeyPressed(65536)) {
         switch(this.effectMode) {
         case 0:
            this.menuState = 15;
            break;
         case 1:
            this.menuState = 7;
            break;
         case 2:
            this.menuState = 8;
         }

         this.targetIndex = 0;
         this.loadPortrait(GameStrings.characterNames[this.actors[this.currentActor].actionFlags]);
      } else if (GameScreen.isKeyPressed(5140)) {
         do {
            --this.targetIndex;
            if (this.targetIndex < 0) {
               this.targetIndex = 2;
            }
         } while(this.isTargetBlocked(false));
      } else if (GameScreen.isKeyPressed(10560)) {
         do {
            ++this.targetIndex;
            if (this.targetIndex >= 3) {
               this.targetIndex = 0;
            }
         } while(this.isTargetBlocked(false));
      }

   }

   /**
    * A slot is blocked when it has no layer or its actor is not drawn.
    */
   private boolean isTargetBlocked(boolean hero) {
      return this.actors[this.targetIndex + (hero ? 0 : 3)].layer == -1 || !this.actors[this.targetIndex + (hero ? 0 : 3)].flags[3];
   }

   /**
    * Enemy targeting shows the target's name, HP numbers and a 70-pixel HP bar: 45 of 90 HP fills
    * 35 pixels. Hero targeting places the cursor and shows the command panel.
    */
   private void drawActorPanel(boolean hero) {
      int slot = this.targetIndex;
      if (!hero) {
         slot += 3;
      }

      if (!hero) {
         GraphicsUtil.fillGradient(GameState2.graphics, 0, 256, 240, 64, new int[]{2584479, 4635603, 9624548, 4635603, 2072249});
         GameScreen.itemScreen.drawSprite(0, 320, 24, true);
         GameScreen.itemScreen.drawAnimatedSprite(0, 320, true);
         GraphicsUtil.drawImageAnchored(GameState2.graphics, this.gameCanvas.cursorImage, enemyOffsets[this.targetIndex << 1], enemyOffsets[(this.targetIndex << 1) + 1] + this.actors[slot].computeBounds(false)[1], 33);
         GameScreen.itemScreen.drawSprite(120, 0, 20, true);
         TextPager.drawShadowText(GameState2.graphics, GameStrings.characterNames[this.actors[slot].argument], -1, 34 - FontConfig.lineHeight >> 1, 1447749, 14347257, 20);
         GameScreen.itemScreen.drawSprite(0, 12, 25, true);
         GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.moneyNumImage, 182, 280, 7, 7, 70, 0);
         GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, this.actors[slot].hp, 181, 280, 7, 7, 1);
         GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.calcHpByLevel(this.actors[slot].actionFlags, this.actors[slot].boss), 190, 280, 7, 7, 0);
         int barWidth = 70 * this.actors[slot].hp / GameState.calcHpByLevel(this.actors[slot].actionFlags, this.actors[slot].boss);
         GraphicsUtil.fillGradient(GameState2.graphics, 147, 289, 70, 7, new int[]{2847625, 2183013});
         GraphicsUtil.fillGradient(GameState2.graphics, 147, 289, barWidth, 7, new int[]{2847625, 16100915, 16378640, 16315794});
      } else {
         GraphicsUtil.drawImageAnchored(GameState2.graphics, this.gameCanvas.cursorImage, heroOffsets[this.targetIndex << 1], heroOffsets[(this.targetIndex << 1) + 1] + this.actors[slot].computeBounds(false)[1], 33);
         this.drawSelectedPanel();
      }

   }

   /**
    * Mask 49184 opens the command wheel for currentActor with command 0 highlighted; the movement
    * masks cycle through selectable heroes with wrap-around.
    */
   private void handleHeroChoice() {
      if (GameScreen.isKeyPressed(49184)) {
         this.commandFrame = 0;
         this.menuIndex = 0;
         this.loadPortrait(GameStrings.characterNames[this.actors[this.currentActor].actionFlags]);
         this.menuState = 15;
      } else if (GameScreen.isKeyPressed(5140)) {
         do {
            --this.currentActor;
            if (this.currentActor < 0) {
               this.currentActor = 2;
            }
         } while(this.isUnselectable());
      } else if (GameScreen.isKeyPressed(10560)) {
         do {
            ++this.currentActor;
            if (this.currentActor >= 3) {
               this.currentActor = 0;
            }
         } while(this.isUnselectable());
      }

   }

   /**
    * A hero is skipped when in state 7, absent, already acted or barred from acting this round.
    */
   private boolean isUnselectable() {
      return this.actors[this.currentActor].state == 7 || this.actors[this.currentActor].layer == -1 || this.acted[this.currentActor] || !this.canAct[this.currentActor];
   }

   /**
    * Cards are laid out only for filled slots, packed left to right at x 10, 85 and 160, so an
    * empty slot leaves no gap. Bars are 51 pixels wide: 20 of 40 HP gives 25.
    */
   private void drawAllyPanel() {
      GraphicsUtil.fillGradient(GameState2.graphics, 0, 256, 240, 64, new int[]{2584479, 4635603, 9624548, 4635603, 2072249});
      GameScreen.itemScreen.drawSprite(120, 0, 20, true);
      TextPager.drawShadowText(GameState2.graphics, GameStrings.characterNames[this.actors[this.currentActor].actionFlags], -1, 34 - FontConfig.lineHeight >> 1, 1447749, 14347257, 20);
      GraphicsUtil.drawImageAnchored(GameState2.graphics, this.gameCanvas.cursorImage, heroOffsets[this.currentActor << 1], heroOffsets[(this.currentActor << 1) + 1] + this.actors[this.currentActor].computeBounds(false)[1], 33);
      int column = 0;

      for(int i = 0; i < 3; ++i) {
         if (this.getSlotLayer(i) >= 0) {
            int heroId = this.actors[i].actionFlags;
            int left = 10 + column * 75;
            if (this.currentActor != i) {
               GraphicsUtil.fillGradient(GameState2.graphics, left, 261, 70, 54, new int[]{4569811, 4569811, 3517635});
            } else {
               GraphicsUtil.fillGradient(GameState2.graphics, left, 261, 70, 54, new int[]{4569811, 4569811, 5295071});
            }

            GameScreen.itemScreen.drawSprite(left + 12, 264, heroId + 21, true);
            GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.moneyNumImage, left + 31, 285, 7, 7, 70, 0);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getCurrentHp(heroId), left + 31 - 1, 285, 7, 7, 1);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getMaxHp(heroId), left + 31 + 8, 285, 7, 7, 0);
            int hpWidth = 51 * GameState.getCurrentHp(heroId) / GameState.getMaxHp(heroId);
            GraphicsUtil.fillGradient(GameState2.graphics, left + 9, 292, 51, 7, new int[]{2847625, 2183013});
            GraphicsUtil.fillGradient(GameState2.graphics, left + 9, 292, hpWidth, 7, new int[]{2847625, 16100915, 16378640, 16315794});
            GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.moneyNumImage, left + 31, 299, 7, 7, 70, 0);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getCurrentMp(heroId), left + 31 - 1, 299, 7, 7, 1);
            GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getMaxMp(heroId), left + 31 + 8, 299, 7, 7, 0);
            int mpWidth = 51 * GameState.getCurrentMp(heroId) / GameState.getMaxMp(heroId);
            GraphicsUtil.fillGradient(GameState2.graphics, left + 9, 306, 51, 7, new int[]{2847625, 2183013});
            GraphicsUtil.fillGradient(GameState2.graphics, left + 9, 306, mpWidth, 7, new int[]{2847625, 832504, 3602397, 12578303});
            ++column;
         }
      }

   }

   /**
    * Moves to the next valid target after targetIndex with wrap-around; callers reset targetIndex
    * to 0 first, so the default pick is slot 1, then 2, then 0.
    */
   private void moveCursor(boolean hero) {
      do {
         ++this.targetIndex;
         if (this.targetIndex >= 3) {
            this.targetIndex = 0;
         }
      } while(this.isTargetBlocked(hero));

   }

   /**
    * Shows the highlighted command's name and the HP and MP bars of the acting hero, or of the
    * targeted hero while menuState is 19.
    */
   private void drawSelectedPanel() {
      GraphicsUtil.fillGradient(GameState2.graphics, 0, 256, 240, 64, new int[]{2584479, 4635603, 9624548, 4635603, 2072249});
      GameScreen.itemScreen.drawSprite(0, 320, 24, true);
      GraphicsUtil.resetClip(GameState2.graphics);
      GameScreen.itemScreen.drawSprite(0, 0, 25, true);
      GameScreen.itemScreen.drawSprite(0, 0, 26, true);
      GameScreen.itemScreen.drawAnimatedSprite(-40, 320, true);
      GameScreen.itemScreen.drawSprite(120, 0, 20, true);
      TextPager.drawShadowText(GameState2.graphics, GameStrings.battleCommands[this.menuIndex], -1, 34 - FontConfig.lineHeight >> 1, 1447749, 14347257, 20);
      int slot = this.currentActor;
      if (this.menuState == 19) {
         slot = this.targetIndex;
      }

      int heroId = this.actors[slot].actionFlags;
      GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.moneyNumImage, 182, 268, 7, 7, 70, 0);
      GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getCurrentHp(heroId), 181, 268, 7, 7, 1);
      GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getMaxHp(heroId), 190, 268, 7, 7, 0);
      int hpWidth = 70 * GameState.getCurrentHp(heroId) / GameState.getMaxHp(heroId);
      GraphicsUtil.fillGradient(GameState2.graphics, 147, 277, 70, 7, new int[]{2847625, 2183013});
      GraphicsUtil.fillGradient(GameState2.graphics, 147, 277, hpWidth, 7, new int[]{2847625, 16100915, 16378640, 16315794});
      GraphicsUtil.drawRegion(GameState2.graphics, GameScreen.moneyNumImage, 182, 293, 7, 7, 70, 0);
      GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getCurrentMp(heroId), 181, 293, 7, 7, 1);
      GraphicsUtil.drawNumber(GameState2.graphics, GameScreen.moneyNumImage, GameState.getMaxMp(heroId), 190, 293, 7, 7, 0);
      int mpWidth = 70 * GameState.getCurrentMp(heroId) / GameState.getMaxMp(heroId);
      GraphicsUtil.fillGradient(GameState2.graphics, 147, 302, 70, 7, new int[]{2847625, 2183013});
      GraphicsUtil.fillGradient(GameState2.graphics, 147, 302, mpWidth, 7, new int[]{2847625, 832504, 3602397, 12578303});
   }

   /**
    * Places an effect actor in the first slot from slot upward that is not drawn and has layer -1,
    * recursing one slot at a time and returning -1 past 24. It copies the source's position plus
    * offsets shifted left by 8 to the position scale, and sits 5 depth units above the source. The
    * layer's image is loaded and bound only on first use.
    */
   final int createActor(int sourceSlot, int slot, int layerId, int state, boolean flipped, int offsetX, int offsetY) {
      if (slot >= 25) {
         System.out.println((new StringBuffer("out of creat ID=(")).append(slot).append(")Actor! so All Actor useing.").toString());
         return -1;
      } else if (!this.actors[slot].flags[3] && this.actors[slot].layer == -1) {
         int imageId = GameState2.layers[layerId].imageIndex;
         if (GameScreen.actorImages[imageId] == null) {
            GameScreen.actorImages[imageId] = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(imageId).append(".png").toString());
            GameState2.layers[layerId].bindImage();
         }

         this.actors[slot].index = this.actors[sourceSlot].index;
         this.actors[slot].flags[0] = flipped;
         this.actors[slot].flags[1] = false;
         this.actors[slot].flags[2] = true;
         this.actors[slot].flags[3] = true;
         this.actors[slot].posX = this.actors[sourceSlot].posX + (offsetX << 8);
         this.actors[slot].posY = this.actors[sourceSlot].posY + (offsetY << 8);
         this.actors[slot].argument = 0;
         this.actors[slot].depth = this.actors[sourceSlot].depth + 5;
         this.actors[slot].layer = layerId;
         this.actors[slot].setType(layerId, state);
         System.out.println((new StringBuffer("creat ID=(")).append(slot).append(")Actor!").toString());
         return slot;
      } else {
         return this.createActor(sourceSlot, slot + 1, layerId, state, flipped, offsetX, offsetY);
      }
   }

   /**
    * Same slot search as createActor, but at absolute screen coordinates and an explicit depth,
    * without copying index or flip from a source actor.
    */
   private int spawnActor(int slot, int layerId, int state, int x, int y, int depth) {
      if (slot >= 25) {
         System.out.println((new StringBuffer("out of creat ID=(")).append(slot).append(")Actor! so All Actor useing.").toString());
         return -1;
      } else if (!this.actors[slot].flags[3] && this.actors[slot].layer == -1) {
         int imageId = GameState2.layers[layerId].imageIndex;
         if (GameScreen.actorImages[imageId] == null) {
            GameScreen.actorImages[imageId] = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(imageId).append(".png").toString());
            GameState2.layers[layerId].bindImage();
         }

         this.actors[slot].flags[1] = false;
         this.actors[slot].flags[2] = true;
         this.actors[slot].flags[3] = true;
         this.actors[slot].posX = x << 8;
         this.actors[slot].posY = y << 8;
         this.actors[slot].argument = 0;
         this.actors[slot].depth = depth;
         this.actors[slot].layer = layerId;
         this.actors[slot].setType(layerId, state);
         System.out.println((new StringBuffer("creat ID=(")).append(slot).append(")Actor!").toString());
         return slot;
      } else {
         return this.spawnActor(slot + 1, layerId, state, x, y, depth);
      }
   }
}
