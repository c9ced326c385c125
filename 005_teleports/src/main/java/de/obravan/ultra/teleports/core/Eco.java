package de.obravan.ultra.teleports.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Economy bridge to Vault. Without Vault or an economy provider, everything
 * is free and amounts are formatted locally.
 */
public final class Eco {

    private Eco() {
    }

    public static boolean available() {
        return isPresent() && Hook.economy() != null;
    }

    /** Whether the player can afford the amount (always true when free/disabled). */
    public static boolean has(Player player, double amount) {
        return amount <= 0 || !available() || Hook.economy().has(player, amount);
    }

    /** Withdraws the amount; reports whether the transaction went through. */
    public static boolean charge(Player player, double amount) {
        if (amount <= 0 || !available()) return true;
        return Hook.economy().withdrawPlayer(player, amount).transactionSuccess();
    }

    public static String format(double amount) {
        return available() ? Hook.economy().format(amount) : new DecimalFormat("#,##0.##",
                DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    private static boolean isPresent() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    /** Looks up the registered Vault economy provider. */
    private static final class Hook {
        static Economy economy() {
            RegisteredServiceProvider<Economy> provider =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            return provider == null ? null : provider.getProvider();
        }
    }

}
