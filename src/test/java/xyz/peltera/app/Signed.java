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

    String screen() { return host.screen(); }
}
