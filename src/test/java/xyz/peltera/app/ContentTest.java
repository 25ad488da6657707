/*
 * Drives the content screens through the Host by tapping labels, typing into fields and reading
 * the rendered screen text, after the login inherited from Signed, which types the address, the
 * password and the code from WebService.lastCode(). Each test follows one user path: home, forum
 * paging and board filter, post comments, new posts, works with files and recommendations,
 * collections and articles, the editor, and search. Absent strings are checked to prove filtering.
 * Where an effect cannot be seen on screen, the check reads WebService.data() or the newest intent
 * in host.started.
 */
package xyz.peltera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.WebService;

@RunWith(RobolectricTestRunner.class)
public class ContentTest extends Signed {
    @Test public void homeShowsHeroHotPostsAndWorks() {
        login(LIN, LIN_PASSWORD);
        // screen() is passed as the message so a failure prints the whole rendered screen. Images
        // render as [image label WxH] and list rows as title, newline, then board · author.
        assertTrue(screen(), screen().contains("[image 首页精选 320x160]") && screen().contains("欢迎来到社区\n公告  ·  林间")
                && screen().contains("[image 湖边日落 240x160]") && screen().contains("拍摄入门手册") && !screen().contains("社区公约"));
    }

    @Test public void forumPagesAndFiltersByBoard() {
        login(LIN, LIN_PASSWORD).tap("内容");
        // The first forum page has no 上一页 (previous) link, and the older 社区公约 post waits on the
        // next page.
        assertTrue(screen().contains("分享一张晚霞") && !screen().contains("社区公约") && !screen().contains("上一页"));
        host.tap("下一页");
        // Buttons render in brackets. Here [上一页] appears and 下一页 is gone, so page two is the last
        // page.
        assertTrue(screen().contains("社区公约") && screen().contains("欢迎来到社区") && screen().contains("[上一页]") && !screen().contains("下一页"));
        host.tap("技术");
        // Tapping a board narrows the list to that board under the heading 分区 · 技术, so a post from
        // another board drops out.
        assertTrue(screen().contains("分区 · 技术") && screen().contains("TS3 音乐台怎么点歌") && !screen().contains("分享一张晚霞"));
    }

    @Test public void postShowsCommentsAndTakesANewOne() {
        login(LIN, LIN_PASSWORD).tap("内容").tap("下一页").tap("欢迎来到社区");
        // Comments render as the body, a newline, then the author name.
        assertTrue(screen().contains("第一次来，支持一下！\n阿青") && screen().contains("已读公约。"));
        host.tap("发表评论");
        assertTrue(screen().contains("评论内容不能为空"));
        // Leaving and reopening the post proves the comment was stored, not just drawn on the open
        // screen.
        host.back().type("写下评论", "欢迎新朋友").tap("发表评论").tap("返回").tap("欢迎来到社区");
        assertTrue(screen().contains("欢迎新朋友\n林间"));
    }

    @Test public void newPostAppearsInTheForum() {
        login(LIN, LIN_PASSWORD).tap("内容").tap("发新帖").type("内容", "没有标题").tap("发布");
        assertTrue(screen().contains("标题不能为空"));
        host.back().type("标题", "镜头清洁心得").choose("技术").tap("发布");
        // The new post heads 最新讨论 (latest) with the chosen board and the signed-in author.
        assertTrue(screen().contains("最新讨论\n镜头清洁心得\n技术  ·  林间"));
    }

    @Test public void workShowsGalleryFilesAndCommentsAndTakesACommentAndARecommendation() throws Exception {
        login(LIN, LIN_PASSWORD).tap("内容").tap("作品集").tap("湖边日落");
        assertTrue(screen(), screen().contains("[image 日落 240x160]") && screen().contains("[image 湖面 240x160]")
                && screen().contains("傍晚在湖边拍的。") && screen().contains("颜色很舒服。\n木木"));
        host.type("评论", "光线真好").tap("发表评论").tap("推荐");
        // The recommendation is checked in the stored data, where the first work's recommends
        // array must hold one entry.
        assertEquals(1, WebService.data().getJSONArray("works").getJSONObject(0).getJSONArray("recommends").length());
        host.tap("推荐");
        // A second recommend by the same user is refused.
        assertTrue(screen().contains("你已经推荐过这个作品"));
        host.back().tap("返回").tap("拍摄入门手册").tap("下载附件：拍摄入门.txt");
        // A download link starts an intent, and the newest started intent must carry the
        // attachment's address.
        assertEquals("https://community.example/uploads/guide.txt", host.started.get(host.started.size() - 1).getDataString());
        host.tap("返回").tap("湖边日落");
        assertTrue(screen().contains("光线真好\n林间"));
    }

    @Test public void submittedWorkWithAPickedFileAppearsInTheList() throws Exception {
        login(LIN, LIN_PASSWORD).tap("内容").tap("作品集").tap("投稿作品").type("标题", "窗外").type("创作说明", "雨后的窗户").choose("摄影");
        // A text file is picked first so the photo work has a non-image to refuse.
        Path text = Files.writeString(Files.createTempFile("note", ".txt"), "不是图片");
        host.tap("选择文件并提交").pick(text.toString());
        assertTrue(screen().contains("请上传图片文件"));
        host.back().tap("选择文件并提交").pick(picture("window.png"));
        // After a good pick the form comes back with an empty title, ready for the next
        // submission.
        assertTrue(screen().contains("[field 标题: ]"));
        host.type("标题", "器材清单").choose("文档").choose("文档作品").tap("选择文件并提交").pick(text.toString()).tap("返回");
        // picture() in Signed writes a 12x8 PNG, so the new work's image reports 12x8.
        assertTrue(screen(), screen().contains("[image 窗外 12x8]") && screen().contains("器材清单\n文档  ·  林间"));
        host.tap("器材清单");
        // A document work offers the picked file under its own file name.
        assertTrue(screen().contains("[下载附件：" + text.getFileName() + "]"));
    }

    @Test public void collectionsACollectionAndAnArticleShow() {
        login(LIN, LIN_PASSWORD).tap("内容").tap("专栏");
        assertTrue(screen().contains("推荐专栏\n摄影笔记") && screen().contains("最新专栏\n社区日常"));
        host.tap("摄影笔记");
        assertTrue(screen().contains("关于拍照的点滴。") && screen().contains("三脚架选购") && !screen().contains("社区的第一个月"));
        host.tap("如何拍好日落");
        assertTrue(screen().contains("日落时先对亮处测光，再适当提高曝光。") && screen().contains("作者  林间"));
    }

    @Test public void editorSavesADraftAndPublishesAndTheStudioListsBoth() {
        login(QING, QING_PASSWORD).tap("我的").tap("创作中心");
        assertTrue(screen().contains("我的专栏\n社区日常") && screen().contains("未完成的草稿"));
        host.tap("写新文章").tap("保存草稿");
        assertTrue(screen().contains("标题不能为空"));
        host.back().type("标题", "画青蛙的步骤").type("正文 Markdown", "先画眼睛。").tap("保存草稿");
        host.tap("写新文章").type("标题", "色彩笔记").type("摘要", "暖色").type("正文 Markdown", "暖色让画面亲切。").tap("提交发布");
        assertTrue(screen().contains("画青蛙的步骤") && screen().contains("色彩笔记"));
        host.tap("色彩笔记");
        assertTrue(screen().contains("暖色让画面亲切。"));
        host.tap("返回").tap("画青蛙的步骤");
        assertTrue(screen().contains("先画眼睛。"));
        host.tap("内容").tap("搜索").type("关键词", "笔记").tap("搜索");
        // Only the published article matches the keyword, and the draft must not be listed.
        assertTrue(screen().contains("色彩笔记") && !screen().contains("画青蛙的步骤"));
    }

    @Test public void searchFindsPostsWorksArticlesAndUsers() {
        login(LIN, LIN_PASSWORD).tap("内容").tap("搜索").tap("搜索");
        assertTrue(screen().contains("请输入搜索内容"));
        host.back().type("关键词", "日落").tap("搜索");
        String found = screen();
        // The post 周末去哪里拍照 matches only through its body text, so search looks past titles.
        // Results are grouped under headings such as 帖子 and 专栏文章.
        assertTrue(found, found.contains("帖子\n周末去哪里拍照") && found.contains("湖边日落") && found.contains("专栏文章\n如何拍好日落"));
        host.type("关键词", "木木").tap("搜索").tap("木木");
        // A found user opens a public profile with the UID but no 个人空间 entry.
        assertTrue(screen().contains("UID  100003") && !screen().contains("个人空间"));
    }
}
