package ft.keraune.funtalismans.utils;

public final class TextUtil {

    private TextUtil() {
    }

    /** "&a" and the other colour and format codes become section-sign codes; other '&' stay. */
    public static String color(String text) {
        if (text == null) return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
