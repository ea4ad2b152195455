package xd;

/**
 * One target in the share sheet: type (3 WeChat, 9 contacts/SMS, 10 copy link), label and icon.
 */
public class ShareOption {
    public int type;
    public String name;
    public int iconResId;
}
