/*
 * Part of the web service stand-in (see WebService): mobile sign-in with a mailed code and the
 * device key, sessions, web logins approved by QR code, the account's profile, password and web
 * devices.
 */
package service;

import static service.WebService.db;
import static service.WebService.json;
import static service.WebService.need;
import static service.WebService.open;
import static service.WebService.route;
import static service.WebService.rows;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import service.WebService.Device;
import service.WebService.Fail;

final class Accounts {
    /** A sign-in waiting for its mailed code. */
    private static final class Challenge {
        long user, created = System.currentTimeMillis();
        String code;
        PublicKey key;
        int attempts;
    }

    private static final Map<String, Challenge> CHALLENGES = new HashMap<>();

    private Accounts() {}

    static void reset() {
        CHALLENGES.clear();
    }

    /** A browser asks to log in: the service keeps the request (in webLogins, by id) and shows its approval link. */
    static String webLogin(String browserName) throws Exception {
        String id = WebService.randomId(24);
        db.getJSONObject("webLogins").put(id, json("browserName", browserName, "shortCode", String.format("%04d", WebService.RANDOM.nextInt(10000)), "status", "pending"));
        WebService.lastQrLink = "https://portal.example/login/qr/approve?id=" + id;
        System.out.println("[web service] a browser waits for approval: " + WebService.lastQrLink);
        return WebService.lastQrLink;
    }

    /** The account as the app keeps it. */
    static JSONObject me(JSONObject user) {
        return json("id", user.optLong("id"), "uid", user.optString("publicUid"), "publicUid", user.optString("publicUid"),
                "nickname", user.optString("nickname"), "avatar", user.optString("avatar"), "email", user.optString("email"));
    }

    static JSONObject user(long id) { return need("users", id, "用户不存在"); }

    /** The site's owner, who may publish works directly, order the apps and see the server. */
    static boolean owner(JSONObject user) { return "owner".equals(user.optString("role")); }

    static void endSessions(long user) {
        WebService.TOKENS.values().removeIf(device -> device.user() == user);
    }

    static void register() {
        open("POST", "/api/mobile/auth/start", call -> {
            JSONObject account = null;
            for (JSONObject user : rows("users")) if (user.optString("email").equalsIgnoreCase(call.text("email"))) account = user;
            if (account == null || !account.optString("password").equals(call.json().optString("password"))) throw new Fail(400, "AUTH_INVALID");
            Challenge challenge = new Challenge();
            challenge.user = account.optLong("id");
            challenge.key = WebService.publicKey(call.text("devicePublicKey"));
            challenge.code = String.format("%06d", WebService.RANDOM.nextInt(1_000_000));
            String id = WebService.randomId(18);
            CHALLENGES.put(id, challenge);
            WebService.lastCode = challenge.code;
            String email = account.optString("email");
            // The code is printed to standard output here instead of being mailed to the account's
            // address.
            System.out.println("[web service] mail to " + email + ": your code is " + challenge.code);
            return json("challengeId", id, "maskedEmail", email.charAt(0) + "***" + email.substring(email.indexOf('@')));
        });
        open("POST", "/api/mobile/auth/verify", call -> {
            String id = call.text("challengeId");
            Challenge challenge = CHALLENGES.get(id);
            if (challenge == null || System.currentTimeMillis() - challenge.created > 10 * 60_000) {
                CHALLENGES.remove(id);
                throw new Fail(400, "CHALLENGE_EXPIRED");
            }
            if (!challenge.code.equals(call.text("code"))) {
                if (++challenge.attempts >= 5) {
                    CHALLENGES.remove(id);
                    throw new Fail(400, "CODE_TOO_MANY_ATTEMPTS");
                }
                throw new Fail(400, "CODE_INVALID");
            }
            if (!WebService.verify(challenge.key, "login:" + id, call.text("signature"))) throw new Fail(400, "SIGNATURE_INVALID");
            CHALLENGES.remove(id);
            // One Android device per account: this login ends the older device's token.
            endSessions(challenge.user);
            String token = WebService.randomId(32);
            WebService.TOKENS.put(token, new Device(challenge.user, challenge.key));
            return json("token", token, "user", me(user(challenge.user)));
        });
        route("GET", "/api/mobile/auth/me", call -> json("user", me(call.user)));
        route("POST", "/api/mobile/auth/logout", call -> {
            WebService.TOKENS.remove(call.header("Authorization").substring(7));
            return json();
        });
        route("POST", "/login/qr/inspect", call -> {
            JSONObject login = db.getJSONObject("webLogins").optJSONObject(call.text("id"));
            if (login == null || !"pending".equals(login.optString("status"))) throw new Fail(400, "二维码已失效，请在网页刷新后重新扫描");
            return json("browserName", login.optString("browserName"), "shortCode", login.optString("shortCode"));
        });
        route("POST", "/login/qr/confirm", call -> {
            JSONObject login = db.getJSONObject("webLogins").optJSONObject(call.text("id"));
            if (login == null || !"pending".equals(login.optString("status"))) throw new Fail(400, "二维码已失效，请在网页刷新后重新扫描");
            boolean approve = call.json().optBoolean("approve");
            login.put("status", approve ? "approved" : "rejected");
            if (approve) {
                login.put("user", call.user.optLong("id"));
                WebService.insert("webSessions", json("user", call.user.optLong("id"), "name", login.optString("browserName")));
            }
            return json("status", login.optString("status"));
        });
        route("GET", "/profile", call -> json("me", json("nickname", call.user.optString("nickname"),
                "publicUid", call.user.optString("publicUid"), "avatar", call.user.optString("avatar"))));
        route("POST", "/profile/avatar", call -> {
            call.user.put("avatar", WebService.store(call.parts().get("avatar"), true));
            return json("avatar", call.user.optString("avatar"));
        });
        route("POST", "/api/social/profile/background", call -> {
            call.user.put("background", WebService.store(call.parts().get("background"), true));
            return json("background", call.user.optString("background"));
        });
        route("PUT", "/api/social/profile", call -> {
            String name = WebService.required(call.text("name"), "显示名称不能为空");
            if (name.length() > 20) throw new Fail(400, "显示名称最多20个字");
            if (call.text("bio").length() > 200) throw new Fail(400, "个人简介最多200个字");
            String background = call.text("background");
            if (!background.isEmpty() && !background.startsWith("/uploads/") && !background.startsWith("https://")) throw new Fail(400, "背景图片地址无效");
            call.user.put("nickname", name).put("bio", call.text("bio")).put("background", background);
            return json("person", Social.person(call.user));
        });
        route("POST", "/profile/password", call -> {
            JSONObject body = call.json();
            if (!call.user.optString("password").equals(body.optString("old_password"))) throw new Fail(400, "当前密码不正确");
            String password = body.optString("new_password");
            if (password.length() < 12) throw new Fail(400, "新密码至少12位");
            if (!password.equals(body.optString("new_password2"))) throw new Fail(400, "两次输入的新密码不一致");
            call.user.put("password", password);
            endSessions(call.user.optLong("id"));
            WebService.rows("webSessions").stream().filter(s -> s.optLong("user") == call.user.optLong("id")).forEach(s -> WebService.delete("webSessions", s));
            return json();
        });
        route("GET", "/api/mobile/account/web-devices", call -> {
            org.json.JSONArray devices = new org.json.JSONArray();
            for (JSONObject session : rows("webSessions")) if (session.optLong("user") == call.user.optLong("id")) devices.put(json("id", session.optLong("id"), "name", session.optString("name")));
            return json("devices", devices);
        });
        route("POST", "/api/mobile/account/web-devices/revoke", call -> {
            JSONObject session = WebService.find("webSessions", call.json().optLong("id"));
            if (session == null || session.optLong("user") != call.user.optLong("id")) throw new Fail(404, "设备不存在");
            WebService.delete("webSessions", session);
            return json();
        });
    }
}
