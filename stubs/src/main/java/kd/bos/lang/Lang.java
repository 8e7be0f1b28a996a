// Stand-in for the host platform's language of the current user.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return zh_CN;
    }
}
