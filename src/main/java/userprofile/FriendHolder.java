/*
 * Wraps one FriendInfo in a public field that callers may reassign.
 */
package userprofile;

import com.zendatec.sweetalk.protocol.FriendInfo;

public class FriendHolder {
    public FriendInfo friend;

    public FriendHolder(FriendInfo friend) {
        this.friend = friend;
    }
}
