/*
 * Builds the app's native content screens (home, forum, posts, works, collections, articles, the
 * writing editor and search) into a container supplied by NativeHost. show maps a screen key to a
 * builder. Most builders start a fresh layout with root, request JSON through host.call and fill
 * the layout in the callback. Responses are unwrapped by data and arr, checked by ok, and lists
 * are drawn by forEach, whose cards navigate with host.go and the item id. HTML bodies, image
 * paths and attachment links pass through sanitizeHtml, safeAsset and normalizeUrl, so link
 * clicks, downloads and image loads get only https or site-relative targets.
 */
package xyz.peltera.app;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native screens for the forum, works, collections, articles and search. */
public final class ContentScreens {
    /**
     * ARGB colours with full alpha: INK for headings and body text, MUTED for secondary text,
     * ACCENT for section titles and links, BG for the screen background.
     */
    private static final int INK = 0xff192d29;
    private static final int MUTED = 0xff63746c;
    private static final int ACCENT = 0xff246b58;
    private static final int BG = 0xfff7faf7;

    /**
     * The private constructor keeps the class a holder of static methods only.
     */
    private ContentScreens() {}

    /**
     * Returns true when this class owns the screen key and false otherwise, so the caller can
     * route the key elsewhere. The meaning of arg depends on the screen: an id for detail screens,
     * "page|board" for forum, a category for works, a query for search, and an article id or empty
     * for editor.
     */
    public static boolean show(NativeHost host, String screen, String arg) {
        if ("home".equals(screen)) { home(host); return true; }
        if ("forum".equals(screen)) { forum(host, arg); return true; }
        if ("post".equals(screen)) { post(host, arg); return true; }
        if ("newPost".equals(screen)) { newPost(host); return true; }
        if ("works".equals(screen)) { works(host, arg); return true; }
        if ("work".equals(screen)) { work(host, arg); return true; }
        if ("newWork".equals(screen)) { newWork(host, ""); return true; }
        if ("collections".equals(screen)) { collections(host); return true; }
        if ("collection".equals(screen)) { collection(host, arg); return true; }
        if ("studio".equals(screen)) { studio(host); return true; }
        if ("article".equals(screen)) { article(host, arg); return true; }
        if ("editor".equals(screen)) { editor(host, arg); return true; }
        if ("search".equals(screen)) { search(host, arg); return true; }
        return false;
    }

    /**
     * Keeps only ASCII letters, digits, underscore and hyphen, so the value can be spliced into
     * request paths. Null becomes empty. For example "12/../x" becomes "12x".
     */
    private static String id(String raw) { return raw == null ? "" : raw.replaceAll("[^0-9A-Za-z_-]", ""); }

    // ---- layout helpers ----
    private static LinearLayout root(NativeHost host, String title, String screen) {
        // Every screen builder calls this first and adds its views to the container returned here.
        // Padding is 18dp at the sides, 12dp at the top and 36dp at the bottom.
        LinearLayout r = host.begin(title, screen);
        r.setOrientation(LinearLayout.VERTICAL);
        int p = NativeDesign.dp(r.getContext(), 18);
        r.setPadding(p, NativeDesign.dp(r.getContext(), 12), p, NativeDesign.dp(r.getContext(), 36));
        r.setBackgroundColor(BG);
        return r;
    }

    private static TextView addText(LinearLayout root, String value, float size, int color) {
        // A null value is shown as empty text. The view is returned so callers can restyle it or
        // remove it later, as the loading placeholders are.
        TextView t = NativeDesign.text(root.getContext(), value == null ? "" : value, size, false);
        t.setTextColor(color);
        root.addView(t);
        return t;
    }

    private static void head(LinearLayout root, String value) {
        // The page heading is 27sp in the bundled bold font, with 16dp of space above and 10dp
        // below.
        TextView t = addText(root, value, 27, INK);
        t.setTypeface(Typeface.create(root.getResources().getFont(R.font.sanjijinsongcu), Typeface.BOLD));
        t.setPadding(0, NativeDesign.dp(root.getContext(), 16), 0, NativeDesign.dp(root.getContext(), 10));
    }

    private static Button addButton(LinearLayout root, String label, View.OnClickListener listener) {
        // The button is created with a no-op action, and then the given listener is attached with
        // setOnClickListener.
        Button b = NativeDesign.button(root.getContext(), label, () -> {}, false);
        b.setOnClickListener(listener);
        NativeDesign.margin(b, root.getContext(), 6, 6);
        root.addView(b);
        return b;
    }

    private static Button compactBtn(LinearLayout root, String label, View.OnClickListener listener) {
        Button b = NativeDesign.button(root.getContext(), label, () -> {}, false);
        b.setOnClickListener(listener);
        // Wraps to its content width at a fixed height of 44dp, with an 8dp right margin, so
        // several of these buttons sit side by side in a horizontal cardRow.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, NativeDesign.dp(root.getContext(), 44));
        lp.setMargins(0, NativeDesign.dp(root.getContext(), 4), NativeDesign.dp(root.getContext(), 8),
                NativeDesign.dp(root.getContext(), 4));
        b.setLayoutParams(lp);
        root.addView(b);
        return b;
    }

    private static LinearLayout card(LinearLayout root) {
        // Adds a card with 7dp margins and returns it for the caller to fill.
        LinearLayout c = NativeDesign.card(root.getContext());
        NativeDesign.margin(c, root.getContext(), 7, 7);
        root.addView(c);
        return c;
    }

    private static LinearLayout cardRow(LinearLayout root) {
        // A horizontal, vertically centred card used for button rows such as the forum actions,
        // board filters and pagination.
        LinearLayout c = card(root);
        c.setOrientation(LinearLayout.HORIZONTAL);
        c.setGravity(Gravity.CENTER_VERTICAL);
        return c;
    }

    private static void error(NativeHost host, JSONObject response) {
        // A null response, or one without an "ok" field, counts as success and shows nothing. Only
        // ok=false shows the server's "error" text, or a default message.
        if (response == null || response.optBoolean("ok", true)) return;
        host.message(response.optString("error", "请求未完成，请稍后重试"));
    }

    private static JSONObject data(JSONObject response) {
        // Unwraps a {"data": {...}} envelope. When there is no nested data object, the response
        // itself is the payload. A null response gives null.
        JSONObject d = response == null ? null : response.optJSONObject("data");
        return d == null ? response : d;
    }

    private static JSONArray arr(JSONObject response, String... names) {
        JSONObject data = data(response);
        // Returns the first array found under the given names. Both {"data":{"posts":[..]}} and
        // {"posts":[..]} yield the posts array for arr(o, "posts").
        for (String n : names) { JSONArray a = data == null ? null : data.optJSONArray(n); if (a != null) return a; }
        // Falls back to a new empty array, so callers can call length() without a null check.
        return new JSONArray();
    }

    // ---- screens ----
    private static void home(NativeHost host) {
        LinearLayout r = root(host, "首页", "home");
        head(r, "示例社区");
        addText(r, "精选内容", 17, MUTED);
        // The placeholder is removed only after a successful response. When ok fails, it stays on
        // screen alongside the error message.
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        host.call("GET", "/", new JSONObject(), o -> {
            // ok treats null as success. A null response therefore goes on, data(null) returns
            // null, and the empty message below is shown.
            if (!ok(host, o)) return;
            r.removeView(loading);
            JSONObject d = data(o);
            if (d == null) { empty(r, "暂时没有可展示内容"); return; }
            String hero = d.optString("heroImage", "");
            // The hero card has no padding, so the image fills it. image adds nothing when the
            // path is neither site-relative nor https, which leaves an empty card.
            if (!hero.isEmpty()) { LinearLayout c = card(r); c.setPadding(0,0,0,0); image(host, c, hero, "首页精选"); }
            section(r, "热门讨论");
            JSONArray posts = d.optJSONArray("hotPosts");
            if (posts == null || posts.length() == 0) empty(r, "暂时没有热门讨论"); else forEach(host, r, posts, "post");
            section(r, "精选作品");
            JSONArray works = d.optJSONArray("works");
            if (works == null || works.length() == 0) empty(r, "暂时没有精选作品"); else forEach(host, r, works, "work");
        });
    }

    private static void forum(NativeHost host, String arg) {
        LinearLayout r = root(host, "论坛", "forum");
        head(r, "论坛"); LinearLayout actions = cardRow(r); compactBtn(actions, "发新帖", v -> host.go("newPost", ""));
        compactBtn(actions, "作品集", v -> host.go("works", "")); compactBtn(actions, "专栏", v -> host.go("collections", "")); compactBtn(actions, "搜索", v -> host.go("search", ""));
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        // arg has the form "page|board". The split limit of 2 keeps a board name that contains '|'
        // whole. For example "3|art" gives page 3 and board "art", and "" gives page 1 with no
        // board.
        String[] parts = (arg == null ? "" : arg).split("\\|", 2);
        int page = parsePage(parts.length > 0 ? parts[0] : "");
        String board = parts.length > 1 ? parts[1] : "";
        // The board is URL-encoded and the board parameter is left out entirely when the board is
        // empty.
        host.call("GET", "/forum?page=" + page + (board.isEmpty() ? "" : "&board=" + Uri.encode(board)), new JSONObject(), o -> {
            if (!ok(host, o)) return; r.removeView(loading);
            JSONObject d = data(o);
            JSONArray boards = d == null ? null : d.optJSONArray("boards");
            if (boards != null && boards.length() > 0) {
                section(r, "分区" + (board.isEmpty() ? "" : " · " + board));
                LinearLayout row = cardRow(r);
                for (int i = 0; i < boards.length(); i++) {
                    String item = boards.optString(i);
                    // Each board button reopens the forum at page 1 filtered to that board. item
                    // is a fresh variable in each iteration, so every lambda keeps its own board.
                    compactBtn(row, item, v -> host.go("forum", "1|" + item));
                }
            }
            JSONArray posts = arr(o, "posts");
            section(r, "最新讨论");
            if (posts.length() == 0) empty(r, "本页暂无帖子"); else forEach(host, r, posts, "post");
            // totalPages defaults to 1, so without it the next-page button never appears.
            int total = d == null ? 1 : d.optInt("totalPages", 1);
            LinearLayout nav = cardRow(r);
            // With page 2 of 3, both buttons appear. Each keeps the current board, so paging stays
            // within the filter.
            if (page > 1) compactBtn(nav, "上一页", v -> host.go("forum", (page - 1) + "|" + board));
            if (page < total) compactBtn(nav, "下一页", v -> host.go("forum", (page + 1) + "|" + board));
        });
    }

    private static void post(NativeHost host, String arg) {
        LinearLayout r = root(host, "帖子", "post");
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        host.call("GET", "/forum/post/" + id(arg), new JSONObject(), o -> {
            // The null check comes first because ok would accept a null response, and the code
            // below dereferences it.
            if (o == null || !ok(host, o)) return; r.removeView(loading);
            JSONObject doc = data(o); JSONObject p = doc.optJSONObject("post");
            // The post may be nested under "post" or be the payload itself. The body falls back
            // from content_html to content to body.
            if (p == null) p = doc; head(r, p.optString("title", "帖子")); author(r, p); body(host, r, p.optString("content_html", p.optString("content", p.optString("body", ""))));
            section(r, "评论"); JSONArray c = arr(o, "comments");
            if (c.length() == 0) empty(r, "暂无评论"); else forEach(host, r, c, "comment");
            // The comment box posts to the same raw arg, which commentBox cleans with id.
            commentBox(host, r, arg);
        });
    }

    /**
     * The text is trimmed before sending. On success only the field is cleared; the comment list
     * on screen is not reloaded.
     */
    private static void commentBox(NativeHost host, LinearLayout r, String forumId) {
        EditText e = new EditText(r.getContext()); e.setHint("写下评论"); e.setMinLines(3); r.addView(e);
        addButton(r, "发表评论", v -> {
            JSONObject b = new JSONObject();
            // JSONObject.put declares JSONException, which is caught and ignored here.
            try { b.put("content", e.getText().toString().trim()); } catch (Exception ignored) {}
            host.call("POST", "/forum/post/" + id(forumId) + "/comment", b, o -> { if (ok(host, o)) e.setText(""); });
        });
    }

    private static void newPost(NativeHost host) {
        LinearLayout r = root(host, "发帖", "forum"); head(r, "发新帖");
        host.call("GET", "/forum/new", new JSONObject(), o -> {
            // The form is built only after /forum/new answers, because the board choices come from
            // that response.
            if (o == null || !ok(host, o)) return; EditText title = edit(r, "标题");
            Spinner board = new Spinner(r.getContext());
            JSONArray boards = data(o).optJSONArray("boards");
            String[] values = new String[boards == null ? 0 : boards.length()];
            for (int i = 0; i < values.length; i++) values[i] = boards.optString(i);
            // When the server lists no boards, one default choice is offered, so the spinner
            // always has a selected item to send.
            if (values.length == 0) values = new String[]{"公告"};
            board.setAdapter(new ArrayAdapter<>(r.getContext(), android.R.layout.simple_spinner_dropdown_item, values));
            r.addView(board);
            EditText content = edit(r, "内容"); content.setMinLines(8);
            addButton(r, "发布", v -> {
                JSONObject b = new JSONObject();
                // The title is trimmed but the content is sent as typed. The board is the
                // spinner's selected text.
                try { b.put("title", title.getText().toString().trim()); b.put("content", content.getText().toString()); b.put("board", String.valueOf(board.getSelectedItem())); } catch (Exception ignored) {}
                // After a successful post the forum opens with an empty arg, which parsePage turns
                // into page 1 with no board filter.
                host.call("POST", "/forum/new", b, call -> { if (ok(host, call)) host.go("forum", ""); });
            });
        });
    }

    private static void works(NativeHost host, String arg) {
        LinearLayout r = root(host, "作品集", "works"); head(r, "作品集"); compactBtn(cardRow(r), "投稿作品", v -> host.go("newWork", ""));
        // arg is an optional category filter, URL-encoded. No filter is sent when arg is null or
        // empty.
        host.call("GET", "/works" + (arg == null || arg.isEmpty() ? "" : "?category=" + Uri.encode(arg)), new JSONObject(), o -> {
            if (!ok(host, o)) return; section(r, "全部作品"); JSONArray works = arr(o, "works");
            if (works.length() == 0) empty(r, "暂无作品"); else forEach(host, r, works, "work");
        });
    }

    private static void work(NativeHost host, String arg) {
        LinearLayout r = root(host, "作品", "work");
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        host.call("GET", "/works/item/" + id(arg), new JSONObject(), o -> {
            if (o == null || !ok(host, o)) return; r.removeView(loading);
            // The work may be nested under "work" or be the payload itself.
            JSONObject w = data(o).optJSONObject("work"); if (w == null) w = data(o);
            head(r, w.optString("title", "作品")); author(r, w); String cover = w.optString("cover", "");
            if (!cover.isEmpty()) image(host, r, cover, w.optString("title", "作品"));
            // Gallery entries go through forImages, which skips entries that are not JSON objects.
            JSONArray gallery = w.optJSONArray("galleryImgs"); if (gallery != null) forImages(host, r, gallery);
            // The description falls back to content and is rendered only when the result is
            // non-empty.
            String html = w.optString("description", w.optString("content", "")); if (!html.isEmpty()) body(host, r, html);
            JSONArray files = w.optJSONArray("docFiles"); if (files != null) forFiles(host, r, files);
            section(r, "评论"); JSONArray comments = arr(o, "comments");
            if (comments.length() == 0) empty(r, "暂无评论"); else forEach(host, r, comments, "comment");
            EditText e = edit(r, "评论"); addButton(r, "发表评论", v -> {
                JSONObject b = new JSONObject(); try { b.put("content", e.getText().toString()); } catch (Exception ignored) {}
                host.call("POST", "/works/item/" + id(arg) + "/comment", b, call -> { if (ok(host, call)) e.setText(""); });
            });
            // The reaction request sends the numeric form of the cleaned id with act "rec". The
            // callback only reports failure through ok.
            addButton(r, "推荐", v -> { JSONObject b = new JSONObject(); try { b.put("id", Integer.parseInt(id(arg))); b.put("act", "rec"); } catch (Exception ignored) {} host.call("POST", "/works/api/work/react", b, call -> ok(host, call)); });
        });
    }

    private static void image(NativeHost host, LinearLayout parent, String path, String description) {
        // Only single-slash site-relative paths and https URLs are displayed. Anything else adds
        // no view at all.
        if (!safeAsset(path)) return;
        ImageView image = new ImageView(parent.getContext());
        image.setAdjustViewBounds(true);
        // Height is capped at 240dp and the image is centre-cropped. The 8 in the padding is raw
        // pixels, not dp.
        image.setMaxHeight(NativeDesign.dp(parent.getContext(), 240));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(description);
        image.setPadding(0, 8, 0, 8);
        host.image(image, path);
        // A relative path such as "/u/a.png" becomes an absolute https URL on the site, so the
        // full-size copy can be loaded in the dialog. Without a URL, the image has no tap action.
        String fullUrl = normalizeUrl(path);
        if (fullUrl != null) image.setOnClickListener(v -> {
            ImageView full = new ImageView(host.activity());
            full.setAdjustViewBounds(true); full.setScaleType(ImageView.ScaleType.FIT_CENTER);
            full.setMinimumHeight(NativeDesign.dp(host.activity(), 280));
            host.image(full, fullUrl);
            // The dialog shows the larger, fit-centred copy. Its close button has no listener
            // beyond dismissing the dialog.
            new AlertDialog.Builder(host.activity()).setView(full).setNegativeButton("关闭", null).show();
        });
        parent.addView(image);
    }

    private static void forImages(NativeHost host, LinearLayout parent, JSONArray gallery) {
        for (int i = 0; i < gallery.length(); i++) {
            JSONObject image = gallery.optJSONObject(i); if (image == null) continue;
            // Uses "path" when present, otherwise "thumb". The image's name becomes the content
            // description.
            image(host, parent, image.optString("path", image.optString("thumb", "")), image.optString("name", "作品图片"));
        }
    }

    private static void forFiles(NativeHost host, LinearLayout parent, JSONArray files) {
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i); if (file == null) continue;
            // Entries whose path does not normalize to https are skipped, so every download button
            // opens a resolved absolute URL through host.openUrl.
            String path = normalizeUrl(file.optString("path", "")); if (path == null) continue;
            Button b = NativeDesign.button(parent.getContext(), "下载附件：" + file.optString("name", "文件"), () -> host.openUrl(path), false);
            NativeDesign.margin(b, parent.getContext(), 4, 4); parent.addView(b);
        }
    }

    private static void newWork(NativeHost host, String arg) {
        LinearLayout r = root(host, "投稿作品", "works"); head(r, "投稿作品");
        TextView loading = addText(r, "正在加载表单…", 14, MUTED);
        host.call("GET", "/works/new", new JSONObject(), o -> {
            // The fields appear only after /works/new answers, because the category choices and
            // the canDirect flag come from that response.
            if (o == null || !ok(host, o)) return; r.removeView(loading);
            EditText title = edit(r, "标题"); EditText desc = edit(r, "创作说明");
            Spinner category = new Spinner(r.getContext()); JSONArray categories = arr(o, "categories");
            String[] values = new String[categories.length()]; for (int i = 0; i < values.length; i++) values[i] = categories.optString(i);
            // A default category is used when none are listed, so the spinner always has a
            // selected value.
            if (values.length == 0) values = new String[]{"其他"}; category.setAdapter(new ArrayAdapter<>(r.getContext(), android.R.layout.simple_spinner_dropdown_item, values)); r.addView(category);
            Spinner type = new Spinner(r.getContext()); type.setAdapter(new ArrayAdapter<>(r.getContext(), android.R.layout.simple_spinner_dropdown_item, new String[]{"图片作品", "文档作品"})); r.addView(type);
            // canDirect chooses the endpoint: /works/new when true, otherwise /works/submit.
            boolean direct = data(o).optBoolean("canDirect", false);
            addButton(r, "选择文件并提交", v -> {
                // Position 1 is the document type. It switches the upload field from "files" to
                // "doc_file" and the type from "image" to "doc".
                boolean doc = type.getSelectedItemPosition() == 1;
                JSONObject meta = new JSONObject();
                try { meta.put("title", title.getText().toString().trim()); meta.put("description", desc.getText().toString()); meta.put("category", String.valueOf(category.getSelectedItem())); meta.put("type", doc ? "doc" : "image"); } catch (Exception ignored) {}
                String path = direct ? "/works/new" : "/works/submit";
                // pickUpload takes the endpoint, the field name and the metadata. On success the
                // title and description are cleared, but the spinners keep their choices.
                host.pickUpload(path, doc ? "doc_file" : "files", meta, uploaded -> { if (ok(host, uploaded)) { title.setText(""); desc.setText(""); } });
            });
        });
    }

    private static void collections(NativeHost host) {
        LinearLayout r = root(host, "专栏", "collections"); head(r, "专栏");
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        host.call("GET", "/collections", new JSONObject(), o -> {
            if (!ok(host, o)) return; r.removeView(loading);
            // The pinned and latest lists each get their own heading and their own empty message.
            NativeDesign.heading(r, "推荐专栏"); JSONArray pinned = arr(o, "pinned"); if (pinned.length() == 0) empty(r, "暂无推荐专栏"); else forEach(host, r, pinned, "collection");
            NativeDesign.heading(r, "最新专栏"); JSONArray latest = arr(o, "latest"); if (latest.length() == 0) empty(r, "暂无专栏"); else forEach(host, r, latest, "collection");
        });
    }

    private static void collection(NativeHost host, String arg) {
        LinearLayout r = root(host, "合集", "collection");
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        host.call("GET", "/collection/" + id(arg), new JSONObject(), o -> {
            if (o == null || !ok(host, o)) return; r.removeView(loading); JSONObject c = data(o).optJSONObject("col");
            // The header, author and description appear only when a "col" object is present. The
            // articles below are listed either way.
            if (c != null) { head(r, c.optString("title", "合集")); author(r, c); body(host, r, c.optString("description", "")); }
            JSONArray articles = arr(o, "articles"); if (articles.length() == 0) empty(r, "暂无文章"); else forEach(host, r, articles, "article");
        });
    }

    private static void studio(NativeHost host) {
        LinearLayout r = root(host, "创作中心", "studio"); head(r, "我的创作"); compactBtn(cardRow(r), "写新文章", v -> host.go("editor", ""));
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        host.call("GET", "/studio", new JSONObject(), o -> {
            // The user's own collections and articles are listed separately, each with an empty
            // message when none exist.
            if (!ok(host, o)) return; r.removeView(loading); NativeDesign.heading(r, "我的专栏"); JSONArray cols = arr(o, "myCols"); if (cols.length() == 0) empty(r, "暂无专栏"); else forEach(host, r, cols, "collection");
            NativeDesign.heading(r, "我的文章"); JSONArray arts = arr(o, "myArts"); if (arts.length() == 0) empty(r, "暂无文章"); else forEach(host, r, arts, "article");
        });
    }

    private static void article(NativeHost host, String arg) {
        LinearLayout r = root(host, "文章", "article");
        TextView loading = addText(r, "正在加载内容…", 14, MUTED);
        host.call("GET", "/article/" + id(arg), new JSONObject(), o -> {
            // The article may be nested under "article" or be the payload itself.
            if (o == null || !ok(host, o)) return; r.removeView(loading); JSONObject a = data(o).optJSONObject("article"); if (a == null) a = data(o);
            head(r, a.optString("title", "文章")); author(r, a); String html = a.optString("content_html", a.optString("body_html", ""));
            // content_html is preferred, then body_html. When both are empty, the markdown or
            // plain text still passes through Html.fromHtml, so it is shown as HTML text without
            // markdown formatting.
            body(host, r, html.isEmpty() ? a.optString("content_md", a.optString("content", a.optString("body", ""))) : html);
        });
    }

    private static void editor(NativeHost host, String arg) {
        // An empty arg means a new article. Any other arg is sent as the id when saving.
        LinearLayout r = root(host, "写作", "editor"); head(r, arg == null || arg.isEmpty() ? "写新文章" : "编辑文章");
        EditText title = edit(r, "标题"); EditText summary = edit(r, "摘要"); EditText markdown = edit(r, "正文 Markdown"); markdown.setMinLines(12);
        addButton(r, "保存草稿", v -> save(host, r, arg, title, summary, markdown, "draft"));
        addButton(r, "提交发布", v -> save(host, r, arg, title, summary, markdown, "published"));
    }

    /**
     * Sends the cleaned id (empty for a new article), the title, the summary and the markdown,
     * with collection_id 0 and a status of "draft" or "published" taken from mode. On success the
     * studio screen opens.
     */
    private static void save(NativeHost host, LinearLayout r, String arg, EditText title, EditText summary, EditText markdown, String mode) {
        JSONObject b = new JSONObject(); try {
            b.put("id", arg == null ? "" : id(arg)); b.put("title", title.getText().toString()); b.put("summary", summary.getText().toString());
            b.put("content_md", markdown.getText().toString()); b.put("collection_id", 0); b.put("status", mode);
        } catch (Exception ignored) {}
        host.call("POST", "/article/save", b, o -> { if (ok(host, o)) host.go("studio", ""); });
    }

    private static void search(NativeHost host, String arg) {
        // arg pre-fills the query box but does not start a search.
        LinearLayout r = root(host, "搜索", "search"); head(r, "搜索"); EditText q = edit(r, "关键词"); q.setText(arg == null ? "" : arg);
        addButton(r, "搜索", v -> {
            // The query is trimmed and refused when empty. A query such as "a b" is sent as
            // q=a%20b by Uri.encode.
            String value = q.getText().toString().trim(); if (value.isEmpty()) { host.message("请输入搜索内容"); return; }
            host.call("GET", "/search?q=" + Uri.encode(value), new JSONObject(), o -> {
                if (!ok(host, o)) return; JSONObject d = data(o);
                // A missing array makes optJSONArray return null, which forEach ignores. The label
                // is still added with no entries under it.
                addText(r, "帖子", 18, ACCENT); forEach(host, r, d == null ? new JSONArray() : d.optJSONArray("posts"), "post");
                addText(r, "作品", 18, ACCENT); forEach(host, r, d == null ? new JSONArray() : d.optJSONArray("works"), "work");
                addText(r, "专栏文章", 18, ACCENT); forEach(host, r, d == null ? new JSONArray() : d.optJSONArray("articles"), "article");
                addText(r, "用户", 18, ACCENT); forEach(host, r, d == null ? new JSONArray() : d.optJSONArray("users"), "user");
            });
        });
    }

    /**
     * The field is added first and the margins are set afterwards.
     */
    private static EditText edit(LinearLayout r, String hint) { EditText e = NativeDesign.field(r.getContext(), hint, false); r.addView(e); NativeDesign.margin(e, r.getContext(), 6, 6); return e; }

    /**
     * A null response, or one without "ok", passes. Otherwise the server's "error" text or a
     * default message is shown and false is returned, which makes every caller stop building.
     */
    private static boolean ok(NativeHost host, JSONObject response) { if (response == null || response.optBoolean("ok", true)) return true; host.message(response.optString("error", "请求未完成，请稍后重试")); return false; }

    private static void body(NativeHost host, LinearLayout parent, String html) {
        // The HTML is sanitized before parsing. Compact mode puts less spacing between block
        // elements.
        TextView text = new TextView(parent.getContext()); text.setText(Html.fromHtml(sanitizeHtml(html), Html.FROM_HTML_MODE_COMPACT)); text.setTextSize(16); text.setTextColor(INK);
        if (text.getText() instanceof Spannable) {
            Spannable s = (Spannable) text.getText(); URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            // The start, end and flags are read before the span is removed, so the replacement
            // covers exactly the same text.
            for (URLSpan span : spans) { int a = s.getSpanStart(span), b = s.getSpanEnd(span), f = s.getSpanFlags(span); String href = span.getURL(); s.removeSpan(span);
                // The href is normalized at click time. Only relative or https targets open
                // through host.openUrl, and any other link does nothing. Links are drawn
                // underlined in the accent colour.
                s.setSpan(new ClickableSpan() { @Override public void onClick(View view) { String url = normalizeUrl(href); if (url != null) host.openUrl(url); } @Override public void updateDrawState(TextPaint paint) { paint.setColor(ACCENT); paint.setUnderlineText(true); } }, a, b, f);
            }
            // The movement method is what makes the clickable spans respond to taps, and it is set
            // only when links exist.
            if (spans.length > 0) text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        text.setPadding(0, NativeDesign.dp(parent.getContext(), 10), 0, NativeDesign.dp(parent.getContext(), 14));
        card(parent).addView(text);
    }

    /**
     * "3" gives 3 and "0" gives 1. "-2" keeps its hyphen through id, parses to -2 and is clamped
     * to 1. "x" or "3a" fail to parse and give 1.
     */
    private static int parsePage(String raw) { try { return Math.max(1, Integer.parseInt(id(raw))); } catch (Exception ignored) { return 1; } }

    private static void forEach(NativeHost host, LinearLayout r, JSONArray data, String type) {
        // A null array draws nothing, and entries that are not JSON objects are skipped.
        if (data == null) return;
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;
            // The id falls back to public_uid, and then to empty.
            String identifier = o.optString("id", o.optString("public_uid", ""));
            String title = o.optString("title", o.optString("name", o.optString("nickname", "未命名内容")));
            String name = o.optString("nickname", o.optString("username", ""));
            String meta = o.optString("board", o.optString("category", ""));
            // For example, board "art" with no nickname gives "art  ·  ". With neither value the
            // subtitle is empty.
            String sub = (meta.isEmpty() ? "" : meta + "  ·  ") + (name.isEmpty() ? "" : name);
            // Works and users share the "apps" icon.
            String icon = "post".equals(type) ? "chat" : "article".equals(type) ? "docs" : "collection".equals(type) ? "content" : "apps";
            // Types without a branch here, such as "comment", produce cards that navigate nowhere.
            Runnable open = () -> {
                if ("post".equals(type)) host.go("post", identifier);
                else if ("work".equals(type)) host.go("work", identifier);
                else if ("collection".equals(type)) host.go("collection", identifier);
                else if ("article".equals(type)) host.go("article", identifier);
                else if ("user".equals(type)) host.go("publicProfile", identifier);
            };
            String cover = o.optString("cover", o.optString("thumb", ""));
            // Only works with a cover or thumb get the image card. Everything else uses the
            // compact item row with an icon.
            if ("work".equals(type) && !cover.isEmpty()) {
                LinearLayout c = card(r); c.setPadding(NativeDesign.dp(r.getContext(), 10), NativeDesign.dp(r.getContext(), 10), NativeDesign.dp(r.getContext(), 10), NativeDesign.dp(r.getContext(), 10));
                image(host, c, cover, title);
                c.addView(NativeDesign.text(r.getContext(), title, 17, true));
                if (!sub.isEmpty()) { TextView s = NativeDesign.text(r.getContext(), sub, 12, false); s.setTextColor(MUTED); c.addView(s); }
                c.setOnClickListener(v -> open.run());
            } else {
                LinearLayout card = card(r); card.setPadding(0, 0, 0, 0);
                card.addView(NativeDesign.item(r.getContext(), title, sub, icon, open));
            }
        }
    }

    /**
     * The 18 and 6 in the padding are raw pixels, not dp.
     */
    private static void section(LinearLayout r, String title) { TextView t = addText(r, title, 18, ACCENT); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setPadding(0, 18, 0, 6); }

    private static void empty(LinearLayout r, String text) { addText(r, text, 14, MUTED); }

    /**
     * Uses nickname, then username. When both are empty, no author line is added.
     */
    private static void author(LinearLayout r, JSONObject o) { if (o == null) return; String name = o.optString("nickname", o.optString("username", "")); if (!name.isEmpty()) addText(r, "作者  " + name, 13, MUTED); }

    private static String sanitizeHtml(String html) {
        if (html == null) return "";
        return html.replaceAll("(?is)<(script|style|iframe|object|embed)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)\\s(href|src)\\s*=\\s*([\\\"'])(?!(?:https://|/))[^\\\"']*\\2", "");
    }

    private static boolean safeAsset(String url) {
        if (url == null) return false;
        String trimmed = url.trim();
        return (trimmed.startsWith("/") && !trimmed.startsWith("//")) || trimmed.startsWith("https://");
    }

    /**
     * Leaves https URLs unchanged and prefixes single-slash relative paths with the site's https
     * origin. Anything else returns null, which every caller treats as "do not open or attach".
     * For example, "/works/f.pdf" becomes absolute, and "//x" gives null even though sanitizeHtml
     * keeps such an attribute.
     */
    private static String normalizeUrl(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (trimmed.startsWith("https://")) return trimmed;
        if (trimmed.startsWith("/") && !trimmed.startsWith("//")) return "https://community.example" + trimmed;
        return null;
    }
}
