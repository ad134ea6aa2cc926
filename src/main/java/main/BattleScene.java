package main;

import unnamed.FontConfig;
import unnamed.GraphicsUtil;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.TextPager;

public final class BattleScene {
   private GameCanvas gameCanvas;
   static int lastSavedSlot;
   private static final int[] heroOffsets = new int[]{200, 160, 190, 200, 210, 240};
   private static final int[] enemyOffsets = new int[]{40, 160, 50, 200, 30, 240};
   Actor[] actors;
   private boolean canEscape;
   private int phase;
   private int effectMode;
   private int currentActor;
   private int targetIndex;
   private int menuIndex;
   private int loadProgress;
   private int selectedItem;
   private int skillLevel;
   private int actionCount;
   private int maxAttack;
   private int accumulatedReward;
   private int gold;
   private int rewardCount;
   private int[] rewards;
   private int[][] statSnapshots;
   private int[] expGains;
   private boolean isSelfTarget;
   private boolean isCritical;
   private int partySize;
   private int defeatedHeroes;
   private int finishedCount;
   private int[] slotItems;
   private boolean[] canAct;
   private boolean[] acted;
   private byte[] effectType;
   private byte[] effectTypeB;
   private int[] effectCount;
   private int[] effectCountB;
   private int[][] buffs;
   private int enemyTotal;
   private int enemyAttackCount;
   private int defeatedEnemies;
   private int[] enemyOrder;
   private int[] enemyTargets;
   private boolean[] skipFlags;
   private boolean[] hitFlags;
   private byte[] guardType;
   private byte[] guardTypeB;
   private int[] guardCount;
   private int[] guardCountB;
   private int[][] guardStats;
   private int rewardPhase = 0;
   private int rewardIndex = 0;
   private int introOffset = 0;
   private int introSlide = 0;
   boolean itemPending = false;
   int popupMode = 2;
   int popupTimer = 0;
   int popupOwner = -1;
   private int[] sortKeys;
   private int[] sortOrder;
   private int shakeOffsetX = 0;
   private int shakeOffsetY = 0;
   private int shakeFramesY = 0;
   private int shakeFramesX = 0;
   private int shakeAmplitude = 0;
   private int subMenuState = 0;
   private int menuState;
   private int selectedSlot;
   private int enemyAttackState;

   public BattleScene(GameCanvas gameCanvas) {
      this.gameCanvas = gameCanvas;
      this.slotItems = new int[3];
      this.canAct = new boolean[3];
      this.acted = new boolean[3];
      this.effectType = new byte[3];
      this.effectTypeB = new byte[3];
      this.effectCount = new int[3];
      this.effectCountB = new int[3];
      this.buffs = new int[3][11];
      this.enemyOrder = new int[3];
      this.enemyTargets = new int[3];
      this.skipFlags = new boolean[3];
      this.hitFlags = new boolean[3];
      this.guardType = new byte[3];
      this.guardTypeB = new byte[3];
      this.guardCount = new int[3];
      this.guardCountB = new int[3];
      this.expGains = new int[3];
      this.statSnapshots = new int[3][6];
      this.guardStats = new int[3][11];
      lastSavedSlot = -1;
   }

   private void setSlotStat(boolean hero, int slot, int stat, int value) {
      if (hero) {
         this.buffs[slot][stat] = value;
      } else {
         this.guardStats[slot - 3][stat] = value;
      }
   }

   private int getSlotStat(boolean hero, int slot, int stat) {
      return hero ? this.buffs[slot][stat] : this.guardStats[slot - 3][stat];
   }

   private void setActionEffect(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 12].flag[3] = true;
         this.actors[slot + 12].setState(type, true);
         this.effectCount[slot] = turns;
         this.effectType[slot] = (byte)type;
      }
   }

   private void setSkillEffect(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 6].flag[3] = true;
         this.actors[slot + 6].setState(type, true);
         this.effectCountB[slot] = turns;
         this.effectTypeB[slot] = (byte)type;
      }
   }

   private void setItemEffect(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 12].flag[3] = true;
         this.actors[slot + 12].setState(type, true);
         slot -= 3;
         this.guardCount[slot] = turns;
         this.guardType[slot] = (byte)type;
      }
   }

   private void setGuardEffect(int slot, int turns, int type) {
      if (turns > 0) {
         this.actors[slot + 6].flag[3] = true;
         this.actors[slot + 6].setState(0, true);
         slot -= 3;
         this.guardCountB[slot] = turns;
         this.guardTypeB[slot] = 0;
      }
   }

   final void clearHeroBuffs(int slot) {
      this.effectTypeB[slot] = 0;
      this.effectCountB[slot] = 0;
      int[] stats = new int[]{1, 2, 3, 5, 7, 9};

      for(int i = 0; i < stats.length; ++i) {
         this.buffs[slot][stats[i]] = 0;
      }

      this.actors[slot + 6].flag[3] = false;
   }

   final void clearHeroDebuffs(int slot) {
      this.effectType[slot] = 0;
      this.effectCount[slot] = 0;
      int[] stats = new int[]{0, 4, 6, 8, 10};

      for(int i = 0; i < stats.length; ++i) {
         this.buffs[slot][stats[i]] = 0;
      }

      this.actors[slot + 12].flag[3] = false;
   }

   final void clearEnemyBuffs(int slot) {
      this.actors[slot + 6].flag[3] = false;
      slot -= 3;
      this.guardTypeB[slot] = 0;
      this.guardCountB[slot] = 0;
      int[] stats = new int[]{1, 2, 3, 5, 7, 9};

      for(int i = 0; i < stats.length; ++i) {
         this.guardStats[slot][stats[i]] = 0;
      }

   }

   final void clearEnemyDebuffs(int slot) {
      this.actors[slot + 12].flag[3] = false;
      slot -= 3;
      this.guardType[slot] = 0;
      this.guardCount[slot] = 0;
      int[] stats = new int[]{0, 4, 6, 8, 10};

      for(int i = 0; i < stats.length; ++i) {
         this.guardStats[slot][stats[i]] = 0;
      }

   }

   final void planAction(int targetSlot) {
      Actor caster = this.actors[this.isSelfTarget ? this.currentActor : this.currentActor + 3];
      Actor target = this.actors[targetSlot];
      if (target.state == 5) {
         return;
      }

      if (this.maxAttack > 0) {
         target.applyDamage(caster);
      }

      int item = this.selectedItem;
      int level = this.skillLevel;
      int turns = GameData.getDuration(item);
      int kind = GameData.getEffectKind(item);
      switch(caster.group) {
      case 0:
         switch(target.group) {
         case 0:
            if (GameData.getHp(target.carried) <= 0 && kind != 8) {
               return;
            }
            break;
         case 1:
            if (target.hp <= 0) {
               return;
            }
         }

         switch(kind) {
         case 1: {
            int amount;
            if ((amount = GameData.getPoisonDamage(GameCanvas.battle.maxAttack, item, false)) > 0 && RandomUtil.chance(GameData.getHitChance(this.selectedItem, 0, this.skillLevel))) {
               this.setItemEffect(targetSlot, turns, 1);
               this.setSlotStat(false, targetSlot, 0, amount);
               return;
            }
            break;
         }
         case 2:
            if (RandomUtil.chance(GameData.getHitChance(this.selectedItem, 0, this.skillLevel))) {
               this.setItemEffect(targetSlot, turns, 2);
               return;
            }
            break;
         case 3:
            if (RandomUtil.chance(GameData.getHitChance(this.selectedItem, 0, this.skillLevel))) {
               this.setItemEffect(targetSlot, turns, 3);
               return;
            }
            break;
         case 4: {
            int amount;
            if ((amount = GameData.getDrainAmount(GameCanvas.battle.maxAttack, item)) > 0 && RandomUtil.chance(GameData.getHitChance(this.selectedItem, 0, this.skillLevel))) {
               GameData.addHp(caster.carried, amount);
               caster.effects.showHeal(caster, amount);
               return;
            }
            break;
         }
         case 5: {
            int amount;
            if ((amount = GameData.calcHeal(GameData.getMaxHp(target.carried), level, item)) > 0) {
               GameData.addHp(target.carried, amount);
               target.effects.showHeal(target, amount);
               this.setSkillEffect(targetSlot, turns - 1, 5);
               this.setSlotStat(true, targetSlot, 1, amount);
               return;
            }
            break;
         }
         case 6: {
            int amount;
            if ((amount = GameData.calcManaHeal(GameData.getMaxMp(target.carried), level, item)) > 0) {
               this.setSkillEffect(targetSlot, turns - 1, 6);
               this.setSlotStat(true, targetSlot, 2, amount);
               return;
            }
            break;
         }
         case 7: {
            this.clearHeroDebuffs(targetSlot);
            int amount;
            if ((amount = GameData.calcHeal(GameData.getMaxHp(target.carried), level, item)) > 0) {
               GameData.addHp(target.carried, amount);
               target.effects.showHeal(target, amount);
               return;
            }
            break;
         }
         case 8: {
            int amount;
            if ((amount = GameData.calcHeal(GameData.getMaxHp(target.carried), level, item)) > 0) {
               GameData.addHp(target.carried, amount);
               target.effects.showHeal(target, amount);
            }

            if (target.state == 7) {
               target.setState(1, true);
               this.decrementFinished();
               return;
            }
            break;
         }
         case 9: {
            int amount;
            if ((amount = GameData.calcDefenseMod(GameData.getDefense(target.carried), level, item)) >= 0) {
               this.setSkillEffect(targetSlot, turns, 9);
               this.setSlotStat(true, targetSlot, 3, amount);
               return;
            }
            break;
         }
         case 10: {
            int amount;
            if ((amount = GameData.calcDefenseMod(GameData.getEnemyDefense(target.carried, target.reversed), level, item)) >= 0) {
               this.setItemEffect(targetSlot, turns, 10);
               this.setSlotStat(false, targetSlot, 4, amount);
               return;
            }
            break;
         }
         case 11: {
            int amount;
            if ((amount = GameData.calcSpeedMod(GameData.getBaseSpeed(target.carried), level, item)) >= 0) {
               this.setSkillEffect(targetSlot, turns, 11);
               this.setSlotStat(true, targetSlot, 5, amount);
               return;
            }
            break;
         }
         case 12: {
            int amount;
            if ((amount = GameData.calcSpeedMod(0, level, item)) >= 0) {
               this.setItemEffect(targetSlot, turns, 12);
               this.setSlotStat(false, targetSlot, 6, amount);
               return;
            }
            break;
         }
         case 13: {
            int amount;
            if ((amount = GameData.calcLuckMod(GameData.getLuck(target.carried), level, item)) >= 0) {
               this.setSkillEffect(targetSlot, turns, 13);
               this.setSlotStat(true, targetSlot, 7, amount);
               return;
            }
            break;
         }
         case 14: {
            int amount;
            if ((amount = GameData.calcLuckMod(1, level, item)) >= 0) {
               this.setItemEffect(targetSlot, turns, 14);
               this.setSlotStat(false, targetSlot, 8, amount);
               return;
            }
            break;
         }
         case 15: {
            int amount;
            if ((amount = GameData.calcStatusMod(0, level, item)) >= 0) {
               this.setSkillEffect(targetSlot, turns, 15);
               this.setSlotStat(true, targetSlot, 9, amount);
               return;
            }
            break;
         }
         case 16: {
            int amount;
            if ((amount = GameData.calcStatusMod(0, level, item)) >= 0) {
               this.setItemEffect(targetSlot, turns, 16);
               this.setSlotStat(false, targetSlot, 10, amount);
            }
         }
         }
         return;
      case 1:
         switch(target.group) {
         case 0:
            if (GameData.getHp(target.carried) <= 0 && kind != 8) {
               return;
            }
            break;
         case 1:
            if (target.hp <= 0) {
               return;
            }
         }

         switch(GameData.getEffectKind(item)) {
         case 1: {
            int amount;
            if ((amount = GameData.getPoisonDamage(GameCanvas.battle.maxAttack, item, false)) > 0 && RandomUtil.chance(GameData.getHitChance(this.selectedItem, 1, this.skillLevel))) {
               this.setActionEffect(targetSlot, turns, 1);
               this.setSlotStat(true, targetSlot, 0, amount);
               return;
            }
            break;
         }
         case 2:
            if (RandomUtil.chance(GameData.getHitChance(this.selectedItem, 1, this.skillLevel))) {
               this.setActionEffect(targetSlot, turns, 2);
               return;
            }
            break;
         case 3:
            if (RandomUtil.chance(GameData.getHitChance(this.selectedItem, 1, this.skillLevel))) {
               this.setActionEffect(targetSlot, turns, 3);
               return;
            }
            break;
         case 4: {
            int amount;
            if ((amount = GameData.getDrainAmount(GameCanvas.battle.maxAttack, item)) > 0 && RandomUtil.chance(GameData.getHitChance(this.selectedItem, 1, this.skillLevel))) {
               caster.hp += amount;
               caster.effects.showHeal(caster, amount);
               return;
            }
            break;
         }
         case 5: {
            int amount;
            if ((amount = GameData.calcHeal(GameData.getEnemyMaxHp(target.carried, target.reversed), level, item)) > 0) {
               this.setGuardEffect(targetSlot, turns - 1, 0);
               this.setSlotStat(false, targetSlot, 1, amount);
               target.hp += amount;
               target.effects.showHeal(target, amount);
               return;
            }
            break;
         }
         case 6: {
            int amount;
            if ((amount = GameData.calcManaHeal(0, level, item)) > 0) {
               this.setGuardEffect(targetSlot, turns - 1, 0);
               this.setSlotStat(false, targetSlot, 2, amount);
               return;
            }
            break;
         }
         case 7: {
            this.clearEnemyDebuffs(targetSlot);
            int amount;
            if ((amount = GameData.calcHeal(GameData.getEnemyMaxHp(target.carried, target.reversed), level, item)) > 0) {
               target.hp += amount;
               target.effects.showHeal(target, amount);
               return;
            }
            break;
         }
         case 8: {
            int amount;
            if ((amount = GameData.calcHeal(GameData.getEnemyMaxHp(target.carried, target.reversed), level, item)) > 0) {
               target.hp += amount;
               target.effects.showHeal(target, amount);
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
            if ((amount = GameData.calcDefenseMod(GameData.getEnemyDefense(target.carried, target.reversed), level, item)) >= 0) {
               this.setGuardEffect(targetSlot, turns, 0);
               this.setSlotStat(false, targetSlot, 3, amount);
               return;
            }
            break;
         }
         case 10: {
            int amount;
            if ((amount = GameData.calcDefenseMod(GameData.getDefense(target.carried), level, item)) >= 0) {
               this.setActionEffect(targetSlot, turns, 0);
               this.setSlotStat(true, targetSlot, 4, amount);
               return;
            }
            break;
         }
         case 11: {
            int amount;
            if ((amount = GameData.calcSpeedMod(0, level, item)) >= 0) {
               this.setGuardEffect(targetSlot, turns, 0);
               this.setSlotStat(false, targetSlot, 5, amount);
               return;
            }
            break;
         }
         case 12: {
            int amount;
            if ((amount = GameData.calcSpeedMod(GameData.getSpeed(target.carried), level, item)) >= 0) {
               this.setActionEffect(targetSlot, turns, 0);
               this.setSlotStat(true, targetSlot, 6, amount);
               return;
            }
            break;
         }
         case 13: {
            int amount;
            if ((amount = GameData.calcLuckMod(1, level, item)) >= 0) {
               this.setGuardEffect(targetSlot, turns, 0);
               this.setSlotStat(false, targetSlot, 7, amount);
               return;
            }
            break;
         }
         case 14: {
            int amount;
            if ((amount = GameData.calcLuckMod(GameData.getLuck(target.carried), level, item)) >= 0) {
               this.setActionEffect(targetSlot, turns, 0);
               this.setSlotStat(true, targetSlot, 8, amount);
               return;
            }
            break;
         }
         case 15: {
            int amount;
            if ((amount = GameData.calcStatusMod(0, level, item)) >= 0) {
               this.setGuardEffect(targetSlot, turns, 0);
               this.setSlotStat(false, targetSlot, 9, amount);
               return;
            }
            break;
         }
         case 16: {
            int amount;
            if ((amount = GameData.calcStatusMod(0, level, item)) >= 0) {
               this.setActionEffect(targetSlot, turns, 0);
               this.setSlotStat(true, targetSlot, 10, amount);
            }
         }
         }
      }

   }

   final int getActionDamage(boolean hero, int slot) {
      if (hero) {
         return GameData.getDefense(this.actors[slot].carried) + this.buffs[slot][3] - this.buffs[slot][4];
      } else {
         slot -= 3;
         return GameData.getEnemyDefense(this.actors[slot].carried, this.actors[slot].reversed) + this.guardStats[slot][3] - this.guardStats[slot][4];
      }
   }

   final int getActionBonus(boolean hero, int slot) {
      if (hero) {
         return GameData.getSpeed(this.actors[slot].carried) + this.buffs[slot][5] - this.buffs[slot][6];
      } else {
         slot -= 3;
         return 0 + this.guardStats[slot][5] - this.guardStats[slot][6];
      }
   }

   final boolean rollHit(boolean hero, int slot) {
      int chance;
      if (hero) {
         chance = GameData.getLuck(this.actors[slot].carried) + this.buffs[slot][7] - this.buffs[slot][8];
      } else {
         slot -= 3;
         chance = 1 + this.guardStats[slot][7] - this.guardStats[slot][8];
      }

      return RandomUtil.randomBelow(100) <= chance;
   }

   final int getSelectedItem() {
      return this.selectedItem;
   }

   final int getSkillLevel() {
      return this.skillLevel;
   }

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

   final void incrementFinished() {
      ++this.finishedCount;
   }

   final void decrementFinished() {
      --this.finishedCount;
   }

   final void incrementDefeated() {
      ++this.defeatedEnemies;
   }

   final void decrementDefeated() {
      --this.defeatedEnemies;
   }

   private boolean isActionIdle() {
      return this.actionCount == 0;
   }

   final int getActionCount() {
      return this.actionCount;
   }

   final void decrementActionCount() {
      --this.actionCount;
   }

   final void chooseEnemyTargets() {
      int[] group;
      if ((group = GameData.getEnemyGroup(Stage.mapId)) != null) {
         this.enemyTotal = 1 + (countActiveSlots() > 1 ? 1 : 0) + (RandomUtil.chance(50) ? 1 : 0);
         GameData.fill(this.enemyTargets, -1);

         for(int i = 0; i < this.enemyTotal; ++i) {
            this.enemyTargets[i] = group[RandomUtil.randomBelow(group.length)];
         }

         this.initBattle(true);
      }
   }

   final void setEnemyTargets(int[] targets, boolean start) {
      this.enemyTotal = 0;
      GameData.fill(this.enemyTargets, -1);

      for(int i = 0; i < targets.length; ++i) {
         this.enemyTargets[i] = targets[i];
         if (this.enemyTargets[i] >= 0) {
            ++this.enemyTotal;
         }
      }

      if (start) {
         this.initBattle(false);
      }

   }

   final void initBattle(boolean canEscape) {
      GameCanvas.ui.playSound(8);
      int first = GameData.party[0] == -1 ? -1 : GameData.party[0] * 10000 + 260;
      int second = GameData.party[1] == -1 ? -1 : GameData.party[1] * 10000 + 270;
      int third = GameData.party[2] == -1 ? -1 : GameData.party[2] * 10000 + 280;
      int[] slots = new int[]{third, first, second};
      this.partySize = 0;

      for(int i = 0; i < 3; ++i) {
         this.slotItems[i] = slots[i];
         if (this.slotItems[i] >= 0) {
            ++this.partySize;
         }
      }

      this.gameCanvas.nextPage();
      this.loadProgress = 0;
      this.phase = 0;
      this.canEscape = canEscape;
      Stage.mapActive = false;
      Stage.inBattle = true;
   }

   static int countActiveSlots() {
      int count = 0;

      for(int i = 0; i < GameData.party.length; ++i) {
         if (GameData.party[i] >= 0) {
            ++count;
         }
      }

      return count;
   }

   private short getSlotLevel(int slot) {
      return (short)(this.slotItems[slot] < 0 ? -1 : this.slotItems[slot] % 10000 / 10);
   }

   private short getSlotItemType(int slot) {
      return (short)(this.slotItems[slot] < 0 ? -1 : this.slotItems[slot] / 10000);
   }

   private short getSlotIcon(int slot) {
      return (short)(this.slotItems[slot] < 0 ? 4 : 76 + 128 * (this.slotItems[slot] % 10));
   }

   private static short getHeroX(int slot) {
      return (short)heroOffsets[slot << 1];
   }

   private static short getHeroY(int slot) {
      return (short)heroOffsets[(slot << 1) + 1];
   }

   private short getEnemyTarget(int slot) {
      return (short)(this.enemyTargets[slot] < 0 ? -1 : this.enemyTargets[slot]);
   }

   private short getEnemyHp(int slot) {
      short enemy;
      if ((enemy = this.getEnemyTarget(slot)) < 0) {
         return -1;
      }
      return GameData.getEnemyData(enemy)[0];
   }

   private short getEnemyAtk(int slot) {
      short enemy;
      if ((enemy = this.getEnemyTarget(slot)) < 0) {
         return -1;
      }
      return GameData.getEnemyData(enemy)[1];
   }

   private short getEnemyDef(int slot) {
      short enemy;
      if ((enemy = this.getEnemyTarget(slot)) < 0) {
         return -1;
      }
      return (short)(77 + 128 * GameData.getEnemyData(enemy)[2]);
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

   private void resetBattle() {
      for(int i = 0; i < this.actors.length; ++i) {
         if (this.actors[i] != null && this.actors[i].imgID >= 0) {
            GameCanvas.actorImages[this.actors[i].sprite.imageId] = null;
            Stage.sprites[this.actors[i].imgID].image = null;
         }
      }

      this.actors = null;
      Stage.uiSprites[1].image = null;
      this.gameCanvas.cursorImage = null;
      this.gameCanvas.backgroundImage = null;
      Stage.portrait.image = null;
      Stage.portrait = null;
      GameCanvas.ui.portraitFrame = 0;
      System.gc();
      GameCanvas.resetInput();
      Stage.inBattle = false;
      Stage.mapActive = true;
      if (lastSavedSlot > 0) {
         GameCanvas.events.trigger(lastSavedSlot);
         lastSavedSlot = -1;
      }

      GameCanvas.ui.playSound(1);
   }

   final void render() {
      switch(this.phase) {
      case 0:
         GraphicsUtil.clear(Stage.graphics, 0);
         this.gameCanvas.drawLoadingBackground();
         TextPager.drawOutlined(Stage.graphics, (new StringBuffer(String.valueOf(Texts.messages[50]))).append(this.loadProgress).append(Texts.symbols[2]).toString(), -1, 295, 16777215, 0, 20);
         int barWidth = 240 * this.loadProgress / 100;
         GraphicsUtil.drawLine(Stage.graphics, 0, 319, 240, 319, 16711680);
         GraphicsUtil.drawLine(Stage.graphics, 0, 319, barWidth, 319, 16777215);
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
            GameCanvas.ui.drawFrame(0, 0, 112, false);
            GameCanvas.ui.drawFrame(0, 0, 106, false);
            GameCanvas.ui.drawFrame(0, 0, 107, false);
            GameCanvas.ui.drawFrame(0, 0, 113, false);
            GameCanvas.ui.drawSkillList(this.actors[this.currentActor].carried, 83, 86, 136, 82);
            String text = Texts.messages[79];
            int heroId = this.actors[this.currentActor].carried;
            short skillId = GameData.getSkillId(heroId, GameCanvas.ui.getSelection());
            short level = GameData.getSkillLevel(heroId, GameCanvas.ui.getSelection());
            if (GameData.getSkillCount(heroId) > 0) {
               text = GameData.getSkillDescription(heroId, GameCanvas.ui.getSelection());
            }

            GameCanvas.ui.drawTextBox(text, 64, 179, 112, 43, 13428728);
            GraphicsUtil.drawGlyph(Stage.graphics, GameCanvas.digitImage, 122, 233, 7, 7, 70, 0);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getSkillCost(level, skillId), 121, 233, 7, 7, 1);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getMp(heroId), 130, 233, 7, 7, 0);
            break;
         }
         case 8:
            GameCanvas.ui.drawFrame(0, 0, 108, false);
            GameCanvas.ui.drawFrame(0, 0, 106, false);
            GameCanvas.ui.drawFrame(0, 0, 107, false);
            GameCanvas.ui.drawFrame(0, 0, 109, false);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.money, 100, 233, 7, 7, 0);
            GameCanvas.ui.drawItemList(Stage.graphics, 1, 61, 91, 4, 3, true);
            if (GameData.getItemCount() > 0) {
               String text = GameData.describeItem(GameData.getItemAt(1, GameCanvas.ui.getSelection()), 0, true, false);
               GameCanvas.ui.drawTextBox(text, 64, 179, 112, 43, 13428728);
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
            GameCanvas.ui.drawFrame(120, 160, this.menuIndex, true);
            GameCanvas.ui.drawFrame(120, 160, 5 + this.menuIndex * 3 + this.selectedSlot, true);
            break;
         case 19:
            this.drawActorPanel(true);
            break;
         case 20: {
            GameCanvas.ui.drawFrame(0, 0, 111, false);
            GameCanvas.ui.drawFrame(0, 0, 106, false);
            GameCanvas.ui.drawFrame(0, 0, 107, false);
            GameCanvas.ui.drawFrame(0, 0, 109, false);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.money, 100, 233, 7, 7, 0);
            GameCanvas.ui.drawShopList(Stage.graphics, 61, 91, 4, 3, true);
            String text = GameData.describeItem(this.gameCanvas.shopItems[GameCanvas.ui.getSelection()], 0, true, false);
            GameCanvas.ui.drawTextBox(text, 64, 179, 112, 43, 13428728);
            if (this.subMenuState == 1) {
               GameCanvas.ui.numberInput(false, true, true);
            } else if (this.subMenuState == 2) {
               GameCanvas.ui.confirm((new StringBuffer(String.valueOf(Texts.messages[76]))).append(GameData.getItemName(this.gameCanvas.shopItems[GameCanvas.ui.getSelection()])).append("x").append(this.gameCanvas.buyCount).append("？").toString(), "确定", "取消", 0);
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
         if (this.introOffset == 0) {
            GraphicsUtil.fillTranslucent(Stage.graphics, 0, 0, 240, 320, 1627324416);
         }

         Stage.graphics.clipRect(0, 0, 240, 320);
         Stage.graphics.setColor(0);
         Stage.graphics.fillRect(0, 0, 240, this.introOffset);
         Stage.graphics.fillRect(0, 320 - this.introOffset, 240, this.introOffset);
         if (this.introOffset >= 160) {
            Stage.graphics.setColor(16777215);
            Stage.graphics.drawLine(0, 160, 240, 160);
            TextPager.drawOutlined(Stage.graphics, Texts.messages[74], 240 - this.introSlide, 160 - FontConfig.lineHeight - 2, 16777215, 12189714, 20);
            TextPager.drawOutlined(Stage.graphics, Texts.messages[75], 0 - FontConfig.font.stringWidth(Texts.messages[75]) + this.introSlide, 162, 16777215, 12189714, 20);
            if (this.introSlide < 230) {
               this.introSlide += 10;
            }
         }
      }

   }

   final void update() {
      switch(this.phase) {
      case 0:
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
            short[] spriteIds = new short[]{this.getSlotLevel(0), this.getSlotLevel(1), this.getSlotLevel(2), this.getEnemyHp(0), this.getEnemyHp(1), this.getEnemyHp(2)};
            short[] icons = new short[]{this.getSlotIcon(0), this.getSlotIcon(1), this.getSlotIcon(2), this.getEnemyDef(0), this.getEnemyDef(1), this.getEnemyDef(2)};
            short[] types = new short[]{this.getSlotItemType(0), this.getSlotItemType(1), this.getSlotItemType(2), this.getEnemyAtk(0), this.getEnemyAtk(1), this.getEnemyAtk(2)};
            short[] ids = new short[]{0, 1, 2, this.getEnemyTarget(0), this.getEnemyTarget(1), this.getEnemyTarget(2)};
            short[] xs = new short[]{getHeroX(0), getHeroX(1), getHeroX(2), getEnemyX(0), getEnemyX(1), getEnemyX(2)};
            short[] ys = new short[]{getHeroY(0), getHeroY(1), getHeroY(2), getEnemyY(0), getEnemyY(1), getEnemyY(2)};
            // one record per actor slot: heroes, enemies, then effect slots
            short[] layout = new short[275];
            layout[0] = spriteIds[0];
            layout[2] = icons[0];
            layout[3] = types[0];
            layout[4] = ids[0];
            layout[5] = -1;
            layout[6] = -1;
            layout[7] = xs[0];
            layout[8] = ys[0];
            layout[10] = 20;
            layout[11] = spriteIds[1];
            layout[13] = icons[1];
            layout[14] = types[1];
            layout[15] = ids[1];
            layout[16] = -1;
            layout[17] = -1;
            layout[18] = xs[1];
            layout[19] = ys[1];
            layout[21] = 40;
            layout[22] = spriteIds[2];
            layout[24] = icons[2];
            layout[25] = types[2];
            layout[26] = ids[2];
            layout[27] = -1;
            layout[28] = -1;
            layout[29] = xs[2];
            layout[30] = ys[2];
            layout[32] = 60;
            layout[33] = spriteIds[3];
            layout[35] = icons[3];
            layout[36] = types[3];
            layout[37] = ids[3];
            layout[38] = -1;
            layout[39] = -1;
            layout[40] = xs[3];
            layout[41] = ys[3];
            layout[42] = 1;
            layout[43] = 20;
            layout[44] = spriteIds[4];
            layout[46] = icons[4];
            layout[47] = types[4];
            layout[48] = ids[4];
            layout[49] = -1;
            layout[50] = -1;
            layout[51] = xs[4];
            layout[52] = ys[4];
            layout[53] = 1;
            layout[54] = 40;
            layout[55] = spriteIds[5];
            layout[57] = icons[5];
            layout[58] = types[5];
            layout[59] = ids[5];
            layout[60] = -1;
            layout[61] = -1;
            layout[62] = xs[5];
            layout[63] = ys[5];
            layout[64] = 1;
            layout[65] = 60;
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
            layout[198] = 3;
            layout[200] = 4;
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

            for(int i = 0; i < 25; ++i) {
               Actor actor = this.actors[i];
               int offset = i * Stage.recordSize;
               if (actor != null) {
                  actor.reset();
                  actor.setStats(layout, offset, i);
                  actor.solid = false;
               }
            }

            for(int i = 0; i < layout.length; i += Stage.recordSize) {
               if (layout[i] >= 0) {
                  int imageId = Stage.sprites[layout[i]].imageId;
                  if (GameCanvas.actorImages[imageId] == null) {
                     GameCanvas.actorImages[imageId] = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(imageId).append(".png").toString());
                  }

                  Stage.sprites[layout[i]].load();
               }
            }
            break;
         }
         case 90:
            Stage.uiSprites[1].image = ResourceLoader.loadImage("/UI/actor1.png");
            this.gameCanvas.cursorImage = ResourceLoader.loadImage("/UI/sel.png");
            this.gameCanvas.backgroundImage = ResourceLoader.loadImage((new StringBuffer("/m_image/battlebk")).append(RandomUtil.randomOneOrTwo(1, 2)).append(".png").toString());
            break;
         case 100:
            this.resetToIdle();
            this.loadProgress = 0;
         }
         return;
      case 1:
         if (!this.checkBattleEnd()) {
            this.updateShake();
            this.tickActors();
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
               this.handleTargetSelection();
               break;
            case 8:
               if (GameCanvas.isKeyPressed(65536)) {
                  GameCanvas.ui.closeList();
                  GameCanvas.ui.resetCursor();
                  this.targetIndex = 0;
                  this.prepareItemAction(Texts.names[this.actors[this.currentActor].carried]);
                  this.menuState = 15;
               } else if (GameCanvas.isKeyPressed(49184)) {
                  GameCanvas.ui.playSound(6);
                  if (GameData.getItemCount() > 0) {
                     short item = GameData.getItemAt(1, GameCanvas.ui.getSelection());
                     if (!this.canEscape && GameData.getItemUsage(item) == 2) {
                        GameCanvas.ui.showMessage(Texts.messages[136]);
                     } else if (GameData.getItemCategory(item) != 0 && GameData.getItemCategory(item) != 1) {
                        GameCanvas.ui.showMessage(Texts.messages[81]);
                     } else if (GameData.getTargetScope(item) == 0) {
                        this.selectedItem = item;
                        this.consumeEffect();
                        GameCanvas.ui.closeList();
                        GameCanvas.ui.resetCursor();
                        GameData.changeItem(this.selectedItem, 1, -1);
                     } else {
                        this.selectedItem = item;
                        this.moveCursor(true);
                        this.prepareItemAction(Texts.names[this.actors[this.targetIndex].carried]);
                        this.menuState = 19;
                     }
                  }
               } else if (GameCanvas.isKeyPressed(1028)) {
                  GameCanvas.ui.playSound(6);
                  GameCanvas.ui.resetCursor();
                  GameCanvas.ui.cursorUp();
               } else if (GameCanvas.isKeyPressed(2304)) {
                  GameCanvas.ui.playSound(6);
                  GameCanvas.ui.resetCursor();
                  GameCanvas.ui.cursorDown();
               } else if (GameCanvas.isKeyPressed(4112)) {
                  GameCanvas.ui.playSound(6);
                  GameCanvas.ui.resetCursor();
                  GameCanvas.ui.cursorLeft();
               } else if (GameCanvas.isKeyPressed(8256)) {
                  GameCanvas.ui.playSound(6);
                  GameCanvas.ui.resetCursor();
                  GameCanvas.ui.cursorRight();
               }
               break;
            case 9:
               if (this.isActorReady(this.currentActor)) {
                  if (this.effectCount[this.currentActor] > 0) {
                     --this.effectCount[this.currentActor];
                     Actor hero = this.actors[this.currentActor];
                     switch(this.effectType[this.currentActor]) {
                     case 1:
                        int damage = this.getSlotStat(true, this.currentActor, 0);
                        GameData.subtractHp(hero.carried, damage);
                        hero.effects.showDamage(hero, damage, false);
                        hero.setState(4, true);
                     }
                  }

                  this.menuState = 11;
               }
               break;
            case 11:
               if (this.isActorReady(this.currentActor)) {
                  if (GameData.getHp(this.actors[this.currentActor].carried) > 0 && !this.tryCounterAttack()) {
                     // a stunned hero may still use items
                     if (!(this.effectType[this.currentActor] == 2 && this.effectMode != 2)) {
                        switch(this.effectMode) {
                        case 0:
                           this.actors[this.currentActor].links[0] = 3 + this.targetIndex;
                           this.actors[3 + this.targetIndex].links[1] = this.actors[this.currentActor].index;
                           this.actors[this.currentActor].setState(2, true);
                           ++this.actionCount;
                           break;
                        case 1: {
                           int heroId = this.actors[this.currentActor].carried;
                           GameData.consumeMp(heroId, this.skillLevel, this.selectedItem);
                           int actionState;
                           switch(actionState = GameData.getActionState(this.selectedItem)) {
                           case 2:
                              this.actors[this.currentActor].links[0] = 3 + this.targetIndex;
                              this.actors[3 + this.targetIndex].links[1] = this.actors[this.currentActor].index;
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
               this.handleRowMenu();
               break;
            case 14:
               this.handleItemMenu();
               break;
            case 15:
               if (RandomUtil.everyNth(3)) {
                  ++this.selectedSlot;
                  this.selectedSlot %= 3;
               }

               if (GameCanvas.isKeyPressed(49184)) {
                  GameCanvas.ui.playSound(6);
                  this.targetIndex = 0;
                  RandomUtil.everyNth(0);
                  switch(this.menuIndex) {
                  case 0:
                     this.moveCursor(false);
                     this.effectMode = 0;
                     this.prepareItemAction("enemy");
                     this.menuState = 14;
                     break;
                  case 1:
                     if (!GameData.paused) {
                        GameCanvas.ui.showMessage(Texts.messages[142]);
                     } else {
                        Sound.play(8);
                     }
                     break;
                  case 2:
                     this.menuState = 20;
                     GameCanvas.ui.openList(1);
                     break;
                  case 3:
                     this.effectMode = 1;
                     this.menuState = 7;
                     break;
                  case 4:
                     this.effectMode = 2;
                     this.menuState = 8;
                  }
               } else if (GameCanvas.isKeyPressed(65536)) {
                  RandomUtil.everyNth(0);
                  this.menuIndex = 0;
                  this.menuState = 13;
               } else if (GameCanvas.isKeyPressed(1028)) {
                  GameCanvas.ui.playSound(6);
                  if (this.menuIndex == 2) {
                     this.menuIndex = 0;
                  } else {
                     this.menuIndex = 1;
                  }
               } else if (GameCanvas.isKeyPressed(2304)) {
                  GameCanvas.ui.playSound(6);
                  if (this.menuIndex == 1) {
                     this.menuIndex = 0;
                  } else {
                     this.menuIndex = 2;
                  }
               } else if (GameCanvas.isKeyPressed(4112)) {
                  GameCanvas.ui.playSound(6);
                  if (this.menuIndex == 4) {
                     this.menuIndex = 0;
                  } else {
                     this.menuIndex = 3;
                  }
               } else if (GameCanvas.isKeyPressed(8256)) {
                  GameCanvas.ui.playSound(6);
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
               this.handleSkillMenu();
               break;
            case 20:
               switch(this.subMenuState) {
               case 0:
                  if (GameCanvas.isKeyPressed(65536)) {
                     this.subMenuState = 0;
                     this.gameCanvas.shopItems = null;
                     GameCanvas.ui.closeList();
                     GameCanvas.ui.resetCursor();
                     this.targetIndex = 0;
                     this.prepareItemAction(Texts.names[this.actors[this.currentActor].carried]);
                     this.menuState = 15;
                  } else if (GameCanvas.isKeyPressed(49184)) {
                     GameCanvas.ui.playSound(6);
                     this.subMenuState = 1;
                  } else if (GameCanvas.isKeyPressed(1028)) {
                     GameCanvas.ui.playSound(6);
                     GameCanvas.ui.resetCursor();
                     GameCanvas.ui.cursorUp();
                  } else if (GameCanvas.isKeyPressed(2304)) {
                     GameCanvas.ui.playSound(6);
                     GameCanvas.ui.resetCursor();
                     GameCanvas.ui.cursorDown();
                  } else if (GameCanvas.isKeyPressed(4112)) {
                     GameCanvas.ui.playSound(6);
                     GameCanvas.ui.resetCursor();
                     GameCanvas.ui.cursorLeft();
                  } else if (GameCanvas.isKeyPressed(8256)) {
                     GameCanvas.ui.playSound(6);
                     GameCanvas.ui.resetCursor();
                     GameCanvas.ui.cursorRight();
                  }
                  break;
               case 1: {
                  int count;
                  switch(count = GameCanvas.ui.numberInput(true, false, true)) {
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
                  switch(GameCanvas.ui.confirm("?", "?", "?", 1)) {
                  case 1: {
                     int cost;
                     if (GameData.hasGold(cost = this.gameCanvas.buyCount * GameData.getPrice(this.gameCanvas.shopItems[GameCanvas.ui.getSelection()]))) {
                        GameData.spendGold(cost);
                        GameData.addItem(this.gameCanvas.shopItems[GameCanvas.ui.getSelection()], this.gameCanvas.buyCount);
                        GameCanvas.ui.showMessage((new StringBuffer(String.valueOf(Texts.messages[77]))).append(GameData.getItemName(this.gameCanvas.shopItems[GameCanvas.ui.getSelection()])).append("x").append(this.gameCanvas.buyCount).toString());
                     } else {
                        GameCanvas.ui.showMessage(Texts.messages[78]);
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
            if (GameCanvas.isKeyPressed(49184)) {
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
            this.phase = 10;
         }
         return;
      case 6:
         if (this.introOffset >= 160) {
            if (this.introSlide >= 230) {
               if (GameCanvas.isKeyPressed(49184)) {
                  this.introOffset = 0;
                  this.introSlide = 0;
                  this.resetBattle();
                  cMIDlet.instance.gameOver();
               }
               break;
            }

            this.introSlide += 10;
         } else {
            this.introOffset += 4;
         }
         return;
      case 10:
         this.resetBattle();
         break;
      case 12:
         this.phase = 10;
         return;
      }

   }

   final void addReward(int amount) {
      this.accumulatedReward += amount;
   }

   final void setGold(int gold) {
      this.gold = gold;
   }

   final void addDropItem(int itemId, int unused) {
      if (itemId < 0) {
         int dropIndex = Math.abs(itemId);
         if ((itemId = GameData.dropTable[dropIndex]) < 0) {
            return;
         }

         GameData.dropTable[dropIndex] = -1;
      }

      if (GameData.getItemKind(itemId) == 1 && GameData.getOwnedCount(itemId) > 0) {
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

   private void updateRewardReady() {
      if (GameCanvas.isKeyPressed(49184)) {
         int nextPhase = 3;

         for(int i = 0; i < 3; ++i) {
            if (this.actors[i].imgID != -1) {
               int heroId = this.actors[i].carried;
               this.expGains[heroId] = GameData.getLevel(heroId);
               this.statSnapshots[heroId][0] = GameData.getMaxHp(heroId);
               this.statSnapshots[heroId][1] = GameData.getMaxMp(heroId);
               this.statSnapshots[heroId][2] = GameData.getHeroAttack(heroId);
               this.statSnapshots[heroId][3] = GameData.getDefense(heroId);
               this.statSnapshots[heroId][4] = GameData.getSpeed(heroId);
               this.statSnapshots[heroId][5] = GameData.getLuck(heroId);
               GameData.addExp(heroId, this.accumulatedReward / this.partySize);
               this.expGains[heroId] = GameData.getLevel(heroId) - this.expGains[heroId];
               this.statSnapshots[heroId][0] = GameData.getMaxHp(heroId) - this.statSnapshots[heroId][0];
               this.statSnapshots[heroId][1] = GameData.getMaxMp(heroId) - this.statSnapshots[heroId][1];
               this.statSnapshots[heroId][2] = GameData.getHeroAttack(heroId) - this.statSnapshots[heroId][2];
               this.statSnapshots[heroId][3] = GameData.getDefense(heroId) - this.statSnapshots[heroId][3];
               this.statSnapshots[heroId][4] = GameData.getSpeed(heroId) - this.statSnapshots[heroId][4];
               this.statSnapshots[heroId][5] = GameData.getLuck(heroId) - this.statSnapshots[heroId][5];
               if (this.expGains[heroId] > 0) {
                  nextPhase = 1;
               }
            }
         }

         this.rewardPhase = nextPhase;
         if (this.rewardPhase == 1) {
            this.rewardIndex = 0;

            while(this.expGains[this.rewardIndex] <= 0) {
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

   private void advanceRewardIndex() {
      if (GameCanvas.isKeyPressed(114720)) {
         do {
            ++this.rewardIndex;
         } while(this.rewardIndex < 3 && this.expGains[this.rewardIndex] <= 0);

         if (this.rewardIndex >= 3) {
            for(int i = 0; i < this.statSnapshots.length; ++i) {
               GameData.fill(this.statSnapshots[i], -1);
            }

            for(int i = 0; i < 3; ++i) {
               if (this.actors[i].imgID != -1) {
                  int heroId = this.actors[i].carried;
                  if (this.expGains[heroId] > 0) {
                     int learned = 0;

                     for(int j = 0; j < this.expGains[heroId]; ++j) {
                        this.statSnapshots[heroId][learned] = GameData.getSkillForLevel(heroId, GameData.getLevel(heroId) - j);
                        if (this.statSnapshots[heroId][learned] >= 0) {
                           GameData.learnSkill(heroId, this.statSnapshots[heroId][learned]);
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

   private void applyRewards() {
      if (GameCanvas.isKeyPressed(49184)) {
         if (this.rewardCount > 0) {
            for(int i = 0; i < this.rewards.length; ++i) {
               GameData.addItem(this.rewards[i] / 100, this.rewards[i] % 100);
            }
         }

         if (this.gold > 0) {
            GameData.addGold(this.gold);
         }

         this.rewards = null;
         this.rewardPhase = 4;
      }

   }

   private void drawRewardSummary(int x, int y) {
      GameCanvas.ui.drawFrame(0, 0, 114, false);
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].imgID != -1) {
            int heroId = this.actors[i].carried;
            buffer.append(Texts.names[heroId]);
            buffer.append("：+");
            buffer.append(this.accumulatedReward / this.partySize);
            if (i != 2) {
               buffer.append("\n");
            }
         }
      }

      GameCanvas.ui.drawTextBox(buffer.toString(), 54, 87, 130, 78, 0);
   }

   private void drawNextRewardHeader(int x, int y) {
      if (this.rewardIndex < 3) {
         GameCanvas.ui.drawFrame(0, 0, 115, false);
         String title = (new StringBuffer(String.valueOf(Texts.names[this.rewardIndex]))).append(Texts.messages[71]).toString();
         TextPager.drawText(Stage.graphics, title, 0, 54 + (130 - FontConfig.font.stringWidth(title) >> 1), 84 + (28 - FontConfig.lineHeight >> 1), 20);

         for(int i = 0; i < this.statSnapshots[this.rewardIndex].length; ++i) {
            if (this.statSnapshots[this.rewardIndex][i] >= 0) {
               GraphicsUtil.drawGlyph(Stage.graphics, GameCanvas.digitImage, 112, 111 + (i << 4), 7, 7, 84, 0);
            }

            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, Math.abs(this.statSnapshots[this.rewardIndex][i]), 120, 111 + (i << 4), 7, 7, 0);
         }

      }
   }

   private void drawStatLines(int x, int y) {
      GameCanvas.ui.drawFrame(0, 0, 116, false);
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].imgID != -1) {
            int heroId = this.actors[i].carried;

            for(int j = 0; j < this.statSnapshots[heroId].length; ++j) {
               if (this.statSnapshots[heroId][j] >= 0) {
                  buffer.append(Texts.names[heroId]);
                  buffer.append((new StringBuffer(String.valueOf(Texts.messages[72]))).append(Texts.symbols[7]).toString());
                  buffer.append(GameData.getSkillName(this.statSnapshots[heroId][j]));
                  buffer.append((new StringBuffer(String.valueOf(Texts.symbols[8]))).append(Texts.messages[73]).toString());
                  buffer.append("\n");
               }
            }
         }
      }

      if (buffer.length() > 0) {
         buffer.delete(buffer.length() - 1, buffer.length());
      }

      GameCanvas.ui.drawTextBox(buffer.toString(), 54, 87, 130, 78, 0);
   }

   private void drawItemRewards(int x, int y) {
      GameCanvas.ui.drawFrame(0, 0, 117, false);
      StringBuffer buffer = new StringBuffer();
      if (this.rewardCount > 0) {
         for(int i = 0; i < this.rewards.length; ++i) {
            buffer.append(GameData.getItemName(this.rewards[i] / 100));
            buffer.append(" x ");
            buffer.append(this.rewards[i] % 100);
            buffer.append("\n");
         }
      }

      if (this.gold > 0) {
         buffer.append("金币");
         buffer.append(Texts.symbols[5]);
         buffer.append(this.gold);
      }

      GameCanvas.ui.drawTextBox(buffer.toString(), 54, 87, 130, 78, 0);
   }

   final void checkRetreat() {
      if (this.canEscape) {
         this.phase = 12;
      }
   }

   private void resetToIdle() {
      this.phase = 1;
      GameCanvas.ui.playSound(2);
   }

   final void startEscape(Actor source, int unusedA, int unusedB, int owner) {
      if (!Stage.effectsOff && !this.itemPending) {
         this.actors[18].pend = source.pend;
         this.actors[18].flag[0] = false;
         this.actors[18].flag[1] = false;
         this.actors[18].flag[2] = source.flag[2];
         this.actors[18].flag[3] = source.flag[3];
         this.actors[18].posX = source.posX;
         this.actors[18].posY = source.posY + (source.computeBounds(false)[1] << 8);
         this.actors[18].setType(3, 4);
         this.actors[18].timerElapsed(0);
         this.popupMode = 0;
         this.popupTimer = 1500;
         this.popupOwner = owner;
         this.itemPending = true;
         GameCanvas.vibrate(0);
      }
   }

   final void endEscape(int owner) {
      if (this.popupOwner == owner || owner < 0) {
         this.actors[18].flag[3] = false;
         this.itemPending = false;
         this.popupOwner = -1;
      }
   }

   private void resetBattleData() {
      GameData.fill(this.expGains, 0);

      for(int i = 0; i < this.statSnapshots.length; ++i) {
         GameData.fill(this.statSnapshots[i], 0);
      }

      this.finishedCount = 0;
      GameData.fill(this.effectType, (byte)0);
      GameData.fill(this.effectTypeB, (byte)0);
      GameData.fill(this.effectCount, 0);
      GameData.fill(this.effectCountB, 0);

      for(int i = 0; i < this.buffs.length; ++i) {
         GameData.fill(this.buffs[i], 0);
      }

      this.defeatedEnemies = 0;
      GameData.fill(this.guardType, (byte)0);
      GameData.fill(this.guardTypeB, (byte)0);
      GameData.fill(this.guardCount, 0);
      GameData.fill(this.guardCountB, 0);

      for(int i = 0; i < this.guardStats.length; ++i) {
         GameData.fill(this.guardStats[i], 0);
      }

      this.currentActor = 0;
      this.actionCount = 0;
      this.selectedItem = 0;
      this.skillLevel = 0;
      this.accumulatedReward = 0;
      this.gold = 0;
      this.rewardCount = 0;
      this.rewards = null;
      this.shakeFramesY = 0;
      this.shakeFramesX = 0;
   }

   private void prepareItemAction(String name) {
      GameCanvas.ui.portraitFrame = 0;
      int actorId;
      if ((actorId = GameCanvas.findActorId(name)) == -1) {
         actorId = 98;
      }

      Stage.portrait = new Sprite();
      this.gameCanvas.loadActor(actorId, Stage.portrait);
      if (Stage.portrait.image == null) {
         Stage.portrait.image = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(actorId).append(".png").toString());
      }

   }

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

   private void sortActorsByOrder() {
      for(int i = 24; i >= 0; --i) {
         if (this.actors[i] != null && this.actors[i].flag[3]) {
            this.sortKeys[i] = this.actors[i].delay;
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
         if (this.sortOrder[i] >= 0 && (actor = this.actors[this.sortOrder[i]]) != null && actor.flag[3]) {
            actor.render(0, 0);
         }
      }

   }

   private void drawBackground() {
      GraphicsUtil.clear(Stage.graphics, 0);
      GraphicsUtil.drawImage(Stage.graphics, this.gameCanvas.backgroundImage, this.shakeOffsetX, this.shakeOffsetY);
   }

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

   private boolean checkBattleEnd() {
      if (this.finishedCount >= this.partySize && this.isActionIdle()) {
         for(int i = 0; i < 6; ++i) {
            if (this.actors[i].state != 1 && this.actors[i].state != 6 && this.actors[i].state != 7 && this.actors[i].state != -1) {
               return false;
            }
         }

         this.phase = 6;
         GameCanvas.ui.playSound(3);
         Sound.play(0);
         return true;
      } else if (this.defeatedEnemies >= this.enemyTotal && this.isActionIdle()) {
         for(int i = 0; i < 6; ++i) {
            if (this.actors[i].state != 1 && this.actors[i].state != 6 && this.actors[i].state != 7 && this.actors[i].state != -1) {
               return false;
            }
         }

         for(int i = 0; i < 3; ++i) {
            if (GameData.getHp(i) <= 0) {
               GameData.addHp(i, 1);
            }
         }

         this.phase = 5;
         GameCanvas.ui.playSound(3);
         return true;
      } else {
         return false;
      }
   }

   static void restoreParty() {
      for(int i = 0; i < 3; ++i) {
         if (GameCanvas.battle.actors[i].imgID >= 0) {
            int heroId = GameCanvas.battle.actors[i].carried;
            GameData.addMp(heroId, GameData.getMaxMp(heroId));
            GameData.addHp(heroId, GameData.getMaxHp(heroId));
            GameCanvas.battle.actors[i].setState(1, true);
         }
      }

      GameCanvas.battle.resetBattleData();
      GameCanvas.battle.resetToIdle();
   }

   final void addShake(int unusedA, int unusedB) {
      this.shakeFramesY %= 2;
      this.shakeFramesY += 6;
      this.shakeAmplitude = 8;
   }

   private void beginTurn() {
      this.effectMode = 0;
      this.defeatedHeroes = 0;
      GameData.fill(this.acted, false);
      GameData.fill(this.canAct, true);

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].imgID != -1 && GameData.getMp(this.actors[i].carried) <= 0) {
            ++this.defeatedHeroes;
            this.canAct[i] = false;
         }
      }

      this.enemyAttackCount = 0;
      GameData.fill(this.hitFlags, false);
      GameData.fill(this.canAct, true);
      this.currentActor = 0;

      do {
         ++this.currentActor;
         if (this.currentActor >= 3) {
            this.currentActor = 0;
         }
      } while(this.isSelectable());

      if (this.currentActor < 3) {
         this.menuState = 13;
      }

      for(int i = 0; i < 3; ++i) {
         Actor hero;
         if ((hero = this.actors[i]) != null && hero.imgID != -1 && hero.flag[3]) {
            if (this.effectCountB[i] <= 0 && this.effectTypeB[i] != 0) {
               this.clearHeroBuffs(i);
            }

            if (this.effectCount[i] <= 0 && this.effectType[i] != 0) {
               this.clearHeroDebuffs(i);
            }
         }
      }

      for(int i = 0; i < 3; ++i) {
         Actor enemy;
         if ((enemy = this.actors[i + 3]) != null && enemy.imgID != -1 && enemy.flag[3]) {
            if (this.guardCountB[i] <= 0 && this.guardTypeB[i] != 0) {
               this.clearEnemyBuffs(i + 3);
            }

            if (this.guardCount[i] <= 0 && this.guardType[i] != 0) {
               this.clearEnemyDebuffs(i + 3);
            }
         }
      }

      this.phase = 3;
   }

   final void showIntro() {
      this.spawnActor(19, 93, 0, 120, 160, 110);
      ++this.actionCount;
      this.menuState = 21;
   }

   private void killAllEnemies() {
      if (this.isActionIdle()) {
         for(int i = 3; i < 6; ++i) {
            if (this.actors[i].imgID != -1 && this.actors[i].flag[3] && this.actors[i].hp > 0) {
               GameCanvas.battle.actors[i].effects.showDamage(this.actors[i], this.actors[i].hp, false);
               GameCanvas.battle.actors[i].hp = 0;
            }
         }
      }

   }

   private void handleTargetSelection() {
      if (GameCanvas.isKeyPressed(65536)) {
         GameCanvas.ui.resetCursor();
         GameCanvas.ui.closeList();
         this.targetIndex = 0;
         this.prepareItemAction(Texts.names[this.actors[this.currentActor].carried]);
         this.menuState = 15;
      } else if (GameCanvas.isKeyPressed(49184)) {
         GameCanvas.ui.playSound(6);
         int heroId = this.actors[this.currentActor].carried;
         int selection = GameCanvas.ui.getSelection();
         this.selectedItem = GameData.getSkillId(heroId, selection);
         this.skillLevel = GameData.getSkillLevel(heroId, selection);
         if (GameData.canCast(heroId, this.skillLevel, this.selectedItem)) {
            this.maxAttack = GameData.calcSkillPower(GameData.getHeroAttack(heroId), this.skillLevel, this.selectedItem);
            System.out.println((new StringBuffer("SavePropsID = ")).append(this.selectedItem).toString());
            System.out.println((new StringBuffer("SaveSkillsLv = ")).append(this.skillLevel).toString());
            System.out.println((new StringBuffer("SkillsMaxAtt = ")).append(this.maxAttack).toString());
            if (GameData.getTargetSide(this.selectedItem) == 0) {
               if (GameData.getTargetCount(this.selectedItem, false) >= this.enemyTotal - this.defeatedEnemies) {
                  if (GameData.getActionState(this.selectedItem) == 2) {
                     do {
                        --this.targetIndex;
                        if (this.targetIndex < 0) {
                           this.targetIndex = 2;
                        }
                     } while(this.isTargetBlocked(false));
                  }

                  this.consumeEffect();
                  GameCanvas.ui.resetCursor();
                  GameCanvas.ui.closeList();
                  return;
               }

               this.moveCursor(false);
               this.prepareItemAction("enemy");
               this.menuState = 14;
               return;
            }

            if (GameData.getTargetCount(this.selectedItem, false) >= this.partySize) {
               this.consumeEffect();
               GameCanvas.ui.resetCursor();
               GameCanvas.ui.closeList();
               return;
            }

            this.moveCursor(true);
            this.prepareItemAction(Texts.names[this.actors[this.targetIndex].carried]);
            this.menuState = 19;
            return;
         }

         GameCanvas.ui.showMessage(Texts.messages[80]);
      } else if (GameCanvas.isKeyPressed(1028)) {
         GameCanvas.ui.playSound(6);
         GameCanvas.ui.resetCursor();
         GameCanvas.ui.cursorUp();
      } else if (GameCanvas.isKeyPressed(2304)) {
         GameCanvas.ui.playSound(6);
         GameCanvas.ui.resetCursor();
         GameCanvas.ui.cursorDown();
      }

   }

   private void chooseAttackTarget() {
      this.isCritical = this.guardType[this.currentActor] == 3 && this.enemyTotal - this.defeatedEnemies > 1 && RandomUtil.chance(50);
      if (!this.isCritical) {
         this.effectMode = 0;
         this.targetIndex = 0;
         if (this.partySize == 1) {
            while(this.actors[this.targetIndex].imgID == -1 || this.actors[this.targetIndex].state == 7) {
               ++this.targetIndex;
            }
         } else {
            do {
               this.targetIndex = RandomUtil.randomBelow(3);
            } while(this.actors[this.targetIndex].imgID == -1 || this.actors[this.targetIndex].state == 7);
         }
      } else {
         // a confused enemy strikes one of its allies
         do {
            this.targetIndex = RandomUtil.randomBelow(3);
         } while(this.actors[this.targetIndex + 3].imgID == -1 || !this.actors[this.targetIndex + 3].flag[3] || this.targetIndex == this.currentActor);

         this.targetIndex += 3;
      }
   }

   final boolean isCriticalHit() {
      return this.isCritical;
   }

   private void updateEnemyAttack() {
      System.out.println((new StringBuffer("EnemyAttackState = ")).append(this.enemyAttackState).toString());
      System.out.println((new StringBuffer("EnemyNum = ")).append(this.enemyTotal).toString());
      System.out.println((new StringBuffer("EnemyAttLike = ")).append(this.enemyAttackCount).toString());
      switch(this.enemyAttackState) {
      case 0:
         for(int i = 0; i < 3; ++i) {
            this.currentActor = this.enemyOrder[i];
            if (this.actors[3 + this.currentActor].imgID != -1 && !this.hitFlags[this.currentActor]) {
               this.effectMode = 0;
               ++this.enemyAttackCount;
               this.hitFlags[this.currentActor] = true;
               this.enemyAttackState = 1;
               this.skipFlags[this.currentActor] = this.guardType[this.currentActor] != 2 && this.actors[3 + this.currentActor].hp > 0;
               if (this.skipFlags[this.currentActor]) {
                  this.chooseAttackTarget();
                  Actor enemy = this.actors[3 + this.currentActor];
                  int roll = RandomUtil.randomBelow(100);
                  short[] data = GameData.getEnemyData(enemy.typeId);
                  int firstSkill = data[7] % 100;
                  int firstLevel = data[7] / 100;
                  int secondSkill = data[8] % 100;
                  int secondLevel = data[8] / 100;
                  if (enemy.reversed) {
                     if (enemy.hp >= GameData.getEnemyMaxHp(enemy.carried, enemy.reversed) * 60 / 100) {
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
                  } else if (roll < (enemy.carried < 40 ? 60 : 30)) {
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
                     target.links[1] = this.actors[3 + this.currentActor].index;
                     ++this.actionCount;
                     return;
                  }
                  case 1: {
                     enemy.setState(10, true);
                     ++this.actionCount;
                     this.maxAttack = GameData.calcSkillPower(GameData.getActorAttack(this.actors[3 + this.currentActor]), this.skillLevel, this.selectedItem);
                     int effectSprite;
                     if ((effectSprite = GameData.getEffectSprite(this.selectedItem)) >= 0) {
                        this.isSelfTarget = false;
                        if (GameData.getTargetSide(this.selectedItem) == 0) {
                           if (GameData.getTargetCount(this.selectedItem, true) >= this.partySize - this.finishedCount) {
                              for(int j = 0; j < 3; ++j) {
                                 if (this.actors[j].imgID != -1 && this.actors[j].flag[3] && this.actors[j].state != 7) {
                                    int effectSlot = this.createActor(j, 19, effectSprite, 0, true, 0, 0);
                                    this.actors[effectSlot].carried = this.selectedItem;
                                    this.actors[j].links[1] = this.actors[effectSlot].index;
                                    ++this.actionCount;
                                 }
                              }
                              break;
                           }

                           int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, true, 0, 0);
                           this.actors[effectSlot].carried = this.selectedItem;
                           this.actors[this.targetIndex].links[1] = this.actors[effectSlot].index;
                           ++this.actionCount;
                           if (GameData.getTargetCount(this.selectedItem, false) > 1) {
                              int secondTarget = 0;

                              for(int j = 0; j < 3; ++j) {
                                 if (this.actors[j].imgID != -1 && this.actors[j].flag[3] && this.actors[j].state != 7 && j != this.targetIndex) {
                                    secondTarget = j;
                                 }
                              }

                              int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, true, 0, 0);
                              this.actors[secondSlot].carried = this.selectedItem;
                              this.actors[secondTarget].links[1] = this.actors[secondSlot].index;
                              ++this.actionCount;
                           }
                        } else {
                           this.targetIndex += 3;
                           if (GameData.getTargetCount(this.selectedItem, false) >= this.enemyTotal - this.defeatedEnemies) {
                              for(int j = 3; j < 6; ++j) {
                                 if (this.actors[j].imgID != -1 && this.actors[j].flag[3]) {
                                    int effectSlot = this.createActor(j, 19, effectSprite, 0, false, 0, 0);
                                    this.actors[effectSlot].carried = this.selectedItem;
                                    this.actors[j].links[1] = this.actors[effectSlot].index;
                                    ++this.actionCount;
                                 }
                              }
                              break;
                           }

                           int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, false, 0, 0);
                           this.actors[effectSlot].carried = this.selectedItem;
                           this.actors[this.targetIndex].links[1] = this.actors[effectSlot].index;
                           ++this.actionCount;
                           if (GameData.getTargetCount(this.selectedItem, false) > 1) {
                              int secondTarget = 0;

                              for(int j = 3; j < 6; ++j) {
                                 if (this.actors[j].imgID != -1 && this.actors[j].flag[3]) {
                                    secondTarget = j;
                                 }
                              }

                              int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, false, 0, 0);
                              this.actors[secondSlot].carried = this.selectedItem;
                              this.actors[secondTarget].links[1] = this.actors[secondSlot].index;
                              ++this.actionCount;
                           }
                        }
                     }
                     return;
                  }
                  case 2: {
                     enemy.setState(11, true);
                     ++this.actionCount;
                     if (GameData.getTargetScope(this.selectedItem) == 0) {
                        for(int j = 3; j < 6; ++j) {
                           if (this.actors[j].imgID != -1) {
                              int effectSlot = this.createActor(j, 19, 10, 0, true, 0, 0);
                              this.actors[effectSlot].carried = this.selectedItem;
                              ++this.actionCount;
                           }
                        }
                        return;
                     }

                     int effectSlot = this.createActor(this.targetIndex, 19, 10, 0, true, 0, 0);
                     this.actors[effectSlot].carried = this.selectedItem;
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
         if (this.isActorReady(3 + this.currentActor)) {
            this.enemyAttackState = 2;
         }
         break;
      case 2:
         for(int i = 0; i < 3; ++i) {
            Actor hero;
            if ((hero = this.actors[i]).imgID != -1 && (hero.state != 1 && hero.state != 7 && hero.state != 6 || !hero.isFinished())) {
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

   private boolean isActorReady(int slot) {
      return this.isActionIdle() && (this.actors[slot].state == 1 || this.actors[slot].state == 6 || this.actors[slot].state == 7);
   }

   private boolean tryCounterAttack() {
      this.isCritical = this.effectType[this.currentActor] == 3 && this.partySize - this.finishedCount > 1 && RandomUtil.chance(50);
      if (this.isCritical && this.effectMode != 2) {
         this.effectMode = 0;

         do {
            this.targetIndex = RandomUtil.randomBelow(3);
         } while(this.actors[this.targetIndex].imgID == -1 || !this.actors[this.targetIndex].flag[3] || this.actors[this.targetIndex].state == 7 || this.targetIndex == this.currentActor);

         this.actors[this.currentActor].links[0] = this.targetIndex;
         this.actors[this.targetIndex].links[1] = this.actors[this.currentActor].index;
         this.actors[this.currentActor].setState(2, true);
         ++this.actionCount;
         return true;
      } else {
         return false;
      }
   }

   private void useItemOnTarget() {
      if (GameData.getTargetScope(this.selectedItem) == 0) {
         for(int i = 0; i < 3; ++i) {
            if (this.actors[i].imgID != -1) {
               int effectSlot = this.createActor(i, 19, 10, 0, false, 0, 0);
               this.actors[effectSlot].carried = this.selectedItem;
               ++this.actionCount;
            }
         }
      } else {
         int effectSlot = this.createActor(this.targetIndex, 19, 10, 0, false, 0, 0);
         this.actors[effectSlot].carried = this.selectedItem;
         ++this.actionCount;
      }

      System.out.println((new StringBuffer("User Props ID = ")).append(this.selectedItem).toString());
   }

   final void useSkillOnTarget() {
      int effectSprite;
      if ((effectSprite = GameData.getEffectSprite(this.selectedItem)) < 0) {
         return;
      }

      this.isSelfTarget = true;
      if (GameData.getTargetSide(this.selectedItem) == 0) {
         this.targetIndex += 3;
         if (GameData.getTargetCount(this.selectedItem, false) >= this.enemyTotal - this.defeatedEnemies) {
            for(int i = 3; i < 6; ++i) {
               if (this.actors[i].imgID != -1 && this.actors[i].flag[3] && this.actors[i].hp > 0) {
                  int effectSlot = this.createActor(i, 19, effectSprite, 0, false, 0, 0);
                  this.actors[effectSlot].carried = this.selectedItem;
                  this.actors[i].links[1] = this.actors[effectSlot].index;
                  ++this.actionCount;
               }
            }
            return;
         }

         int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, false, 0, 0);
         this.actors[effectSlot].carried = this.selectedItem;
         this.actors[this.targetIndex].links[1] = this.actors[effectSlot].index;
         ++this.actionCount;
         if (GameData.getTargetCount(this.selectedItem, false) > 1) {
            // second hit goes to the healthiest remaining enemy
            int highestHp = 0;
            int secondTarget = 0;

            for(int i = 3; i < 6; ++i) {
               if (this.actors[i].imgID != -1 && this.actors[i].flag[3] && this.actors[i].hp > 0 && i != this.targetIndex && highestHp < this.actors[i].hp) {
                  highestHp = this.actors[i].hp;
                  secondTarget = i;
               }
            }

            int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, false, 0, 0);
            this.actors[secondSlot].carried = this.selectedItem;
            this.actors[secondTarget].links[1] = this.actors[secondSlot].index;
            ++this.actionCount;
         }
      } else {
         if (GameData.getTargetCount(this.selectedItem, false) >= this.partySize) {
            for(int i = 0; i < 3; ++i) {
               if (this.actors[i].imgID != -1 && this.actors[i].flag[3]) {
                  int effectSlot = this.createActor(i, 19, effectSprite, 0, true, 0, 0);
                  this.actors[effectSlot].carried = this.selectedItem;
                  this.actors[i].links[1] = this.actors[effectSlot].index;
                  ++this.actionCount;
               }
            }
            return;
         }

         int effectSlot = this.createActor(this.targetIndex, 19, effectSprite, 0, true, 0, 0);
         this.actors[effectSlot].carried = this.selectedItem;
         this.actors[this.targetIndex].links[1] = this.actors[effectSlot].index;
         ++this.actionCount;
         if (GameData.getTargetCount(this.selectedItem, false) > 1) {
            int secondTarget = 0;

            for(int i = 0; i < 3; ++i) {
               if (this.actors[i].imgID != -1 && this.actors[i].flag[3]) {
                  secondTarget = i;
               }
            }

            int secondSlot = this.createActor(secondTarget, 19, effectSprite, 0, true, 0, 0);
            this.actors[secondSlot].carried = this.selectedItem;
            this.actors[secondTarget].links[1] = this.actors[secondSlot].index;
            ++this.actionCount;
         }
      }

   }

   private void updateHeroTurn() {
      if (this.isActorReady(this.currentActor)) {
         this.acted[this.currentActor] = true;
         ++this.defeatedHeroes;
         if (this.defeatedHeroes >= this.partySize) {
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
         } while(this.isSelectable());

         if (this.currentActor < 3) {
            this.menuState = 13;
         }
      }

   }

   private void endHeroPhase() {
      int dead = 0;

      for(int i = 0; i < 3; ++i) {
         if (this.actors[i].imgID != -1 && GameData.getHp(this.actors[i].carried) <= 0) {
            ++dead;
         }
      }

      if (dead >= this.partySize) {
         System.out.println((new StringBuffer("HeroDieNum = ")).append(this.finishedCount).toString());
         return;
      }

      this.tickEnemyBuffs();
      this.menuState = 16;
   }

   private void tickEnemyDebuffs() {
      for(int i = 0; i < 3; ++i) {
         Actor enemy;
         if ((enemy = this.actors[i + 3]) != null && enemy.imgID != -1 && enemy.flag[3] && !this.isActorReady(i + 3)) {
            return;
         }
      }

      for(int i = 0; i < 3; ++i) {
         if (this.guardCount[i] > 0) {
            --this.guardCount[i];
            Actor enemy = this.actors[i + 3];
            switch(this.guardType[i]) {
            case 1:
               int damage = this.getSlotStat(false, enemy.index, 0);
               enemy.hp -= damage;
               enemy.effects.showDamage(enemy, damage, false);
               enemy.setState(4, true);
            }
         }
      }

      this.menuState = 17;
   }

   private void tickEnemyBuffs() {
      for(int i = 0; i < 3; ++i) {
         if (this.guardCountB[i] > 0) {
            --this.guardCountB[i];
            Actor enemy = this.actors[i + 3];
            switch(this.guardTypeB[i]) {
            case 5:
               int heal = this.getSlotStat(false, enemy.index, 1);
               enemy.hp += heal;
               enemy.effects.showHeal(enemy, heal);
            }
         }
      }

   }

   private void setupEnemyOrder() {
      for(int i = 0; i < 3; ++i) {
         Actor enemy;
         if ((enemy = this.actors[i + 3]) != null && enemy.imgID != -1 && enemy.flag[3] && !this.isActorReady(i + 3)) {
            return;
         }
      }

      this.enemyOrder[0] = 1;
      this.enemyOrder[1] = 2;
      this.enemyOrder[2] = 0;
      this.enemyAttackState = 0;
      this.menuState = 18;
   }

   private void consumeEffect() {
      if (this.effectCountB[this.currentActor] > 0) {
         --this.effectCountB[this.currentActor];
         Actor hero = this.actors[this.currentActor];
         switch(this.effectTypeB[this.currentActor]) {
         case 5: {
            int amount = this.getSlotStat(true, this.currentActor, 1);
            GameData.addHp(hero.carried, amount);
            hero.effects.showHeal(hero, amount);
            break;
         }
         case 6: {
            int amount = this.getSlotStat(true, this.currentActor, 2);
            GameData.addMp(hero.carried, amount);
            hero.effects.showManaGain(hero, amount);
         }
         }
      }

      this.menuState = 9;
   }

   private void handleSkillMenu() {
      if (GameCanvas.isKeyPressed(49184)) {
         switch(this.effectMode) {
         case 1:
            GameCanvas.ui.resetCursor();
            GameCanvas.ui.closeList();
            break;
         case 2:
            GameCanvas.ui.closeList();
            GameCanvas.ui.resetCursor();
            GameData.changeItem(this.selectedItem, 1, -1);
         }

         this.consumeEffect();
      } else if (GameCanvas.isKeyPressed(65536)) {
         switch(this.effectMode) {
         case 1:
            this.menuState = 7;
            break;
         case 2:
            this.menuState = 8;
         }

         this.actionCount = 0;
         this.targetIndex = 0;
         this.prepareItemAction(Texts.names[this.actors[this.currentActor].carried]);
      } else if (GameCanvas.isKeyPressed(5140)) {
         do {
            --this.targetIndex;
            if (this.targetIndex < 0) {
               this.targetIndex = 2;
            }
         } while(this.actors[this.targetIndex].imgID == -1);

         this.prepareItemAction(Texts.names[this.actors[this.targetIndex].carried]);
      } else if (GameCanvas.isKeyPressed(10560)) {
         do {
            ++this.targetIndex;
            if (this.targetIndex >= 3) {
               this.targetIndex = 0;
            }
         } while(this.actors[this.targetIndex].imgID == -1);

         this.prepareItemAction(Texts.names[this.actors[this.targetIndex].carried]);
      }

   }

   private void handleItemMenu() {
      if (GameCanvas.isKeyPressed(49184)) {
         switch(this.effectMode) {
         case 1:
            GameCanvas.ui.resetCursor();
            GameCanvas.ui.closeList();
            break;
         case 2:
            GameCanvas.ui.closeList();
            GameCanvas.ui.resetCursor();
            GameData.changeItem(this.selectedItem, 1, -1);
         }

         this.consumeEffect();
      } else if (GameCanvas.isKeyPressed(65536)) {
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
         this.prepareItemAction(Texts.names[this.actors[this.currentActor].carried]);
      } else if (GameCanvas.isKeyPressed(5140)) {
         do {
            --this.targetIndex;
            if (this.targetIndex < 0) {
               this.targetIndex = 2;
            }
         } while(this.isTargetBlocked(false));
      } else if (GameCanvas.isKeyPressed(10560)) {
         do {
            ++this.targetIndex;
            if (this.targetIndex >= 3) {
               this.targetIndex = 0;
            }
         } while(this.isTargetBlocked(false));
      }

   }

   private boolean isTargetBlocked(boolean hero) {
      return this.actors[this.targetIndex + (hero ? 0 : 3)].imgID == -1 || !this.actors[this.targetIndex + (hero ? 0 : 3)].flag[3];
   }

   private void drawActorPanel(boolean hero) {
      int slot = this.targetIndex;
      if (!hero) {
         slot += 3;
      }

      if (!hero) {
         GraphicsUtil.fillGradient(Stage.graphics, 0, 256, 240, 64, new int[]{2584479, 4635603, 9624548, 4635603, 2072249});
         GameCanvas.ui.drawFrame(0, 320, 24, true);
         GameCanvas.ui.drawHint(0, 320, true);
         GraphicsUtil.drawImageAnchored(Stage.graphics, this.gameCanvas.cursorImage, enemyOffsets[this.targetIndex << 1], enemyOffsets[(this.targetIndex << 1) + 1] + this.actors[slot].computeBounds(false)[1], 33);
         GameCanvas.ui.drawFrame(120, 0, 20, true);
         TextPager.drawOutlined(Stage.graphics, Texts.names[this.actors[slot].typeId], -1, 34 - FontConfig.lineHeight >> 1, 1447749, 14347257, 20);
         GameCanvas.ui.drawFrame(0, 12, 25, true);
         GraphicsUtil.drawGlyph(Stage.graphics, GameCanvas.digitImage, 182, 280, 7, 7, 70, 0);
         GraphicsUtil.drawNumberAligned(Stage.graphics, GameCanvas.digitImage, this.actors[slot].hp, 181, 280, 7, 7, 1);
         GraphicsUtil.drawNumberAligned(Stage.graphics, GameCanvas.digitImage, GameData.getEnemyMaxHp(this.actors[slot].carried, this.actors[slot].reversed), 190, 280, 7, 7, 0);
         int barWidth = 70 * this.actors[slot].hp / GameData.getEnemyMaxHp(this.actors[slot].carried, this.actors[slot].reversed);
         GraphicsUtil.fillGradient(Stage.graphics, 147, 289, 70, 7, new int[]{2847625, 2183013});
         GraphicsUtil.fillGradient(Stage.graphics, 147, 289, barWidth, 7, new int[]{2847625, 16100915, 16378640, 16315794});
      } else {
         GraphicsUtil.drawImageAnchored(Stage.graphics, this.gameCanvas.cursorImage, heroOffsets[this.targetIndex << 1], heroOffsets[(this.targetIndex << 1) + 1] + this.actors[slot].computeBounds(false)[1], 33);
         this.drawSelectedPanel();
      }

   }

   private void handleRowMenu() {
      if (GameCanvas.isKeyPressed(49184)) {
         this.selectedSlot = 0;
         this.menuIndex = 0;
         this.prepareItemAction(Texts.names[this.actors[this.currentActor].carried]);
         this.menuState = 15;
      } else if (GameCanvas.isKeyPressed(5140)) {
         do {
            --this.currentActor;
            if (this.currentActor < 0) {
               this.currentActor = 2;
            }
         } while(this.isSelectable());
      } else if (GameCanvas.isKeyPressed(10560)) {
         do {
            ++this.currentActor;
            if (this.currentActor >= 3) {
               this.currentActor = 0;
            }
         } while(this.isSelectable());
      }

   }

   private boolean isSelectable() {
      return this.actors[this.currentActor].state == 7 || this.actors[this.currentActor].imgID == -1 || this.acted[this.currentActor] || !this.canAct[this.currentActor];
   }

   private void drawAllyPanel() {
      GraphicsUtil.fillGradient(Stage.graphics, 0, 256, 240, 64, new int[]{2584479, 4635603, 9624548, 4635603, 2072249});
      GameCanvas.ui.drawFrame(120, 0, 20, true);
      TextPager.drawOutlined(Stage.graphics, Texts.names[this.actors[this.currentActor].carried], -1, 34 - FontConfig.lineHeight >> 1, 1447749, 14347257, 20);
      GraphicsUtil.drawImageAnchored(Stage.graphics, this.gameCanvas.cursorImage, heroOffsets[this.currentActor << 1], heroOffsets[(this.currentActor << 1) + 1] + this.actors[this.currentActor].computeBounds(false)[1], 33);
      int column = 0;

      for(int i = 0; i < 3; ++i) {
         if (this.getSlotLevel(i) >= 0) {
            int heroId = this.actors[i].carried;
            int left = 10 + column * 75;
            if (this.currentActor != i) {
               GraphicsUtil.fillGradient(Stage.graphics, left, 261, 70, 54, new int[]{4569811, 4569811, 3517635});
            } else {
               GraphicsUtil.fillGradient(Stage.graphics, left, 261, 70, 54, new int[]{4569811, 4569811, 5295071});
            }

            GameCanvas.ui.drawFrame(left + 12, 264, heroId + 21, true);
            GraphicsUtil.drawGlyph(Stage.graphics, GameCanvas.digitImage, left + 31, 285, 7, 7, 70, 0);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getHp(heroId), left + 31 - 1, 285, 7, 7, 1);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getMaxHp(heroId), left + 31 + 8, 285, 7, 7, 0);
            int hpWidth = 51 * GameData.getHp(heroId) / GameData.getMaxHp(heroId);
            GraphicsUtil.fillGradient(Stage.graphics, left + 9, 292, 51, 7, new int[]{2847625, 2183013});
            GraphicsUtil.fillGradient(Stage.graphics, left + 9, 292, hpWidth, 7, new int[]{2847625, 16100915, 16378640, 16315794});
            GraphicsUtil.drawGlyph(Stage.graphics, GameCanvas.digitImage, left + 31, 299, 7, 7, 70, 0);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getMp(heroId), left + 31 - 1, 299, 7, 7, 1);
            GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getMaxMp(heroId), left + 31 + 8, 299, 7, 7, 0);
            int mpWidth = 51 * GameData.getMp(heroId) / GameData.getMaxMp(heroId);
            GraphicsUtil.fillGradient(Stage.graphics, left + 9, 306, 51, 7, new int[]{2847625, 2183013});
            GraphicsUtil.fillGradient(Stage.graphics, left + 9, 306, mpWidth, 7, new int[]{2847625, 832504, 3602397, 12578303});
            ++column;
         }
      }

   }

   private void moveCursor(boolean hero) {
      do {
         ++this.targetIndex;
         if (this.targetIndex >= 3) {
            this.targetIndex = 0;
         }
      } while(this.isTargetBlocked(hero));

   }

   private void drawSelectedPanel() {
      GraphicsUtil.fillGradient(Stage.graphics, 0, 256, 240, 64, new int[]{2584479, 4635603, 9624548, 4635603, 2072249});
      GameCanvas.ui.drawFrame(0, 320, 24, true);
      GraphicsUtil.resetClip(Stage.graphics);
      GameCanvas.ui.drawFrame(0, 0, 25, true);
      GameCanvas.ui.drawFrame(0, 0, 26, true);
      GameCanvas.ui.drawHint(-40, 320, true);
      GameCanvas.ui.drawFrame(120, 0, 20, true);
      TextPager.drawOutlined(Stage.graphics, Texts.menuTitles[this.menuIndex], -1, 34 - FontConfig.lineHeight >> 1, 1447749, 14347257, 20);
      int slot = this.currentActor;
      if (this.menuState == 19) {
         slot = this.targetIndex;
      }

      int heroId = this.actors[slot].carried;
      GraphicsUtil.drawGlyph(Stage.graphics, GameCanvas.digitImage, 182, 268, 7, 7, 70, 0);
      GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getHp(heroId), 181, 268, 7, 7, 1);
      GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getMaxHp(heroId), 190, 268, 7, 7, 0);
      int hpWidth = 70 * GameData.getHp(heroId) / GameData.getMaxHp(heroId);
      GraphicsUtil.fillGradient(Stage.graphics, 147, 277, 70, 7, new int[]{2847625, 2183013});
      GraphicsUtil.fillGradient(Stage.graphics, 147, 277, hpWidth, 7, new int[]{2847625, 16100915, 16378640, 16315794});
      GraphicsUtil.drawGlyph(Stage.graphics, GameCanvas.digitImage, 182, 293, 7, 7, 70, 0);
      GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getMp(heroId), 181, 293, 7, 7, 1);
      GraphicsUtil.drawNumber(Stage.graphics, GameCanvas.digitImage, GameData.getMaxMp(heroId), 190, 293, 7, 7, 0);
      int mpWidth = 70 * GameData.getMp(heroId) / GameData.getMaxMp(heroId);
      GraphicsUtil.fillGradient(Stage.graphics, 147, 302, 70, 7, new int[]{2847625, 2183013});
      GraphicsUtil.fillGradient(Stage.graphics, 147, 302, mpWidth, 7, new int[]{2847625, 832504, 3602397, 12578303});
   }

   final int createActor(int sourceSlot, int slot, int imgID, int type, boolean hero, int offsetX, int offsetY) {
      if (slot >= 25) {
         System.out.println((new StringBuffer("out of creat ID=(")).append(slot).append(")Actor! so All Actor useing.").toString());
         return -1;
      } else if (!this.actors[slot].flag[3] && this.actors[slot].imgID == -1) {
         if (GameCanvas.actorImages[imgID] == null) {
            int imageId = Stage.sprites[imgID].imageId;
            GameCanvas.actorImages[imageId] = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(imageId).append(".png").toString());
            Stage.sprites[imgID].load();
         }

         this.actors[slot].pend = this.actors[sourceSlot].pend;
         this.actors[slot].flag[0] = hero;
         this.actors[slot].flag[1] = false;
         this.actors[slot].flag[2] = true;
         this.actors[slot].flag[3] = true;
         this.actors[slot].posX = this.actors[sourceSlot].posX + (offsetX << 8);
         this.actors[slot].posY = this.actors[sourceSlot].posY + (offsetY << 8);
         this.actors[slot].typeId = 0;
         this.actors[slot].delay = this.actors[sourceSlot].delay + 5;
         this.actors[slot].imgID = imgID;
         this.actors[slot].setType(imgID, type);
         System.out.println((new StringBuffer("creat ID=(")).append(slot).append(")Actor!").toString());
         return slot;
      } else {
         return this.createActor(sourceSlot, slot + 1, imgID, type, hero, offsetX, offsetY);
      }
   }

   private int spawnActor(int slot, int imgID, int type, int x, int y, int delay) {
      if (slot >= 25) {
         System.out.println((new StringBuffer("out of creat ID=(")).append(slot).append(")Actor! so All Actor useing.").toString());
         return -1;
      } else if (!this.actors[slot].flag[3] && this.actors[slot].imgID == -1) {
         if (GameCanvas.actorImages[imgID] == null) {
            int imageId = Stage.sprites[imgID].imageId;
            GameCanvas.actorImages[imageId] = ResourceLoader.loadImage((new StringBuffer("/m_s_image/Actor")).append(imageId).append(".png").toString());
            Stage.sprites[imgID].load();
         }

         this.actors[slot].flag[1] = false;
         this.actors[slot].flag[2] = true;
         this.actors[slot].flag[3] = true;
         this.actors[slot].posX = x << 8;
         this.actors[slot].posY = y << 8;
         this.actors[slot].typeId = 0;
         this.actors[slot].delay = delay;
         this.actors[slot].imgID = imgID;
         this.actors[slot].setType(imgID, type);
         System.out.println((new StringBuffer("creat ID=(")).append(slot).append(")Actor!").toString());
         return slot;
      } else {
         return this.spawnActor(slot + 1, imgID, type, x, y, delay);
      }
   }
}
