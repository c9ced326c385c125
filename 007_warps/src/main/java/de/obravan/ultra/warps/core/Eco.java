package de.obravan.ultra.warps.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault economy bridge, soft-fail: if Vault or an economy provider is
 * missing, every economic action succeeds for free.
 * {@link Hook} is only ever referenced behind a
 * {@code Bukkit.getPluginManager().getPlugin} check, so without Vault the
 * Vault class is never loaded.
 */
public final class Eco {

	/**
	 * Fixed US symbols, so 1234.5 always prints as "1,234.5".
	 */
	private static final DecimalFormat FORMAT =
		new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));

	private Eco() {
	}

	public static boolean available() {
		// The plugin check must come first so that Hook is never touched without Vault.
		return Bukkit.getPluginManager().getPlugin("Vault") != null && Hook.economy() != null;
	}

	public static boolean has(Player player, double amount) {
		// A zero or negative amount never reaches the economy.
		return amount <= 0 || !available() || Hook.economy().has(player, amount);
	}

	/** Withdraws; {@code true} when the player could pay (or no economy exists). */
	public static boolean charge(Player player, double amount) {
		if (amount <= 0 || !available()) return true;
		return Hook.economy().withdrawPlayer(player, amount).transactionSuccess();
	}

	public static String format(double amount) {
		return available() ? Hook.economy().format(amount) : FORMAT.format(amount);
	}

	private static final class Hook {

		/**
		 * The provider is looked up on every call, so one registered later is still found.
		 */
		static Economy economy() {
			RegisteredServiceProvider<Economy> provider =
				Bukkit.getServicesManager().getRegistration(Economy.class);
			return provider == null ? null : provider.getProvider();
		}
	}
}
