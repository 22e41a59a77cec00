package app.text;

/** The program's string helpers: texts joined into one. */
public final class ConcatHelper {
    private ConcatHelper() {
    }

    public static String concat(String head, String tail) {
        return head + tail;
    }

    /** "实例 " + number + " 启动失败 (端口: " + port + "): ". */
    public static String concat(String head, String middle, int number, String tail, int port) {
        return head + number + middle + port + tail;
    }
}
