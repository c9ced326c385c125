// Stand-in for the Vault plug-in: an in-memory economy plus console commands to drive Vault's services.
package de.obravan.ultra.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Console commands:
 *   money <player> [amount]    sets (with amount) or prints a player's balance
 *   vault <method> <args...>   calls that method of the registered Permission service, or of the Chat
 *                              service when Permission has none; only methods whose parameters are all
 *                              text; with one argument fewer than parameters, the first (world) is null
 */
public final class VaultPlugin extends JavaPlugin {

    private final Bank bank = new Bank();

    @Override
    public void onEnable() {
        // Vault itself registers an Economy only by hooking an installed economy plug-in. Here the
        // in-memory Bank is registered directly, so an Economy service exists even with no economy
        // plug-in present.
        Bukkit.getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
        getCommand("money").setExecutor((sender, command, label, args) -> {
            money(sender, args);
            return true;
        });
        getCommand("vault").setExecutor((sender, command, label, args) -> {
            vault(sender, args);
            return true;
        });
    }

    private void money(CommandSender sender, String[] args) {
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage("Usage: money <player> [amount]");
            return;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
        if (args.length == 2) {
            try {
                bank.set(player.getUniqueId(), Double.parseDouble(args[1]));
            } catch (NumberFormatException e) {
                sender.sendMessage("Not a number: " + args[1]);
                return;
            }
        }
        sender.sendMessage("Balance of " + args[0] + ": " + bank.format(bank.balance(player.getUniqueId())));
    }

    private void vault(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage("Usage: vault <method> <args...>");
            return;
        }
        String name = args[0];
        String[] given = Arrays.copyOfRange(args, 1, args.length);
        Class<?> api = Permission.class;
        if (!hasMethod(api, name)) {
            api = Chat.class;
            if (!hasMethod(api, name)) {
                sender.sendMessage("Unknown Vault method: " + name);
                return;
            }
        }
        Method method = find(api, name, given.length);
        if (method == null) {
            sender.sendMessage("Wrong number of arguments for " + api.getSimpleName() + "." + name);
            return;
        }
        RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(api);
        if (registration == null) {
            sender.sendMessage("No Vault " + api.getSimpleName() + " service is registered");
            return;
        }
        Object[] values = new Object[method.getParameterCount()];
        System.arraycopy(given, 0, values, values.length - given.length, given.length);
        try {
            Object result = method.invoke(registration.getProvider(), values);
            if (method.getReturnType() == void.class) {
                sender.sendMessage("done");
            } else if (result instanceof String[]) {
                sender.sendMessage(String.join(", ", (String[]) result));
            } else {
                sender.sendMessage(String.valueOf(result));
            }
        } catch (InvocationTargetException e) {
            sender.sendMessage(api.getSimpleName() + "." + name + " failed: " + e.getCause());
        } catch (IllegalAccessException e) {
            sender.sendMessage(api.getSimpleName() + "." + name + " failed: " + e);
        }
    }

    private static boolean textOnly(Method method) {
        if (!Modifier.isPublic(method.getModifiers())) {
            return false;
        }
        for (Class<?> type : method.getParameterTypes()) {
            if (type != String.class) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasMethod(Class<?> api, String name) {
        for (Method method : api.getDeclaredMethods()) {
            if (method.getName().equals(name) && textOnly(method)) {
                return true;
            }
        }
        return false;
    }

    /** The text-only method taking exactly the given arguments, else the one also taking a world first. */
    private static Method find(Class<?> api, String name, int given) {
        Method withWorld = null;
        for (Method method : api.getDeclaredMethods()) {
            if (!method.getName().equals(name) || !textOnly(method)) {
                continue;
            }
            if (method.getParameterCount() == given) {
                return method;
            }
            if (method.getParameterCount() == given + 1) {
                withWorld = method;
            }
        }
        return withWorld;
    }

    /** Balances per player, starting at 0. */
    static final class Bank implements Economy {

        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        double balance(UUID id) {
            return balances.getOrDefault(id, 0.0);
        }

        void set(UUID id, double amount) {
            balances.put(id, amount);
        }

        @Override
        public boolean has(OfflinePlayer player, double amount) {
            return balance(player.getUniqueId()) >= amount;
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            UUID id = player.getUniqueId();
            double balance = balance(id);
            if (balance < amount) {
                return new EconomyResponse(false);
            }
            set(id, balance - amount);
            return new EconomyResponse(true);
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.US, "$%,.2f", amount);
        }
    }
}
