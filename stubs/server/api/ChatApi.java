// Stand-in for the app's own servers (stubs/server): their chat-host methods — chat.getChatServer (the IM socket's
// address, the caller's 32-character IM auth and the server time) and chat.regDeviceNo (push device number).
package server.api;

import server.Account;
import server.ApiException;
import server.Call;
import server.Json;
import server.Registry;
import server.State;

public final class ChatApi {
    private ChatApi() {
    }

    public static void register(Registry r) {
        r.token("chat.getChatServer", ChatApi::getChatServer);
        r.token("chat.regDeviceNo", ChatApi::regDeviceNo);
    }

    /**
     * auth belongs to the caller's session (a new login makes a new one); the IM server checks it on LOGIN. time is when the
     * IM server took its address, so it changes only when the server moves (the app reconnects on a changed time).
     */
    static Object getChatServer(Call c) throws ApiException {
        if (c.server().imPort() <= 0) {
            throw new ApiException(State.CODE_REFUSED, "Chat server unavailable", "The chat service is not available, please try again later");
        }
        Account a = c.user();
        return Json.obj("ip", c.server().imHost(), "port", c.server().imPort(), "auth", a.imAuth, "time", c.server().imSince());
    }

    static Object regDeviceNo(Call c) throws ApiException {
        c.user().deviceNo = c.require("device_no");
        return Json.obj();
    }
}
