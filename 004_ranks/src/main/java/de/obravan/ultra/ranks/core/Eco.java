/*
 * Wraps the Vault economy for balance checks, withdrawals and money formatting. The provider is
 * looked up from the services manager on every call. When Vault or an economy provider is missing,
 * has and charge treat every amount as payable, and format falls back to a fixed US-style pattern.
 */
package de.obravan.ultra.ranks.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Thin wrapper around the Vault economy. */
public final class Eco {

    private static final DecimalFormat FORMAT = new DecimalFormat("#,##0.##",
            DecimalFormatSymbols.getInstance(Locale.US));

    private Eco() {
    }

    public static boolean available() {
        // The plugin check runs first, so Hook.economy() is never called when Vault is not
        // installed.
        return Bukkit.getPluginManager().getPlugin("Vault") != null && Hook.economy() != null;
    }

    public static boolean has(final Player player, final double amount) {
        // Zero or negative amounts, or having no economy at all, count as affordable.
        return amount <= 0 || !available() || Hook.economy().has(player, amount);
    }

    /** Withdraws the amount; false if the economy rejects the transaction. */
    public static boolean charge(final Player player, final double amount) {
        // Nothing is withdrawn for non-positive amounts or without an economy, and the charge is
        // reported as successful.
        if (amount <= 0 || !available()) {
            return true;
        }
        return Hook.economy().withdrawPlayer(player, amount).transactionSuccess();
    }

    public static String format(final double amount) {
        // The fallback pattern gives 1234.567 as "1,234.57" and 5 as "5".
        return available() ? Hook.economy().format(amount) : Eco.FORMAT.format(amount);
    }

    /** Looks up the registered Vault economy provider, or null if none is registered. */
    private static final class Hook {
        static Economy economy() {
            final RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
            return provider == null ? null : provider.getProvider();
        }
    }
}
