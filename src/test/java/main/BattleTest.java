package main;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Battle jobs (issue 8): encounter, hero turn, shop, items, skills, escape, enemies' turn, victory, defeat, challenge NPC. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Reflection failures become unchecked so Until.done() bodies can call this.
     */
    static int get(String name) {
        try {
            Field f = BattleScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(GameScreen.battleScene);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Describes the battle for wait failures, or "map" when no battle is running.
     */
    static String state() {
        return GameState2.battleRunning && GameScreen.battleScene.actors != null && actors()[1] != null ? "phase " + get("phase") + " menuState " + get("menuState") + " message " + GameScreen.itemScreen.messagesQueued + " hero state " + actors()[1].state + " actions " + get("actionCount") + " shop " + RewardShop.active : "map";
    }

    static Actor[] actors() {
        return GameScreen.battleScene.actors;
    }

    /**
     * Returns the first active sprite of that type with flags[3] set, or null if none.
     */
    static Actor onMap(int type) {
        for (int i = 0; i < GameState2.activeSprites.length; i++) {
            Actor a = GameState2.activeSprites[i];
            if (a != null && a.type == type && a.flags[3]) {
                return a;
            }
        }
        return null;
    }

    static void waitMenu(final int menuState) {
        Player.waitUntil("battle menuState " + menuState + " " + state(), new Player.Until() {
            public boolean done() {
                return GameState2.battleRunning && GameScreen.battleScene.actors != null && get("phase") == 3 && get("menuState") == menuState;
            }
        });
        // Two more frames after the wait, before any key press.
        Player.frames(2);
    }

    static void waitOnMap(final int map) {
        Player.waitUntil("map " + map, new Player.Until() {
            public boolean done() {
                return !GameState2.battleRunning && GameState2.mapId == map && GameState2.screenState == 7 && !GameState2.storyPlaying
                        && GameState2.activeSprites != null && GameState2.activeSprites[0] != null;
            }
        });
        Player.frames(3);
    }

    static void playerTo(Actor a, int dy) {
        Actor p = GameState2.activeSprites[0];
        p.posX = a.posX;
        // Positions are in 1/256 pixel units. dy is pixels below the target.
        p.posY = a.posY + (dy << 8);
    }

    /** New game, through the door of 307 onto 303, into the wandering monster: the hero's menu of the first turn. */
    static void walkIntoEncounter() {
        Player.newGame();
        Actor p = GameState2.activeSprites[0];
        // Pixel 160, 356 of the new game's start map, where FIRE goes through the door to 303.
        p.posX = 160 << 8;
        p.posY = 356 << 8;
        Player.frames(3);
        Player.press(Player.FIRE);
        waitOnMap(303);
        playerTo(onMap(96), 0);
        waitMenu(13);
    }

    /** A battle on map 303 for the jobs after the encounter (precondition: the encounter job has its own test). */
    static void inBattle() {
        if (GameState2.activeSprites == null || GameState2.screenState != 7) {
            walkIntoEncounter();
        }
        // Up to 20 presses leave the reward pages (phase 5) of a battle won earlier.
        for (int i = 0; i < 20 && GameState2.battleRunning && get("phase") == 5; i++) {
            Player.press(Player.FIRE); // the rewards of an earlier victory
        }
        if (!GameState2.battleRunning) {
            waitOnMap(303);
            // After a battle has ended, a new random one starts on 303.
            GameScreen.battleScene.chooseRandomEnemies();
        }
        waitMenu(13);
    }

    static int enemyHp() {
        int hp = 0;
        for (int i = 3; i < 6; i++) {
            // Slots 3..5 are enemies. Layer -1 marks an empty slot, left out of the sum.
            if (actors()[i].layer != -1) {
                hp += actors()[i].hp;
            }
        }
        return hp;
    }

    /** Precondition for the hero's blows: noDodging(100) keeps the enemies from dodging (1 + [7] - [8] in 100), noDodging(-100) undoes it. */
    static void noDodging(int add) {
        try {
            Field f = BattleScene.class.getDeclaredField("enemyBuffs");
            f.setAccessible(true);
            int[][] guard = (int[][]) f.get(GameScreen.battleScene);
            for (int i = 0; i < 3; i++) {
                // The enemy dodge chance is 1 + [7] - [8] in 100, so +100 puts it far below zero.
                // Every call must be undone with -100, since the rows outlive the call.
                guard[i][8] += add;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hero menu -> command menu, moves to the command (key), opens it. */
    static void command(int key) {
        // FIRE on the hero's menu (13) opens the command menu (15). Key 0 keeps the first command,
        // attack.
        Player.press(Player.FIRE);
        waitMenu(15);
        if (key != 0) {
            Player.press(key);
        }
        Player.press(Player.FIRE);
    }

    @Test
    public void a_wanderingMonsterOnMap303StartsBattle() {
        walkIntoEncounter();
        assertTrue(GameState2.battleRunning);
        assertEquals(303, GameState2.mapId);
        assertEquals(4, actors()[3].argument); // encounter group of 303 = template 4
        assertEquals(GameState.getUnitTemplate(4)[1], actors()[3].actionFlags);
        assertTrue(actors()[3].hp > 0);
        assertEquals(0, actors()[1].actionFlags); // the party's hero
        assertNull(onMap(96)); // the monster left the map
    }

    static void dismissMessages() {
        for (int i = 0; i < 10 && GameScreen.itemScreen.messagesQueued; i++) {
            Player.press(Player.FIRE);
        }
        assertFalse(GameScreen.itemScreen.messagesQueued);
    }

    @Test
    public void b_attackThenEnemiesTurn() {
        inBattle();
        int enemies = enemyHp();
        int heroHp = GameState.getCurrentHp(0);
        noDodging(100);
        command(0);
        waitMenu(14); // choosing the enemy
        Player.press(Player.FIRE);
        Player.waitUntil("the enemies' turn", new Player.Until() {
            public boolean done() {
                return get("menuState") == 18;
            }
        });
        // Undone as soon as the blow has landed, before the assertions.
        noDodging(-100);
        assertTrue(enemyHp() < enemies);
        waitMenu(13); // the enemies answered, the next turn is the hero's
        assertTrue(GameState.getCurrentHp(0) <= heroHp);
    }

    /** A hero with no MP left still takes a turn: in a party of two, the other hero's menu follows the first one's attack. */
    @Test
    public void b_heroWithoutMpStillTakesItsTurn() throws Exception {
        inBattle();
        GameState.addResource(154, 1);
        // The escape charm ends this battle so a new one can start with a party of two.
        useItem(154); // precondition: a new battle, with a party of two
        waitOnMap(303);
        GameState.party[1] = 1;
        GameState.healHp(1, GameState.getMaxHp(1));
        Field mp = GameState.class.getDeclaredField("currentMp");
        mp.setAccessible(true);
        ((int[]) mp.get(null))[0] = 0;
        GameScreen.battleScene.setEnemies(new int[] {4, 4}, true);
        waitMenu(13);
        final int first = get("currentActor");
        command(0);
        waitMenu(14);
        Player.press(Player.FIRE);
        Player.waitUntil("the other hero's menu or the enemies' turn", new Player.Until() {
            public boolean done() {
                // && binds before ||: the enemies' turn, or the hero menu of another actor.
                return get("menuState") == 18 || get("menuState") == 13 && get("currentActor") != first;
            }
        });
        assertEquals(13, get("menuState"));
        int potions = GameState.getResource(144), drops = GameState.getResource(157);
        // Set to 0 so this battle is won and the next test starts fresh with a party of one.
        enemiesHp(0); // off this battle, for the party of one of the other jobs: the enemies fall
        Player.waitUntil("the victory", new Player.Until() {
            public boolean done() {
                return get("phase") == 5;
            }
        });
        for (int i = 0; i < 20 && GameState2.battleRunning; i++) {
            Player.press(Player.FIRE); // the rewards
        }
        waitOnMap(303);
        // Removes only the potions and drops this victory added.
        GameState.removeResource(144, GameState.getResource(144) - potions, -1); // and the bag as it was
        GameState.removeResource(157, GameState.getResource(157) - drops, -1);
        GameState.party[1] = -1;
        GameState.restoreMp(0, GameState.getMaxMp(0));
    }

    @Test
    public void c_meleeSkillComboPrompt() {
        inBattle();
        final int[] hp = new int[6];
        for (int i = 3; i < 6; i++) {
            // +10000 keeps every enemy alive through all strikes of the combo.
            actors()[i].hp += 10000; // precondition: the enemies outlast the combo
            hp[i] = actors()[i].hp;
        }
        noDodging(100);
        int mp = GameState.getCurrentMp(0);
        command(Player.LEFT); // menuIndex 3: skills
        waitMenu(7);
        for (int i = 0; i < 3; i++) {
            Player.press(Player.DOWN);
        }
        assertEquals(4, GameState.getSkillId(0, GameScreen.itemScreen.getSelectedIndex())); // the melee skill, level 1
        Player.press(Player.FIRE);
        // A skill that asks for a target takes the first one offered.
        if (get("menuState") == 14) {
            Player.press(Player.FIRE);
        }
        int power = GameState.calcPower(GameState.getAttack(0), 1, 4);
        Player.waitUntil("the key prompt", new Player.Until() {
            public boolean done() {
                return GameScreen.battleScene.comboPromptShown;
            }
        });
        Actor prompt = actors()[18];
        assertEquals(3, prompt.type);
        assertEquals(4, prompt.state); // the OK key
        assertTrue(prompt.flags[3]);
        Player.press(Player.FIRE);
        // the combo strikes once at its end, before the enemies' turn (an enemy's skill then overwrites maxAttack)
        final int[] struck = {-1};
        Player.waitUntil("the combo's blow", new Player.Until() {
            public boolean done() {
                for (int i = 3; i < 6; i++) {
                    if (actors()[i].hp < hp[i]) {
                        struck[0] = i;
                    }
                }
                return struck[0] >= 0;
            }
        });
        int damage = hp[struck[0]] - actors()[struck[0]].hp, defence = GameScreen.battleScene.getEffectiveDefense(false, struck[0]);
        noDodging(-100);
        assertEquals(mp - GameState.calcSkillMpCost(1, 4), GameState.getCurrentMp(0));
        // three strikes (+1/2), and the fourth for the answered prompt (+1/4); a critical blow doubles
        int combo = power + power / 2;
        combo += combo / 4;
        assertTrue("damage " + damage + " combo " + combo + " defence " + defence, damage == combo - defence || damage == 2 * combo - defence);
        waitMenu(13);
    }

    @Test
    public void d_instantKillIsPaidAndKillsNobodyUnpaid() {
        inBattle();
        int enemies = enemyHp();
        int gold = GameState.points;
        command(Player.UP); // menuIndex 1: 秒杀
        assertTrue(GameScreen.itemScreen.messagesQueued); // "needs the full game"
        dismissMessages();
        // unlocked game: the 秒杀 offer goes to the billing, which answers unpaid
        GameState.paused = true;
        Player.press(Player.FIRE);
        Player.frames(5);
        GameState.paused = false;
        assertFalse(RewardShop.active);
        assertEquals(15, get("menuState"));
        assertEquals(enemies, enemyHp());
        assertEquals(gold, GameState.points);
        // The right soft key backs out of the command menu.
        Player.press(Player.RIGHT_SOFT);
        waitMenu(13);
    }

    @Test
    public void e_shopBuysAnItemAndItHeals() {
        inBattle();
        GameState.addPoints(200); // precondition: some gold
        int gold = GameState.points;
        command(Player.DOWN); // menuIndex 2: shop
        waitMenu(20);
        assertEquals(144, cMIDlet.world.listIds[GameScreen.itemScreen.getSelectedIndex()]);
        Player.press(Player.FIRE); // amount
        // RIGHT raises the amount from 1 to 2.
        Player.press(Player.RIGHT); // 2
        Player.press(Player.FIRE);
        Player.press(Player.FIRE); // confirm
        assertEquals(gold - 2 * GameState.getItemBuyPrice(144), GameState.points);
        assertEquals(2, GameState.getResource(144));
        dismissMessages();
        Player.press(Player.RIGHT_SOFT);
        waitMenu(15);
        // items: the bought potion on the hero
        GameState.damageHp(0, 100);
        int hp = GameState.getCurrentHp(0);
        Player.press(Player.RIGHT); // menuIndex 4: items
        Player.press(Player.FIRE);
        waitMenu(8);
        assertEquals(144, GameState.getInvId(1, GameScreen.itemScreen.getSelectedIndex()));
        Player.press(Player.FIRE); // single target: choose the hero
        waitMenu(19);
        Player.press(Player.FIRE);
        Player.waitUntil("the hero's action done", new Player.Until() {
            public boolean done() {
                return get("menuState") >= 16;
            }
        });
        assertEquals(1, GameState.getResource(144));
        // The heal is a flat amount plus a percentage of max HP. The result is capped at max HP
        // below.
        int heal = GameState.getItemHp(144) + GameState.getMaxHp(0) * GameState.getItemHpPercent(144) / 100;
        assertTrue(heal > 0);
        assertEquals(Math.min(GameState.getMaxHp(0), hp + heal), GameState.getCurrentHp(0));
        waitMenu(13);
    }

    /**
     * Position of the item in the bag (list 1), or -1. For -1 the loop at 817 does not move and
     * the assertion after it fails.
     */
    static int bagIndex(int item) {
        for (int i = 0; i < GameState.getConsumableEntries(); i++) {
            if (GameState.getInvId(1, i) == item) {
                return i;
            }
        }
        return -1;
    }

    static void useItem(int item) {
        command(Player.RIGHT); // menuIndex 4: items
        waitMenu(8);
        for (int i = bagIndex(item); i > 0; i--) {
            Player.press(Player.RIGHT);
        }
        assertEquals(item, GameState.getInvId(1, GameScreen.itemScreen.getSelectedIndex()));
        Player.press(Player.FIRE);
    }

    @Test
    public void f_escapeCharmLeavesTheBattle() {
        inBattle();
        GameState.addResource(154, 1); // precondition: an escape charm (遁地符)
        useItem(154);
        waitOnMap(303);
        assertEquals(0, GameState.getResource(154));
        assertNull(GameScreen.battleScene.actors);
    }

    @Test
    public void g_victoryGivesExpLevelSkillDropsAndGold() throws Exception {
        inBattle();
        // Read before the fight, because the reward below is per enemy of the battle.
        final int enemies = get("enemyTotal");
        enemiesHp(1); // precondition: weak enemies
        Field exp = GameState.class.getDeclaredField("exp");
        exp.setAccessible(true);
        int level = GameState.getLevelOf(0);
        int need = GameState.getNextLevelExp(0);
        ((int[]) exp.get(null))[0] = need - 1;
        int skills = GameState.getSkillCount(0);
        int gold = GameState.points, drops157 = GameState.getResource(157), drops144 = GameState.getResource(144);
        while (get("phase") != 5) {
            assertEquals(13, get("menuState"));
            attack();
        }
        // Uses actors[3]'s level for every enemy, which holds while all come from template 4.
        int reward = (actors()[3].actionFlags * 15 - 10) * enemies;
        Player.press(Player.FIRE); // the exp page
        assertEquals(level + 1, GameState.getLevelOf(0));
        assertEquals(need - 1 + reward - need, ((int[]) exp.get(null))[0]);
        Player.press(Player.FIRE); // the level-up page: the new skill is learned
        assertEquals(skills + 1, GameState.getSkillCount(0));
        assertEquals(GameState.getSkillIdForLevel(0, level + 1), GameState.getSkillId(0, skills));
        Player.press(Player.FIRE); // the skill page
        Player.press(Player.FIRE); // the drops and gold
        waitOnMap(303);
        assertEquals(gold + GameState.getUnitTemplate(4)[1] + 3, GameState.points); // the gold of one enemy
        assertEquals(drops157 + enemies, GameState.getResource(157));
        assertEquals(drops144 + enemies, GameState.getResource(144));
    }

    /** Attacks the first enemy the menu offers and waits for the next turn of the hero or the end of the battle. */
    static void attack() {
        command(0);
        waitMenu(14);
        Player.press(Player.FIRE);
        Player.waitUntil("the next turn", new Player.Until() {
            public boolean done() {
                // Stops on defeat (phase 6), victory (5), a queued message, or the hero's menu
                // again.
                return get("phase") == 6 || get("phase") == 5 || GameScreen.itemScreen.messagesQueued || get("phase") == 3 && get("menuState") == 13;
            }
        });
    }

    static void enemiesHp(int hp) {
        for (int i = 3; i < 6; i++) {
            // Empty slots and slots in state 7 keep their HP.
            if (actors()[i].layer != -1 && actors()[i].state != 7) {
                actors()[i].hp = hp;
            }
        }
    }

    @Test
    public void h_partyWipedRevivesFreeWhileUnpaidAndFallenEnemiesStayFallen() {
        inBattle();
        // With a single enemy the charm leaves the battle and a new one against two starts.
        if (get("enemyTotal") < 2) { // precondition: two enemies, one to fall before the wipe
            GameState.addResource(154, 1);
            useItem(154); // the escape charm leaves a battle of one
            waitOnMap(303);
            GameScreen.battleScene.setEnemies(new int[] {4, 4}, true);
            waitMenu(13);
        }
        final int gold = GameState.points;
        GameState.healHp(0, GameState.getMaxHp(0));
        enemiesHp(1);
        noDodging(100);
        attack();
        noDodging(-100);
        assertEquals(1, get("defeatedEnemies"));
        enemiesHp(10000); // precondition: the others outlast the wipe
        for (int turn = 0; turn < 30 && !GameScreen.itemScreen.messagesQueued; turn++) {
            // One HP left each turn lets the enemies' answer wipe the party. The loop gives up
            // after 30 turns.
            GameState.damageHp(0, GameState.getCurrentHp(0) - 1); // precondition: one point left
            attack();
        }
        assertTrue(GameScreen.itemScreen.messagesQueued); // "加油！战胜是属于你的！"
        // RewardShop.selectItem(0) while the game is not unlocked: all heroes back at full, the battle goes on
        assertEquals(GameState.getMaxHp(0), GameState.getCurrentHp(0));
        assertEquals(GameState.getMaxMp(0), GameState.getCurrentMp(0));
        assertTrue(get("phase") != 6);
        assertFalse(RewardShop.active);
        assertEquals(gold, GameState.points);
        dismissMessages();
        waitMenu(13);
        assertEquals(1, actors()[1].state);
        // the enemy that fell before the wipe still counts: defeating the rest wins
        assertEquals(1, get("defeatedEnemies"));
        enemiesHp(1);
        noDodging(100);
        for (int turn = 0; turn < 10 && get("phase") != 5; turn++) {
            attack();
        }
        noDodging(-100);
        assertEquals(5, get("phase"));
        for (int i = 0; i < 20 && GameState2.battleRunning; i++) {
            Player.press(Player.FIRE); // the rewards
        }
        waitOnMap(303);
    }

    @Test
    public void i_challengeNpcBattleStartsAfterItsMessage() {
        if (GameState2.battleRunning) {
            // Leaves a battle still running so the walk to 307 can start.
            GameScreen.battleScene.checkRetreat(); // precondition: off the battle of the other jobs
        }
        if (GameState2.mapId != 307) {
            waitOnMap(303);
            // Sprite type 9 is the door north of 303.
            playerTo(onMap(9), 0); // the door north of 303
            waitOnMap(307);
        }
        final Actor npc = GameState2.activeSprites[7];
        assertEquals(36, npc.type); // the challenge NPC (flag 0x100, enemy template 3)
        // 24 pixels below the NPC, then UP is held until its prompt opens.
        playerTo(npc, 24);
        Player.pressUntil(Player.UP, new Player.Until() {
            public boolean done() {
                return npc.subState == 1; // next to the NPC: its prompt is up
            }
        });
        Player.pressUntil(Player.FIRE, new Player.Until() {
            public boolean done() {
                return GameScreen.itemScreen.messagesQueued; // the challenge message
            }
        });
        assertFalse(GameState2.battleRunning);
        dismissMessages();
        waitMenu(13);
        assertEquals(3, actors()[4].argument); // enemy template 3, the middle of {links[0], argument, links[1]}
        assertEquals(1, get("enemyTotal"));
        try {
            Field f = BattleScene.class.getDeclaredField("canEscape");
            f.setAccessible(true);
            assertFalse(f.getBoolean(GameScreen.battleScene));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // no escape from a challenge: the charm is refused and kept
        GameState.addResource(154, 1);
        useItem(154);
        assertTrue(GameScreen.itemScreen.messagesQueued);
        dismissMessages();
        assertEquals(1, GameState.getResource(154));
        // The refused charm leaves the item menu (8) open.
        assertEquals(8, get("menuState"));
    }
}
