package service;

public final class WebService {
    public static void start() {}
    public static String lastCode() { return ""; }
    public static String lastQrLink() { return ""; }
}
