package de.obravan.ultra.ranks.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and renders duration shortcuts: {@code 30m}, {@code 7d}, {@code 4h30m},
 * {@code 2w}. Units: s, m, h, d, w. Parts must follow each other directly, with nothing in between.
 */
public final class Durations {

    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");

    private Durations() {
    }

    /** @return duration in milliseconds, or -1 if the input is not a valid duration. */
    public static long parse(final String input) {
        if (input == null || input.isEmpty()) {
            return -1L;
        }
        // Lower-casing lets "2H" or "4H30M" parse.
        final Matcher matcher = PART.matcher(input.toLowerCase());
        long millis = 0L;
        int consumedTo = 0;
        while (matcher.find()) {
            // find() skips unmatched text, so each part must start exactly where the previous one
            // ended. For example, "4h x30m" is rejected.
            if (matcher.start() != consumedTo) {
                return -1L; // gap or garbage between tokens
            }
            consumedTo = matcher.end();
            try {
                final long amount = Long.parseLong(matcher.group(1));
                millis = Math.addExact(millis, Math.multiplyExact(amount, switch (matcher.group(2).charAt(0)) {
                    case 's' -> 1000L;
                    case 'm' -> 60_000L;
                    case 'h' -> 3_600_000L;
                    case 'd' -> 86_400_000L;
                    case 'w' -> 604_800_000L;
                    default -> 0L;
                }));
            } catch (final NumberFormatException | ArithmeticException e) {
                return -1L; // more than a long holds
            }
        }
        // This rejects trailing text ("30mx") and zero totals ("0m"). As a worked case, "4h30m"
        // gives 4·3,600,000 + 30·60,000 = 16,200,000 ms.
        if (consumedTo != input.length() || millis <= 0) {
            return -1L;
        }
        return millis;
    }

    /** Renders a positive duration as the two most significant parts, e.g. {@code "4h 30m"}. */
    public static String format(final long millis) {
        // Rounds up to whole seconds with a minimum of 1. For example, 1,500 ms gives 2s and 0
        // gives "1s". Only non-zero units count towards the two parts: 86,460,000 ms gives "1d
        // 1m", and 7 days renders as "7d" because weeks are not used.
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        final long[] units = {86_400L, 3_600L, 60L, 1L};
        final String[] labels = {"d", "h", "m", "s"};
        final StringBuilder out = new StringBuilder();
        int parts = 0;
        for (int i = 0; i < units.length && parts < 2; i++) {
            final long value = seconds / units[i];
            if (value != 0) {
                seconds -= value * units[i];
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(value).append(labels[i]);
                parts++;
            }
        }
        return out.toString();
    }
}
