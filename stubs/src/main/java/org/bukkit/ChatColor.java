// Stand-in for the server API's legacy chat colours.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-orx]");
    private final char code;

    ChatColor(char code) { this.code = code; }

    public boolean isColor() { return ordinal() < MAGIC.ordinal(); }

    @Override
    public String toString() { return "\u00a7" + code; }

    /** The text without its § colour and format codes. */
    public static String stripColor(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }
}
