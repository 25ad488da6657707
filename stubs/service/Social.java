/*
 * Part of the web service stand-in (see WebService): public profiles, friend requests, friends
 * and text chat between friends.
 */
package service;

import static service.WebService.json;
import static service.WebService.route;
import static service.WebService.rows;
import static service.WebService.userByUid;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import service.WebService.Fail;

final class Social {
    static final int MAX_FRIENDS = 10;

    private Social() {}

    static JSONObject person(JSONObject user) {
        return json("uid", user.optString("publicUid"), "name", user.optString("nickname"), "avatar", user.optString("avatar"),
                "bio", user.optString("bio"), "background", user.optString("background"));
    }

    static JSONObject friendship(long a, long b) {
        for (JSONObject f : rows("friends")) if (f.optLong("a") == a && f.optLong("b") == b || f.optLong("a") == b && f.optLong("b") == a) return f;
        return null;
    }

    static List<Long> friends(long user) {
        List<Long> ids = new ArrayList<>();
        for (JSONObject f : rows("friends")) {
            if (f.optLong("a") == user) ids.add(f.optLong("b"));
            else if (f.optLong("b") == user) ids.add(f.optLong("a"));
        }
        return ids;
    }

    /** The peer of a chat, who must be a friend. */
    static JSONObject friend(WebService.Call call) {
        JSONObject peer = userByUid(call.group(1));
        if (friendship(call.user.optLong("id"), peer.optLong("id")) == null) throw new Fail(403, "仅限好友之间聊天");
        return peer;
    }

    /** A friend request sent to the signed-in user. */
    static JSONObject request(WebService.Call call) {
        JSONObject request = WebService.find("requests", call.id(1));
        if (request == null || request.optLong("to") != call.user.optLong("id")) throw new Fail(404, "好友申请不存在");
        return request;
    }

    static void register() {
        route("GET", "/api/social/users/([0-9]+)", call -> {
            JSONObject user = userByUid(call.group(1));
            long me = call.user.optLong("id"), id = user.optLong("id");
            return json("person", person(user), "isSelf", me == id, "isFriend", friendship(me, id) != null);
        });
        route("POST", "/api/social/requests", call -> {
            long me = call.user.optLong("id");
            if (call.text("uid").isEmpty()) throw new Fail(400, "请输入对方 UID");
            JSONObject user = userByUid(call.text("uid"));
            long to = user.optLong("id");
            if (to == me) throw new Fail(400, "不能添加自己为好友");
            if (friendship(me, to) != null) throw new Fail(400, "你们已经是好友");
            for (JSONObject r : rows("requests")) if (r.optLong("from") == me && r.optLong("to") == to) throw new Fail(400, "已发送过好友申请，请等待对方处理");
            if (friends(me).size() >= MAX_FRIENDS) throw new Fail(400, "好友数量已达上限");
            return json("request", WebService.insert("requests", json("from", me, "to", to)).optLong("id"));
        });
        route("GET", "/api/social/friends", call -> {
            long me = call.user.optLong("id");
            JSONArray friends = new JSONArray(), requests = new JSONArray();
            for (long id : friends(me)) friends.put(person(Accounts.user(id)));
            for (JSONObject r : rows("requests")) if (r.optLong("to") == me) requests.put(json("id", r.optLong("id"), "from", person(Accounts.user(r.optLong("from")))));
            return json("friends", friends, "requests", requests);
        });
        route("POST", "/api/social/requests/([0-9]+)/accept", call -> {
            JSONObject request = request(call);
            if (friends(call.user.optLong("id")).size() >= MAX_FRIENDS || friends(request.optLong("from")).size() >= MAX_FRIENDS) throw new Fail(400, "好友数量已达上限");
            if (friendship(request.optLong("from"), request.optLong("to")) == null)
                WebService.insert("friends", json("a", request.optLong("from"), "b", request.optLong("to")));
            WebService.delete("requests", request);
            return json();
        });
        route("POST", "/api/social/requests/([0-9]+)/reject", call -> {
            WebService.delete("requests", request(call));
            return json();
        });
        route("DELETE", "/api/social/friends/([0-9]+)", call -> {
            WebService.delete("friends", friendship(call.user.optLong("id"), friend(call).optLong("id")));
            return json();
        });
        route("GET", "/api/social/chats/([0-9]+)/messages", call -> {
            long me = call.user.optLong("id"), peer = friend(call).optLong("id");
            int limit = Math.max(1, Math.min(100, Integer.parseInt(call.query.getOrDefault("limit", "50"))));
            long before = Long.parseLong(call.query.getOrDefault("before", "0"));
            List<JSONObject> chat = new ArrayList<>();
            for (JSONObject m : rows("messages"))
                if ((m.optLong("from") == me && m.optLong("to") == peer || m.optLong("from") == peer && m.optLong("to") == me) && (before <= 0 || m.optLong("id") < before)) chat.add(m);
            JSONArray messages = new JSONArray();
            for (JSONObject m : chat.subList(Math.max(0, chat.size() - limit), chat.size()))
                messages.put(json("id", m.optLong("id"), "senderUid", Accounts.user(m.optLong("from")).optString("publicUid"), "text", m.optString("text"),
                        "createdAt", m.optLong("createdAt"), "read", m.optBoolean("read")));
            return json("messages", messages);
        });
        route("POST", "/api/social/chats/([0-9]+)/messages", call -> {
            JSONObject peer = friend(call);
            String text = WebService.required(call.text("text"), "消息不能为空");
            if (text.length() > 500) throw new Fail(400, "消息最多500字");
            JSONObject message = WebService.insert("messages", json("from", call.user.optLong("id"), "to", peer.optLong("id"), "text", text,
                    "createdAt", System.currentTimeMillis(), "read", false));
            return json("id", message.optLong("id"));
        });
        route("POST", "/api/social/chats/([0-9]+)/read", call -> {
            long me = call.user.optLong("id"), peer = friend(call).optLong("id"), upTo = call.json().optLong("messageId");
            for (JSONObject m : rows("messages")) if (m.optLong("from") == peer && m.optLong("to") == me && m.optLong("id") <= upTo) m.put("read", true);
            return json();
        });
    }
}
