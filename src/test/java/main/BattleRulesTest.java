package main;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Battle rules (issue 8): damage, hit/dodge, level-up, victory rewards, MP cost. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

    /**
     * Battle and hero state is private, so tests read and write it through reflection.
     */
    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int get(String name) throws Exception {
        // Reads from the live GameScreen.battleScene, so a battle scene must exist.
        return field(BattleScene.class, name).getInt(GameScreen.battleScene);
    }

    static void set(String name, int value) throws Exception {
        field(BattleScene.class, name).setInt(GameScreen.battleScene, value);
    }

    /** buffs (heroes) or enemyBuffs (enemies) row of a side. */
    static int[] stats(String name, int row) throws Exception {
        // Returns the live row: writes change the running battle.
        return ((int[][]) field(BattleScene.class, name).get(GameScreen.battleScene))[row];
    }

    static int[] heroArray(String name) throws Exception {
        // Static field, read with a null instance. The array returned is the live one.
        return (int[]) field(GameState.class, name).get(null);
    }

    static void onMap() {
        // Test methods run in name order and share one game. A new game starts only when no map
        // screen (state 7) is up.
        if (GameState2.activeSprites == null || GameState2.screenState != 7) {
            Player.newGame();
        }
    }

    /** A battle against two monsters of template 4 (as a story starts one), waiting on the hero's menu. */
    static void inBattle() {
        onMap();
        // A battle left running by an earlier test is reused instead of starting another.
        if (!GameState2.battleRunning) {
            GameScreen.battleScene.setEnemies(new int[] { 4, 4, -1 }, true);
        }
        Player.waitUntil("the hero's menu", new Player.Until() {
            public boolean done() {
                try {
                    // done() cannot throw checked exceptions, so reflection failures are rethrown
                    // unchecked.
                    return GameState2.battleRunning && GameScreen.battleScene.actors != null && get("phase") == 3 && get("menuState") == 13;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @Test
    public void a_levelUpRaisesLevelStatsAndTeachesSkills() throws Exception {
        onMap();
        assertEquals(1, GameState.getLevelOf(0));
        int need = GameState.getNextLevelExp(0);
        int maxHp = GameState.getMaxHp(0), maxMp = GameState.getMaxMp(0), atk = GameState.getAttack(0), def = GameState.getDefense(0);
        int skills = GameState.getSkillCount(0);
        GameState.damageHp(0, 10);
        // One point short of level 2: the level stays, and the HP lost before is still lost.
        GameState.addExp(0, need - 1);
        assertEquals(1, GameState.getLevelOf(0));
        assertEquals(maxHp - 10, GameState.getCurrentHp(0));
        // need - 1 + 6 - need leaves 5 points carried into level 2.
        GameState.addExp(0, 6);
        assertEquals(2, GameState.getLevelOf(0));
        assertEquals(5, heroArray("exp")[0]); // the rest carries over
        assertTrue(GameState.getMaxHp(0) > maxHp && GameState.getMaxMp(0) > maxMp && GameState.getAttack(0) > atk && GameState.getDefense(0) > def);
        assertEquals(GameState.getMaxHp(0), GameState.getCurrentHp(0)); // healed
        assertEquals(GameState.getMaxMp(0), GameState.getCurrentMp(0));
        assertEquals(skills + 1, GameState.getSkillCount(0)); // level 2 teaches skill 3
        assertEquals(GameState.getSkillIdForLevel(0, 2), GameState.getSkillId(0, skills));
        assertEquals(1, GameState.getSkillLevel(0, skills));
        // several levels at once: every level on the way teaches its skill (8 -> skill 5)
        int exp = 0;
        // getNextLevelExp reads the current level, so the level is stepped from 2 to 8 to sum what
        // reaching 9 costs.
        for (int lv = 2; lv < 9; lv++) {
            heroArray("heroLevels")[0] = lv;
            exp += GameState.getNextLevelExp(0);
        }
        heroArray("heroLevels")[0] = 2;
        // Minus the 5 points already held from the first level-up.
        GameState.addExp(0, exp - 5);
        assertEquals(9, GameState.getLevelOf(0));
        assertEquals(skills + 2, GameState.getSkillCount(0));
        assertEquals(GameState.getSkillIdForLevel(0, 8), GameState.getSkillId(0, skills + 1));
        // a fallen hero gains nothing; level 99 is the top
        GameState.damageHp(0, GameState.getMaxHp(0));
        GameState.addExp(0, 100000);
        assertEquals(9, GameState.getLevelOf(0));
        GameState.healHp(0, GameState.getMaxHp(0));
        heroArray("heroLevels")[0] = 99;
        GameState.addExp(0, 100000);
        assertEquals(99, GameState.getLevelOf(0));
        // At level 99 exp stops at the next-level amount instead of growing.
        assertEquals(GameState.getNextLevelExp(0), heroArray("exp")[0]);
        // Restores level, exp, HP and MP, and dismisses the level-up messages, for the tests that
        // follow on the same game.
        heroArray("heroLevels")[0] = 1;
        heroArray("exp")[0] = 0;
        GameState.healHp(0, GameState.getMaxHp(0));
        GameState.restoreMp(0, GameState.getMaxMp(0));
        while (GameScreen.itemScreen.messagesQueued) {
            Player.press(Player.FIRE);
        }
    }

    @Test
    public void b_damageIsAttackMinusDefenceDoubledOnCriticalAtLeastOne() throws Exception {
        inBattle();
        Actor hero = GameScreen.battleScene.actors[1], enemy = GameScreen.battleScene.actors[3];
        assertEquals(0, hero.actionFlags);
        int[] heroBuffs = stats("heroBuffs", 1), enemyStats = stats("enemyBuffs", 0);
        // actionFlags holds an enemy's level.
        enemy.actionFlags = 10; // level 10, not a boss: defence 50
        heroBuffs[6] = 1000; // no critical hit
        enemy.hp = 10000;
        enemy.applyDamage(hero);
        // Hero damage without critical is attack minus the enemy's defence at that level.
        assertEquals(GameState.getAttack(0) - GameState.calcEnemyDefense(10, false), 10000 - enemy.hp);
        heroBuffs[6] = 0;
        heroBuffs[5] = 1000; // always critical: the attack doubles before the defence
        enemy.hp = 10000;
        enemy.applyDamage(hero);
        assertEquals(2 * GameState.getAttack(0) - 50, 10000 - enemy.hp);
        heroBuffs[5] = 0;
        heroBuffs[6] = 1000;
        // enemyStats[4] lowers the defence of 50 by 20, to 30.
        enemyStats[4] = 20; // defence lowered by a debuff
        enemy.hp = 10000;
        enemy.applyDamage(hero);
        assertEquals(GameState.getAttack(0) - 30, 10000 - enemy.hp);
        enemyStats[3] = 100000; // defence above the attack: one point still gets through
        enemy.hp = 10000;
        enemy.applyDamage(hero);
        assertEquals(1, 10000 - enemy.hp);
        enemyStats[3] = 0;
        enemyStats[4] = 0;
        // a skill strikes with its power (effect mode 1) instead of the attack
        int power = GameState.calcPower(GameState.getAttack(0), 1, 4);
        assertTrue(GameState.calcPower(GameState.getAttack(0), 2, 4) > power);
        // With effectMode 1 the blow uses maxAttack, here the skill's power at level 1, in place
        // of the attack.
        GameScreen.battleScene.setMaxAttack(power);
        set("effectMode", 1);
        enemy.hp = 10000;
        enemy.applyDamage(hero);
        set("effectMode", 0);
        assertEquals(power - 50, 10000 - enemy.hp);
        heroBuffs[6] = 0;
        // the enemy's blow: its attack by level against the hero's defence
        enemyStats[6] = 1000;
        GameState.healHp(0, GameState.getMaxHp(0));
        int hp = GameState.getCurrentHp(0);
        hero.applyDamage(enemy);
        assertEquals(Math.max(1, GameState.calcEnemyAttack(enemy) - GameState.getDefense(0)), hp - GameState.getCurrentHp(0));
        enemyStats[6] = 0;
        // Puts back the template-4 level and its HP so later tests fight a normal enemy.
        enemy.actionFlags = GameState.getUnitTemplate(4)[1];
        enemy.hp = GameState.calcHpByLevel(enemy.actionFlags, false);
        GameState.healHp(0, GameState.getMaxHp(0));
    }

    @Test
    public void c_dodgeAndCriticalChances() throws Exception {
        inBattle();
        // A fixed seed makes the dodge counts below repeat from run to run.
        field(unnamed.RandomUtil.class, "random").set(null, new java.util.Random(8));
        BattleScene b = GameScreen.battleScene;
        int[] heroBuffs = stats("heroBuffs", 1), enemyStats = stats("enemyBuffs", 0);
        java.util.Arrays.fill(heroBuffs, 0); // no buffs
        java.util.Arrays.fill(enemyStats, 0);
        assertEquals(GameState.getCritRate(0), b.getCritChance(true, 1));
        assertEquals(0, b.getCritChance(false, 3)); // enemies hit hard only when buffed
        int heroDodges = 0, enemyDodges = 0;
        for (int i = 0; i < 1000; i++) {
            heroDodges += b.rollDodge(true, 1) ? 1 : 0;
            enemyDodges += b.rollDodge(false, 3) ? 1 : 0;
        }
        // A chance c succeeds on rolls 0..c, so c + 1 in 100, about 10 * (c + 1) per 1000 rolls.
        // The bounds allow 5 to 15 times that.
        int rate = GameState.getBlockRate(0) + 1; // "roll below 100 <= chance"
        assertTrue(heroDodges > rate * 5 && heroDodges < rate * 15);
        assertTrue(enemyDodges > 5 && enemyDodges < 40); // chance 1 -> 2 in 100
        // heroBuffs[7] raises the hero's chance to 100. enemyStats[8] = 2 takes the enemy's base
        // chance of 1 below zero.
        heroBuffs[7] = 99;
        enemyStats[8] = 2;
        for (int i = 0; i < 200; i++) {
            assertTrue(b.rollDodge(true, 1)); // dodge up to 100 %: always
            assertFalse(b.rollDodge(false, 3)); // dodge down to 0 %: never
        }
        heroBuffs[7] = 0;
        enemyStats[8] = 0;
    }

    @Test
    public void d_victoryRewardsByEnemyLevelAndDrops() throws Exception {
        inBattle();
        Actor enemy = GameScreen.battleScene.actors[3];
        short[] t = GameState.getUnitTemplate(4);
        assertEquals(100, t[4]); // both drops of template 4 are sure
        assertEquals(100, t[6]);
        int level = enemy.actionFlags;
        set("battleExp", 0);
        set("gold", 0);
        GameState.grantEnemyRewards(enemy);
        GameState.grantEnemyRewards(enemy);
        // Each call adds level * 15 - 10 exp, for example 20 at level 2, so two calls double it.
        assertEquals(2 * (level * 15 - 10), get("battleExp"));
        assertEquals(level + 3, get("gold")); // gold is that of one enemy, not a sum
        int[] rewards = (int[]) field(BattleScene.class, "rewards").get(GameScreen.battleScene);
        assertEquals(2, get("rewardCount"));
        // A reward entry packs item * 100 + count.
        assertEquals(t[3] * 100 + 2, rewards[0]); // same item twice: one entry, count 2
        assertEquals(t[5] * 100 + 2, rewards[1]);
        enemy.boss = true; // a boss of level 3
        enemy.actionFlags = 3;
        set("battleExp", 0);
        GameState.grantEnemyRewards(enemy);
        assertEquals(5 * 9 + 39, get("battleExp"));
        assertEquals(2 * 3 + 48, get("gold"));
        enemy.boss = false;
        enemy.actionFlags = level;
        // a one-shot drop (negative id) comes once; a unique item already owned never comes
        int oneShot = GameState.oneShotDrops[1];
        GameScreen.battleScene.addDropItem(-1, 1);
        assertEquals(-1, GameState.oneShotDrops[1]);
        GameScreen.battleScene.addDropItem(-1, 1);
        rewards = (int[]) field(BattleScene.class, "rewards").get(GameScreen.battleScene);
        // The second drop of the spent slot adds no entry: still three.
        assertEquals(3, rewards.length);
        assertEquals(oneShot * 100 + 1, rewards[2]);
        if (GameState.getItemUniqueFlag(oneShot) == 1) {
            GameState.addResource(oneShot, 1);
            GameScreen.battleScene.addDropItem(oneShot, 1);
            assertEquals(oneShot * 100 + 1, ((int[]) field(BattleScene.class, "rewards").get(GameScreen.battleScene))[2]);
            GameState.removeResource(oneShot, 1, -1);
        }
        // Restores the one-shot slot and clears the rewards so later victories start empty.
        GameState.oneShotDrops[1] = oneShot;
        set("battleExp", 0);
        set("gold", 0);
        set("rewardCount", 0);
        field(BattleScene.class, "rewards").set(GameScreen.battleScene, null);
    }

    @Test
    public void e_skillMpCostAndAfford() throws Exception {
        onMap();
        int[] mp = heroArray("currentMp");
        int max = GameState.getMaxMp(0);
        int cost = GameState.calcSkillMpCost(1, 4);
        assertTrue(cost > 0 && GameState.calcSkillMpCost(2, 4) > cost);
        mp[0] = cost - 1;
        assertFalse(GameState.canAffordMp(0, 1, 4));
        GameState.spendMp(0, 1, 4);
        assertEquals(cost - 1, mp[0]); // nothing spent when short
        mp[0] = max;
        assertTrue(GameState.canAffordMp(0, 1, 4));
        GameState.spendMp(0, 1, 4);
        assertEquals(max - cost, mp[0]);
        // below half, the MP reserve refills the bar
        heroArray("reserveMp")[0] = 1000;
        // After spending, MP is max / 2 - 1, below half, so the reserve pays max - (max / 2 - 1)
        // to refill the bar.
        mp[0] = max / 2 + cost - 1;
        GameState.spendMp(0, 1, 4);
        assertEquals(max, mp[0]);
        assertEquals(1000 - (max - (max / 2 - 1)), heroArray("reserveMp")[0]);
        heroArray("reserveMp")[0] = 0;
    }

    /** Sixteen damage numbers in a row: the cursor wraps onto a number still shown, and the numbers still fade. */
    @Test
    public void f_damageNumbersFadeAfterTheirSlotsWrap() throws Exception {
        inBattle();
        Actor hero = GameScreen.battleScene.actors[1];
        for (int i = 0; i < 16; i++) {
            hero.effects.addDamageNumber(hero, i, false);
        }
        Player.frames(20);
        // Within 20 frames the slot that was written twice must have faded to 0.
        assertEquals(0, hero.effects.bubbles[0][5]);
    }

    /** An enemy's regeneration (skill 8, kind 5) on the other enemy heals it again when the enemies' buffs tick. */
    @Test
    public void g_enemyRegenerationHealsWhenBuffsTick() throws Exception {
        inBattle();
        short[] units = (short[]) field(GameState.class, "skillData").get(null);
        // Skill rows are 15 shorts wide. Field 12 of skill 8 is set to 3 here and set back to 1 at
        // the end.
        units[8 * 15 + 12] = 3; // precondition: the skill lasts beyond the turn it is cast
        int item = get("selectedItem"), level = get("skillLevel");
        assertEquals(1, get("currentActor")); // the hero's menu: the caster is enemy 1 + 3, the target enemy 0
        // false makes applyEffect treat the caster as an enemy.
        field(BattleScene.class, "heroCasting").setBoolean(GameScreen.battleScene, false);
        set("selectedItem", 8);
        set("skillLevel", 1);
        set("maxAttack", 0);
        Actor target = GameScreen.battleScene.actors[3];
        GameScreen.battleScene.applyEffect(3);
        int hp = target.hp;
        java.lang.reflect.Method tick = BattleScene.class.getDeclaredMethod("tickEnemyBuffs");
        tick.setAccessible(true);
        // tickEnemyBuffs is private, so it is invoked through reflection.
        tick.invoke(GameScreen.battleScene);
        assertTrue(target.hp > hp);
        GameScreen.battleScene.clearEnemyBuffs(3);
        units[8 * 15 + 12] = 1;
        set("selectedItem", item);
        set("skillLevel", level);
    }
}
