/*
 * Supplies random helpers built on one static java.util.Random, plus two independent call counters
 * that each turn true on every nth call. Every member is static, so all callers share the same
 * generator and the same two counters.
 */
package unnamed;

import java.util.Random;

/**
 * 随机数扩展工具
 */
public final class RandomUtil {
	private static Random random = new Random(); // 随机数（标准发生器）
	private static int countOne = 0;
	private static int countTwo = 0;
	private static final int[] expTable = { 64, 173, 472, 1285, 3494 };

	// 局部查找表，构造后未被使用
	static {
		short[] sineTable = new short[91];
		sineTable[1] = 1;
		sineTable[2] = 2;
		sineTable[3] = 3;
		sineTable[4] = 4;
		sineTable[5] = 5;
		sineTable[6] = 6;
		sineTable[7] = 7;
		sineTable[8] = 8;
		sineTable[9] = 10;
		sineTable[10] = 11;
		sineTable[11] = 12;
		sineTable[12] = 13;
		sineTable[13] = 14;
		sineTable[14] = 15;
		sineTable[15] = 16;
		sineTable[16] = 17;
		sineTable[17] = 18;
		sineTable[18] = 19;
		sineTable[19] = 20;
		sineTable[20] = 21;
		sineTable[21] = 22;
		sineTable[22] = 23;
		sineTable[23] = 25;
		sineTable[24] = 26;
		sineTable[25] = 27;
		sineTable[26] = 28;
		sineTable[27] = 29;
		sineTable[28] = 30;
		sineTable[29] = 31;
		sineTable[30] = 32;
		sineTable[31] = 32;
		sineTable[32] = 33;
		sineTable[33] = 34;
		sineTable[34] = 35;
		sineTable[35] = 36;
		sineTable[36] = 37;
		sineTable[37] = 38;
		sineTable[38] = 39;
		sineTable[39] = 40;
		sineTable[40] = 41;
		sineTable[41] = 41;
		sineTable[42] = 42;
		sineTable[43] = 43;
		sineTable[44] = 44;
		sineTable[45] = 45;
		sineTable[46] = 46;
		sineTable[47] = 46;
		sineTable[48] = 47;
		sineTable[49] = 48;
		sineTable[50] = 49;
		sineTable[51] = 49;
		sineTable[52] = 50;
		sineTable[53] = 51;
		sineTable[54] = 51;
		sineTable[55] = 52;
		sineTable[56] = 53;
		sineTable[57] = 53;
		sineTable[58] = 54;
		sineTable[59] = 54;
		sineTable[60] = 55;
		sineTable[61] = 55;
		sineTable[62] = 56;
		sineTable[63] = 57;
		sineTable[64] = 57;
		sineTable[65] = 58;
		sineTable[66] = 58;
		sineTable[67] = 58;
		sineTable[68] = 59;
		sineTable[69] = 59;
		sineTable[70] = 60;
		sineTable[71] = 60;
		sineTable[72] = 60;
		sineTable[73] = 61;
		sineTable[74] = 61;
		sineTable[75] = 61;
		sineTable[76] = 62;
		sineTable[77] = 62;
		sineTable[78] = 62;
		sineTable[79] = 62;
		sineTable[80] = 63;
		sineTable[81] = 63;
		sineTable[82] = 63;
		sineTable[83] = 63;
		sineTable[84] = 63;
		sineTable[85] = 63;
		sineTable[86] = 63;
		sineTable[87] = 63;
		sineTable[88] = 63;
		sineTable[89] = 63;
		sineTable[90] = 64;
		int[] tangentTable = new int[92];
		tangentTable[2] = 1;
		tangentTable[3] = 2;
		tangentTable[4] = 3;
		tangentTable[5] = 5;
		tangentTable[6] = 6;
		tangentTable[7] = 7;
		tangentTable[8] = 8;
		tangentTable[9] = 9;
		tangentTable[10] = 10;
		tangentTable[11] = 11;
		tangentTable[12] = 13;
		tangentTable[13] = 14;
		tangentTable[14] = 15;
		tangentTable[15] = 16;
		tangentTable[16] = 17;
		tangentTable[17] = 18;
		tangentTable[18] = 20;
		tangentTable[19] = 21;
		tangentTable[20] = 22;
		tangentTable[21] = 23;
		tangentTable[22] = 25;
		tangentTable[23] = 26;
		tangentTable[24] = 27;
		tangentTable[25] = 29;
		tangentTable[26] = 30;
		tangentTable[27] = 31;
		tangentTable[28] = 33;
		tangentTable[29] = 34;
		tangentTable[30] = 36;
		tangentTable[31] = 37;
		tangentTable[32] = 39;
		tangentTable[33] = 40;
		tangentTable[34] = 42;
		tangentTable[35] = 43;
		tangentTable[36] = 45;
		tangentTable[37] = 47;
		tangentTable[38] = 49;
		tangentTable[39] = 50;
		tangentTable[40] = 52;
		tangentTable[41] = 54;
		tangentTable[42] = 56;
		tangentTable[43] = 58;
		tangentTable[44] = 60;
		tangentTable[45] = 62;
		tangentTable[46] = 65;
		tangentTable[47] = 67;
		tangentTable[48] = 69;
		tangentTable[49] = 72;
		tangentTable[50] = 74;
		tangentTable[51] = 77;
		tangentTable[52] = 80;
		tangentTable[53] = 83;
		tangentTable[54] = 86;
		tangentTable[55] = 89;
		tangentTable[56] = 93;
		tangentTable[57] = 96;
		tangentTable[58] = 100;
		tangentTable[59] = 104;
		tangentTable[60] = 108;
		tangentTable[61] = 113;
		tangentTable[62] = 117;
		tangentTable[63] = 122;
		tangentTable[64] = 128;
		tangentTable[65] = 134;
		tangentTable[66] = 140;
		tangentTable[67] = 147;
		tangentTable[68] = 154;
		tangentTable[69] = 162;
		tangentTable[70] = 171;
		tangentTable[71] = 180;
		tangentTable[72] = 191;
		tangentTable[73] = 202;
		tangentTable[74] = 216;
		tangentTable[75] = 230;
		tangentTable[76] = 247;
		tangentTable[77] = 266;
		tangentTable[78] = 288;
		tangentTable[79] = 314;
		tangentTable[80] = 345;
		tangentTable[81] = 382;
		tangentTable[82] = 428;
		tangentTable[83] = 486;
		tangentTable[84] = 561;
		tangentTable[85] = 664;
		tangentTable[86] = 813;
		tangentTable[87] = 1046;
		tangentTable[88] = 1465;
		tangentTable[89] = 2444;
		tangentTable[90] = 7333;
		tangentTable[91] = 33554431;
	}

	/**
	 * 产生从0到小于num的随机整数值（均匀分布）
	 */
	public static int randomBelow(int num) {
		// nextInt() can be negative, and Java's % keeps the dividend's sign, so the remainder lies
		// in -(num-1)..num-1 and Math.abs folds it into 0..num-1. For example, nextInt() = -7 with
		// num = 5 gives -7 % 5 = -2, returned as 2. num == 0 throws ArithmeticException.
		return Math.abs(random.nextInt() % num);
	}

	public static int randomOneOrTwo(int num1, int num2) {
		// Returns 1 or 2: the remainder of 2 is -1, 0 or 1, its absolute value is 0 or 1, and one
		// is added.
		return (1 + Math.abs(random.nextInt() % 2));
	}

	public static int randomBit(int parameter) {
		// Without Math.abs the remainder keeps the sign of nextInt(), so this returns -1, 0 or 1.
		return random.nextInt() % 2;
	}

	/**
	 * 以某种概率选择是否执行某操作
	 */
	public static boolean chance(int probability) {
		// randomBelow(100) yields 0..99, so probability 30 is true for the 30 values 0..29. A
		// value of 0 or less never passes, and 100 or more always does.
		if ( randomBelow(100) < probability)
			return true;
		else
			return false;
	}

	/**
	 * 第一个计数器：此函数用来每执行第n次时才返回真
	 */
	public static boolean everyNth(int n) {
		// The counter is incremented before the test, so with n = 3 successive calls return false,
		// false, true, then start over. An n of 1 or less returns true on every call. The count is
		// shared by all callers, so a call with a different n changes when the next true comes:
		// after two calls with n = 3, a call with n = 2 already returns true.
		if (++countOne >= n) {
			countOne = 0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 第二个计数器：此函数用来每执行第n次时才返回真
	 */
	public static boolean everyNthAlt(int n) {
		// Same rule as everyNth, but with its own counter, so calls here never shift the cadence
		// of everyNth.
		if (++countTwo >= n) {
			countTwo = 0;
			return true;
		} else {
			return false;
		}
	}
}
