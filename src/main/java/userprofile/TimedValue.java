package userprofile;

/**
 * The constructor takes type before custId, the reverse of field order.
 */
public class TimedValue {
	
	public long custId;
	public int type;

	public static final int LEVEL_1000 = 1000;
	public static final int LEVEL_2000 = 2000;
	public static final int LEVEL_3000 = 3000;
	public static final int LEVEL_4000 = 4000;

	public TimedValue(int type, long custId) {
		this.custId = custId;
		this.type = type;
	}
}
