package de.obravan.ultra.vanish.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses and formats durations such as {@code 1h30m} and {@code 45s}. */
public final class Durations {

    /**
     * A number followed by one unit letter. Input is lowercased first, so "1H30m" gives 5_400_000.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");

    private Durations() {
    }

    /** @return the duration in milliseconds, or {@code -1} when the text is not a duration. */
    public static long parse(String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        Matcher matcher = PART.matcher(text.toLowerCase());
        long total = 0;
        int end = 0;
        while (matcher.find()) {
            // Parts must follow each other from the start: "h1" and "1h 30m" are rejected.
            if (matcher.start() != end) {
                return -1; // stray characters between parts
            }
            end = matcher.end();
            long unit = switch (matcher.group(2).charAt(0)) {
                case 's' -> 1_000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                // Only 'w' reaches here, since the pattern allows no other letter.
                default -> 604_800_000L;
            };
            try {
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(matcher.group(1)), unit));
            } catch (NumberFormatException | ArithmeticException e) {
                return -1; // more than a long holds
            }
        }
        // Trailing text and a zero total are rejected, e.g. "0s".
        if (end != text.length() || total <= 0) {
            return -1;
        }
        return total;
    }

    /** @return a short human-readable form, e.g. {@code 2d 3h}. */
    public static String format(long millis) {
        // Rounds up to whole seconds, with at least 1: 1500 gives "2s" and 0 gives "1s".
        long seconds = Math.max(1, (millis + 999) / 1000);
        long[] sizes = {86_400, 3_600, 60, 1};
        String[] names = {"d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        int parts = 0;
        // Shows at most the two largest non-zero units: 90061 seconds gives "1d 1h". Weeks appear
        // as days.
        for (int i = 0; i < sizes.length && parts < 2; i++) {
            long amount = seconds / sizes[i];
            if (amount == 0) {
                continue;
            }
            seconds -= amount * sizes[i];
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(amount).append(names[i]);
            parts++;
        }
        return out.toString();
    }
}
