/*
 * Holds a minor and a major int, along with many int constants. Every constant is named after its
 * own value, so its name gives no other meaning. Nothing in this class links the constants to
 * either field or checks a value against them. The constructor takes minor before major.
 */
package userprofile;

public class PacketType {
	/**
	 * Each name repeats its number, so changing a value without renaming it would make the name
	 * misleading.
	 */
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_9 = 9;
	public static final int TYPE_10 = 10;
	public static final int TYPE_12 = 12;
	public static final int TYPE_14 = 14;
	public static final int TYPE_15 = 15;
	public static final int TYPE_16 = 16;
	public static final int TYPE_21 = 21;
	public static final int TYPE_23 = 23;
	public static final int TYPE_29 = 29;
	public static final int TYPE_36 = 36;
	public static final int TYPE_44 = 44;
	public static final int TYPE_45 = 45;
	public static final int TYPE_46 = 46;
	public static final int TYPE_55 = 55;
	public static final int TYPE_59 = 59;
	
	public static final int TYPE_143 = 143;
	public static final int TYPE_144 = 144;
	public static final int TYPE_145 = 145;
	
	public static final int TYPE_153 = 153;
	public static final int TYPE_154 = 154;
	public static final int TYPE_155 = 155;
	public static final int TYPE_156 = 156;
	public static final int TYPE_158 = 158;
	public static final int TYPE_167 = 167;
	public static final int TYPE_172 = 172;
	public static final int TYPE_182 = 182;
	public static final int TYPE_184 = 184;
	public static final int TYPE_185 = 185;
	public static final int TYPE_187 = 187;
	public static final int TYPE_188 = 188;
	public static final int TYPE_194 = 194;
	public static final int TYPE_195 = 195;
	public static final int TYPE_198 = 198;
	public static final int TYPE_199 = 199;
	public static final int TYPE_200 = 200;
	public static final int TYPE_201 = 201;
	public static final int TYPE_202 = 202;
	public static final int TYPE_205 = 205;
	public static final int TYPE_210 = 210;
	public static final int TYPE_211 = 211;
	public static final int TYPE_214 = 214;
	public static final int TYPE_217 = 217;
	public static final int TYPE_219 = 219;
	public static final int TYPE_220 = 220;
	public static final int TYPE_221 = 221;
	public static final int TYPE_223 = 223;
	public static final int TYPE_233 = 233;
	public static final int TYPE_234 = 234;
	
	public static final int TYPE_235 = 235;
	
	public int minor;
	public int major;

	/**
	 * The parameter order is minor then major, while the fields are assigned major first; the
	 * order of assignment has no effect.
	 */
	public PacketType(int minor, int major) {
		this.major = major;
		this.minor = minor;
	}
}
