package xyz.peltera.app;

import org.junit.Before;

import host.Host;
import service.WebService;

/** The shared start of the tests: the host, and a login as a user does it. */
abstract class Signed {
    static final String LIN = "lin@mail.example", LIN_PASSWORD = "linjian-2026-pass";
    static final String QING = "qing@mail.example", QING_PASSWORD = "aqing-2026-pass";
    Host host;

    @Before public void startHost() {
        host = new Host();
    }

    Host login(String email, String password) {
        if (host.controller == null) host.launch(null);
        host.type("已绑定的邮箱", email).type("账号密码", password).tap("验证并发送验证码");
        return host.type("6 位邮箱验证码", WebService.lastCode()).tap("确认登录");
    }

    /** Logs out from 我的 and logs in as another account. */
    Host switchTo(String email, String password) {
        host.tap("我的").tap("退出登录").tap("确定");
        return login(email, password);
    }

    String screen() { return host.screen(); }

    /** A small PNG file, as the user would pick from the phone. */
    static String picture(String name) throws Exception {
        java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"), name);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(12, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }
}
