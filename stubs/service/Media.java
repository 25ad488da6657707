/*
 * Part of the web service stand-in (see WebService): the TS3 music bot's queue and player, and
 * private live rooms with their credentials, a WHEP endpoint that answers an SDP offer, comments,
 * the owner's studio and the list of who may watch. No media flows.
 */
package service;

import static service.WebService.json;
import static service.WebService.need;
import static service.WebService.open;
import static service.WebService.route;
import static service.WebService.rows;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import service.WebService.Fail;
import service.WebService.Raw;

final class Media {
    /** A short-lived credential for one room, variant and action (read or publish). */
    private record MediaToken(long room, String variant, String action, long expires) {}

    private record Session(long room, String token) {}

    private static final Map<String, MediaToken> MEDIA_TOKENS = new HashMap<>();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final List<JSONObject> QUEUE = new ArrayList<>();
    private static final Deque<JSONObject> PLAYED = new ArrayDeque<>();
    private static JSONObject current;
    private static String status;
    private static long queued;

    private Media() {}

    static void reset() {
        MEDIA_TOKENS.clear();
        SESSIONS.clear();
        QUEUE.clear();
        PLAYED.clear();
        current = null;
        status = "idle";
        queued = 0;
    }

    /** The media token that the player sends as its bearer. */
    static String bearer(WebService.Call call) { return call.header("Authorization").replaceFirst("^Bearer ", ""); }

    static JSONObject song(String songmid) {
        for (JSONObject song : rows("songs")) if (song.optString("songmid").equals(songmid)) return song;
        throw new Fail(404, "歌曲不存在");
    }

    /** Queues a catalogue song; the bot plays it at once when it is idle. */
    static void enqueue(JSONObject song) throws Exception {
        JSONObject item = json("id", ++queued, "songmid", song.optString("songmid"), "name", song.optString("name"),
                "singer", song.optString("singer"), "duration", song.optInt("interval"));
        if (current == null) {
            current = item;
            status = "playing";
        } else QUEUE.add(item);
    }

    static int readers(long room) {
        int count = 0;
        for (Session session : SESSIONS.values()) if (session.room == room) count++;
        return count;
    }

    static JSONObject owner(JSONObject room) {
        JSONObject user = Accounts.user(room.optLong("owner"));
        return json("name", user.optString("nickname"), "avatar", user.optString("avatar"));
    }

    static void mayWatch(JSONObject user, JSONObject room) {
        if (!user.optBoolean("liveAccess") && room.optLong("owner") != user.optLong("id")) throw new Fail(403, "当前账户暂未开通此功能。");
    }

    static JSONObject studio(JSONObject user) throws Exception {
        for (JSONObject room : rows("rooms")) if (room.optLong("owner") == user.optLong("id")) return room;
        return WebService.insert("rooms", json("owner", user.optLong("id"), "title", user.optString("nickname") + "的直播间", "description", "",
                "cover", "", "online", false, "variants", new JSONArray().put("source")));
    }

    /** The answer to a receive-only offer: each media section is sent back as send-only. */
    static String answer(String offer) {
        // Unlike a real WHEP server's answer, this one carries no a=fingerprint line and no ICE
        // candidates, which a WebRTC peer needs before DTLS and media can start.
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String ufrag = WebService.randomId(6).replaceAll("[^A-Za-z0-9]", "a"), pwd = WebService.randomId(18).replaceAll("[^A-Za-z0-9]", "a");
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=group:")) answer.append(line).append("\r\n");
            else if (line.startsWith("m=")) answer.append(line).append("\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                    .append("\r\na=setup:passive\r\na=sendonly\r\n");
            else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=rtcp-mux")) answer.append(line).append("\r\n");
        }
        if (!answer.toString().contains("m=")) throw new Fail(400, "offer has no media");
        return answer.toString();
    }

    static void register() {
        route("GET", "/ts3/api/state", call -> json("status", status, "current", current, "queued", QUEUE.size()));
        route("POST", "/ts3/api/player/(prev|pause|next|stop)", call -> {
            switch (call.group(1)) {
                case "prev" -> {
                    if (PLAYED.isEmpty()) throw new Fail(400, "没有上一首");
                    if (current != null) QUEUE.add(0, current);
                    current = PLAYED.pop();
                    status = "playing";
                }
                case "pause" -> {
                    if (current == null) throw new Fail(400, "当前没有播放");
                    status = "playing".equals(status) ? "paused" : "playing";
                }
                case "next" -> {
                    if (QUEUE.isEmpty()) throw new Fail(400, "队列中没有下一首");
                    if (current != null) PLAYED.push(current);
                    current = QUEUE.remove(0);
                    status = "playing";
                }
                default -> {
                    if (current != null) PLAYED.push(current);
                    current = null;
                    status = "idle";
                }
            }
            return json("status", status, "current", current);
        });
        route("GET", "/ts3/api/bot/search", call -> {
            String key = WebService.required(call.query("key"), "请输入歌曲名或歌手").toLowerCase(java.util.Locale.ROOT);
            JSONArray songs = new JSONArray();
            for (JSONObject song : rows("songs"))
                if ((song.optString("name") + " " + song.optString("singer")).toLowerCase(java.util.Locale.ROOT).contains(key)) songs.put(song);
            return json("songs", songs);
        });
        route("POST", "/ts3/api/playlist", call -> {
            enqueue(song(call.text("songmid")));
            return json("queued", QUEUE.size());
        });
        route("GET", "/ts3/api/bot/queue", call -> json("current", current, "queued", new JSONArray(QUEUE)));
        route("DELETE", "/ts3/api/playlist/([0-9]+)", call -> {
            if (!QUEUE.removeIf(item -> item.optLong("id") == call.id(1))) throw new Fail(404, "队列中没有这首歌");
            return json("queued", QUEUE.size());
        });
        route("POST", "/ts3/api/playlist/clear", call -> {
            QUEUE.clear();
            return json("queued", 0);
        });
        route("GET", "/ts3/api/bot/mylists", call -> {
            JSONArray lists = new JSONArray();
            for (JSONObject list : rows("songLists")) if (list.optLong("user") == call.user.optLong("id"))
                lists.put(json("id", list.optLong("id"), "name", list.optString("name"), "count", list.getJSONArray("songs").length()));
            return json("lists", lists);
        });
        route("POST", "/ts3/api/playlist/import", call -> {
            JSONObject list = need("songLists", call.json().optLong("id"), "歌单不存在");
            if (list.optLong("user") != call.user.optLong("id")) throw new Fail(404, "歌单不存在");
            for (String songmid : WebService.strings(list.getJSONArray("songs"))) enqueue(song(songmid));
            return json("queued", QUEUE.size());
        });

        route("GET", "/live/api/rooms", call -> {
            JSONArray rooms = new JSONArray();
            for (JSONObject room : rows("rooms"))
                rooms.put(json("id", room.optLong("id"), "title", room.optString("title"), "online", room.optBoolean("online"), "owner", owner(room),
                        "readers", readers(room.optLong("id")), "cover", room.optString("cover")));
            return json("rooms", rooms);
        });
        route("GET", "/live/api/rooms/([0-9]+)", call -> {
            JSONObject room = need("rooms", call.id(1), "直播间不存在");
            JSONArray variants = new JSONArray();
            for (String key : WebService.strings(room.getJSONArray("variants"))) variants.put(json("key", key, "online", room.optBoolean("online")));
            return json("room", json("id", room.optLong("id"), "title", room.optString("title"), "description", room.optString("description"),
                    "owner", owner(room), "readers", readers(room.optLong("id")), "online", room.optBoolean("online"), "variants", variants));
        });
        route("POST", "/live/api/rooms/([0-9]+)/credentials", call -> {
            JSONObject room = need("rooms", call.id(1), "直播间不存在");
            String action = call.text("action"), variant = call.text("variant").isEmpty() ? "source" : call.text("variant");
            if (!WebService.strings(room.getJSONArray("variants")).contains(variant)) throw new Fail(400, "该清晰度不可用");
            if ("publish".equals(action)) {
                if (room.optLong("owner") != call.user.optLong("id")) throw new Fail(403, "只能为自己的直播间推流");
            } else if ("read".equals(action)) {
                mayWatch(call.user, room);
                if (!room.optBoolean("online")) throw new Fail(400, "直播尚未开始");
            } else throw new Fail(400, "不支持的操作");
            String token = WebService.randomId(24);
            long expires = System.currentTimeMillis() + 10 * 60_000;
            MEDIA_TOKENS.put(token, new MediaToken(room.optLong("id"), variant, action, expires));
            return json("token", token, "expiresAt", Instant.ofEpochMilli(expires).toString(),
                    "url", "https://app.example/live/media/room-" + room.optLong("id") + "-" + variant + ("read".equals(action) ? "/whep" : "/whip"));
        });
        open("POST", "/live/media/room-([0-9]+)-([a-z0-9]+)/whep", call -> {
            String token = bearer(call);
            MediaToken credential = MEDIA_TOKENS.get(token);
            if (credential == null || credential.room != call.id(1) || !credential.variant.equals(call.group(2)) || !"read".equals(credential.action)
                    || credential.expires < System.currentTimeMillis()) throw new Fail(401, "直播凭证无效");
            String answer = answer(new String(call.body, StandardCharsets.UTF_8));
            String session = Long.toHexString(WebService.RANDOM.nextLong() & Long.MAX_VALUE);
            SESSIONS.put(session, new Session(credential.room, token));
            return new Raw(201, "application/sdp", answer.getBytes(StandardCharsets.UTF_8), call.path + "/" + session);
        });
        open("DELETE", "/live/media/room-([0-9]+)-([a-z0-9]+)/whep/([0-9a-f]+)", call -> {
            Session session = SESSIONS.get(call.group(3));
            if (session == null || !session.token.equals(bearer(call))) throw new Fail(404, "会话不存在");
            SESSIONS.remove(call.group(3));
            return new Raw(200, null, new byte[0], null);
        });
        route("GET", "/live/api/rooms/([0-9]+)/messages", call -> {
            long room = need("rooms", call.id(1), "直播间不存在").optLong("id");
            JSONArray messages = new JSONArray();
            for (JSONObject m : rows("liveMessages")) if (m.optLong("room") == room)
                messages.put(json("user", Social.person(Accounts.user(m.optLong("user"))), "text", m.optString("text")));
            return json("messages", messages);
        });
        route("POST", "/live/api/rooms/([0-9]+)/messages", call -> {
            JSONObject room = need("rooms", call.id(1), "直播间不存在");
            mayWatch(call.user, room);
            String text = WebService.required(call.text("text"), "弹幕不能为空");
            if (text.length() > 200) throw new Fail(400, "弹幕最多200字");
            WebService.insert("liveMessages", json("room", room.optLong("id"), "user", call.user.optLong("id"), "text", text));
            return json();
        });
        route("GET", "/live/api/studio", call -> {
            JSONObject room = studio(call.user);
            return json("room", json("id", room.optLong("id"), "title", room.optString("title"), "description", room.optString("description"),
                    "cover", room.optString("cover"), "online", room.optBoolean("online")));
        });
        route("PUT", "/live/api/studio", call -> {
            JSONObject room = studio(call.user);
            String title = WebService.required(call.text("title"), "直播标题不能为空"), cover = call.text("cover");
            if (!cover.isEmpty() && !cover.startsWith("https://") && !cover.startsWith("/uploads/")) throw new Fail(400, "封面需为 HTTPS 地址");
            room.put("title", title).put("description", call.text("description")).put("cover", cover);
            return json();
        });
        route("GET", "/live/api/access", call -> {
            JSONArray users = new JSONArray();
            for (JSONObject user : rows("users")) if (user.optBoolean("liveAccess")) users.put(json("name", user.optString("nickname"), "uid", user.optString("publicUid")));
            return json("users", users);
        });
    }
}
