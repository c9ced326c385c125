package de.obravan.ultra.teleports.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser for duration strings like {@code 3h30m} or {@code 90s}. */
public final class Durations {

    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");

    private Durations() {
    }

    /** Parses the duration, returning millis, or -1 when malformed. */
    public static long parse(String text) {
        if (text == null || text.isEmpty()) return -1;
        Matcher matcher = PART.matcher(text.toLowerCase());
        long total = 0;
        int end = 0;
        while (matcher.find()) {
            if (matcher.start() != end) return -1; // gap or leading junk
            end = matcher.end();
            long unit = switch (matcher.group(2).charAt(0)) {
                case 's' -> 1000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                default -> 604_800_000L; // w
            };
            try {
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(matcher.group(1)), unit));
            } catch (NumberFormatException | ArithmeticException e) {
                return -1; // more than a long holds
            }
        }
        return end == text.length() && total > 0 ? total : -1;
    }

    /** Formats a millis span as e.g. {@code 2d 4h}. */
    public static String format(long millis) {
        long seconds = Math.max(1, (millis + 999) / 1000);
        long[] units = {86_400, 3_600, 60, 1};
        String[] names = {"d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        int parts = 0;
        for (int i = 0; i < units.length && parts < 2; i++) {
            long amount = seconds / units[i];
            if (amount == 0) continue;
            seconds -= amount * units[i];
            if (out.length() > 0) out.append(' ');
            out.append(amount).append(names[i]);
            parts++;
        }
        return out.toString();
    }

}
