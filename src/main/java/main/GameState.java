/*
 * Keeps the whole game session in static fields: party, hero levels, HP, MP, experience, learned
 * skills, four inventory bags, currency points, map positions and area progress. It also holds the
 * static tables that turn ids into numbers for skills, items, recipes, set bonuses and enemy
 * units. Derived hero stats are never stored; getMaxHp, getAttack and the other getters recompute
 * them on each call from a level formula, permanent boosts in heroStats, equipped item bonuses, a
 * set bonus and, for hero 0 only, a realm bonus. reset must run before play, because it allocates
 * oneShotDrops, which loadGame and saveGame then read and write. saveGame and loadGame move the
 * fields through one record store per slot, and both walk the fields in the same fixed order, so
 * any field added to one must be added to the other at the same position.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import unnamed.RandomUtil;

public final class GameState {

	/**
	 * Realm index read by every realm* bonus method (applied to hero 0 only) and by getRealmName;
	 * reset puts it back to 0 and it is saved and loaded with the slot.
	 */
	static int realm;
	static int turnCount;
	static int optionChoice; // answer of the three-way choice box (GameScreen)

	/**
	 * Switches each realm formula from its normal coefficients to steeper ones; reset clears it
	 * and the save stores it as a boolean.
	 */
	static boolean hardMode;

	/**
	 * Working copy of initialOneShotDrops, allocated fresh by reset; loadGame reads exactly
	 * oneShotDrops.length ints into it, so the array must exist and have the template's length
	 * before a load.
	 */
	static int[] oneShotDrops;

	// 20 skill records of 15 shorts each
	private static final short[] skillData = new short[300];

	// per hero: pairs of (skill id, skill level)
	private static short[][] heroSkills = new short[3][40];
	/**
	 * Number of (id, level) pairs filled in heroSkills for each hero; addSkill writes the next
	 * pair at index count*2, so the 40-short rows hold at most 20 skills.
	 */
	private static byte[] heroSkillCount = new byte[3];

	// four bags (equipment, consumables, materials, key items) of (id, count) pairs
	private static short[][] inventory = new short[4][200];
	/**
	 * Live pair counts for bags 0 to 3; pair i of a bag sits at indices 2i (id) and 2i+1 (count),
	 * and positions past the count hold -1 after reset or a removal.
	 */
	private static short equipmentEntries, consumableEntries, materialEntries, keyItemEntries;

	/**
	 * Currency balance that recipes are paid from through hasPoints and subtractPoints; no method
	 * here clamps it at zero.
	 */
	static int points;
	static boolean paused = false, inBattle = false;
	/**
	 * Hero indices in the party, -1 for an empty position; reset leaves only hero 0 in the party.
	 */
	static int[] party = { -1, -1, -1 };

	/**
	 * Filled by loadGame from the player sprite position that saveGame wrote, so after a load
	 * these three fields say where the player sprite should reappear.
	 */
	static int spawnX;

	static int spawnY;

	static int spawnState;

	/**
	 * Position, state and map to go back to; saved and loaded as plain ints and cleared by reset.
	 */
	static int returnX, returnY, returnState, returnMap;

	static boolean mounted = false;

	private static int chapter = 0;

	/**
	 * Per-hero current pools; the getters clamp them down to the current maximum, because a max
	 * that drops (for example after an equipment change) does not rewrite the stored value.
	 */
	private static int[] currentHp = new int[3];
	private static int[] currentMp = new int[3];
	private static int[] exp = new int[3];
	private static int[] heroLevels = new int[3];
	/**
	 * Reserve pools; damageHp and spendMp pour from them to refill current HP or MP once it falls
	 * to half the maximum or less.
	 */
	private static int[] reserveHp = new int[3];
	private static int[] reserveMp = new int[3];

	/**
	 * Permanent stat boosts per hero, added by useItem for items with flag 0x20; index 0 feeds
	 * getMaxHp, 1 getMaxMp, 2 getAttack, 3 getDefense, 4 getCritRate and 5 getBlockRate.
	 */
	static int[][] heroStats = new int[3][7];

	/**
	 * Five equipment positions per hero holding item ids, -1 when empty; equipFromInventory picks
	 * the position from the item's flag bits, and getSharedSetId compares all five.
	 */
	static int[][] heroEquipment = new int[3][5];

	/**
	 * Template that reset copies into oneShotDrops so later changes to the working copy never
	 * touch these starting values.
	 */
	private static int[] initialOneShotDrops = { -1, 116, 116, 116, 116, 116, 116, 116 };

	static int hintId = -1;
	static int pendingAction;
	/**
	 * Progress value per area: 90 entries, indexed by (mapId / 100 - 1) * 15 + mapId % 16 - 1 in
	 * getProgressKey and setProgress.
	 */
	private static int[] areaProgress = new int[90];

	private static int unspentPoints;
	static int[] encounterWeights;
	static int[] itemDropRates;
	static int[] levelThresholds;
	static int selectedItem = 0;
	static int[] shopPrices;
	/**
	 * Record store names are this prefix with the slot number appended, so slot 2 uses the store
	 * named prefix + "2".
	 */
	static String saveSlotPrefix = "FRXX_QQ";
	/**
	 * Slot summaries shown without loading the whole save; saveGame and hasSave fill them from the
	 * clock or from the first four ints of the record.
	 */
	static boolean[] slotSaved = new boolean[3];
	static int[] savedMonth = new int[3];
	static int[] savedDay = new int[3];
	static int[] savedHour = new int[3];
	static int[] savedMinute = new int[3];

	/**
	 * Clears every piece of session state; with full set it also refills each hero to maximum HP
	 * and MP and grants the starter skills. The order matters: levels, stats, equipment and realm
	 * are reset before the refill, so getMaxHp and getMaxMp already see a fresh level-1 hero with
	 * no realm bonus beyond realm 0.
	 */
	static void reset(boolean full) {
		points = 0;
		spawnX = 0;
		spawnY = 0;
		spawnState = 0;
		returnX = 0;
		returnY = 0;
		returnState = 0;
		returnMap = 0;
		unspentPoints = 0;
		chapter = 0;
		// Set to -1 here even though the field starts at 0, so after a reset no item counts as
		// selected.
		selectedItem = -1;

		{
			// Empties the item screen's message log in place, leaving the array's length
			// unchanged.
			String[] messages = GameScreen.itemScreen.messages;
			int idx = 0;
			while (idx < messages.length) {
				messages[idx] = null;
				++idx;
			}
		}

		fillInts(currentHp, 0);
		fillInts(currentMp, 0);
		fillInts(exp, 0);
		fillInts(reserveHp, 0);
		fillInts(reserveMp, 0);
		fillInts(heroLevels, 1);
		fillInts(areaProgress, 0);

		// A new array every reset, so a session that changed oneShotDrops starts again from the
		// template values.
		oneShotDrops = new int[initialOneShotDrops.length];
		System.arraycopy(initialOneShotDrops, 0, oneShotDrops, 0, oneShotDrops.length);

		for (int idx = 0; idx < heroStats.length; ++idx) {
			fillInts(heroStats[idx], 0);
		}
		for (int idx = 0; idx < heroEquipment.length; ++idx) {
			fillInts(heroEquipment[idx], -1);
		}
		// Clears every skill pair, and the counts on the next line drop to zero, so addSkill
		// starts again from pair 0.
		for (int idx = 0; idx < heroSkills.length; ++idx) {
			fillShorts(heroSkills[idx], (short) -1);
		}
		fillBytes(heroSkillCount, (byte) 0);
		// Each of the four bags is cleared, and its count is reset just below, so no stale pair
		// lies past the count.
		for (int idx = 0; idx < inventory.length; ++idx) {
			fillShorts(inventory[idx], (short) -1);
		}

		equipmentEntries = 0;
		consumableEntries = 0;
		materialEntries = 0;
		keyItemEntries = 0;
		hintId = -1;
		realm = 0;
		turnCount = 0;
		hardMode = false;

		party[0] = 0;
		party[1] = -1;
		party[2] = -1;

		// currentHp and currentMp are zero at this point, so healing by the maximum lands exactly
		// on the maximum. For hero 0 at level 1 with no equipment in realm 0 on normal mode, that
		// is 27 + 220 base plus 108 realm bonus, 355 HP.
		if (full) {
			int idx = 0;
			while (idx < 3) {
				healHp(idx, getMaxHp(idx));
				restoreMp(idx, getMaxMp(idx));
				++idx;
			}

			// Starter skills, each at level 1: skill ids 0, 1, 2 and 4 for hero 0, 7 and 8 for
			// hero 1, and 13 and 14 for hero 2.
			addSkill(0, 0);
			addSkill(0, 1);
			addSkill(0, 2);
			addSkill(0, 4);

			addSkill(1, 7);
			addSkill(1, 8);

			addSkill(2, 13);
			addSkill(2, 14);
		}
	}

	static void fillBooleans(boolean[] flags, boolean value) {
		int idx = 0;
		while (idx < flags.length) {
			flags[idx] = value;
			++idx;
		}
	}

	/**
	 * Overwrites every element of the array with value; an empty array is left as it is.
	 */
	static void fillInts(int[] values, int value) {
		int idx = 0;
		while (idx < values.length) {
			values[idx] = value;
			++idx;
		}
	}

	private static void fillShorts(short[] values, short fill) {
		int idx = 0;
		while (idx < values.length) {
			values[idx] = -1;
			++idx;
		}
	}

	static void fillBytes(byte[] values, byte value) {
		int idx = 0;
		while (idx < values.length) {
			values[idx] = 0;
			++idx;
		}
	}

	/**
	 * Throws if realm is outside the bounds of the default name table.
	 */
	static String getRealmName(int realm) {
		return GameStrings.getDefaultRealmNames()[realm];
	}

	/**
	 * Linear in the realm: realm 4 costs 8 on normal mode and 12 on hard mode.
	 */
	static int realmCost(int realm) {
		if (!hardMode) {
			return realm * 2;
		}
		return realm * 3;
	}

	/**
	 * Added to hero 0's attack in getAttack; realm 2 gives 2 * 71 + 85 = 227 on normal mode and 2
	 * * 100 + 585 = 785 on hard mode.
	 */
	static int realmAttackBonus(int realm) {
		if (!hardMode) {
			return realm * 71 + 85;
		}
		return realm * 100 + 585;
	}

	/**
	 * Added to hero 0's maximum HP; realm 0 still gives 108 on normal mode, so even a fresh game
	 * carries this bonus.
	 */
	static int realmHpBonus(int realm) {
		if (!hardMode) {
			return realm * 75 + 108;
		}
		return realm * 110 + 31;
	}

	static int realmMpBonus(int realm) {
		if (!hardMode) {
			return realm * 45 + 9;
		}
		return realm * 65 + 13;
	}

	/**
	 * The only realm bonus that grows with the square of the realm: realm 3 on normal mode gives 3
	 * * 3 * 2 + 25 = 43.
	 */
	static int realmDefenseBonus(int realm) {
		if (!hardMode) {
			return realm * realm * 2 + 25;
		}
		return realm * realm * 3 + 50;
	}

	/**
	 * Two-entry lookup; only indices 0 and 1 are valid, and any other index throws
	 * ArrayIndexOutOfBoundsException, as with the next three getters.
	 */
	static int getBaseStatA(int index) {
		return new int[] { 21, 8 }[index];
	}

	static int getBaseStatB(int index) {
		return new int[] { 10, 3 }[index];
	}

	static int getBaseStatC(int index) {
		return new int[] { 25, 15 }[index];
	}

	static int getBaseStatD(int index) {
		return new int[] { 5, 3 }[index];
	}

	/**
	 * The limit grows by one per skill level, from 4 at level 1.
	 */
	static int getComboLimit(int skillLevel) {
		return skillLevel + 3;
	}

	/**
	 * Maps a skill id to a sprite number; ids without a case (4, 18 and anything outside 0 to 19)
	 * return -1.
	 */
	static int getSkillEffectSprite(int id) {
		switch (id) {
			case 0:
				return 25;
			case 1:
				return 13;
			case 2:
				return 12;
			case 3:
				return 16;
			case 5:
				return 14;
			case 6:
				return 24;
			case 7:
				return 15;
			case 8:
				return 13;
			case 9:
				return 17;
			case 10:
				return 13;
			case 11:
				return 13;
			case 12:
				return 18;
			case 13:
				return 13;
			case 14:
				return 19;
			case 15:
				return 22;
			case 16:
				return 20;
			case 17:
				return 21;
			case 19:
				return 23;
		}
		return -1;
	}

	/**
	 * One entry per skill id 0 to 19; a larger or negative id throws, and -1 entries mark skills
	 * with no such frame.
	 */
	static int getSkillShakeFrame(int skill) {
		return new int[] { 3, -1, 6, 7, -1, 2, -1, -1, -1, -1, -1, -1, 15, -1, -1, 6, 6, 3, -1, 4 }[skill];
	}

	static int getSkillCastState(int skill) {
		return new int[] { 10, 10, 10, 10, 2, 12, 12, 10, 10, 10, 10, 10, 10, 10, 12, 12, 12, 12, 2, 10 }[skill];
	}

	/**
	 * Reads field number field of a skill's 15-short record in skillData; a negative skill id
	 * returns 0, so most calculators below yield 0 when no skill is given.
	 */
	private static int getSkillField(int skill, int field) {
		if (skill < 0) {
			return 0;
		}
		return skillData[skill * 15 + field];
	}

	/**
	 * Power grows from the skill's base (field 1) by a per-skill step for each level above 1, then
	 * is taken as mult percent. Skill 0 has base 150, so at level 3 it is 150 + 2 * 50 = 250, and
	 * with mult 300 the result is 300 * 250 / 100 = 750. A skill with a zero base returns 0 before
	 * the switch.
	 */
	static int calcPower(int mult, int lv, int id) {
		int base;
		if (getSkillField(id, 1) == 0) {
			return 0;
		}
		int result;
		if ((base = getSkillField(id, 1)) == 0) {
			result = 0;
		} else {
			int extra = 0;
			// Skill ids without a case leave extra at 0, so they produce no power even when their
			// base field is nonzero.
			switch (id) {

				case 0:
				case 14:
					extra = base + (lv - 1) * 50;
					break;
				case 2:
				case 4:
				case 7:
				case 9:
					extra = base + (lv - 1) * 40;
					break;
				case 3:
					extra = base + (lv - 1) * 50;
					break;
				case 5:
					extra = base + (lv - 1) * 30;
					break;
				case 6:
					extra = base + (lv - 1) * 30;
					break;
				case 12:
					extra = base + (lv - 1) * 70;
					break;
				case 13:
					extra = base;
					break;
				case 15:
					extra = base + (lv - 1) * 30;
					break;
				case 16:
					extra = base + (lv - 1) * 20;
					break;
				case 17:
					extra = base + (lv - 1) * 40;
					break;
				case 18:
					extra = base + (lv - 1) * 50;
					break;
				case 19:
					extra = base + (lv - 1) * 35;
					break;
			}
			result = extra;
		}
		// Integer division truncates toward zero, so small products can round down to 0.
		return mult * result / 100;
	}

	/**
	 * Recovery scales the level-adjusted base from calcHpRecoveryBase by mult percent; mult 100
	 * returns the base unchanged.
	 */
	static int calcHpRecovery(int mult, int lv, int id) {
		if (getSkillField(id, 2) == 0) {
			return 0;
		}
		return mult * calcHpRecoveryBase(lv, id) / 100;
	}

	/**
	 * Field 2 plus 5 for each level above 1; a base of 40 at level 3 gives 50. describeSkill shows
	 * this unscaled figure.
	 */
	private static int calcHpRecoveryBase(int lv, int id) {
		int stat;
		if ((stat = getSkillField(id, 2)) == 0) {
			return 0;
		}
		return stat + (lv - 1) * 5;
	}

	/**
	 * Same pattern as HP recovery but driven by field 3, so a skill may restore one resource and
	 * not the other.
	 */
	static int calcMpRecovery(int mult, int lv, int id) {
		if (getSkillField(id, 3) == 0) {
			return 0;
		}
		return mult * calcMpRecoveryBase(lv, id) / 100;
	}

	private static int calcMpRecoveryBase(int lv, int id) {
		int stat;
		if ((stat = getSkillField(id, 3)) == 0) {
			return 0;
		}
		return stat + (lv - 1) * 5;
	}

	/**
	 * Field 4 plus 5 per level above 1, scaled by mult percent; the sign of mult and of the field
	 * is kept.
	 */
	static int calcDefenseChange(int mult, int lv, int id) {
		int stat;
		if ((stat = getSkillField(id, 4)) == 0) {
			return 0;
		}
		return mult * (stat + (lv - 1) * 5) / 100;
	}

	/**
	 * Unlike its neighbours, the result is made positive with Math.abs, so a negative mult still
	 * gives a positive change.
	 */
	static int calcCritRateChange(int mult, int lv, int id) {
		int stat;
		if ((stat = getSkillField(id, 5)) == 0) {
			return 0;
		}
		return Math.abs(mult * (stat + (lv - 1) * 5) / 100);
	}

	/**
	 * Field 6 with the same 5-per-level growth and percent scaling as the defense change.
	 */
	static int calcBlockRateChange(int mult, int lv, int id) {
		int stat;
		if ((stat = getSkillField(id, 6)) == 0) {
			return 0;
		}
		return mult * (stat + (lv - 1) * 5) / 100;
	}

	static int calcLuck(int mult, int lv, int id) {
		int stat;
		if ((stat = getSkillField(id, 7)) == 0) {
			return 0;
		}
		return mult * (stat + (lv - 1) * 5) / 100;
	}

	/**
	 * Ten is taken off the stored field before scaling, so a field value of 50 with mult 200
	 * yields 200 * 40 / 100 = 80. The skill level plays no part here.
	 */
	static int calcPoisonDamage(int mult, int id, boolean flag) {
		int stat;
		if ((stat = getSkillField(id, 8)) == 0) {
			return 0;
		}
		stat -= 10;
		return mult * stat / 100;
	}

	/**
	 * Field 9 taken as a percent of mult; it does not grow with skill level.
	 */
	static int calcLifeDrain(int mult, int id) {
		int stat;
		if ((stat = getSkillField(id, 9)) == 0) {
			return 0;
		}
		return mult * stat / 100;
	}

	static int getSkillEffect(int id) {
		return getSkillField(id, 10);
	}

	/**
	 * Field 11 minus ten per caster team is tested for zero first; for caster team 0 and skill 5
	 * (field 20) at level 3 the result is 20 + 2 * 5 = 30. Skills 1 and 13 always return 100 and
	 * skills 2 and 9 return 40 once that test passes, and ids without a case return 0.
	 */
	static int calcEffectChance(int id, int casterTeam, int skillLevel) {
		int stat;
		if ((stat = getSkillField(id, 11) - casterTeam * 10) == 0) {
			return 0;
		}
		int value = 0;
		switch (id) {

			case 1:
				value = 100;
				break;
			case 2:
				value = 40;
				break;
			case 5:
				value = stat + (skillLevel - 1) * 5;
				break;
			case 6:
				value = stat + (skillLevel - 1) * 5;
				break;
			case 9:
				value = 40;
				break;
			case 13:
				value = 100;
				break;
			case 15:
				value = stat + (skillLevel - 1) * 10;
				break;
			case 16:
				value = stat;
				break;
		}
		return value;
	}

	static int getSkillEffectTurns(int id) {
		return getSkillField(id, 12);
	}

	/**
	 * Enemy casters get a fixed range of 3; for heroes the range is the low two decimal digits of
	 * field 13, so a stored 101 means range 1.
	 */
	static int getRange(int id, boolean enemyCaster) {
		if (enemyCaster) {
			return 3;
		}
		return getSkillField(id, 13) % 100;
	}

	/**
	 * The hundreds part of field 13, so 101 means group 1 and 3 means group 0.
	 */
	static int getGroup(int id) {
		return getSkillField(id, 13) / 100;
	}

	/**
	 * Field 14 only switches the cost on; the amount is field 0 times a per-group rate times the
	 * skill level. Skill 0 has field 0 equal to 1, so at level 2 it costs 1 * 25 * 2 = 50. Ids
	 * without a case cost 0.
	 */
	static int calcSkillMpCost(int skillLevel, int id) {
		if (getSkillField(id, 14) == 0) {
			return 0;
		}
		int cost = 0;
		switch (id) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				cost = getSkillField(id, 0) * 25 * skillLevel;
				break;
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
				cost = getSkillField(id, 0) * 35 * skillLevel;
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				cost = getSkillField(id, 0) * 20 * skillLevel;
				break;
		}
		return cost;
	}

	/**
	 * Quadratic in the skill level plus a fixed floor; skill 0 at level 3 costs 1 * 3 * 3 * 30 +
	 * 100 = 370. Ids outside 0 to 18 return 0.
	 */
	static int calcSkillUpgradeCost(int skillLevel, int id) {
		switch (id) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return getSkillField(id, 0) * skillLevel * skillLevel * 30 + 100;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				return getSkillField(id, 0) * skillLevel * skillLevel * 20 + 100;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				return getSkillField(id, 0) * skillLevel * skillLevel * 20 + 200;
		}
		return 0;
	}

	/**
	 * A 20 by 8 table in which only column 7 holds values, equal to row + 125 for rows 0 to 18;
	 * every other position, and anything past the table's end, returns -1. A negative row or
	 * column still throws.
	 */
	static int lookupSkillBook(int col, int row) {
		int[][] table = { { -1, -1, -1, -1, -1, -1, -1, 125 }, { -1, -1, -1, -1, -1, -1, -1, 126 },
				{ -1, -1, -1, -1, -1, -1, -1, 127 }, { -1, -1, -1, -1, -1, -1, -1, 128 },
				{ -1, -1, -1, -1, -1, -1, -1, 129 }, { -1, -1, -1, -1, -1, -1, -1, 130 },
				{ -1, -1, -1, -1, -1, -1, -1, 131 }, { -1, -1, -1, -1, -1, -1, -1, 132 },
				{ -1, -1, -1, -1, -1, -1, -1, 133 }, { -1, -1, -1, -1, -1, -1, -1, 134 },
				{ -1, -1, -1, -1, -1, -1, -1, 135 }, { -1, -1, -1, -1, -1, -1, -1, 136 },
				{ -1, -1, -1, -1, -1, -1, -1, 137 }, { -1, -1, -1, -1, -1, -1, -1, 138 },
				{ -1, -1, -1, -1, -1, -1, -1, 139 }, { -1, -1, -1, -1, -1, -1, -1, 140 },
				{ -1, -1, -1, -1, -1, -1, -1, 141 }, { -1, -1, -1, -1, -1, -1, -1, 142 },
				{ -1, -1, -1, -1, -1, -1, -1, 143 }, { -1, -1, -1, -1, -1, -1, -1, -1 } };
		if (row < table.length && col < table[row].length) {
			return table[row][col];
		}
		return -1;
	}

	/**
	 * Compares against the cost at the given skill level only; reserve MP is not counted.
	 */
	static boolean canAffordMp(int hero, int skillLevel, int id) {
		if (currentMp[hero] >= calcSkillMpCost(skillLevel, id)) {
			return true;
		}
		return false;
	}

	/**
	 * Deducts the cost only when current MP covers it. If the remainder is at most half of the
	 * maximum and reserve MP remains, the reserve refills toward full: with a maximum of 200, 120
	 * MP and a cost of 30, MP drops to 90, and a reserve of 50 (less than the 110 missing) is used
	 * up entirely, leaving 140.
	 */
	static void spendMp(int hero, int skillLevel, int id) {
		int cost = calcSkillMpCost(skillLevel, id);
		if (currentMp[hero] >= cost) {
			currentMp[hero] -= cost;
			if (currentMp[hero] <= getMaxMp(hero) / 2 && reserveMp[hero] > 0) {
				int missing = getMaxMp(hero) - currentMp[hero];
				if (reserveMp[hero] >= missing) {
					restoreMp(hero, missing);
					reserveMp[hero] -= missing;
				} else {
					restoreMp(hero, reserveMp[hero]);
					reserveMp[hero] = 0;
				}
			}
		}
	}

	/**
	 * skillTexts interleaves each skill's name at 2*id with its description at 2*id+1.
	 */
	static String getSkillName(int id) {
		return GameStrings.skillTexts[id << 1];
	}

	/**
	 * Builds the skill's help text for one hero's skill slot: name, separator, description, MP
	 * cost and range, then HP or MP recovery when the base is above 0. Damage is scaled by this
	 * hero's current attack. An effect chance is shown only when it lies strictly between 0 and
	 * 100, the effect name comes from gameTerms at 5 plus the effect kind, and the turn count is
	 * appended only when it is above 1.
	 */
	static String describeSkill(int hero, int slot) {
		StringBuffer buffer = new StringBuffer();
		short skillId = getSkillId(hero, slot);
		short skillLevel = getSkillLevel(hero, slot);
		buffer.append(new StringBuffer(String.valueOf(GameStrings.skillTexts[skillId << 1])).append(GameStrings.punctuationMarks[0]).toString());
		buffer.append(GameStrings.skillTexts[(skillId << 1) + 1]);
		buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[0])).append(calcSkillMpCost(skillLevel, skillId)).append(GameStrings.punctuationMarks[1])
				.toString());
		buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[1])).append(getRange(skillId, false)).append(GameStrings.punctuationMarks[1]).toString());
		int hpRecovery;
		if ((hpRecovery = calcHpRecoveryBase(skillLevel, skillId)) > 0) {
			buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[2])).append(hpRecovery).append(GameStrings.punctuationMarks[2])
					.append(GameStrings.punctuationMarks[1]).toString());
		}
		int mpRecovery;
		if ((mpRecovery = calcMpRecoveryBase(skillLevel, skillId)) > 0) {
			buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[3])).append(mpRecovery).append(GameStrings.punctuationMarks[2])
					.append(GameStrings.punctuationMarks[1]).toString());
		}
		int damage;
		if ((damage = calcPower(getAttack(hero), skillLevel, skillId)) > 0) {
			buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[4])).append(damage).append(GameStrings.punctuationMarks[1]).toString());
		}
		int chance;
		if ((chance = calcEffectChance(skillId, 0, skillLevel)) > 0 && chance < 100) {
			buffer
					.append(new StringBuffer(String.valueOf(chance)).append(GameStrings.punctuationMarks[2]).append(GameStrings.gameTerms[5]).toString());
		}
		if (getSkillField(skillId, 10) > 0) {
			buffer.append(GameStrings.gameTerms[5 + getSkillField(skillId, 10)]);
		}
		int turns;
		if ((turns = getSkillField(skillId, 12)) > 1) {
			buffer.append(new StringBuffer(String.valueOf(GameStrings.punctuationMarks[3])).append(GameStrings.gameTerms[22]).append(turns)
					.append(GameStrings.gameTerms[23]).append(GameStrings.punctuationMarks[4]).toString());
		}
		return buffer.toString();
	}

	/**
	 * Only the exact levels listed unlock a skill; every other level, or any hero index other than
	 * 0 to 2, returns -1. checkLevelUp calls this once per level gained.
	 */
	static int getSkillIdForLevel(int hero, int level) {
		int skill = -1;
		switch (hero) {
			case 0:
				switch (level) {
					case 2:
						skill = 3;
						break;
					case 8:
						skill = 5;
						break;
					case 12:
						skill = 6;
						break;
				}
				break;
			case 1:
				switch (level) {
					case 2:
						skill = 9;
						break;
					case 7:
						skill = 10;
						break;
					case 11:
						skill = 11;
						break;
					case 15:
						skill = 12;
						break;
				}
				break;
			case 2:
				switch (level) {
					case 5:
						skill = 15;
						break;
					case 9:
						skill = 16;
						break;
					case 13:
						skill = 17;
						break;
					case 17:
						skill = 18;
						break;
				}
				break;
		}
		return skill;
	}

	static int getSkillCount(int hero) {
		return heroSkillCount[hero];
	}

	/**
	 * Appends a new (skill, level 1) pair after the last filled pair and bumps the count; it does
	 * not check whether the hero already knows the skill.
	 */
	static void addSkill(int hero, int skill) {
		heroSkills[hero][heroSkillCount[hero] << 1] = (short) skill;
		heroSkills[hero][(heroSkillCount[hero] << 1) + 1] = 1;
		heroSkillCount[hero]++;
	}

	/**
	 * A negative slot returns -1; slots past the count return whatever is stored there, -1 after
	 * reset.
	 */
	static short getSkillId(int hero, int slot) {
		if (slot < 0) {
			return -1;
		}
		return heroSkills[hero][slot << 1];
	}

	static short getSkillLevel(int hero, int slot) {
		if (slot < 0) {
			return -1;
		}
		return heroSkills[hero][(slot << 1) + 1];
	}

	/**
	 * Skill levels stop at 7; a call at level 7, or with a negative slot, changes nothing.
	 */
	static void upgradeSkill(int hero, int slot) {
		if (slot < 0) {
			return;
		}
		if (heroSkills[hero][(slot << 1) + 1] < 7) {
			heroSkills[hero][(slot << 1) + 1]++;
		}
	}

	/**
	 * Reads the id half of a pair; like getInvCount, it checks only for negative indexes, not
	 * against the bag's live count.
	 */
	static short getInvId(int bag, int index) {
		if (index < 0) {
			return -1;
		}
		return inventory[bag][index << 1];
	}

	static short getInvCount(int bag, int index) {
		if (index < 0) {
			return -1;
		}
		return inventory[bag][(index << 1) + 1];
	}

	static int getEquipmentEntries() {
		return equipmentEntries;
	}

	static int getConsumableEntries() {
		return consumableEntries;
	}

	/**
	 * Returns the live pair count of bag 0 to 3; any other bag number gives 0.
	 */
	static int getBagEntries(int bag) {
		short value = 0;
		switch (bag) {
			case 0:
				value = equipmentEntries;
				break;
			case 1:
				value = consumableEntries;
				break;
			case 2:
				value = materialEntries;
				break;
			case 3:
				value = keyItemEntries;
				break;
		}
		return value;
	}

	/**
	 * Linear search through the live consumable pairs; an id not held returns 0.
	 */
	private static int getConsumableAmount(int id) {
		for (int i = 0; i < consumableEntries; i++) {
			if (inventory[1][i << 1] == id) {
				return inventory[1][(i << 1) + 1];
			}
		}
		return 0;
	}

	/**
	 * A negative amount empties the stack. When the count lands exactly on 0 the later pairs move
	 * down one place and the last pair becomes -1, so the bag stays compact. An id not in the bag
	 * leaves it untouched.
	 */
	private static void removeConsumable(int id, int amount) {
		for (int i = 0; i < consumableEntries; i++) {
			if (getInvId(1, i) == id) {
				if (amount < 0) {
					inventory[1][(i << 1) + 1] = 0;
				} else {
					inventory[1][(i << 1) + 1] -= amount;
				}
				if (getInvCount(1, i) == 0) {
					for (int j = i; j < consumableEntries; j++) {
						// Copying runs up to the old count, so its final step pulls in the -1
						// filler from just past the last live pair.
						inventory[1][j << 1] = inventory[1][j + 1 << 1];
						inventory[1][(j << 1) + 1] = inventory[1][(j + 1 << 1) + 1];
					}
					inventory[1][consumableEntries << 1] = -1;
					inventory[1][(consumableEntries << 1) + 1] = -1;
					consumableEntries--;
					return;
				}
				return;
			}
		}
	}

	/**
	 * Applies one unit of a consumable and returns whether it was used. It refuses dead heroes and
	 * items not held. An equip rule of 1 allows use only in battle and 2 only outside it. A use
	 * limit of 0 outside battle targets heroes 0, 1 and 2 in turn, but one unit is still removed
	 * in total.
	 */
	static boolean useItem(int hero, int item) {
		if (getCurrentHp(hero) > 0 && getConsumableAmount(item) > 0) {
			if (getEquipRule(item) > 0 && (getEquipRule(item) == 1 && !GameState2.battleRunning
					|| getEquipRule(item) == 2 && GameState2.battleRunning)) {
				return false;
			}
			int count = 1;
			// a use limit of 0 applies the item to the whole party
			if (getItemUseLimit(item) == 0 && !GameState2.battleRunning) {
				hero = 0;
				count = 3;
			}
			System.out.println(new StringBuffer("Hero=").append(hero).append("   ResID=").append(item).toString());
			// Items with flag 0x20 add permanently to heroStats; the others restore, and there
			// record fields 2 and 3 gate and supply percent restores. A 30 percent HP item on a
			// hero with 355 maximum HP heals 355 * 30 / 100 = 106.
			for (int target = hero; target < hero + count; target++) {
				if ((getItemFlags(item) & 0x20) != 0) {
					if (getItemHp(item) > 0) {
						heroStats[target][0] += getItemHp(item);
					}
					if (getItemMp(item) > 0) {
						heroStats[target][1] += getItemMp(item);
					}
					if (getItemAtkBonus(item) > 0) {
						heroStats[target][2] += getItemAtkBonus(item);
					}
					if (getItemDefBonus(item) > 0) {
						heroStats[target][3] += getItemDefBonus(item);
					}
					if (getSpecialBonus(item) > 0) {
						heroStats[target][4] += getSpecialBonus(item);
					}
					if (getItemBlockBonus(item) > 0) {
						heroStats[target][5] += getItemBlockBonus(item);
					}
					if (getItemSpeedBonus(item) > 0) {
						heroStats[target][6] += getItemSpeedBonus(item);
					}
				} else {
					if (getItemHp(item) > 0) {
						healHp(target, getItemHp(item));
					}
					if (getItemAtkBonus(item) > 0) {
						healHp(target, getMaxHp(target) * getItemHpPercent(item) / 100);
					}
					if (getItemMp(item) > 0) {
						restoreMp(target, getItemMp(item));
					}
					if (getItemDefBonus(item) > 0) {
						restoreMp(target, getMaxMp(target) * getItemMpPercent(item) / 100);
					}
				}
			}
			removeConsumable(item, 1);
			return true;
		}
		return false;
	}

	private static int getMaterialAmount(int id) {
		for (int i = 0; i < materialEntries; i++) {
			if (inventory[2][i << 1] == id) {
				return inventory[2][(i << 1) + 1];
			}
		}
		return 0;
	}

	/**
	 * The item's flag bits choose the bag, tested in the order consumable (0x10), equipment
	 * (0xf80), material (0x40), key item (0x01), and the first match wins. Consumables, materials
	 * and key items stack their counts on an existing pair; equipment gets one pair with count 1
	 * for each unit. When a bag has no room the item is dropped silently, and
	 * MapObjects.updateStates runs after every successful kind.
	 */
	static void addResource(int id, int amount) {
		if (isConsumable(id)) {
			int i = 0;
			while (true) {
				if (i >= consumableEntries) {
					if (consumableEntries + 1 < inventory[1].length) {
						inventory[1][consumableEntries << 1] = (short) id;
						inventory[1][(consumableEntries << 1) + 1] = (short) amount;
						consumableEntries++;
					}
					break;
				}
				if (inventory[1][i << 1] == id) {
					inventory[1][(i << 1) + 1] += amount;
					break;
				}
				i++;
			}
		} else if (isEquipment(id)) {
			for (int count = 0; count < amount; count++) {
				// The equipment limit compares against half the row length, so one more piece is
				// added only while fewer than 99 pairs are held.
				if (equipmentEntries + 1 < inventory[0].length / 2) {
					inventory[0][equipmentEntries << 1] = (short) id;
					inventory[0][(equipmentEntries << 1) + 1] = 1;
					equipmentEntries++;
				}
			}
		} else if (isMaterial(id)) {
			for (int i = 0; i < materialEntries; i++) {
				if (inventory[2][i << 1] == id) {
					inventory[2][(i << 1) + 1] += amount;
					MapObjects.updateStates();
					// The early return skips the shared update call at the end, so updateStates is
					// called here first.
					return;
				}
			}
			if (materialEntries + 1 < inventory[2].length) {
				inventory[2][materialEntries << 1] = (short) id;
				inventory[2][(materialEntries << 1) + 1] = (short) amount;
				materialEntries++;
			}
		} else if (isKeyItem(id)) {
			int i = 0;
			while (true) {
				if (i >= keyItemEntries) {
					if (keyItemEntries + 1 < inventory[3].length) {
						inventory[3][keyItemEntries << 1] = (short) id;
						inventory[3][(keyItemEntries << 1) + 1] = (short) amount;
						keyItemEntries++;
					}
					break;
				}
				if (inventory[3][i << 1] == id) {
					inventory[3][(i << 1) + 1] += amount;
					break;
				}
				i++;
			}
		}
		MapObjects.updateStates();
	}

	/**
	 * Equipment holds one pair per piece, so its quantity is the number of matching pairs; the
	 * other bags return the stored count. An id of no known kind gives 0.
	 */
	static int getResource(int id) {
		if (isConsumable(id)) {
			return getConsumableAmount(id);
		}
		if (isEquipment(id)) {
			int total = 0;
			for (int i = 0; i < equipmentEntries; i++) {
				if (inventory[0][i << 1] == id) {
					total++;
				}
			}
			return total;
		}
		if (isMaterial(id)) {
			return getMaterialAmount(id);
		}
		if (isKeyItem(id)) {
			for (int i = 0; i < keyItemEntries; i++) {
				if (inventory[3][i << 1] == id) {
					return inventory[3][(i << 1) + 1];
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Negative ids are ignored. Consumables go through removeConsumable. Equipment removes one
	 * matching pair per unit requested, rescanning from the start each time, and materials and key
	 * items subtract from the stack and compact the bag when it reaches exactly 0.
	 */
	static void removeResource(int id, int amount, int flag) {
		if (id < 0) {
			return;
		}
		if (isConsumable(id)) {
			removeConsumable(id, amount);
			return;
		}
		if (isEquipment(id)) {
			for (int n = 0; n < amount; n++) {
				int found = -1;
				int i = 0;
				while (i < equipmentEntries) {
					if (inventory[0][i << 1] != id) {
						i++;
						continue;
					}
					// The first pair with a matching id is zeroed and shifted out, then the scan
					// breaks so the next unit starts from the beginning of the bag.
					if (found < 0 || i == found) {
						inventory[0][(i << 1) + 1] = 0;
						if (inventory[0][(i << 1) + 1] == 0) {
							for (int shift = i; shift < equipmentEntries; shift++) {
								inventory[0][shift << 1] = inventory[0][shift + 1 << 1];
								inventory[0][(shift << 1) + 1] = inventory[0][(shift + 1 << 1) + 1];
							}
							inventory[0][equipmentEntries << 1] = -1;
							inventory[0][(equipmentEntries << 1) + 1] = -1;
							equipmentEntries--;
						}
					}
					break;
				}
			}
			return;
		}
		if (isMaterial(id)) {
			for (int i = 0; i < materialEntries; i++) {
				if (inventory[2][i << 1] == id) {
					if (amount < 0) {
						inventory[2][(i << 1) + 1] = 0;
					} else {
						inventory[2][(i << 1) + 1] -= amount;
					}
					if (inventory[2][(i << 1) + 1] == 0) {
						for (int shift = i; shift < materialEntries; shift++) {
							inventory[2][shift << 1] = inventory[2][shift + 1 << 1];
							inventory[2][(shift << 1) + 1] = inventory[2][(shift + 1 << 1) + 1];
						}
						inventory[2][materialEntries << 1] = -1;
						inventory[2][(materialEntries << 1) + 1] = -1;
						materialEntries--;
						return;
					}
					return;
				}
			}
			return;
		}
		if (isKeyItem(id)) {
			for (int i = 0; i < keyItemEntries; i++) {
				if (inventory[3][i << 1] == id) {
					if (amount < 0) {
						inventory[3][(i << 1) + 1] = 0;
					} else {
						inventory[3][(i << 1) + 1] -= amount;
					}
					if (inventory[3][(i << 1) + 1] == 0) {
						for (int shift = i; shift < keyItemEntries; shift++) {
							inventory[3][shift << 1] = inventory[3][shift + 1 << 1];
							inventory[3][(shift << 1) + 1] = inventory[3][(shift + 1 << 1) + 1];
						}
						inventory[3][keyItemEntries << 1] = -1;
						inventory[3][(keyItemEntries << 1) + 1] = -1;
						keyItemEntries--;
						return;
					}
					return;
				}
			}
			return;
		}
	}

	static void addPoints(int amount) {
		points += amount;
	}

	static void subtractPoints(int amount) {
		points -= amount;
	}

	/**
	 * True when the balance covers the amount exactly or more, so a cost of 0 always passes.
	 */
	static boolean hasPoints(int amount) {
		if (points >= amount) {
			return true;
		}
		return false;
	}

	/**
	 * Searches every position of every hero, so a true result does not say which hero wears the
	 * item.
	 */
	static boolean isEquipped(int item) {
		for (int i = 0; i < heroEquipment.length; i++) {
			for (int j = 0; j < heroEquipment[i].length; j++) {
				if (heroEquipment[i][j] == item) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Equips the piece in equipment pair slot on the hero. It is refused when the item belongs to
	 * another hero (stored hero 0 means anyone, otherwise hero index + 1) or when the hero's level
	 * is below the item's equip rule. A rule field of 203 therefore means hero index 1 only, from
	 * level 3.
	 */
	static boolean equipFromInventory(int hero, int slot) {
		short equipId;
		if (getItemExclusiveHero(equipId = getInvId(0, slot)) != hero + 1 && getItemExclusiveHero(equipId) != 0
				|| heroLevels[hero] < getEquipRule(equipId)) {
			return false;
		}
		short itemId = getInvId(0, slot);
		int part = 0;
		// The first set bit among 0x80 to 0x800 picks equipment positions 0 to 4; an item with
		// none of them goes to position 0.
		if ((getItemFlags(itemId) & 0x80) != 0) {
			part = 0;
		} else if ((getItemFlags(itemId) & 0x100) != 0) {
			part = 1;
		} else if ((getItemFlags(itemId) & 0x200) != 0) {
			part = 2;
		} else if ((getItemFlags(itemId) & 0x400) != 0) {
			part = 3;
		} else if ((getItemFlags(itemId) & 0x800) != 0) {
			part = 4;
		}
		// Any piece already worn is appended to the end of the bag before the chosen pair is
		// shifted out. Because it lands after the chosen slot, the shift keeps it.
		if (heroEquipment[hero][part] >= 0) {
			addResource(heroEquipment[hero][part], 1);
			heroEquipment[hero][part] = -1;
		}
		heroEquipment[hero][part] = itemId;
		for (int i = slot; i < equipmentEntries; i++) {
			inventory[0][i << 1] = inventory[0][i + 1 << 1];
			inventory[0][(i << 1) + 1] = inventory[0][(i + 1 << 1) + 1];
		}
		inventory[0][equipmentEntries << 1] = -1;
		inventory[0][(equipmentEntries << 1) + 1] = -1;
		equipmentEntries--;
		// The bag just shrank by one, so the item screen's scroll position is reset to stay within
		// the list.
		GameScreen.itemScreen.resetScroll();
		return true;
	}

	// each entry: resource id * 1000 + required count
	private static final int[][] recipeMaterials = { { 1, 100005 }, { 1001, 101005 }, { 2001, 102005 }, { 3001, 103005 },
			{ 4001, 104005 }, { 5001, 105005 }, { 7001, 100005 }, { 8001, 101005 }, { 9001, 102005 },
			{ 10001, 103005 }, { 11001, 104005 }, { 12001, 105005 }, { 14001, 100005 }, { 15001, 101005 },
			{ 16001, 102005 }, { 17001, 103005 }, { 18001, 104005 }, { 19001, 105005 }, { 21001, 100005 },
			{ 22001, 101005 }, { 23001, 102005 }, { 24001, 103005 }, { 25001, 104005 }, { 26001, 105005 },
			{ 28001, 100005 }, { 29001, 101005 }, { 30001, 102005 }, { 31001, 103005 }, { 32001, 104005 },
			{ 33001, 105005 }, { 35001, 100005 }, { 36001, 101005 }, { 37001, 102005 }, { 38001, 103005 },
			{ 39001, 104005 }, { 40001, 105005 }, { 42001, 100005 }, { 43001, 101005 }, { 44001, 102005 },
			{ 45001, 103005 }, { 46001, 104005 }, { 47001, 105005 } };

	/**
	 * Parallel to recipeMaterials, with the same recipe index; each row lists candidate products,
	 * and tryForge picks one of them at random.
	 */
	private static final int[][] recipeProducts = { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 8 }, { 9 }, { 10 }, { 11 }, { 12 }, { 13 }, { 15 }, { 16 }, { 17 }, { 18 }, { 19 },
			{ 20 }, { 22 }, { 23 }, { 24 }, { 25 }, { 26 }, { 27 }, { 29 }, { 30 }, { 31 }, { 32 }, { 33 }, { 34 }, { 36 }, { 37 }, { 38 }, { 39 }, { 40 }, { 41 },
			{ 43 }, { 44 }, { 45 }, { 46 }, { 47 }, { 48 } };

	/**
	 * Point cost of each recipe, also indexed by recipe number and paid in full only on a
	 * successful forge.
	 */
	private static final int[] recipeCosts = { 235, 640, 1315, 2635, 3940, 5515, 115, 340, 835, 1600, 2260, 3940, 160, 475, 1060, 1915, 3040, 4435, 115, 475, 1315, 2260, 3475, 4960, 100, 160,
			640, 1600, 2635, 3940, 115, 235, 640, 1315, 2260, 3475, 235, 640, 1315, 1915, 3040, 4435 };

	/**
	 * The recipe count comes from the materials table, so the three recipe tables must keep the
	 * same length.
	 */
	static int getRecipeCount() {
		return recipeMaterials.length;
	}

	/**
	 * Writes the clamp back into the stored value, so reading HP after the maximum shrank also
	 * lowers the stored HP.
	 */
	static int getCurrentHp(int hero) {
		if (currentHp[hero] > getMaxHp(hero)) {
			currentHp[hero] = getMaxHp(hero);
		}
		return currentHp[hero];
	}

	/**
	 * Low means at or below 30 percent of the maximum, truncated: 106 or less for a 355 HP hero.
	 */
	static boolean isLowHp(int hero) {
		if (getCurrentHp(hero) <= getMaxHp(hero) * 30 / 100) {
			return true;
		}
		return false;
	}

	static int getExp(int hero) {
		return exp[hero];
	}

	static int getLevelOf(int hero) {
		return heroLevels[hero];
	}

	/**
	 * Caps at the current maximum; a negative amount is not rejected and lowers HP.
	 */
	static void healHp(int hero, int amount) {
		currentHp[hero] += amount;
		if (currentHp[hero] > getMaxHp(hero)) {
			currentHp[hero] = getMaxHp(hero);
		}
	}

	/**
	 * After subtracting, HP at or below half the maximum pulls from the reserve: with a maximum of
	 * 355, HP 200 and damage 50, HP 150 plus a reserve of 300 (more than the 205 missing) refills
	 * to 355, leaving 95 in reserve. The zero clamp comes last, so a hit that drops HP below zero
	 * is still absorbed when the reserve is large enough.
	 */
	static void damageHp(int hero, int amount) {
		currentHp[hero] -= amount;
		if (currentHp[hero] <= getMaxHp(hero) / 2 && reserveHp[hero] > 0) {
			int missing = getMaxHp(hero) - currentHp[hero];
			if (reserveHp[hero] >= missing) {
				healHp(hero, missing);
				reserveHp[hero] -= missing;
			} else {
				healHp(hero, reserveHp[hero]);
				reserveHp[hero] = 0;
			}
		}
		if (currentHp[hero] < 0) {
			currentHp[hero] = 0;
		}
	}

	/**
	 * A negative hero index reads as 0 MP rather than throwing.
	 */
	static int getCurrentMp(int hero) {
		if (hero < 0) {
			return 0;
		}
		if (currentMp[hero] > getMaxMp(hero)) {
			currentMp[hero] = getMaxMp(hero);
		}
		return currentMp[hero];
	}

	static void restoreMp(int hero, int amount) {
		currentMp[hero] += amount;
		if (currentMp[hero] > getMaxMp(hero)) {
			currentMp[hero] = getMaxMp(hero);
		}
	}

	/**
	 * Level-only part of maximum HP; a hero index other than 0 to 2 gives 0 here.
	 */
	private static int getBaseMaxHp(int hero) {
		int base = 0;
		switch (hero) {
			case 0:
				base = 27 * heroLevels[hero] + 220;
				break;
			case 1:
				base = 21 * heroLevels[hero] + 175;
				break;
			case 2:
				base = 23 * heroLevels[hero] + 192;
				break;
		}
		return base;
	}

	/**
	 * Piecewise curve: lv * lv + 39 up to level 30, then 3 * lv * lv - 60 * lv + 39 up to level
	 * 50, then 12 * lv * lv - 25287 + 39. Level 10 needs 139, level 40 needs 2439 and level 60
	 * needs 17952; the joins are close, with 939 at level 30 and 1062 at level 31.
	 */
	static int getNextLevelExp(int hero) {
		int lv;
		if ((lv = heroLevels[hero]) <= 30) {
			return lv * lv + 39;
		}
		if (lv <= 50) {
			return 39 + lv * 3 * lv - lv * 60;
		}
		return 39 + lv * 12 * lv - 25287;
	}

	/**
	 * Heroes at 0 HP gain nothing. At level 99 or higher, experience is pinned to the current
	 * requirement and no further levels occur.
	 */
	static void addExp(int hero, int amount) {
		if (currentHp[hero] <= 0) {
			return;
		}
		if (heroLevels[hero] >= 99) {
			exp[hero] = getNextLevelExp(hero);
			return;
		}
		exp[hero] += amount;
		checkLevelUp(hero);
	}

	/**
	 * The requirement is read before the level rises, because it depends on the level. Each level
	 * gained fully refills HP and MP, and the recursive call handles gains large enough for
	 * several levels. Outside battle each level also posts a message and may grant the skill for
	 * exactly that level; in battle only the numbers change.
	 */
	private static void checkLevelUp(int hero) {
		if (exp[hero] >= getNextLevelExp(hero)) {
			exp[hero] = exp[hero] - getNextLevelExp(hero);
			heroLevels[hero]++;
			currentHp[hero] = getMaxHp(hero);
			currentMp[hero] = getMaxMp(hero);
			if (!GameState2.battleRunning) {
				GameScreen.itemScreen.addMessage(new StringBuffer(String.valueOf(GameStrings.characterNames[hero])).append(GameStrings.gameTerms[25])
						.append(GameStrings.gameTerms[140]).toString());
				int learned;
				if ((learned = getSkillIdForLevel(hero, heroLevels[hero])) >= 0) {
					addSkill(hero, learned);
					GameScreen.itemScreen.addMessage(new StringBuffer(String.valueOf(GameStrings.characterNames[hero])).append(GameStrings.gameTerms[72])
							.append(GameStrings.skillTexts[learned << 1]).append(GameStrings.gameTerms[73]).toString());
				}
			}
			checkLevelUp(hero);
		}
	}

	/**
	 * Sum of the level base, the heroStats[0] boost, every equipped item's HP field, the set bonus
	 * when all five pieces share a set, and the realm HP bonus for hero 0 only. getSharedSetId is
	 * recomputed on each call.
	 */
	static int getMaxHp(int hero) {
		int total = getBaseMaxHp(hero) + heroStats[hero][0];
		int i = 0;
		while (i < heroEquipment[hero].length) {
			total += getItemHp(heroEquipment[hero][i]);
			++i;
		}
		int setId;
		// setBonusTable holds seven values per set id, so set 2's HP bonus sits at index 14.
		int result = total + ((setId = getSharedSetId(hero)) > 0 ? setBonusTable[setId * 7] : 0);
		if (hero == 0) {
			result += realmHpBonus(realm);
		}
		return result;
	}

	/**
	 * Same composition as getMaxHp with MP values; hero 1 at level 1 starts at 17 + 260 = 277
	 * before bonuses.
	 */
	static int getMaxMp(int hero) {
		int baseValue = 0;
		switch (hero) {
			case 0:
				baseValue = 11 * heroLevels[hero] + 110;
				break;
			case 1:
				baseValue = 17 * heroLevels[hero] + 260;
				break;
			case 2:
				baseValue = 9 * heroLevels[hero] + 96;
				break;
		}
		int total = baseValue + heroStats[hero][1];
		int i = 0;
		while (i < heroEquipment[hero].length) {
			total += getItemMp(heroEquipment[hero][i]);
			++i;
		}
		int setId;
		int result = total + ((setId = getSharedSetId(hero)) > 0 ? setBonusTable[setId * 7 + 1] : 0);
		if (hero == 0) {
			result += realmMpBonus(realm);
		}
		return result;
	}

	/**
	 * Level base plus the heroStats[2] boost, item bonuses and set bonus; hero 0 at level 1 with
	 * nothing equipped in realm 0 on normal mode has 5 + 65 + 85 = 155.
	 */
	static int getAttack(int hero) {
		int baseValue = 0;
		switch (hero) {
			case 0:
				baseValue = heroLevels[hero] * 5 + 65;
				break;
			case 1:
				baseValue = heroLevels[hero] * 7 + 83;
				break;
			case 2:
				baseValue = heroLevels[hero] * 6 + 56;
				break;
		}
		int total = baseValue + heroStats[hero][2];
		int i = 0;
		while (i < heroEquipment[hero].length) {
			total += getItemAtkBonus(heroEquipment[hero][i]);
			++i;
		}
		int setId;
		int result = total + ((setId = getSharedSetId(hero)) > 0 ? setBonusTable[setId * 7 + 2] : 0);
		if (hero == 0) {
			result += realmAttackBonus(realm);
		}
		return result;
	}

	/**
	 * Defense grows 3, 1 or 2 per level for heroes 0, 1 and 2, before boosts, equipment, set and
	 * realm bonuses.
	 */
	static int getDefense(int hero) {
		int baseValue = 0;
		switch (hero) {
			case 0:
				baseValue = 3 * heroLevels[hero] + 2;
				break;
			case 1:
				baseValue = 1 * heroLevels[hero] + 2;
				break;
			case 2:
				baseValue = 2 * heroLevels[hero] + 2;
				break;
		}
		int total = baseValue + heroStats[hero][3];
		int i = 0;
		while (i < heroEquipment[hero].length) {
			total += getItemDefBonus(heroEquipment[hero][i]);
			++i;
		}
		int setId;
		int result = total + ((setId = getSharedSetId(hero)) > 0 ? setBonusTable[setId * 7 + 3] : 0);
		if (hero == 0) {
			result += realmDefenseBonus(realm);
		}
		return result;
	}

	/**
	 * Base rate 10, 5 or 15 percent by hero plus boosts and bonuses, capped at 100; there is no
	 * lower bound.
	 */
	static int getCritRate(int hero) {
		int baseValue = 0;
		switch (hero) {
			case 0:
				baseValue = 10;
				break;
			case 1:
				baseValue = 5;
				break;
			case 2:
				baseValue = 15;
				break;
		}
		int total = baseValue + heroStats[hero][4];
		int i = 0;
		while (i < heroEquipment[hero].length) {
			total += getSpecialBonus(heroEquipment[hero][i]);
			++i;
		}
		int setId;
		int result;
		if ((result = total + ((setId = getSharedSetId(hero)) > 0 ? setBonusTable[setId * 7 + 4] : 0)) > 100) {
			result = 100;
		}
		return result;
	}

	/**
	 * Returns a damage multiplier: 2 when the RandomUtil.randomBelow(100) draw is less than or
	 * equal to the crit rate, otherwise 1.
	 */
	static int rollCrit(int hero) {
		if (RandomUtil.randomBelow(100) <= getCritRate(hero)) {
			return 2;
		}
		return 1;
	}

	/**
	 * Same composition and cap at 100 as the crit rate, using heroStats[5] and item field 5.
	 */
	static int getBlockRate(int hero) {
		int baseValue = 0;
		switch (hero) {
			case 0:
				baseValue = 5;
				break;
			case 1:
				baseValue = 5;
				break;
			case 2:
				baseValue = 15;
				break;
		}
		int total = baseValue + heroStats[hero][5];
		int i = 0;
		while (i < heroEquipment[hero].length) {
			total += getItemBlockBonus(heroEquipment[hero][i]);
			++i;
		}
		int setId;
		int result;
		if ((result = total + ((setId = getSharedSetId(hero)) > 0 ? setBonusTable[setId * 7 + 5] : 0)) > 100) {
			result = 100;
		}
		return result;
	}

	/**
	 * Lists the unit template ids that can appear on a map; maps without a case return null, so
	 * callers must check for null before picking an enemy.
	 */
	static int[] getMapEnemies(int mapId) {
		switch (mapId) {
			case 201:
				return new int[] { 16, 17, 23, 24 };
			case 202:
				return new int[] { 18, 19 };
			case 203:
				return new int[] { 18, 19 };
			case 204:
				return new int[] { 25, 26 };
			case 205:
				return new int[] { 29, 30 };
			case 206:
				return new int[] { 29, 30 };
			case 207:
				return new int[] { 43, 44 };
			case 208:
				return new int[] { 31, 32 };
			case 210:
				return new int[] { 39, 40 };
			case 211:
				return new int[] { 11, 12 };
			case 212:
				return new int[] { 11, 12 };
			case 303:
				return new int[] { 4 };
			case 304:
				return new int[] { 6, 7, 8 };
			case 305:
				return new int[] { 33, 34 };
			case 306:
				return new int[] { 33, 34 };
			case 308:
				return new int[] { 18, 19 };
			case 309:
				return new int[] { 18, 19 };
			case 401:
				return new int[] { 35, 36 };
			case 402:
				return new int[] { 35, 36 };
			case 403:
				return new int[] { 35, 36 };
			case 405:
				return new int[] { 13, 14 };
			case 501:
				return new int[] { 37 };
			case 502:
				return new int[] { 33 };
			case 503:
				return new int[] { 43, 44 };
			case 504:
				return new int[] { 3, 5 };
			case 603:
				return new int[] { 21, 22 };
			case 604:
				return new int[] { 21, 22 };
			case 605:
				return new int[] { 27, 28 };
			case 606:
				return new int[] { 27, 28 };
			case 607:
				return new int[] { 9, 10 };
			case 609:
				return new int[] { 41, 42 };
			case 610:
				return new int[] { 41, 42 };
		}
		return null;
	}

	/**
	 * Returns a fresh nine-short record per call, so callers may change it freely; ids without a
	 * case return null. grantEnemyRewards reads entries 3 and 5 as drop item ids and 4 and 6 as
	 * their drop chances.
	 */
	static short[] getUnitTemplate(int id) {
		short[] ss = new short[9];
		switch (id) {
			case 3:
				ss[0] = 29; ss[1] = 2; ss[2] = 0; ss[3] = 0; ss[4] = 1; ss[5] = 28; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 4:
				ss[0] = 67; ss[1] = 1; ss[2] = 0; ss[3] = 157; ss[4] = 100; ss[5] = 144; ss[6] = 100; ss[7] = 112; ss[8] = -1;
				return ss;
			case 5:
				ss[0] = 51; ss[1] = 2; ss[2] = 0; ss[3] = 21; ss[4] = 1; ss[5] = 100; ss[6] = 50; ss[7] = 117; ss[8] = -1;
				return ss;
			case 6:
				ss[0] = 52; ss[1] = 2; ss[2] = 0; ss[3] = 57; ss[4] = 1; ss[5] = 58; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 7:
				ss[0] = 52; ss[1] = 2; ss[2] = 0; ss[3] = 56; ss[4] = 1; ss[5] = 42; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 8:
				ss[0] = 52; ss[1] = 2; ss[2] = 0; ss[3] = 35; ss[4] = 1; ss[5] = 55; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 9:
				ss[0] = 51; ss[1] = 3; ss[2] = 0; ss[3] = 100; ss[4] = 50; ss[5] = 144; ss[6] = 5; ss[7] = 112; ss[8] = -1;
				return ss;
			case 10:
				ss[0] = 58; ss[1] = 3; ss[2] = 0; ss[3] = 86; ss[4] = 1; ss[5] = 87; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 11:
				ss[0] = 58; ss[1] = 4; ss[2] = 0; ss[3] = 71; ss[4] = 1; ss[5] = 72; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 12:
				ss[0] = 67; ss[1] = 4; ss[2] = 0; ss[3] = 100; ss[4] = 50; ss[5] = 144; ss[6] = 5; ss[7] = 117; ss[8] = -1;
				return ss;
			case 13:
				ss[0] = 52; ss[1] = 4; ss[2] = 0; ss[3] = 146; ss[4] = 5; ss[5] = 85; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 14:
				ss[0] = 58; ss[1] = 4; ss[2] = 0; ss[3] = 86; ss[4] = 1; ss[5] = 73; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 15:
				ss[0] = 67; ss[1] = 5; ss[2] = 0; ss[3] = 144; ss[4] = 5; ss[5] = 157; ss[6] = 50; ss[7] = 117; ss[8] = -1;
				return ss;
			case 16:
				ss[0] = 29; ss[1] = 5; ss[2] = 0; ss[3] = 70; ss[4] = 1; ss[5] = 59; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 17:
				ss[0] = 67; ss[1] = 6; ss[2] = 0; ss[3] = 14; ss[4] = 1; ss[5] = 15; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 18:
				ss[0] = 51; ss[1] = 11; ss[2] = 0; ss[3] = 101; ss[4] = 50; ss[5] = 7; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 19:
				ss[0] = 67; ss[1] = 11; ss[2] = 0; ss[3] = 36; ss[4] = 1; ss[5] = 124; ss[6] = 50; ss[7] = 117; ss[8] = -1;
				return ss;
			case 20:
				ss[0] = 57; ss[1] = 13; ss[2] = 0; ss[3] = 145; ss[4] = 5; ss[5] = 29; ss[6] = 1; ss[7] = 116; ss[8] = -1;
				return ss;
			case 21:
				ss[0] = 59; ss[1] = 16; ss[2] = 0; ss[3] = 1; ss[4] = 1; ss[5] = 117; ss[6] = 50; ss[7] = 112; ss[8] = -1;
				return ss;
			case 22:
				ss[0] = 68; ss[1] = 16; ss[2] = 0; ss[3] = 102; ss[4] = 50; ss[5] = 148; ss[6] = 5; ss[7] = 109; ss[8] = -1;
				return ss;
			case 23:
				ss[0] = 29; ss[1] = 5; ss[2] = 0; ss[3] = 2; ss[4] = 1; ss[5] = 8; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 24:
				ss[0] = 67; ss[1] = 6; ss[2] = 0; ss[3] = 90; ss[4] = 1; ss[5] = 43; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 25:
				ss[0] = 57; ss[1] = 24; ss[2] = 0; ss[3] = 60; ss[4] = 1; ss[5] = 61; ss[6] = 1; ss[7] = 116; ss[8] = -1;
				return ss;
			case 26:
				ss[0] = 58; ss[1] = 24; ss[2] = 0; ss[3] = 23; ss[4] = 1; ss[5] = 51; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 27:
				ss[0] = 53; ss[1] = 26; ss[2] = 0; ss[3] = 147; ss[4] = 5; ss[5] = 53; ss[6] = 1; ss[7] = 109; ss[8] = -1;
				return ss;
			case 28:
				ss[0] = 59; ss[1] = 26; ss[2] = 0; ss[3] = 18; ss[4] = 1; ss[5] = 118; ss[6] = 50; ss[7] = 112; ss[8] = -1;
				return ss;
			case 29:
				ss[0] = 58; ss[1] = 36; ss[2] = 0; ss[3] = 25; ss[4] = 1; ss[5] = 91; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 30:
				ss[0] = 57; ss[1] = 36; ss[2] = 0; ss[3] = 75; ss[4] = 1; ss[5] = 121; ss[6] = 50; ss[7] = 116; ss[8] = -1;
				return ss;
			case 31:
				ss[0] = 29; ss[1] = 41; ss[2] = 0; ss[3] = 122; ss[4] = 50; ss[5] = 92; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 32:
				ss[0] = 51; ss[1] = 41; ss[2] = 0; ss[3] = 103; ss[4] = 50; ss[5] = 149; ss[6] = 5; ss[7] = 117; ss[8] = -1;
				return ss;
			case 33:
				ss[0] = 52; ss[1] = 50; ss[2] = 0; ss[3] = 123; ss[4] = 50; ss[5] = 50; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 34:
				ss[0] = 51; ss[1] = 50; ss[2] = 0; ss[3] = 104; ss[4] = 50; ss[5] = 17; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 35:
				ss[0] = 29; ss[1] = 50; ss[2] = 0; ss[3] = 105; ss[4] = 50; ss[5] = 45; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 36:
				ss[0] = 68; ss[1] = 50; ss[2] = 0; ss[3] = 77; ss[4] = 1; ss[5] = 67; ss[6] = 1; ss[7] = 109; ss[8] = -1;
				return ss;
			case 37:
				ss[0] = 58; ss[1] = 60; ss[2] = 0; ss[3] = 120; ss[4] = 50; ss[5] = 32; ss[6] = 1; ss[7] = 117; ss[8] = -1;
				return ss;
			case 38:
				ss[0] = 52; ss[1] = 60; ss[2] = 0; ss[3] = 105; ss[4] = 50; ss[5] = 68; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 39:
				ss[0] = 29; ss[1] = 70; ss[2] = 0; ss[3] = 38; ss[4] = 1; ss[5] = 97; ss[6] = 1; ss[7] = 112; ss[8] = -1;
				return ss;
			case 40:
				ss[0] = 57; ss[1] = 70; ss[2] = 0; ss[3] = 98; ss[4] = 1; ss[5] = 84; ss[6] = 1; ss[7] = 116; ss[8] = -1;
				return ss;
			case 41:
				ss[0] = 53; ss[1] = 80; ss[2] = 0; ss[3] = 119; ss[4] = 50; ss[5] = 81; ss[6] = 1; ss[7] = 109; ss[8] = -1;
				return ss;
			case 42:
				ss[0] = 68; ss[1] = 80; ss[2] = 0; ss[3] = 52; ss[4] = 1; ss[5] = 54; ss[6] = 1; ss[7] = 109; ss[8] = -1;
				return ss;
			case 43:
				ss[0] = 57; ss[1] = 99; ss[2] = 0; ss[3] = 11; ss[4] = 1; ss[5] = 49; ss[6] = 1; ss[7] = 116; ss[8] = -1;
				return ss;
			case 44:
				ss[0] = 58; ss[1] = 99; ss[2] = 0; ss[3] = 65; ss[4] = 1; ss[5] = 149; ss[6] = 5; ss[7] = 117; ss[8] = -1;
				return ss;
			case 45:
				ss[0] = 64; ss[1] = 1; ss[2] = 1; ss[3] = 144; ss[4] = 100; ss[5] = 146; ss[6] = 100; ss[7] = 100; ss[8] = 203;
				return ss;
			case 46:
				ss[0] = 57; ss[1] = 2; ss[2] = 1; ss[3] = 144; ss[4] = 100; ss[5] = 106; ss[6] = 100; ss[7] = 112; ss[8] = 216;
				return ss;
			case 47:
				ss[0] = 62; ss[1] = 2; ss[2] = 1; ss[3] = 144; ss[4] = 100; ss[5] = 130; ss[6] = 100; ss[7] = 117; ss[8] = 207;
				return ss;
			case 48:
				ss[0] = 28; ss[1] = 4; ss[2] = 1; ss[3] = 37; ss[4] = 50; ss[5] = 112; ss[6] = 100; ss[7] = 115; ss[8] = 214;
				return ss;
			case 49:
				ss[0] = 61; ss[1] = 6; ss[2] = 1; ss[3] = 78; ss[4] = 50; ss[5] = 107; ss[6] = 100; ss[7] = 112; ss[8] = 200;
				return ss;
			case 50:
				ss[0] = 56; ss[1] = 10; ss[2] = 1; ss[3] = 109; ss[4] = 100; ss[5] = 136; ss[6] = 100; ss[7] = 109; ss[8] = 212;
				return ss;
			case 51:
				ss[0] = 63; ss[1] = 9; ss[2] = 1; ss[3] = 108; ss[4] = 100; ss[5] = 126; ss[6] = 100; ss[7] = 100; ss[8] = 202;
				return ss;
			case 52:
				ss[0] = 57; ss[1] = 17; ss[2] = 1; ss[3] = 9; ss[4] = 50; ss[5] = 113; ss[6] = 100; ss[7] = 109; ss[8] = 202;
				return ss;
			case 53:
				ss[0] = 55; ss[1] = 22; ss[2] = 1; ss[3] = 115; ss[4] = 100; ss[5] = 142; ss[6] = 100; ss[7] = 103; ss[8] = 200;
				return ss;
			case 54:
				ss[0] = 53; ss[1] = 27; ss[2] = 1; ss[3] = 110; ss[4] = 100; ss[5] = 127; ss[6] = 100; ss[7] = 109; ss[8] = 212;
				return ss;
			case 55:
				ss[0] = 60; ss[1] = 33; ss[2] = 1; ss[3] = 39; ss[4] = 50; ss[5] = 140; ss[6] = 100; ss[7] = 100; ss[8] = 209;
				return ss;
			case 56:
				ss[0] = 57; ss[1] = 40; ss[2] = 1; ss[3] = 31; ss[4] = 50; ss[5] = 138; ss[6] = 100; ss[7] = 112; ss[8] = 216;
				return ss;
			case 57:
				ss[0] = 57; ss[1] = 35; ss[2] = 1; ss[3] = 4; ss[4] = 50; ss[5] = 133; ss[6] = 100; ss[7] = 112; ss[8] = 216;
				return ss;
			case 58:
				ss[0] = 57; ss[1] = 30; ss[2] = 1; ss[3] = 44; ss[4] = 50; ss[5] = 149; ss[6] = 50; ss[7] = 112; ss[8] = 216;
				return ss;
			case 59:
				ss[0] = 60; ss[1] = 42; ss[2] = 1; ss[3] = 111; ss[4] = 100; ss[5] = 125; ss[6] = 100; ss[7] = 100; ss[8] = 209;
				return ss;
			case 60:
				ss[0] = 65; ss[1] = 48; ss[2] = 1; ss[3] = 114; ss[4] = 100; ss[5] = 143; ss[6] = 100; ss[7] = 109; ss[8] = 212;
				return ss;
			case 61:
				ss[0] = 56; ss[1] = 50; ss[2] = 1; ss[3] = -2; ss[4] = 100; ss[5] = 135; ss[6] = 100; ss[7] = 109; ss[8] = 203;
				return ss;
			case 62:
				ss[0] = 64; ss[1] = 70; ss[2] = 1; ss[3] = -3; ss[4] = 100; ss[5] = 129; ss[6] = 100; ss[7] = 100; ss[8] = 203;
				return ss;
			case 63:
				ss[0] = 64; ss[1] = 55; ss[2] = 1; ss[3] = -5; ss[4] = 100; ss[5] = 141; ss[6] = 100; ss[7] = 114; ss[8] = 216;
				return ss;
			case 64:
				ss[0] = 56; ss[1] = 45; ss[2] = 1; ss[3] = -1; ss[4] = 100; ss[5] = 134; ss[6] = 100; ss[7] = 109; ss[8] = 212;
				return ss;
			case 65:
				ss[0] = 56; ss[1] = 60; ss[2] = 1; ss[3] = -4; ss[4] = 100; ss[5] = 131; ss[6] = 100; ss[7] = 100; ss[8] = 203;
				return ss;
			case 66:
				ss[0] = 55; ss[1] = 71; ss[2] = 1; ss[3] = 63; ss[4] = 50; ss[5] = 132; ss[6] = 100; ss[7] = 103; ss[8] = 200;
				return ss;
			case 67:
				ss[0] = 55; ss[1] = 72; ss[2] = 1; ss[3] = 24; ss[4] = 50; ss[5] = 139; ss[6] = 100; ss[7] = 103; ss[8] = 200;
				return ss;
			case 68:
				ss[0] = 55; ss[1] = 73; ss[2] = 1; ss[3] = -6; ss[4] = 100; ss[5] = 137; ss[6] = 100; ss[7] = 103; ss[8] = 200;
				return ss;
			case 69:
				ss[0] = 54; ss[1] = 81; ss[2] = 1; ss[3] = 116; ss[4] = 100; ss[5] = 128; ss[6] = 100; ss[7] = 102; ss[8] = 219;
				return ss;
			case 70:
				ss[0] = 66; ss[1] = 88; ss[2] = 1; ss[3] = 149; ss[4] = 50; ss[5] = -7; ss[6] = 100; ss[7] = 103; ss[8] = 219;
				return ss;
			case 71:
				ss[0] = 66; ss[1] = 97; ss[2] = 1; ss[3] = -1; ss[4] = 0; ss[5] = 149; ss[6] = 50; ss[7] = 103; ss[8] = 219;
				return ss;
			case 72:
				ss[0] = 65; ss[1] = 99; ss[2] = 1; ss[3] = 149; ss[4] = 50; ss[5] = -1; ss[6] = 0; ss[7] = 103; ss[8] = 219;
				return ss;
			case 73:
				ss[0] = 28; ss[1] = 99; ss[2] = 1; ss[3] = 149; ss[4] = 50; ss[5] = -1; ss[6] = 0; ss[7] = 103; ss[8] = 219;
				return ss;
			case 87:
				ss[0] = 55; ss[1] = 20; ss[2] = 1; ss[3] = -1; ss[4] = 0; ss[5] = -1; ss[6] = 0; ss[7] = 103; ss[8] = 200;
				return ss;
		}
		return null;
	}

	/**
	 * Boss HP is cubic in level and normal HP quadratic: level 10 gives 1000 + 512 = 1512 for a
	 * boss and 300 + 254 = 554 otherwise.
	 */
	static int calcHpByLevel(int level, boolean boss) {
		int value;
		if (boss) {
			value = level * level * level + 512;
		} else {
			value = level * level * 3 + 254;
		}
		return value;
	}

	/**
	 * The enemy's actionFlags field serves as its level. Bosses use 7 per level below level 30 and
	 * 11 from level 30 on, plus 18, and others 8 per level plus 11, so a normal level-10 enemy
	 * hits for 91.
	 */
	static int calcEnemyAttack(Actor enemy) {
		int level = enemy.actionFlags;
		int value;
		if (enemy.boss) {
			value = (level < 30 ? level * 7 : level * 11) + 18;
		} else {
			value = (level << 3) + 11;
		}
		return value;
	}

	/**
	 * Boss defense grows by 1 per level and normal defense by 5, so normal enemies above level 2
	 * outdefend bosses of the same level.
	 */
	static int calcEnemyDefense(int level, boolean boss) {
		int value;
		if (boss) {
			value = level + 11;
		} else {
			value = level * 5;
		}
		return value;
	}

	/**
	 * Experience and gold go to the battle scene, then two independent drop rolls use the
	 * template's chances. A normal level-5 enemy gives 5 * 15 - 10 = 65 experience and 8 gold, and
	 * a boss of the same level gives 164 and 58. The enemy's argument must name an existing unit
	 * template, or the lookup returns null and the rolls throw.
	 */
	static void grantEnemyRewards(Actor enemy) {
		int level = enemy.actionFlags;
		int gain;
		if (enemy.boss) {
			gain = level * level * 5 + 39;
		} else {
			gain = level * 15 - 10;
		}
		GameScreen.battleScene.addExp(gain);
		GameScreen.battleScene.setGold(enemy.boss ? (level << 1) + 48 : level + 3);
		if (RandomUtil.chance(getUnitTemplate(enemy.argument)[4])) {
			GameScreen.battleScene.addDropItem(getUnitTemplate(enemy.argument)[3], 1);
		}
		if (RandomUtil.chance(getUnitTemplate(enemy.argument)[6])) {
			GameScreen.battleScene.addDropItem(getUnitTemplate(enemy.argument)[5], 1);
		}
	}

	/**
	 * A set id exists only when all five positions hold items whose use-limit field is the same
	 * positive value; any empty position reads as -1 and breaks the set. With five pieces all
	 * reading 2, set 2 adds 500 HP, 250 MP, 300 attack, 100 defense, 10 crit and 10 block.
	 */
	private static int getSharedSetId(int hero) {
		int setId = getItemUseLimit(heroEquipment[hero][0]);
		int i = 1;
		while (i < heroEquipment[hero].length) {
			if (setId != getItemUseLimit(heroEquipment[hero][i]) || setId <= 0
					|| getItemUseLimit(heroEquipment[hero][i]) <= 0) {
				return -1;
			}
			++i;
		}
		return setId;
	}

	/**
	 * itemTexts interleaves each item's name at 2*id with its description at 2*id+1; a negative id
	 * logs to the console and returns the empty string.
	 */
	static String getResName(int id) {
		if (id < 0) {
			System.out.println(new StringBuffer("getResName-ID=").append(id).toString());
			return "";
		}
		return GameStrings.itemTexts[id << 1];
	}

	private static String getResAbout(int id) {
		if (id < 0) {
			System.out.println(new StringBuffer("getResAbout-ID=").append(id).toString());
			return "";
		}
		return GameStrings.itemTexts[(id << 1) + 1];
	}

	// item records are 13 shorts each
	static int getItemCount() {
		// itemData record fields: 0 HP, 1 MP, 2 and 3 dual-use (percent restore or
		// attack/defense), 4 special, 5 block, 6 speed, 7 buy price, 8 kind flags, 9 unique flag,
		// 10 exclusive hero * 100 + equip rule, 11 (icon + 1) * 100 + use limit, 12 sell price.
		return itemData.length / 13;
	}

	/**
	 * Each getter below returns 0 (or -1 where noted) for negative ids, so an empty equipment
	 * position (-1) adds nothing to stat sums.
	 */
	static int getItemHp(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13];
	}

	static int getItemMp(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 1];
	}

	static int getItemHpPercent(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 2];
	}

	static int getItemMpPercent(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 3];
	}

	private static int getItemAtkBonus(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 2];
	}

	private static int getItemDefBonus(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 3];
	}

	static int getSpecialBonus(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 4];
	}

	private static int getItemBlockBonus(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 5];
	}

	private static int getItemSpeedBonus(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 6];
	}

	static int getItemBuyPrice(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 7];
	}

	static int getItemSellPrice(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 12];
	}

	static int getItemFlags(int id) {
		if (id < 0) {
			return 0;
		}
		return itemData[id * 13 + 8];
	}

	private static boolean isConsumable(int id) {
		if ((getItemFlags(id) & 0x10) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isMaterial(int id) {
		if ((getItemFlags(id) & 0x40) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Any of bits 0x80 to 0x800 marks equipment; these are the same five bits equipFromInventory
	 * maps to equipment positions.
	 */
	private static boolean isEquipment(int id) {
		if ((getItemFlags(id) & 0xf80) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isKeyItem(int id) {
		if ((getItemFlags(id) & 0x01) != 0) {
			return true;
		}
		return false;
	}

	static int getItemUniqueFlag(int id) {
		if (id < 0) {
			return -1;
		}
		return itemData[id * 13 + 9];
	}

	/**
	 * The hundreds digits of field 10: a stored 203 gives 2, meaning hero index 1; 0 means any
	 * hero.
	 */
	static int getItemExclusiveHero(int id) {
		if (id < 0) {
			return -1;
		}
		return itemData[id * 13 + 10] / 100 % 100;
	}

	/**
	 * The low two digits of field 10. For consumables, useItem treats 1 as battle-only and 2 as
	 * field-only; for equipment it is the required hero level.
	 */
	static int getEquipRule(int id) {
		if (id < 0) {
			return -1;
		}
		return itemData[id * 13 + 10] % 100;
	}

	/**
	 * A stored 305 gives icon 2; a value below 100 gives -1.
	 */
	static int getItemIcon(int id) {
		if (id < 0) {
			return -1;
		}
		return itemData[id * 13 + 11] / 100 - 1;
	}

	/**
	 * The low two digits of field 11. For consumables, 0 makes useItem target the whole party
	 * outside battle; for equipment it is the set id compared by getSharedSetId.
	 */
	static int getItemUseLimit(int id) {
		if (id < 0) {
			return -1;
		}
		return itemData[id * 13 + 11] % 100;
	}

	/**
	 * Builds an item's text from its name and each positive field with its label. Consumables
	 * (flag 0x10) show percent restores where equipment shows attack and defense, and show their
	 * special value as one of four named effects. Exclusive-hero and equip-rule notes follow, and
	 * the item's description ends the text when it has one.
	 */
	static String describeResource(int id, int count, boolean flag, boolean detailed) {
		if (id < 0) {
			return GameStrings.gameTerms[24];
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuffer(String.valueOf(getResName(id))).append(GameStrings.punctuationMarks[0]).toString());
		if (getItemHp(id) > 0) {
			if ((getItemFlags(id) & 0x10) != 0) {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[26])).append(GameStrings.punctuationMarks[5])
						.append(getItemHp(id)).append(" ").toString());
			} else {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[26])).append(GameStrings.gameTerms[34])
						.append(GameStrings.punctuationMarks[5]).append(getItemHp(id)).append(" ").toString());
			}
		}
		if (getItemMp(id) > 0) {
			if ((getItemFlags(id) & 0x10) != 0) {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[27])).append(GameStrings.punctuationMarks[5])
						.append(getItemMp(id)).append(" ").toString());
			} else {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[27])).append(GameStrings.gameTerms[34])
						.append(GameStrings.punctuationMarks[5]).append(getItemMp(id)).append(" ").toString());
			}
		}
		if (getItemAtkBonus(id) > 0) {
			if ((getItemFlags(id) & 0x10) != 0) {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[26])).append(GameStrings.gameTerms[33])
						.append(getItemAtkBonus(id)).append(GameStrings.punctuationMarks[2]).toString());
			} else {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[28])).append(GameStrings.punctuationMarks[5])
						.append(getItemAtkBonus(id)).append(" ").toString());
			}
		}
		if (getItemDefBonus(id) > 0) {
			if ((getItemFlags(id) & 0x10) != 0) {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[27])).append(GameStrings.gameTerms[33])
						.append(getItemDefBonus(id)).append(GameStrings.punctuationMarks[2]).toString());
			} else {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[30])).append(GameStrings.punctuationMarks[5])
						.append(getItemDefBonus(id)).append(" ").toString());
			}
		}
		if (getItemSpeedBonus(id) > 0) {
			buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[29])).append(GameStrings.punctuationMarks[5])
					.append(getItemSpeedBonus(id)).append(" ").toString());
		}
		if (getSpecialBonus(id) > 0) {
			if ((getItemFlags(id) & 0x10) != 0) {
				switch (getSpecialBonus(id)) {
					case 1:
						buffer.append(GameStrings.gameTerms[35]);
						break;
					case 2:
						buffer.append(GameStrings.gameTerms[36]);
						break;
					case 3:
						buffer.append(GameStrings.gameTerms[37]);
						break;
					case 4:
						buffer.append(GameStrings.gameTerms[38]);
						break;
				}
			} else {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[31])).append(GameStrings.punctuationMarks[5])
						.append(getSpecialBonus(id)).append(" ").toString());
			}
		}
		if (getItemBlockBonus(id) > 0) {
			buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[32])).append(GameStrings.punctuationMarks[5])
					.append(getItemBlockBonus(id)).append(" ").toString());
		}
		if (getItemUseLimit(id) >= 0 && (getItemFlags(id) & 0x10) != 0) {
			switch (getItemUseLimit(id)) {
				case 0:
					buffer.append(GameStrings.gameTerms[39]);
					break;
				case 1:
					buffer.append(GameStrings.gameTerms[40]);
					break;
			}
		}
		if (getItemExclusiveHero(id) > 0) {
			buffer.append(new StringBuffer(String.valueOf(GameStrings.characterNames[getItemExclusiveHero(id) - 1]))
					.append(GameStrings.gameTerms[41]).append(GameStrings.punctuationMarks[4]).toString());
		}
		if (getEquipRule(id) > 0) {
			if ((getItemFlags(id) & 0x10) != 0) {
				if (getEquipRule(id) > 0) {
					buffer.append(getEquipRule(id) == 1 ? GameStrings.gameTerms[42] : GameStrings.gameTerms[43]);
					buffer.append(GameStrings.punctuationMarks[4]);
				}
			} else {
				buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[44])).append(getEquipRule(id))
						.append(GameStrings.gameTerms[45]).append(GameStrings.punctuationMarks[4]).toString());
			}
		}
		// Every field segment ends with a space or a punctuation mark; when there is no
		// description the final character is deleted instead, which with no fields at all is the
		// separator after the name.
		if (!getResAbout(id).equals("")) {
			buffer.append(getResAbout(id));
		} else {
			buffer.delete(buffer.length() - 1, buffer.length());
		}
		return buffer.toString();
	}

	static short getRecipeProduct(int recipe) {
		return (short) recipeProducts[recipe][0];
	}

	/**
	 * Each recipeMaterials entry packs id * 1000 + count, so 100005 means five of resource 100 and
	 * 1 means one of resource 0.
	 */
	private static short getRecipeMaterial(int recipe, int index) {
		return (short) (recipeMaterials[recipe][index] / 1000);
	}

	private static short getRecipeMaterialCount(int recipe, int index) {
		return (short) (recipeMaterials[recipe][index] % 1000);
	}

	/**
	 * Formats the product name in angle brackets, a header, one numbered line per material as
	 * name(held/required) with the held amount from getResource, and the point cost. A negative
	 * recipe gives the empty string.
	 */
	static String describeRecipe(int recipe) {
		if (recipe < 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(new StringBuffer("<").append(getResName(getRecipeProduct(recipe)))
				.append(">\n").append(GameStrings.gameTerms[46]).append(GameStrings.punctuationMarks[0]).append("\n")
				.toString());
		for (int i = 0; i < recipeMaterials[recipe].length; i++) {
			buffer.append(i + 1);
			buffer.append(".");
			buffer.append(getResName(getRecipeMaterial(recipe, i)));
			buffer.append("(");
			buffer.append(getResource(getRecipeMaterial(recipe, i)));
			buffer.append("/");
			buffer.append(getRecipeMaterialCount(recipe, i));
			buffer.append(")\n");
		}
		buffer.append(new StringBuffer(String.valueOf(GameStrings.gameTerms[47])).append(GameStrings.punctuationMarks[0])
				.append(recipeCosts[recipe]).toString());
		return buffer.toString();
	}

	/**
	 * Counts one for each material held in sufficient quantity, plus one if the points cover the
	 * cost; only when every check passes (length + 1 in total) does it consume all materials, pay
	 * the cost and add one product. Recipe 0 needs one of resource 0, five of resource 100 and 235
	 * points, so done must reach 3. A material whose id is of no checked kind never counts, so its
	 * recipe cannot succeed.
	 */
	static boolean tryForge(int recipe) {
		int done = 0;
		int length = recipeMaterials[recipe].length;
		for (int i = 0; i < length; i++) {
			if (isConsumable(getRecipeMaterial(recipe, i))) {
				if (getConsumableAmount(getRecipeMaterial(recipe, i)) >= getRecipeMaterialCount(recipe, i)) {
					done++;
					System.out.println("RES Creat OK");
				}
			} else if (isMaterial(getRecipeMaterial(recipe, i))) {
				if (getMaterialAmount(getRecipeMaterial(recipe, i)) >= getRecipeMaterialCount(recipe, i)) {
					done++;
					System.out.println("STUFF Creat OK");
				}
			} else if (isEquipment(getRecipeMaterial(recipe, i))) {
				int owned = 0;
				for (int j = 0; j < equipmentEntries; j++) {
					if (getInvId(0, j) == getRecipeMaterial(recipe, i)) {
						owned++;
					}
				}
				if (owned >= getRecipeMaterialCount(recipe, i)) {
					done++;
					System.out.println("EQUIP Creat OK");
				}
			}
		}
		if (hasPoints(recipeCosts[recipe])) {
			done++;
		}
		if (done == length + 1) {
			for (int i = 0; i < length; i++) {
				removeResource(getRecipeMaterial(recipe, i), getRecipeMaterialCount(recipe, i), -1);
			}
			subtractPoints(recipeCosts[recipe]);
			// Picks one entry of the product row at random; with the single-entry rows in
			// recipeProducts the draw always lands on index 0.
			addResource(recipeProducts[recipe][RandomUtil.randomBelow(recipeProducts[recipe].length)], 1);
			return true;
		}
		return false;
	}

	/**
	 * Reads the odd-indexed entry of the hint table, the second string of id's pair.
	 */
	static String getHelpText(int id) {
		return GameStrings.hintTexts[(id << 1) + 1];
	}

	/**
	 * Packs the current map and its area progress into one key: mapId + 10000 * progress, so map
	 * 203 with progress 2 gives 20203. Map 203 indexes areaProgress at (2 - 1) * 15 + 203 % 16 - 1
	 * = 15 + 11 - 1 = 25.
	 */
	static int getProgressKey() {
		return GameState2.mapId + 10000
				* areaProgress[((GameState2.mapId / 100) - 1) * 15 + (GameState2.mapId % 16) - 1];
	}

	/**
	 * key is a map id here, turned into an areaProgress index by the same formula as
	 * getProgressKey.
	 */
	static void setProgress(int key, int value) {
		areaProgress[((key / 100) - 1) * 15 + (key % 16) - 1] = value;
	}

	/**
	 * Serializes the session into one byte array and stores it as the slot's only record. The four
	 * timestamp ints come first so hasSave can read them alone, and the rest must match loadGame's
	 * read order field for field. Any exception leaves data null, the store write then fails and
	 * is caught too, so a failed save gives no sign to the caller.
	 */
	public static void saveGame(int slot) {
		byte[] data = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// hour of day as hour + AM_PM * 12
			savedMonth[slot] = calendar.get(Calendar.MONTH) + 1;
			savedDay[slot] = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar.HOUR runs 0 to 11 and AM_PM is 0 or 1, so 3 PM is stored as 3 + 12 = 15.
			savedHour[slot] = calendar.get(Calendar.HOUR) + calendar.get(Calendar.AM_PM) * 12;
			savedMinute[slot] = calendar.get(Calendar.MINUTE);
			out.writeInt(savedMonth[slot]);
			out.writeInt(savedDay[slot]);
			out.writeInt(savedHour[slot]);
			out.writeInt(savedMinute[slot]);
			out.writeInt(GameState2.mapId);
			// A constant 0 takes the place that loadGame reads back into GameState2.entryGateId.
			out.writeInt(0);
			for (int i = 0; i < areaProgress.length; i++) {
				out.writeInt(areaProgress[i]);
			}
			out.writeInt(hintId);
			out.writeInt(points);
			// The player sprite's live position and state go where loadGame reads spawnX, spawnY
			// and spawnState.
			out.writeInt(GameState2.activeSprites[0].posX);
			out.writeInt(GameState2.activeSprites[0].posY);
			out.writeInt(GameState2.activeSprites[0].state);
			out.writeInt(returnX);
			out.writeInt(returnY);
			out.writeInt(returnState);
			out.writeInt(returnMap);
			out.writeInt(chapter);
			for (int i = 0; i < 3; i++) {
				out.writeInt(heroLevels[i]);
				out.writeInt(currentHp[i]);
				out.writeInt(currentMp[i]);
				out.writeInt(exp[i]);
				out.writeInt(reserveHp[i]);
				out.writeInt(reserveMp[i]);
				for (int j = 0; j < heroStats[i].length; j++) {
					out.writeInt(heroStats[i][j]);
				}
				for (int j = 0; j < heroEquipment[i].length; j++) {
					out.writeInt(heroEquipment[i][j]);
				}
				for (int j = 0; j < heroSkills[i].length; j++) {
					out.writeShort(heroSkills[i][j]);
				}
				out.writeByte(heroSkillCount[i]);
			}
			for (int i = 0; i < inventory.length; i++) {
				for (int j = 0; j < inventory[i].length; j++) {
					out.writeShort(inventory[i][j]);
				}
			}
			out.writeShort(equipmentEntries);
			out.writeShort(consumableEntries);
			out.writeShort(materialEntries);
			out.writeShort(keyItemEntries);
			out.writeInt(selectedItem);
			out.writeInt(unspentPoints);
			out.writeInt(realm);
			out.writeInt(turnCount);
			for (int i = 0; i < party.length; i++) {
				out.writeInt(party[i]);
			}
			out.writeBoolean(hardMode);
			// Only every sixth int of MapObjects.entries is saved; loadGame steps by six the same
			// way, so the other entries keep whatever they hold at load time.
			for (int i = 0; i < MapObjects.entries.length; i += 6) {
				out.writeInt(MapObjects.entries[i]);
			}
			for (int i = 0; i < MapObjects.counters.length; i++) {
				for (int j = 0; j < MapObjects.counters[i].length; j++) {
					out.writeInt(MapObjects.counters[i][j]);
				}
			}
			out.writeBoolean(mounted);
			for (int i = 0; i < oneShotDrops.length; i++) {
				out.writeInt(oneShotDrops[i]);
			}
			// Marked saved once serialization succeeds, before the record store write is
			// attempted.
			slotSaved[slot] = true;
			data = stream.toByteArray();
			stream.close();
			out.close();
		} catch (Exception e) {}
		try {
			RecordStore store;
			// An existing store is overwritten at record id 1, the id RMS gives the first record
			// added; an empty store gets a new record.
			if ((store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveSlotPrefix)).append(slot).toString(), true))
					.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		// Runs after every save attempt, whether or not the slot write succeeded.
		RewardShop.saveState();
	}

	/**
	 * Opening with create set to true means checking a never-used slot creates an empty store for
	 * it. Only the timestamp ints are read, filling the slot summary arrays, and any error is
	 * logged and reported as no save.
	 */
	public static boolean hasSave(int slot) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveSlotPrefix)).append(slot).toString(), true))
					.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(stream);
				savedMonth[slot] = in.readInt();
				savedDay[slot] = in.readInt();
				savedHour[slot] = in.readInt();
				savedMinute[slot] = in.readInt();
				slotSaved[slot] = true;
				stream.close();
				in.close();
				store.closeRecordStore();
				return true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(new StringBuffer("isSave:").append(e.toString()).toString());
		}
		slotSaved[slot] = false;
		return false;
	}

	/**
	 * Reads the slot's record back into the static fields in exactly saveGame's order; the array
	 * sizes here must equal those at save time, or later fields are read from the wrong offsets.
	 * Fields read before a failure keep their new values, and the method then logs and returns
	 * false. An empty store also returns false.
	 */
	public static boolean loadGame(int slot) {
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveSlotPrefix)).append(slot).toString(), true))
					.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(stream);
				// skip the timestamp
				in.readInt();
				in.readInt();
				in.readInt();
				in.readInt();
				GameState2.mapId = in.readInt();
				GameState2.entryGateId = in.readInt();
				for (int i = 0; i < areaProgress.length; i++) {
					areaProgress[i] = in.readInt();
				}
				hintId = in.readInt();
				points = in.readInt();
				spawnX = in.readInt();
				spawnY = in.readInt();
				spawnState = in.readInt();
				returnX = in.readInt();
				returnY = in.readInt();
				returnState = in.readInt();
				returnMap = in.readInt();
				chapter = in.readInt();
				for (int i = 0; i < 3; i++) {
					heroLevels[i] = in.readInt();
					currentHp[i] = in.readInt();
					currentMp[i] = in.readInt();
					exp[i] = in.readInt();
					reserveHp[i] = in.readInt();
					reserveMp[i] = in.readInt();
					for (int j = 0; j < heroStats[i].length; j++) {
						heroStats[i][j] = in.readInt();
					}
					for (int j = 0; j < heroEquipment[i].length; j++) {
						heroEquipment[i][j] = in.readInt();
					}
					for (int j = 0; j < heroSkills[i].length; j++) {
						heroSkills[i][j] = in.readShort();
					}
					heroSkillCount[i] = in.readByte();
				}
				for (int i = 0; i < inventory.length; i++) {
					for (int j = 0; j < inventory[i].length; j++) {
						inventory[i][j] = in.readShort();
					}
				}
				// The live counts are read after the bag contents, so the pairs and the counts
				// come from the same save.
				equipmentEntries = in.readShort();
				consumableEntries = in.readShort();
				materialEntries = in.readShort();
				keyItemEntries = in.readShort();
				selectedItem = in.readInt();
				unspentPoints = in.readInt();
				realm = in.readInt();
				turnCount = in.readInt();
				for (int i = 0; i < party.length; i++) {
					party[i] = in.readInt();
				}
				hardMode = in.readBoolean();
				for (int i = 0; i < MapObjects.entries.length; i += 6) {
					MapObjects.entries[i] = in.readInt();
				}
				for (int i = 0; i < MapObjects.counters.length; i++) {
					for (int j = 0; j < MapObjects.counters[i].length; j++) {
						MapObjects.counters[i][j] = in.readInt();
					}
				}
				mounted = in.readBoolean();
				for (int i = 0; i < oneShotDrops.length; i++) {
					oneShotDrops[i] = in.readInt();
				}
				stream.close();
				in.close();
				store.closeRecordStore();
				return true;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(new StringBuffer("loadGame:").append(e.toString()).toString());
		}
		return false;
	}

	// ten records of 7 bonuses, indexed by the shared set id
	private static final short[] setBonusTable = {
			0, 0, 0, 0, 0, 0, 0,
			100, 100, 100, 100, 5, 5, 0,
			500, 250, 300, 100, 10, 10, 0,
			850, 400, 600, 300, 15, 15, 0,
			100, 100, 100, 100, 5, 5, 0,
			500, 250, 300, 100, 10, 10, 0,
			850, 400, 600, 300, 15, 15, 0,
			200, 200, 0, 100, 10, 10, 0,
			450, 200, 0, 100, 20, 5, 0,
			700, 350, 0, 250, 30, 15, 0
	};

	/**
	 * Assigned once, in the static initializer below, from a sparsely filled array of 2054 shorts,
	 * which is 158 records of 13 fields.
	 */
	private static final short[] itemData;

	static {
		// skillData starts all zero and only nonzero fields are set here; a zero field means the
		// matching calculator returns 0 for that skill.
		skillData[0] = 1;
		skillData[1] = 150;
		skillData[13] = 1;
		skillData[14] = 25;
		skillData[15] = 1;
		skillData[21] = 15;
		skillData[25] = 13;
		skillData[26] = 100;
		skillData[27] = 3;
		skillData[28] = 101;
		skillData[29] = 25;
		skillData[30] = 2;
		skillData[31] = 140;
		skillData[38] = 40;
		skillData[40] = 1;
		skillData[41] = 40;
		skillData[42] = 3;
		skillData[43] = 2;
		skillData[44] = 50;
		skillData[45] = 3;
		skillData[46] = 100;
		skillData[58] = 3;
		skillData[59] = 75;
		skillData[60] = 2;
		skillData[61] = 90;
		skillData[73] = 1;
		skillData[74] = 50;
		skillData[75] = 3;
		skillData[76] = 60;
		skillData[85] = 3;
		skillData[86] = 20;
		skillData[87] = 3;
		skillData[88] = 2;
		skillData[89] = 75;
		skillData[90] = 3;
		skillData[91] = 50;
		skillData[100] = 2;
		skillData[101] = 20;
		skillData[102] = 3;
		skillData[103] = 3;
		skillData[104] = 75;
		skillData[105] = 1;
		skillData[106] = 140;
		skillData[118] = 3;
		skillData[119] = 35;
		skillData[120] = 2;
		skillData[122] = 40;
		skillData[130] = 5;
		skillData[132] = 1;
		skillData[133] = 101;
		skillData[134] = 50;
		skillData[135] = 2;
		skillData[136] = 140;
		skillData[145] = 2;
		skillData[146] = 40;
		skillData[147] = 3;
		skillData[148] = 2;
		skillData[149] = 70;
		skillData[150] = 3;
		skillData[152] = 20;
		skillData[160] = 7;
		skillData[162] = 1;
		skillData[163] = 103;
		skillData[164] = 105;
		skillData[165] = 3;
		skillData[167] = 40;
		skillData[175] = 8;
		skillData[177] = 1;
		skillData[178] = 101;
		skillData[179] = 105;
		skillData[180] = 3;
		skillData[181] = 140;
		skillData[193] = 1;
		skillData[194] = 105;
		skillData[195] = 1;
		skillData[196] = 100;
		skillData[204] = 10;
		skillData[205] = 4;
		skillData[206] = 100;
		skillData[208] = 1;
		skillData[209] = 50;
		skillData[210] = 2;
		skillData[211] = 130;
		skillData[223] = 2;
		skillData[224] = 40;
		skillData[225] = 1;
		skillData[226] = 70;
		skillData[235] = 3;
		skillData[236] = 30;
		skillData[237] = 3;
		skillData[238] = 2;
		skillData[239] = 20;
		skillData[240] = 2;
		skillData[241] = 120;
		skillData[248] = 40;
		skillData[250] = 1;
		skillData[251] = 40;
		skillData[252] = 3;
		skillData[253] = 3;
		skillData[254] = 40;
		skillData[255] = 3;
		skillData[256] = 120;
		skillData[268] = 1;
		skillData[269] = 60;
		skillData[270] = 3;
		skillData[271] = 100;
		skillData[283] = 1;
		skillData[284] = 60;
		skillData[285] = 1;
		skillData[286] = 300;
		skillData[294] = 50;
		skillData[295] = 4;
		skillData[296] = 100;
		skillData[298] = 3;
		skillData[299] = 150;

		// Unassigned positions stay 0, which the item getters read as no bonus, no price or no
		// flag.
		short[] items = new short[2054];
		items[2] = 120;
		items[4] = 4;
		items[7] = 100;
		items[8] = 134;
		items[10] = 100;
		items[11] = 300;
		items[12] = 40;
		items[15] = 260;
		items[17] = 6;
		items[20] = -1;
		items[21] = 138;
		items[23] = 100;
		items[24] = 300;
		items[25] = 60;
		items[28] = 575;
		items[30] = 9;
		items[33] = -1;
		items[34] = 138;
		items[36] = 100;
		items[37] = 200;
		items[38] = 90;
		items[41] = 1191;
		items[43] = 13;
		items[46] = -1;
		items[47] = 138;
		items[49] = 100;
		items[50] = 200;
		items[51] = 130;
		items[54] = 1800;
		items[56] = 16;
		items[59] = -1;
		items[60] = 138;
		items[62] = 100;
		items[63] = 100;
		items[64] = 160;
		items[67] = 2535;
		items[69] = 19;
		items[72] = -1;
		items[73] = 136;
		items[75] = 100;
		items[76] = 100;
		items[77] = 190;
		items[80] = 3095;
		items[82] = 21;
		items[85] = -1;
		items[86] = 136;
		items[88] = 100;
		items[89] = 100;
		items[90] = 210;
		items[93] = 71;
		items[95] = 3;
		items[98] = 100;
		items[99] = 134;
		items[101] = 200;
		items[102] = 900;
		items[103] = 30;
		items[106] = 120;
		items[108] = 4;
		items[111] = -1;
		items[112] = 138;
		items[114] = 200;
		items[115] = 900;
		items[116] = 40;
		items[119] = 351;
		items[121] = 7;
		items[124] = -1;
		items[125] = 138;
		items[127] = 200;
		items[128] = 800;
		items[129] = 70;
		items[132] = 708;
		items[134] = 10;
		items[137] = -1;
		items[138] = 138;
		items[140] = 200;
		items[141] = 800;
		items[142] = 100;
		items[145] = 1016;
		items[147] = 12;
		items[150] = -1;
		items[151] = 138;
		items[153] = 200;
		items[154] = 700;
		items[155] = 120;
		items[158] = 1800;
		items[160] = 16;
		items[163] = -1;
		items[164] = 136;
		items[166] = 200;
		items[167] = 700;
		items[168] = 160;
		items[171] = 2535;
		items[173] = 19;
		items[176] = -1;
		items[177] = 136;
		items[179] = 200;
		items[180] = 700;
		items[181] = 190;
		items[184] = 71;
		items[186] = 3;
		items[189] = 100;
		items[190] = 134;
		items[192] = 300;
		items[193] = 1500;
		items[194] = 30;
		items[197] = 183;
		items[199] = 5;
		items[202] = -1;
		items[203] = 138;
		items[205] = 300;
		items[206] = 1500;
		items[207] = 50;
		items[210] = 456;
		items[212] = 8;
		items[215] = -1;
		items[216] = 138;
		items[218] = 300;
		items[219] = 1400;
		items[220] = 80;
		items[223] = 855;
		items[225] = 11;
		items[228] = -1;
		items[229] = 138;
		items[231] = 300;
		items[232] = 1400;
		items[233] = 110;
		items[236] = 1380;
		items[238] = 14;
		items[241] = -1;
		items[242] = 138;
		items[244] = 300;
		items[245] = 1300;
		items[246] = 140;
		items[249] = 2031;
		items[251] = 17;
		items[254] = -1;
		items[255] = 136;
		items[257] = 300;
		items[258] = 1300;
		items[259] = 170;
		items[262] = 2808;
		items[264] = 20;
		items[267] = -1;
		items[268] = 136;
		items[270] = 300;
		items[271] = 1300;
		items[272] = 200;
		items[273] = 113;
		items[276] = 16;
		items[280] = 100;
		items[281] = 518;
		items[284] = 1800;
		items[285] = 10;
		items[286] = 185;
		items[289] = 60;
		items[293] = -1;
		items[294] = 522;
		items[297] = 1800;
		items[298] = 50;
		items[299] = 353;
		items[302] = 104;
		items[306] = -1;
		items[307] = 522;
		items[310] = 1700;
		items[311] = 90;
		items[312] = 542;
		items[315] = 137;
		items[319] = -1;
		items[320] = 522;
		items[323] = 1700;
		items[324] = 120;
		items[325] = 785;
		items[328] = 170;
		items[332] = -1;
		items[333] = 522;
		items[336] = 1600;
		items[337] = 150;
		items[338] = 1082;
		items[341] = 203;
		items[345] = -1;
		items[346] = 520;
		items[349] = 1600;
		items[350] = 180;
		items[351] = 1433;
		items[354] = 236;
		items[358] = -1;
		items[359] = 520;
		items[362] = 1600;
		items[363] = 210;
		items[364] = 70;
		items[367] = 5;
		items[371] = 100;
		items[372] = 262;
		items[375] = 600;
		items[376] = 1;
		items[377] = 78;
		items[380] = 19;
		items[384] = -1;
		items[385] = 266;
		items[388] = 600;
		items[389] = 20;
		items[390] = 142;
		items[393] = 47;
		items[397] = -1;
		items[398] = 266;
		items[401] = 500;
		items[402] = 60;
		items[403] = 270;
		items[406] = 75;
		items[410] = -1;
		items[411] = 266;
		items[414] = 500;
		items[415] = 100;
		items[416] = 408;
		items[419] = 96;
		items[423] = -1;
		items[424] = 266;
		items[427] = 400;
		items[428] = 130;
		items[429] = 582;
		items[432] = 117;
		items[436] = -1;
		items[437] = 264;
		items[440] = 400;
		items[441] = 160;
		items[442] = 792;
		items[445] = 138;
		items[449] = -1;
		items[450] = 264;
		items[453] = 400;
		items[454] = 190;
		items[458] = 12;
		items[460] = 1;
		items[462] = 100;
		items[463] = 1030;
		items[466] = 2400;
		items[467] = 10;
		items[471] = 26;
		items[473] = 3;
		items[475] = -1;
		items[476] = 1034;
		items[479] = 2400;
		items[480] = 30;
		items[484] = 47;
		items[486] = 6;
		items[488] = -1;
		items[489] = 1034;
		items[492] = 2300;
		items[493] = 60;
		items[497] = 68;
		items[499] = 9;
		items[501] = -1;
		items[502] = 1034;
		items[505] = 2300;
		items[506] = 90;
		items[510] = 89;
		items[512] = 12;
		items[514] = -1;
		items[515] = 1034;
		items[518] = 2200;
		items[519] = 120;
		items[523] = 110;
		items[525] = 15;
		items[527] = -1;
		items[528] = 1032;
		items[531] = 2200;
		items[532] = 150;
		items[536] = 131;
		items[538] = 18;
		items[540] = -1;
		items[541] = 1032;
		items[544] = 2200;
		items[545] = 180;
		items[547] = 16;
		items[550] = 2;
		items[553] = 100;
		items[554] = 2054;
		items[557] = 1200;
		items[558] = 20;
		items[560] = 58;
		items[563] = 5;
		items[566] = -1;
		items[567] = 2058;
		items[570] = 1200;
		items[571] = 50;
		items[573] = 136;
		items[576] = 8;
		items[579] = -1;
		items[580] = 2058;
		items[583] = 1100;
		items[584] = 80;
		items[586] = 208;
		items[589] = 10;
		items[592] = -1;
		items[593] = 2058;
		items[596] = 1100;
		items[597] = 100;
		items[599] = 346;
		items[602] = 13;
		items[605] = -1;
		items[606] = 2058;
		items[609] = 1000;
		items[610] = 130;
		items[612] = 520;
		items[615] = 16;
		items[618] = -1;
		items[619] = 2056;
		items[622] = 1000;
		items[623] = 160;
		items[625] = 656;
		items[628] = 18;
		items[631] = -1;
		items[632] = 2056;
		items[635] = 1000;
		items[636] = 180;
		items[639] = 1296;
		items[644] = -1;
		items[645] = 130;
		items[647] = 130;
		items[648] = 200;
		items[649] = 140;
		items[652] = 1854;
		items[654] = 17;
		items[657] = -1;
		items[658] = 130;
		items[660] = 100;
		items[661] = 100;
		items[662] = 170;
		items[665] = 967;
		items[670] = -1;
		items[671] = 130;
		items[673] = 200;
		items[674] = 800;
		items[675] = 110;
		items[678] = 1912;
		items[680] = 11;
		items[683] = -1;
		items[684] = 130;
		items[686] = 200;
		items[687] = 700;
		items[688] = 160;
		items[691] = 1303;
		items[693] = 13;
		items[696] = -1;
		items[697] = 130;
		items[699] = 300;
		items[700] = 1400;
		items[701] = 130;
		items[704] = 1912;
		items[709] = -1;
		items[710] = 130;
		items[712] = 300;
		items[713] = 1300;
		items[714] = 160;
		items[717] = 295;
		items[719] = 5;
		items[722] = -1;
		items[723] = 130;
		items[725] = 100;
		items[726] = 301;
		items[727] = 50;
		items[728] = 260;
		items[731] = 39;
		items[735] = -1;
		items[736] = 514;
		items[738] = 100;
		items[739] = 1801;
		items[740] = 40;
		items[741] = 143;
		items[744] = 31;
		items[748] = -1;
		items[749] = 258;
		items[751] = 100;
		items[752] = 601;
		items[753] = 30;
		items[757] = 23;
		items[759] = 2;
		items[761] = -1;
		items[762] = 1026;
		items[764] = 100;
		items[765] = 2401;
		items[766] = 20;
		items[768] = 198;
		items[771] = 6;
		items[774] = -1;
		items[775] = 2050;
		items[777] = 100;
		items[778] = 1201;
		items[779] = 60;
		items[782] = 708;
		items[784] = 14;
		items[787] = -1;
		items[788] = 130;
		items[790] = 100;
		items[791] = 202;
		items[792] = 140;
		items[793] = 692;
		items[796] = 61;
		items[800] = -1;
		items[801] = 514;
		items[803] = 100;
		items[804] = 1702;
		items[805] = 140;
		items[806] = 512;
		items[809] = 49;
		items[813] = -1;
		items[814] = 258;
		items[816] = 100;
		items[817] = 502;
		items[818] = 110;
		items[822] = 41;
		items[824] = 9;
		items[826] = -1;
		items[827] = 1026;
		items[829] = 100;
		items[830] = 2302;
		items[831] = 90;
		items[833] = 223;
		items[836] = 12;
		items[839] = -1;
		items[840] = 2050;
		items[842] = 100;
		items[843] = 1102;
		items[844] = 120;
		items[847] = 3320;
		items[849] = 20;
		items[852] = -1;
		items[853] = 130;
		items[855] = 100;
		items[856] = 103;
		items[857] = 200;
		items[858] = 1623;
		items[861] = 110;
		items[865] = -1;
		items[866] = 514;
		items[868] = 100;
		items[869] = 1603;
		items[870] = 210;
		items[871] = 1245;
		items[874] = 95;
		items[878] = -1;
		items[879] = 258;
		items[881] = 100;
		items[882] = 403;
		items[883] = 180;
		items[887] = 105;
		items[889] = 20;
		items[891] = -1;
		items[892] = 1026;
		items[894] = 100;
		items[895] = 2203;
		items[896] = 200;
		items[898] = 415;
		items[901] = 19;
		items[904] = -1;
		items[905] = 2050;
		items[907] = 100;
		items[908] = 1003;
		items[909] = 190;
		items[912] = 232;
		items[917] = -1;
		items[918] = 130;
		items[920] = 200;
		items[921] = 904;
		items[922] = 40;
		items[923] = 305;
		items[926] = 47;
		items[930] = -1;
		items[931] = 514;
		items[933] = 200;
		items[934] = 1804;
		items[935] = 50;
		items[936] = 260;
		items[939] = 39;
		items[943] = -1;
		items[944] = 258;
		items[946] = 200;
		items[947] = 604;
		items[948] = 40;
		items[952] = 23;
		items[954] = 2;
		items[956] = -1;
		items[957] = 1026;
		items[959] = 200;
		items[960] = 2404;
		items[961] = 20;
		items[963] = 198;
		items[966] = 6;
		items[969] = -1;
		items[970] = 2050;
		items[972] = 200;
		items[973] = 1204;
		items[974] = 60;
		items[977] = 552;
		items[982] = -1;
		items[983] = 130;
		items[985] = 200;
		items[986] = 805;
		items[987] = 120;
		items[988] = 692;
		items[991] = 61;
		items[995] = -1;
		items[996] = 514;
		items[998] = 200;
		items[999] = 1705;
		items[1000] = 140;
		items[1001] = 512;
		items[1004] = 53;
		items[1008] = -1;
		items[1009] = 258;
		items[1011] = 200;
		items[1012] = 505;
		items[1013] = 120;
		items[1017] = 29;
		items[1019] = 6;
		items[1021] = -1;
		items[1022] = 1026;
		items[1024] = 200;
		items[1025] = 2305;
		items[1026] = 60;
		items[1028] = 223;
		items[1031] = 12;
		items[1034] = -1;
		items[1035] = 2050;
		items[1037] = 200;
		items[1038] = 1105;
		items[1039] = 120;
		items[1042] = 2712;
		items[1047] = -1;
		items[1048] = 130;
		items[1050] = 200;
		items[1051] = 706;
		items[1052] = 180;
		items[1053] = 1623;
		items[1056] = 110;
		items[1060] = -1;
		items[1061] = 514;
		items[1063] = 200;
		items[1064] = 1606;
		items[1065] = 210;
		items[1066] = 1245;
		items[1069] = 100;
		items[1073] = -1;
		items[1074] = 258;
		items[1076] = 200;
		items[1077] = 406;
		items[1078] = 190;
		items[1082] = 75;
		items[1084] = 14;
		items[1086] = -1;
		items[1087] = 1026;
		items[1089] = 200;
		items[1090] = 2206;
		items[1091] = 140;
		items[1093] = 415;
		items[1096] = 19;
		items[1099] = -1;
		items[1100] = 2050;
		items[1102] = 200;
		items[1103] = 1006;
		items[1104] = 190;
		items[1107] = 295;
		items[1109] = 5;
		items[1112] = -1;
		items[1113] = 130;
		items[1115] = 300;
		items[1116] = 1507;
		items[1117] = 50;
		items[1121] = 47;
		items[1122] = 5;
		items[1125] = -1;
		items[1126] = 514;
		items[1128] = 300;
		items[1129] = 1807;
		items[1130] = 50;
		items[1134] = 39;
		items[1135] = 4;
		items[1138] = -1;
		items[1139] = 258;
		items[1141] = 300;
		items[1142] = 607;
		items[1143] = 40;
		items[1147] = 31;
		items[1148] = 3;
		items[1151] = -1;
		items[1152] = 1026;
		items[1154] = 300;
		items[1155] = 2407;
		items[1156] = 30;
		items[1161] = 6;
		items[1162] = 6;
		items[1164] = -1;
		items[1165] = 2050;
		items[1167] = 300;
		items[1168] = 1207;
		items[1169] = 60;
		items[1172] = 627;
		items[1174] = 13;
		items[1177] = -1;
		items[1178] = 130;
		items[1180] = 300;
		items[1181] = 1408;
		items[1182] = 130;
		items[1186] = 69;
		items[1187] = 16;
		items[1190] = -1;
		items[1191] = 514;
		items[1193] = 300;
		items[1194] = 1708;
		items[1195] = 160;
		items[1199] = 57;
		items[1200] = 13;
		items[1203] = -1;
		items[1204] = 258;
		items[1206] = 300;
		items[1207] = 508;
		items[1208] = 130;
		items[1212] = 53;
		items[1214] = 12;
		items[1216] = -1;
		items[1217] = 1026;
		items[1219] = 300;
		items[1220] = 2308;
		items[1221] = 120;
		items[1225] = 105;
		items[1227] = 10;
		items[1229] = -1;
		items[1230] = 2050;
		items[1232] = 300;
		items[1233] = 1108;
		items[1234] = 100;
		items[1237] = 2712;
		items[1239] = 18;
		items[1242] = -1;
		items[1243] = 130;
		items[1245] = 300;
		items[1246] = 1309;
		items[1247] = 180;
		items[1248] = 1752;
		items[1251] = 115;
		items[1252] = 22;
		items[1255] = -1;
		items[1256] = 514;
		items[1258] = 300;
		items[1259] = 1609;
		items[1260] = 220;
		items[1261] = 1245;
		items[1264] = 110;
		items[1265] = 21;
		items[1268] = -1;
		items[1269] = 258;
		items[1271] = 300;
		items[1272] = 409;
		items[1273] = 210;
		items[1277] = 105;
		items[1279] = 20;
		items[1281] = -1;
		items[1282] = 1026;
		items[1284] = 300;
		items[1285] = 2209;
		items[1286] = 200;
		items[1290] = 165;
		items[1292] = 16;
		items[1294] = -1;
		items[1295] = 2050;
		items[1297] = 300;
		items[1298] = 1009;
		items[1299] = 160;
		items[1307] = -1;
		items[1308] = 66;
		items[1311] = 1900;
		items[1312] = 1;
		items[1320] = -1;
		items[1321] = 66;
		items[1324] = 2000;
		items[1325] = 2;
		items[1333] = -1;
		items[1334] = 66;
		items[1337] = 2100;
		items[1338] = 3;
		items[1346] = -1;
		items[1347] = 66;
		items[1350] = 2000;
		items[1351] = 4;
		items[1359] = -1;
		items[1360] = 66;
		items[1363] = 1900;
		items[1364] = 5;
		items[1372] = -1;
		items[1373] = 66;
		items[1376] = 2100;
		items[1377] = 6;
		items[1378] = 100;
		items[1379] = 100;
		items[1380] = 100;
		items[1381] = 100;
		items[1382] = 5;
		items[1383] = 5;
		items[1385] = -1;
		items[1386] = 3;
		items[1387] = 1;
		items[1389] = 3100;
		items[1390] = -1;
		items[1391] = 500;
		items[1392] = 250;
		items[1393] = 300;
		items[1394] = 100;
		items[1395] = 10;
		items[1396] = 10;
		items[1398] = -1;
		items[1399] = 3;
		items[1400] = 1;
		items[1402] = 3100;
		items[1403] = -1;
		items[1404] = 850;
		items[1405] = 400;
		items[1406] = 600;
		items[1407] = 300;
		items[1408] = 15;
		items[1409] = 15;
		items[1411] = -1;
		items[1412] = 3;
		items[1413] = 1;
		items[1415] = 3100;
		items[1416] = -1;
		items[1417] = 100;
		items[1418] = 100;
		items[1419] = 100;
		items[1420] = 100;
		items[1421] = 5;
		items[1422] = 5;
		items[1424] = -1;
		items[1425] = 3;
		items[1426] = 1;
		items[1428] = 3100;
		items[1429] = -1;
		items[1430] = 500;
		items[1431] = 250;
		items[1432] = 300;
		items[1433] = 100;
		items[1434] = 10;
		items[1435] = 10;
		items[1437] = -1;
		items[1438] = 3;
		items[1439] = 1;
		items[1441] = 3100;
		items[1442] = -1;
		items[1443] = 850;
		items[1444] = 400;
		items[1445] = 600;
		items[1446] = 300;
		items[1447] = 15;
		items[1448] = 15;
		items[1450] = -1;
		items[1451] = 3;
		items[1452] = 1;
		items[1454] = 3100;
		items[1455] = -1;
		items[1456] = 200;
		items[1457] = 200;
		items[1459] = 100;
		items[1460] = 10;
		items[1461] = 10;
		items[1463] = -1;
		items[1464] = 3;
		items[1465] = 1;
		items[1467] = 3100;
		items[1468] = -1;
		items[1469] = 450;
		items[1470] = 200;
		items[1472] = 100;
		items[1473] = 20;
		items[1474] = 5;
		items[1476] = -1;
		items[1477] = 3;
		items[1478] = 1;
		items[1480] = 3100;
		items[1481] = -1;
		items[1482] = 700;
		items[1483] = 350;
		items[1485] = 250;
		items[1486] = 30;
		items[1487] = 15;
		items[1489] = -1;
		items[1490] = 3;
		items[1491] = 1;
		items[1493] = 3100;
		items[1494] = -1;
		items[1502] = -1;
		items[1503] = 3;
		items[1506] = 300;
		items[1507] = -1;
		items[1515] = -1;
		items[1516] = 3;
		items[1519] = 2700;
		items[1520] = -1;
		items[1528] = -1;
		items[1529] = 3;
		items[1532] = 3300;
		items[1533] = -1;
		items[1541] = -1;
		items[1542] = 3;
		items[1545] = 2700;
		items[1546] = -1;
		items[1554] = -1;
		items[1555] = 3;
		items[1558] = 3300;
		items[1559] = -1;
		items[1567] = -1;
		items[1568] = 3;
		items[1571] = 3300;
		items[1572] = -1;
		items[1580] = -1;
		items[1581] = 3;
		items[1584] = 2800;
		items[1585] = -1;
		items[1593] = -1;
		items[1594] = 3;
		items[1597] = 3000;
		items[1598] = -1;
		items[1606] = -1;
		items[1607] = 3;
		items[1610] = 2500;
		items[1611] = -1;
		items[1619] = -1;
		items[1620] = 3;
		items[1623] = 2900;
		items[1624] = -1;
		items[1632] = -1;
		items[1633] = 3;
		items[1634] = 1;
		items[1636] = 3200;
		items[1637] = -1;
		items[1645] = -1;
		items[1646] = 3;
		items[1647] = 1;
		items[1649] = 3200;
		items[1650] = -1;
		items[1658] = -1;
		items[1659] = 3;
		items[1660] = 1;
		items[1662] = 3200;
		items[1663] = -1;
		items[1671] = -1;
		items[1672] = 3;
		items[1673] = 1;
		items[1675] = 3200;
		items[1676] = -1;
		items[1684] = -1;
		items[1685] = 3;
		items[1686] = 1;
		items[1688] = 3200;
		items[1689] = -1;
		items[1697] = -1;
		items[1698] = 3;
		items[1699] = 1;
		items[1701] = 3200;
		items[1702] = -1;
		items[1710] = -1;
		items[1711] = 3;
		items[1712] = 1;
		items[1714] = 3200;
		items[1715] = -1;
		items[1723] = -1;
		items[1724] = 3;
		items[1725] = 1;
		items[1727] = 3200;
		items[1728] = -1;
		items[1736] = -1;
		items[1737] = 3;
		items[1738] = 1;
		items[1740] = 3200;
		items[1741] = -1;
		items[1749] = -1;
		items[1750] = 3;
		items[1751] = 1;
		items[1753] = 3200;
		items[1754] = -1;
		items[1762] = -1;
		items[1763] = 3;
		items[1764] = 1;
		items[1766] = 3200;
		items[1767] = -1;
		items[1775] = -1;
		items[1776] = 3;
		items[1777] = 1;
		items[1779] = 3200;
		items[1780] = -1;
		items[1788] = -1;
		items[1789] = 3;
		items[1790] = 1;
		items[1792] = 3200;
		items[1793] = -1;
		items[1801] = -1;
		items[1802] = 3;
		items[1803] = 1;
		items[1805] = 3200;
		items[1806] = -1;
		items[1814] = -1;
		items[1815] = 3;
		items[1816] = 1;
		items[1818] = 3200;
		items[1819] = -1;
		items[1827] = -1;
		items[1828] = 3;
		items[1829] = 1;
		items[1831] = 3200;
		items[1832] = -1;
		items[1840] = -1;
		items[1841] = 3;
		items[1842] = 1;
		items[1844] = 3200;
		items[1845] = -1;
		items[1853] = -1;
		items[1854] = 3;
		items[1855] = 1;
		items[1857] = 3200;
		items[1858] = -1;
		items[1866] = -1;
		items[1867] = 3;
		items[1868] = 1;
		items[1870] = 3200;
		items[1871] = -1;
		items[1872] = 50;
		items[1874] = 30;
		items[1879] = 60;
		items[1880] = 22;
		items[1883] = 2601;
		items[1884] = 6;
		items[1885] = 80;
		items[1887] = 60;
		items[1892] = 350;
		items[1893] = 22;
		items[1896] = 2501;
		items[1897] = 35;
		items[1899] = 40;
		items[1901] = 30;
		items[1905] = 80;
		items[1906] = 22;
		items[1909] = 2801;
		items[1910] = 8;
		items[1912] = 70;
		items[1914] = 60;
		items[1918] = 450;
		items[1919] = 22;
		items[1922] = 2701;
		items[1923] = 45;
		items[1924] = 60;
		items[1925] = 50;
		items[1926] = 30;
		items[1927] = 30;
		items[1931] = 200;
		items[1932] = 22;
		items[1935] = 3000;
		items[1936] = 20;
		items[1937] = 80;
		items[1938] = 70;
		items[1939] = 50;
		items[1940] = 50;
		items[1944] = 600;
		items[1945] = 22;
		items[1948] = 2900;
		items[1949] = 60;
		items[1950] = 300;
		items[1951] = 300;
		items[1952] = 70;
		items[1953] = 70;
		items[1957] = 950;
		items[1958] = 20;
		items[1961] = 2500;
		items[1962] = 95;
		items[1965] = 100;
		items[1966] = 100;
		items[1970] = 1500;
		items[1971] = 20;
		items[1974] = 2900;
		items[1975] = 150;
		items[1978] = 30;
		items[1979] = 30;
		items[1980] = 1;
		items[1983] = 600;
		items[1984] = 20;
		items[1987] = 2701;
		items[1988] = 60;
		items[1991] = 100;
		items[1992] = 100;
		items[1993] = 1;
		items[1996] = 1500;
		items[1997] = 20;
		items[2000] = 2901;
		items[2001] = 150;
		items[2006] = 2;
		items[2009] = 300;
		items[2010] = 20;
		items[2012] = 1;
		items[2013] = 3100;
		items[2014] = 30;
		items[2019] = 3;
		items[2022] = 100;
		items[2023] = 20;
		items[2025] = 1;
		items[2026] = 3001;
		items[2027] = 10;
		items[2032] = 3;
		items[2035] = 300;
		items[2036] = 20;
		items[2038] = 1;
		items[2039] = 2900;
		items[2040] = 30;
		items[2045] = 4;
		items[2048] = 500;
		items[2049] = 22;
		items[2051] = 2;
		items[2052] = 2901;
		items[2053] = 50;
		itemData = items;

		// Thirty ints filled sparsely; every index not set here stays 0.
		int[] weights = new int[30];
		weights[0] = 45;
		weights[1] = 10;
		weights[3] = 63;
		weights[4] = 8;
		weights[6] = 64;
		weights[7] = 8;
		weights[9] = 61;
		weights[10] = 6;
		weights[12] = 65;
		weights[13] = 6;
		weights[15] = 60;
		weights[16] = 5;
		weights[18] = 55;
		weights[19] = 4;
		weights[21] = 53;
		weights[22] = 3;
		weights[24] = 2;
		weights[25] = 2;
		weights[27] = 1;
		weights[28] = 1;
		encounterWeights = weights;

		// Fifteen ints, again filled sparsely with unset positions at 0.
		int[] drops = new int[15];
		drops[0] = 70;
		drops[1] = 16;
		drops[2] = 2;
		drops[3] = 69;
		drops[4] = 16;
		drops[6] = 74;
		drops[7] = 16;
		drops[8] = 1;
		drops[9] = 72;
		drops[10] = 15;
		drops[11] = 2;
		drops[12] = 66;
		drops[13] = 14;
		itemDropRates = drops;

		levelThresholds = new int[] { 6, 65, 20, 5, 13, 80, 95, 50, 19, 12 };

		// Thirty-six ints, with unset positions left at 0, stored in shopPrices.
		int[] prices = new int[36];
		prices[0] = 290;
		prices[1] = 1010;
		prices[3] = 134;
		prices[4] = 436;
		prices[6] = 134;
		prices[7] = 436;
		prices[8] = 1;
		prices[9] = 290;
		prices[10] = 1010;
		prices[11] = 1;
		prices[12] = 287;
		prices[13] = 749;
		prices[15] = 248;
		prices[16] = 100;
		prices[18] = 248;
		prices[19] = 100;
		prices[20] = 1;
		prices[21] = 287;
		prices[22] = 749;
		prices[23] = 1;
		prices[24] = 235;
		prices[25] = 124;
		prices[26] = 1;
		prices[27] = 238;
		prices[28] = 490;
		prices[29] = 1;
		prices[30] = 238;
		prices[31] = 490;
		prices[33] = 235;
		prices[34] = 124;
		shopPrices = prices;
	}
}
