package de.obravan.ultra.vanish.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault-backed economy. Every check degrades to "allowed" when no economy provider exists,
 * so servers without Vault simply keep everything free.
 */
public final class Eco {

    private static final DecimalFormat FORMAT = new DecimalFormat("#,##0.##",
            DecimalFormatSymbols.getInstance(Locale.US));

    private Eco() {
    }

    /** @return whether Vault is present and an economy is registered. */
    public static boolean available() {
        // The provider is looked up on every call, so an economy registered later is still found.
        return Bukkit.getPluginManager().getPlugin("Vault") != null && Hook.economy() != null;
    }

    /** @return whether the player can afford the amount (free when there is no economy). */
    public static boolean has(Player player, double amount) {
        // Amounts of zero or less always pass without touching the economy.
        return amount <= 0 || !available() || Hook.economy().has(player, amount);
    }

    /** Withdraws the amount. @return whether the charge went through. */
    public static boolean charge(Player player, double amount) {
        if (amount <= 0 || !available()) {
            return true;
        }
        return Hook.economy().withdrawPlayer(player, amount).transactionSuccess();
    }

    public static String format(double amount) {
        // Without an economy: US symbols, grouping and up to two decimals, so 1234.5 gives
        // "1,234.5".
        return available() ? Hook.economy().format(amount) : FORMAT.format(amount);
    }

    /**
     * Economy is referenced only inside this nested class, which loads on first use. available()
     * checks for Vault before that happens.
     */
    private static final class Hook {

        static Economy economy() {
            RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
            return provider == null ? null : provider.getProvider();
        }
    }
}
