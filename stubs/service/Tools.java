/*
 * Part of the web service stand-in (see WebService): notifications, points and check-in, the
 * apps list and its order, the pomodoro log, the product docs and the owner's server status.
 */
package service;

import static service.WebService.db;
import static service.WebService.json;
import static service.WebService.route;
import static service.WebService.rows;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import service.WebService.Fail;

final class Tools {
    private static final long STARTED = System.currentTimeMillis();

    private Tools() {}

    static void register() {
        route("GET", "/notifications", call -> {
            JSONArray rows = new JSONArray();
            for (JSONObject n : Content.select("notifications", n -> n.optLong("user") == call.user.optLong("id")))
                rows.put(json("id", n.optLong("id"), "title", n.optString("title"), "content", n.optString("content"), "url", n.optString("url"), "read", n.optBoolean("read")));
            return json("rows", rows);
        });
        route("POST", "/notifications/read", call -> {
            int marked = 0;
            for (JSONObject n : rows("notifications")) if (n.optLong("user") == call.user.optLong("id") && !n.optBoolean("read")) { n.put("read", true); marked++; }
            return json("marked", marked);
        });
        route("GET", "/points", call -> {
            JSONArray logs = new JSONArray();
            for (JSONObject log : Content.select("pointLogs", l -> l.optLong("user") == call.user.optLong("id")))
                logs.put(json("delta", (log.optInt("delta") > 0 ? "+" : "") + log.optInt("delta"), "reason", log.optString("reason")));
            return json("me", json("points", call.user.optInt("points")), "todayCheckin", LocalDate.now().toString().equals(call.user.optString("checkinDay")), "logs", logs);
        });
        route("POST", "/checkin", call -> {
            String today = LocalDate.now().toString();
            if (today.equals(call.user.optString("checkinDay"))) throw new Fail(400, "今天已经签到过了");
            call.user.put("checkinDay", today).put("points", call.user.optInt("points") + 5);
            WebService.insert("pointLogs", json("user", call.user.optLong("id"), "delta", 5, "reason", "每日签到"));
            return json("points", call.user.optInt("points"));
        });
        route("GET", "/apps", call -> json("apps", db.getJSONArray("apps"), "canManageApps", Accounts.owner(call.user)));
        route("GET", "/apps/game/([a-z-]+)", call -> {
            for (JSONObject app : rows("apps")) if (app.optString("href").equals(call.path))
                return json("game", json("key", app.optString("key"), "runtimeUrl", "https://portal.example/games/" + app.optString("key") + "/?ticket=" + WebService.randomId(12)));
            throw new Fail(404, "游戏不存在");
        });
        route("GET", "/apps/order", call -> {
            if (!Accounts.owner(call.user)) throw new Fail(403, "当前账户暂未开通此功能。");
            JSONArray order = new JSONArray();
            for (JSONObject app : rows("apps")) order.put(json("key", app.optString("key"), "name", app.optString("name")));
            return json("order", order);
        });
        route("POST", "/apps/order", call -> {
            if (!Accounts.owner(call.user)) throw new Fail(403, "当前账户暂未开通此功能。");
            List<String> keys = WebService.strings(call.json().optJSONArray("order"));
            List<JSONObject> apps = rows("apps"), ordered = new ArrayList<>();
            for (String key : keys) for (JSONObject app : apps) if (app.optString("key").equals(key) && !ordered.contains(app)) ordered.add(app);
            if (ordered.size() != apps.size() || keys.size() != apps.size()) throw new Fail(400, "排序必须包含全部小程序");
            db.put("apps", new JSONArray(ordered));
            return json();
        });
        route("POST", "/api/pomodoro/done", call -> {
            call.user.put("pomodoros", call.user.optInt("pomodoros") + 1);
            return json("total", call.user.optInt("pomodoros"));
        });
        route("GET", "/docs/([a-z]+)", call -> {
            JSONObject doc = db.getJSONObject("docs").optJSONObject(call.group(1));
            if (doc == null) throw new Fail(404, "文档不存在");
            return doc;
        });
        route("GET", "/owner/server/api/status", call -> {
            if (!Accounts.owner(call.user)) throw new Fail(403, "当前账户暂未开通此功能。");
            Runtime runtime = Runtime.getRuntime();
            return json("运行时间", (System.currentTimeMillis() - STARTED) / 1000 + " 秒",
                    "内存", (runtime.totalMemory() - runtime.freeMemory()) / 1048576 + " / " + runtime.maxMemory() / 1048576 + " MB",
                    "处理器", runtime.availableProcessors() + " 核",
                    "系统负载", String.format(java.util.Locale.ROOT, "%.2f", java.lang.management.ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()),
                    "Java", System.getProperty("java.version"), "timestamp", System.currentTimeMillis());
        });
    }
}
