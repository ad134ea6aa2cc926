/*
 * Runs a paid reward shop of ten items, indexed 0 to 9, whose prices, titles and detail texts
 * share that index. selectItem first reloads saved state, then either handles item 0 or 2 by
 * itself or marks the chosen item as pending and the shop as active. purchase is polled by its
 * caller and sends one payment request for the pending item. When payment succeeds it grants the
 * reward, and in every case it clears both flags. grantReward changes game state and then calls
 * saveState, which writes firstBuy and two GameState flags into one RMS record that loadState
 * reads back in the same order.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.PaymentService;

/**
 * 奖励商店
 */
public final class RewardShop {
	static boolean active; // 是否打开奖励商店
	/**
	 * Price per item. purchase sends this value multiplied by 10, so item 2 at 4 goes out as 40.
	 */
	private static int[] prices = { 2, 2, 4, 2, 2, 2, 2, 2, 2, 2 }; // 商品价格
	private static boolean pending; // 奖励触发标志

	/**
	 * Persisted by saveState as ten ints. purchase calls PaymentService.recordPurchase only for an
	 * item whose entry is -1.
	 */
	private static int[] firstBuy = { -1, -1, 1, -1, -1, 1, 1, 1, -1, 1 }; // 首次购买状态。-1-仍可购买。

	private static int selected = 0;

	private String[] titles = {
			"使用原地复活技能可原地复活所有主角。",
			"获得<金丹>50颗。金丹是提升修真等级的灵药。",
			"离奇曲折的故事剧情，多种花样的游戏玩法，神奇的武器锻造和强大的修仙系统，让你登峰造极。酣畅淋漓的战斗体系，充满探索和发掘的未知世界，让你激情无限。",
			"获得20000金币。",
			"获得合成装备材料<铜>、<锡>、<铁>、<银>、<金矿>和<天钻>各30个。",
			"获得<天殇套装>。天殇套装为公子曜专属极品装备。",
			"获得<魂殇套装>。魂殇套装为萧雪凝专属极品装备。",
			"获得<逝殇套装>。逝殇套装为楚天阔专属极品装备。",
			"使用秒杀技能可瞬间杀死所有敌人。",
			"获得<辟邪神兽>。辟邪神兽可飞越任何场景并避免遇敌。" };
	private String[] details = {
			"即可使用特殊技能。并赠送1000金币。",
			"即可获得特殊道具。并赠送1000金币。",
			"即可开启全部关卡。",
			"即可获得金币。",
			"即可获得特殊道具。并赠送1000金币",
			"即可获得特殊道具。并赠送1000金币。",
			"即可获得特殊道具。并赠送1000金币。",
			"即可获得特殊道具。并赠送1000金币。",
			"即可使用特殊技能。并赠送1000金币。",
			"即可获得特殊道具。并赠送1000金币。" };

	/**
	 * 商店消息循环任务
	 *
	 * @return 商店是否打开
	 */
	final boolean purchase() {
		if (active && pending) {
			String codeName;
			// Builds a two-digit item code from the 1-based index: selected 0 gives "01" and
			// selected 9 gives "10".
			if ((selected + 1) < 10)
				codeName = "0" + (selected + 1);
			else
				codeName = "" + (selected + 1);

			StringBuffer smsText = new StringBuffer();
			smsText.append(titles[selected]); // 描述
			smsText.append("只需支付信息费"); // 价格
			smsText.append(prices[selected]);
			smsText.append("元，");
			smsText.append(details[selected]); // 详细
			smsText.append("\n");

			// This result decides both the purchase record and the reward. A false result leaves
			// the game unchanged, but the shop is still closed below.
			boolean purchased = PaymentService.requestPayment(
					cMIDlet.instance, cMIDlet.canvas,
					smsText.toString(), "105", "15",
					codeName, "01", prices[selected] * 10);

			boolean uuu = false;
			if (firstBuy[selected] == -1)
				uuu = true;

			if (purchased && uuu)
				PaymentService.recordPurchase(codeName, 0);

			if (purchased)
				grantReward();

			// Clearing both flags makes this and later calls return false, so the caller leaves
			// the shop after a single payment attempt, whether it succeeded or not.
			active = false;
			pending = false;
		}
		return active;
	}

	/**
	 * 打开注册网站
	 */
	public static void openWebsite() {
		try {
			((MIDlet) cMIDlet.instance).platformRequest("http://g.uc.cn");
		} catch (Exception e) {
		}
	}

	/**
	 * 发送奖励
	 */
	private static void grantReward() {
		// Each case changes resources, points, the battle scene or a GameState flag. Cases 4 to 7
		// loop over consecutive resource ids; for example, case 4 adds 30 to each of ids 100
		// through 105, six ids in all.
		switch (selected) {
		case 0: // 原地复活技能
			BattleScene.restoreParty(); // 复活全队
			GameState.addPoints(1000);
			break;
		case 1: // 获得金丹50颗
			GameState.addResource(157, 50);
			GameState.addPoints(1000);
			break;
		case 2: // 开启全部关卡
			// selectItem returns early for item 2 once this flag is true, and saveState persists
			// it.
			GameState.paused = true;
			break;
		case 3: // 获得20000金币
			GameState.addPoints(20000);
			break;
		case 4: // 获得合成装备材料各30个
			for (int i = 100; i <= 105; i++)
				GameState.addResource(i, 30); // 铜、锡、铁、银、金矿、天钻
			GameState.addPoints(1000);
			break;
		case 5: // 获得天殇套装。
			for (int i = 65; i <= 69; i++)
				GameState.addResource(i, 1);
			GameState.addPoints(1000);
			break;
		case 6: // 获得魂殇套装。
			for (int i = 80; i <= 84; i++)
				GameState.addResource(i, 1);
			GameState.addPoints(1000);
			break;
		case 7: // 获得逝殇套装。
			for (int i = 95; i <= 99; i++)
				GameState.addResource(i, 1);
			GameState.addPoints(1000);
			break;
		case 8: // 使用秒杀技能
			GameScreen.battleScene.showIntro();
			GameState.addPoints(1000);
			break;
		case 9: // 获得辟邪神兽
			GameState.inBattle = true;
			GameState.addPoints(1000);
			break;
		}
		saveState();
	}

	public static void saveState() {
		byte[] b = null;
		try {
			// Record layout is ten ints from firstBuy (40 bytes) followed by two booleans (1 byte
			// each), 42 bytes in total. loadState must read the fields in this same order.
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ms);

			for (int i = 0; i < firstBuy.length; i++) {
				d.writeInt(firstBuy[i]);
			}
			d.writeBoolean(GameState.paused);
			d.writeBoolean(GameState.inBattle);

			b = ms.toByteArray();
			ms.close();
			d.close();
		} catch (Exception err) {
		}

		// If serialising failed, b is still null, so b.length throws inside this try and nothing
		// is written. A single record is kept: record id 1 is overwritten when any record exists,
		// and otherwise the first record is added.
		try {
			RecordStore store = RecordStore.openRecordStore(
					"FreewapFFXXZ_UC", true);
			if (store.getNumRecords() > 0)
				store.setRecord(1, b, 0, b.length);
			else
				store.addRecord(b, 0, b.length);

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 从RMS里读取奖励商店状态
	 */
	static void loadState() {
		try {
			RecordStore store = RecordStore.openRecordStore(
					"FreewapFFXXZ_UC", true);
			// An empty store leaves firstBuy and both GameState flags at their current values.
			if (store.getNumRecords() > 0) {
				byte[] gameReward = store.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						gameReward);
				DataInputStream dataStream = new DataInputStream(
						byteStream);

				for (int i = 0; i < firstBuy.length; i++) {
					firstBuy[i] = dataStream.readInt();
				}
				GameState.paused = dataStream.readBoolean();
				GameState.inBattle = dataStream.readBoolean();

				byteStream.close();
				dataStream.close();
			}
			store.closeRecordStore();
		} catch (Exception err) {
			System.out.println(err.toString());
		}
	}

	/**
	 * 从RMS里读取奖励商店状态，并选择商品
	 */
	public static void selectItem(int selected_) {
		loadState();
		// Item 2 is not offered again once GameState.paused is true. Item 0 while the flag is
		// false only restores the party and shows a message, with no payment request.
		if (GameState.paused && (selected_ == 2))
			return;
		if ((!GameState.paused) && (selected_ == 0)) {
			BattleScene.restoreParty();
			GameScreen.itemScreen.showMessage("加油！战胜是属于你的！");
			return;
		}

		selected = selected_;
		pending = true; // 启动奖励任务
		active = true; // 打开商店
	}
}
