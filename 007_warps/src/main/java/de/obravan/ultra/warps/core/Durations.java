package de.obravan.ultra.warps.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Human durations like {@code 30s}, {@code 90m}, {@code 36h}, {@code 7d},
 * {@code 2w}, compound as {@code 1d12h}.
 */
public final class Durations {

	/**
	 * One number and unit pair. Pairs must follow each other with nothing in between.
	 */
	private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");

	private Durations() {
	}

	/** Milliseconds, or {@code -1} if {@code text} is not a duration. */
	public static long parse(String text) {
		if (text == null || text.isEmpty()) return -1;
		Matcher matcher = PART.matcher(text.toLowerCase());
		long total = 0;
		int end = 0;
		while (matcher.find()) {
			// For example, "1d12h" gives 86,400,000 + 43,200,000 = 129,600,000 ms.
			if (matcher.start() != end) return -1; // gap or garbage in between
			end = matcher.end();
			// A digit run or product beyond the long range is not a duration.
			try {
				long amount = Long.parseLong(matcher.group(1));
				total = Math.addExact(total, Math.multiplyExact(amount, switch (matcher.group(2).charAt(0)) {
					case 's' -> 1000;
					case 'm' -> 60_000;
					case 'h' -> 3_600_000;
					case 'd' -> 86_400_000;
					default -> 604_800_000;
				}));
			} catch (NumberFormatException | ArithmeticException e) {
				return -1;
			}
		}
		// The end check rejects trailing text, and total > 0 rejects "0s". Text with no match
		// leaves end at 0, which gives -1.
		return end == text.length() && total > 0 ? total : -1;
	}

	/** e.g. {@code 1d 12h} — the two biggest units, enough. */
	public static String format(long millis) {
		// This rounds up to whole seconds with a minimum of 1: 1500 ms gives "2s" and 0 gives
		// "1s".
		long seconds = Math.max(1, (millis + 999) / 1000);
		long[] units = {86_400, 3600, 60, 1};
		String[] names = {"d", "h", "m", "s"};
		StringBuilder out = new StringBuilder();
		int parts = 0;
		// Zero units are skipped, not counted, so 86,401 s gives "1d 1s" and 90,061 s gives "1d
		// 1h". Weeks are never printed.
		for (int i = 0; i < units.length && parts < 2; i++) {
			long value = seconds / units[i];
			if (value == 0) continue;
			seconds -= value * units[i];
			if (out.length() > 0) out.append(' ');
			out.append(value).append(names[i]);
			parts++;
		}
		return out.toString();
	}
}
