/*
 * Part of the web service stand-in (see WebService): home, forum, works, collections, articles,
 * the studio and search, stored and listed from the data it keeps.
 */
package service;

import static service.WebService.db;
import static service.WebService.json;
import static service.WebService.need;
import static service.WebService.required;
import static service.WebService.route;
import static service.WebService.rows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import service.WebService.Fail;
import service.WebService.Part;

final class Content {
    static final int PAGE = 5;

    private Content() {}

    static String nickname(JSONObject row) { return Accounts.user(row.optLong("author")).optString("nickname"); }

    static JSONObject post(JSONObject post) { return json("id", post.optLong("id"), "title", post.optString("title"), "board", post.optString("board"), "nickname", nickname(post)); }

    static JSONObject work(JSONObject work) {
        return json("id", work.optLong("id"), "title", work.optString("title"), "category", work.optString("category"), "cover", work.optString("cover"), "nickname", nickname(work));
    }

    static JSONObject titled(JSONObject row) { return json("id", row.optLong("id"), "title", row.optString("title"), "nickname", nickname(row)); }

    /** Newest first, those that pass. */
    static List<JSONObject> select(String table, Predicate<JSONObject> test) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : rows(table)) if (test.test(row)) rows.add(0, row);
        return rows;
    }

    static JSONArray map(List<JSONObject> rows, java.util.function.Function<JSONObject, JSONObject> view) {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) out.put(view.apply(row));
        return out;
    }

    static boolean published(JSONObject work) { return "published".equals(work.optString("status")); }

    static JSONArray comments(String kind, long target) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : rows("comments")) if (c.optString("kind").equals(kind) && c.optLong("target") == target) rows.add(c);
        return map(rows, c -> json("id", c.optLong("id"), "title", c.optString("content"), "nickname", nickname(c)));
    }

    static JSONObject comment(WebService.Call call, String kind, long target) throws Exception {
        String content = required(call.text("content"), "评论内容不能为空");
        if (content.length() > 500) throw new Fail(400, "评论最多500字");
        return WebService.insert("comments", json("kind", kind, "target", target, "author", call.user.optLong("id"), "content", content));
    }

    static JSONObject article(long id, JSONObject user) {
        JSONObject article = need("articles", id, "文章不存在");
        if (!"published".equals(article.optString("status")) && article.optLong("author") != user.optLong("id")) throw new Fail(404, "文章不存在");
        return article;
    }

    static void register() {
        route("GET", "/", call -> json("heroImage", db.optString("heroImage"),
                "hotPosts", map(select("posts", p -> p.optBoolean("hot")), Content::post),
                "works", map(select("works", Content::published), Content::work)));
        route("GET", "/forum", call -> {
            String board = call.query("board");
            List<JSONObject> posts = select("posts", p -> board.isEmpty() || board.equals(p.optString("board")));
            int pages = Math.max(1, (posts.size() + PAGE - 1) / PAGE), page;
            try {
                page = Math.min(pages, Math.max(1, Integer.parseInt(call.query("page"))));
            } catch (NumberFormatException e) {
                page = 1;
            }
            return json("boards", db.getJSONArray("boards"), "totalPages", pages, "page", page,
                    "posts", map(posts.subList((page - 1) * PAGE, Math.min(posts.size(), page * PAGE)), Content::post));
        });
        route("GET", "/forum/post/([0-9]+)", call -> {
            JSONObject post = need("posts", call.id(1), "帖子不存在");
            return json("post", json("title", post.optString("title"), "nickname", nickname(post), "content_html", post.optString("content_html")),
                    "comments", comments("post", post.optLong("id")));
        });
        route("POST", "/forum/post/([0-9]+)/comment", call -> json("comment", comment(call, "post", need("posts", call.id(1), "帖子不存在").optLong("id"))));
        route("GET", "/forum/new", call -> json("boards", db.getJSONArray("boards")));
        route("POST", "/forum/new", call -> {
            String title = required(call.text("title"), "标题不能为空");
            required(call.text("content"), "内容不能为空");
            if (!WebService.strings(db.getJSONArray("boards")).contains(call.text("board"))) throw new Fail(400, "请选择分区");
            JSONObject post = WebService.insert("posts", json("title", title, "board", call.text("board"), "author", call.user.optLong("id"),
                    "content_html", android.text.TextUtils.htmlEncode(call.json().optString("content")).replace("\n", "<br>"), "hot", false));
            return json("id", post.optLong("id"));
        });
        route("GET", "/works", call -> {
            String category = call.query("category");
            return json("works", map(select("works", w -> published(w) && (category.isEmpty() || category.equals(w.optString("category")))), Content::work));
        });
        route("GET", "/works/item/([0-9]+)", call -> {
            JSONObject work = need("works", call.id(1), "作品不存在");
            if (!published(work) && work.optLong("author") != call.user.optLong("id")) throw new Fail(404, "作品不存在");
            return json("work", json("title", work.optString("title"), "nickname", nickname(work), "cover", work.optString("cover"),
                    "galleryImgs", work.getJSONArray("galleryImgs"), "description", work.optString("description"), "docFiles", work.getJSONArray("docFiles"),
                    "recommends", work.getJSONArray("recommends").length()), "comments", comments("work", work.optLong("id")));
        });
        route("POST", "/works/item/([0-9]+)/comment", call -> json("comment", comment(call, "work", need("works", call.id(1), "作品不存在").optLong("id"))));
        route("POST", "/works/api/work/react", call -> {
            JSONObject work = need("works", call.json().optLong("id"), "作品不存在");
            if (!"rec".equals(call.text("act"))) throw new Fail(400, "不支持的操作");
            JSONArray recommends = work.getJSONArray("recommends");
            if (WebService.strings(recommends).contains(call.user.optString("id"))) throw new Fail(400, "你已经推荐过这个作品");
            recommends.put(call.user.optLong("id"));
            return json("recommends", recommends.length());
        });
        route("GET", "/works/new", call -> json("categories", db.getJSONArray("categories"), "canDirect", Accounts.owner(call.user)));
        route("POST", "/works/new", call -> {
            if (!Accounts.owner(call.user)) throw new Fail(403, "当前账户不能直接发布，请投稿审核");
            return submit(call, "published");
        });
        route("POST", "/works/submit", call -> submit(call, "pending"));
        route("GET", "/collections", call -> json("pinned", map(select("collections", c -> c.optBoolean("pinned")), Content::titled),
                "latest", map(select("collections", c -> true), Content::titled)));
        route("GET", "/collection/([0-9]+)", call -> {
            JSONObject collection = need("collections", call.id(1), "专栏不存在");
            List<JSONObject> articles = select("articles", a -> a.optLong("collection") == collection.optLong("id") && "published".equals(a.optString("status")));
            return json("col", json("title", collection.optString("title"), "nickname", nickname(collection), "description", collection.optString("description")),
                    "articles", map(articles, Content::titled));
        });
        route("GET", "/article/([0-9]+)", call -> {
            JSONObject article = article(call.id(1), call.user);
            return json("article", json("title", article.optString("title"), "nickname", nickname(article), "content_md", article.optString("content_md")));
        });
        route("GET", "/studio", call -> {
            long me = call.user.optLong("id");
            return json("myCols", map(select("collections", c -> c.optLong("author") == me), Content::titled),
                    "myArts", map(select("articles", a -> a.optLong("author") == me), a -> json("id", a.optLong("id"), "title", a.optString("title"), "status", a.optString("status"))));
        });
        route("POST", "/article/save", call -> {
            JSONObject body = call.json();
            String status = body.optString("status");
            if (!status.equals("draft") && !status.equals("published")) throw new Fail(400, "不支持的状态");
            String title = required(body.optString("title"), "标题不能为空");
            long collection = body.optLong("collection_id");
            if (collection != 0 && need("collections", collection, "专栏不存在").optLong("author") != call.user.optLong("id")) throw new Fail(403, "只能发布到自己的专栏");
            JSONObject article;
            if (body.optString("id").isEmpty()) {
                article = WebService.insert("articles", json("author", call.user.optLong("id")));
            } else {
                article = need("articles", body.optLong("id"), "文章不存在");
                if (article.optLong("author") != call.user.optLong("id")) throw new Fail(403, "只能编辑自己的文章");
            }
            article.put("title", title).put("summary", body.optString("summary")).put("content_md", body.optString("content_md"))
                    .put("collection", collection).put("status", status);
            return json("id", article.optLong("id"), "status", status);
        });
        route("GET", "/search", call -> {
            String q = required(call.query("q"), "请输入搜索内容").toLowerCase(java.util.Locale.ROOT);
            Predicate<String> hit = text -> text.toLowerCase(java.util.Locale.ROOT).contains(q);
            JSONArray users = new JSONArray();
            for (JSONObject user : rows("users")) if (hit.test(user.optString("nickname")) || user.optString("publicUid").equals(q))
                users.put(json("public_uid", user.optString("publicUid"), "nickname", user.optString("nickname")));
            return json("posts", map(select("posts", p -> hit.test(p.optString("title")) || hit.test(p.optString("content_html"))), Content::post),
                    "works", map(select("works", w -> published(w) && (hit.test(w.optString("title")) || hit.test(w.optString("description")))), Content::work),
                    "articles", map(select("articles", a -> "published".equals(a.optString("status")) && (hit.test(a.optString("title")) || hit.test(a.optString("content_md")))), Content::titled),
                    "users", users);
        });
    }

    /** A work from the upload form: an image work shows its picture, a document work lists its file. */
    private static JSONObject submit(WebService.Call call, String status) throws Exception {
        Map<String, Part> parts = call.parts();
        String title = required(text(parts, "title"), "标题不能为空"), category = text(parts, "category");
        if (!WebService.strings(db.getJSONArray("categories")).contains(category)) throw new Fail(400, "请选择分类");
        boolean doc = "doc".equals(text(parts, "type"));
        Part file = parts.get(doc ? "doc_file" : "files");
        String path = WebService.store(file, !doc);
        JSONObject work = WebService.insert("works", json("title", title, "category", category, "author", call.user.optLong("id"), "status", status,
                "cover", doc ? "" : path, "description", android.text.TextUtils.htmlEncode(text(parts, "description")),
                "galleryImgs", doc ? new JSONArray() : new JSONArray().put(json("path", path, "name", file.filename)),
                "docFiles", doc ? new JSONArray().put(json("path", path, "name", file.filename)) : new JSONArray(), "recommends", new JSONArray()));
        return json("id", work.optLong("id"), "status", status);
    }

    private static String text(Map<String, Part> parts, String name) { return parts.containsKey(name) ? parts.get(name).text() : ""; }
}
