package t5;

/**
 * A change of the split earbuds that HeadsetStatusActivity shows: type 1 one earbud taken out
 * (position 1 left, 2 right), 2 both in the case again, 3 done (the screen closes).
 */
public class HeadsetEvent {
    public int type;
    public int position;

    public HeadsetEvent(int type, int position) {
        this.type = type;
        this.position = position;
    }
}
