/*
 * Tracks progress for ten quests. entries holds the live state for each quest: 0 until unlocked, 1
 * when findEntryByKey can offer it, 2 while active, 3 when ready for findDoneEntry, and 4 after
 * handIn. Kind, key, hand-in NPC, rewards, links, required items and counter limits are instead
 * read from tables that are rebuilt on every call. init must run before any state access. Resource
 * or counter changes go through updateStates, which promotes active quests to 3, and handIn pays
 * rewards, unlocks linked quests and demotes quests whose items it spent.
 */
package main;

public final class MapObjects
{
	static int[] entries; // Each row: [state, kind, key, hand-in NPC, exp reward, gold reward]

	/**
	 * Per-quest copy of defaultCounters holding [characterIndex, remaining] pairs; only the
	 * remaining slots change, so limits always come from the fresh defaults.
	 */
	static int[][] counters; // 计数器

	static void init()
	{
		// Resets all quest progress; getState, setState and the scan loops throw
		// NullPointerException if they run before this.
		entries=defaultEntries();
		counters=defaultCounters();
	}

	private static int[] defaultEntries() {
		// Six ints per quest. Unset slots stay 0: quest 1 (offset 6) pays no gold, and quests 2
		// and 3 start in state 0 until defaultLinks unlocks them.
		int[] data = new int[60];

		data[0] = 1;
		data[1] = 1;
		data[2] = 78;
		data[3] = 78;
		data[4] = 300;
		data[5] = 100;

		data[6] = 1;
		data[7] = 2;
		data[8] = 79;
		data[9] = 80;
		data[10] = 500;

		data[13] = 2;
		data[14] = 80;
		data[15] = 79;
		data[16] = 800;
		data[17] = 200;

		data[19] = 1;
		data[20] = 79;
		data[21] = 79;
		data[22] = 1100;

		data[24] = 1;
		data[25] = 1;
		data[26] = 81;
		data[27] = 81;
		data[28] = 1600;
		data[29] = 500;

		data[30] = 1;
		data[31] = 1;
		data[32] = 82;
		data[33] = 82;
		data[34] = 2300;
		data[35] = 500;

		data[36] = 1;
		data[37] = 1;
		data[38] = 83;
		data[39] = 83;
		data[40] = 3100;

		data[42] = 1;
		data[43] = 1;
		data[44] = 84;
		data[45] = 84;
		data[46] = 5900;

		data[48] = 1;
		data[49] = 1;
		data[50] = 85;
		data[51] = 85;
		data[52] = 7700;
		data[53] = 700;

		data[54] = 1;
		data[55] = 1;
		data[56] = 86;
		data[57] = 86;
		data[58] = 21000;
		data[59] = 700;

		return data;
	}

	static int getState(int quest)
	{
		return entries[quest*6];
	}

	static void setState(int quest, int val)
	{
		// Only moves to 2 and 3 queue a message, and a kind-2 quest reaching 3 reuses the state-2
		// message; every value is stored whatever the case.
		switch (val) {
			case 2:
				GameScreen.itemScreen.showMessage(GameStrings.gameTerms[132]+getLabel(quest));
				break;

			case 3:
				if (getKind(quest) != 2) {
					GameScreen.itemScreen.showMessage(getLabel(quest)+GameStrings.gameTerms[133]);
				} else {
					GameScreen.itemScreen.showMessage(GameStrings.gameTerms[132]+getLabel(quest));
				}
				break;

			default:
				break;
		}

		entries[quest*6]=val;
	}

	static int getKind(int quest)
	{
		// Kind and the other fixed fields come from a freshly built defaultEntries array, so only
		// the state slot of entries is live.
		return defaultEntries()[quest*6+1];
	}

	private static int getHandInNpc(int quest)
	{
		return defaultEntries()[quest*6+3];
	}

	private static int[][] defaultLinks() {
		// Follow-up quests, -1 for none: handing in quest 1 sets quest 2 to state 1, and quest 2
		// then unlocks quest 3.
		return new int[][] {
		{-1},
		{2},
		{3},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1}
		};
	}

	private static int[][] defaultRewardItems() {
		// Rows are [id, amount] pairs; quest 0 pays 3 of item 157, 5 of 100 and 5 of 101, and
		// quest 3 pays one of 37.
		return new int[][] {
		{157, 		3, 		100, 		5, 		101, 		5},
		{2, 		1, 		100, 		5, 		101, 		5},
		{157, 		3, 		102, 		5, 		103, 		5},
		{37, 			1},
		{157, 		3, 		102, 		5, 		103, 		5},
		{157, 		3, 		144, 		3, 		146, 		3},
		{32, 		1, 		116, 		1},
		{45, 		1, 		116, 		1},
		{157, 		5, 		105, 		5},
		{157, 		7, 		116, 		1}
		};
	}

	private static int rewardItemCount(int quest)
	{
		// Row length halved gives the pair count; a one-element row such as {-1} gives 1/2 = 0.
		return defaultRewardItems()[quest].length/2;
	}

	private static void grantRewardItems(int quest)
	{
		int count=rewardItemCount(quest);
		for (int i=0; i<count; i++) {
			GameState.addResource(i>=rewardItemCount(quest)?-1:defaultRewardItems()[quest][i<<1], i>=rewardItemCount(quest)?-1:defaultRewardItems()[quest][(i<<1)+1]);
		}
	}

	private static int[][] defaultRequiredItems() {
		// One [id, amount] pair per kind-1 quest, e.g. quest 0 needs 10 of resource 124; {-1} for
		// quests 1 and 2 means none.
		return new int[][] {
		{124, 		10},
		{-1},
		{-1},
		{117, 		10},
		{118, 		10},
		{121, 		10},
		{122, 		10},
		{120, 		5},
		{123, 		5},
		{119, 		5}
		};
	}

	private static int requiredItemCount(int quest)
	{
		return defaultRequiredItems()[quest].length/2;
	}

	private static int getRequiredItemId(int quest, int index)
	{
		return index>=requiredItemCount(quest)?-1:defaultRequiredItems()[quest][index<<1];  // Required item format: [id, amount]
	}

	private static int getRequiredAmount(int quest, int index)
	{
		return index>=requiredItemCount(quest)?-1:defaultRequiredItems()[quest][(index<<1)+1];
	}

	private static int[][] defaultCounters() {
		// Each row is {-1}, so counterCount returns 0 for every quest and the counter loops
		// elsewhere run zero times with these tables.
		return new int[][] {
		{-1},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1},
		{-1}
		};
	}

	private static int counterCount(int quest)
	{
		return defaultCounters()[quest].length/2;
	}

	private static int getCounterId(int quest, int index)
	{
		return index>=counterCount(quest)?-1:defaultCounters()[quest][index<<1]; // Counter format: [characterIndex, threshold]
	}

	private static int getCounterLimit(int quest, int index)
	{
		return index>=counterCount(quest)?-1:defaultCounters()[quest][(index<<1)+1];
	}

	private static int getCounterValue(int quest, int index)
	{
		// Reads the live remaining count from counters, while getCounterLimit reads the starting
		// threshold from the defaults.
		return index>=counterCount(quest)?-1:counters[quest][(index<<1)+1];
	}

	static void decrementCounters(int targetIndex)
	{
		// Only active kind-2 quests react; each counter whose character index matches loses one,
		// clamped at 0, and updateStates runs after every decrement.
		for (int i=0; i<(entries.length/6); i++) {
			if ((getState(i) == 2) && (getKind(i) == 2)) {
				for (int c=0; c<counterCount(i); c++) {
					if (getCounterId(i, c) == targetIndex) {
						if ((counters[i][(c<<1)+1]-=1) < 0) {
							counters[i][(c<<1)+1]=0;
						}
						updateStates();
					}
				}
			}
		}
	}

	static void updateStates()
	{
		// Kind 1 reaches 3 once a required resource meets its amount (quest 0 when
		// getResource(124) >= 10); kind 3 once a remaining count is at most 0. Quests not at 2 are
		// skipped.
		for (int i=0; i<(entries.length/6); i++) {
			if (getState(i) == 2) {
				switch (getKind(i)) {
					case 1:
						for (int j=0; j<requiredItemCount(i); j++) {
							if (GameState.getResource(getRequiredItemId(i, j)) >= getRequiredAmount(i, j)) {
								setState(i, 3);
							}
						}
						break;

					case 3:
						for (int j=0; j<counterCount(i); j++) {
							if (getCounterValue(i, j) <= 0) {
								setState(i, 3);
							}
						}
						break;

					default:
						break;
				}
			}
		}
	}

	static int findEntryByKey(int key)
	{
		for (int i=0; i<(entries.length/6); i++) {
			// Key 79 belongs to quests 1 and 3, so the lower index wins while both are in state 1.
			if ((getState(i) == 1) && (key == defaultEntries()[(i*6)+2])) {
				return i;
			}
		}

		return -1;
	}

	static int findActiveEntry(int npcId)
	{
		for (int i=0; i<(entries.length/6); i++) {
			// NPC 79 is the hand-in NPC for quests 2 and 3, and the first active one is returned.
			if ((getState(i) == 2) && (npcId == getHandInNpc(i))) {
				return i;
			}
		}

		return -1;
	}

	static int findDoneEntry(int npcId)
	{
		for (int i=0; i<(entries.length/6); i++) {
			if ((getState(i) == 3) && (npcId == getHandInNpc(i))) {
				return i;
			}
		}

		return -1;
	}

	static String getLabel(int quest)
	{
		return GameStrings.questTexts[quest][0][0];
	}

	static void handIn(int quest)
	{
		// State 4 is stored before the recheck below, so this quest cannot be demoted by spending
		// its own items.
		setState(quest, 4);

		int[] links;
		if ((links=defaultLinks()[quest]).length > 0) {
			for (int link : links) {
				if (link >= 0) {
					setState(link, 1);
				}
			}
		}

		switch (getKind(quest)) {
			case 1:
				// Spends the items, then any other kind-1 quest at state 3 whose resources now
				// fall short drops back to 2, since quests can need the same item.
				for (int i=0; i<requiredItemCount(quest); i++) {
					GameState.removeResource(getRequiredItemId(quest, i), getRequiredAmount(quest, i), -1);
				}
				for (int i=0; i<(entries.length/6); i++) {
					if (getState(i) == 3) {
						switch (getKind(i)) {
							case 1:
								for (int j=0; j<requiredItemCount(i); j++) {
									if (GameState.getResource(getRequiredItemId(i, j)) < getRequiredAmount(i, j)) {
										setState(i, 2);
									}
								}
								break;

							default:
								break;
						}
					}
				}
				break;

			default:
				break;
		}

		// Grant and display gold reward if any
		int goldReward=0;
		// Slot 5 is gold; quest 0 pays 100.
		if ((goldReward=defaultEntries()[(quest*6)+5]) > 0) {
			GameState.addPoints(goldReward);
			GameScreen.itemScreen.showMessage(GameStrings.gameTerms[77]+goldReward+"\u91d1\u5e01");
		}

		// Grant and display experience rewards if any
		int xpReward=0;
		// Slot 4 is experience; each filled party slot among the first three gets the full amount,
		// e.g. 300 each for quest 0.
		if ((xpReward=defaultEntries()[(quest*6)+4]) > 0) {
			for (int i=0; i<3; i++) {
				if (GameState.party[i] >= 0) {
					GameScreen.itemScreen.showMessage(GameStrings.characterNames[i]+GameStrings.gameTerms[134]+xpReward+GameStrings.gameTerms[135]);
					GameState.addExp(i, xpReward);
				}
			}
		}

		grantRewardItems(quest);
	}

	static String describe(int quest)
	{
		// Kind 1 appends name:held/needed per requirement; kind 3 appends character:done/limit,
		// where done is limit minus remaining, so limit 5 with 2 remaining shows 3/5.
		String desc=GameStrings.questTexts[quest][2][0];
		switch (getKind(quest)) {
			case 1:
				int reqs=requiredItemCount(quest);
				for (int i=0; i<reqs; i++) {
					desc=desc+("\n")+(GameState.getResName(getRequiredItemId(quest,i)))+(":")+(GameState.getResource(getRequiredItemId(quest,i)))+("/")+(getRequiredAmount(quest,i));
				}
				break;

			case 3:
				int conds=counterCount(quest);
				for (int i=0; i<conds; i++) {
					desc=desc+("\n")+(GameStrings.characterNames[getCounterId(quest,i)])+(":")+((getCounterLimit(quest,i)-getCounterValue(quest,i)))+("/")+(getCounterLimit(quest,i));
				}
				break;

			default:
				break;
		}
		return desc;
	}

	/**
	 * Populates {@code cMIDlet.world.listIds} with indices of entries in state 2 or 3;
	 * leaves it unchanged when there are none.
	 */
	static void buildActiveIndex()
	{
		// Two passes: the count sizes the short array exactly, then the second pass fills it in
		// quest order.
		int activeCount=0;
		for (int i=0; i<(entries.length/6); i++) {
			if ((getState(i) == 2) || (getState(i) == 3)) {
				activeCount++;
			}
		}
		if (activeCount == 0) {
			return;
		}
		cMIDlet.world.listIds=new short[activeCount];
		int idx=0;
		for (int i=0; i<(entries.length/6); i++) {
			if ((getState(i) == 2) || (getState(i) == 3)) {
				cMIDlet.world.listIds[idx++]=(short)i;
			}
		}
	}
}
