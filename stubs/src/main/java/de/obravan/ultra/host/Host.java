// Stand-in for the Minecraft server: worlds, players, plug-ins, commands, events, permissions and services in memory.
package de.obravan.ultra.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Host implements Server, PluginManager, ServicesManager {
    /** Every line printed, with its receiver, in order. */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final PrintStream echo;
    private final File pluginsFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Scheduler scheduler = new Scheduler(this);
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, HostPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, Location> lastLocations = new HashMap<>();
    /** The last player object per id: ops, the host's permissions and the inventory outlast a rejoin, as on a server. */
    private final Map<UUID, HostPlayer> known = new HashMap<>();
    private final File usercacheFile;
    private final YamlConfiguration usercache;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();

    /** A server whose plug-ins keep their data in {@code root/plugins}; lines go to {@code echo} too, if given. */
    public Host(File root, PrintStream echo) {
        this.echo = echo;
        this.pluginsFolder = new File(root, "plugins");
        this.usercacheFile = new File(root, "usercache.yml");
        this.usercache = YamlConfiguration.loadConfiguration(usercacheFile);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = new SimpleFormatter().formatMessage(record);
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) text = record.getLevel() + ": " + text;
                if (record.getThrown() != null) {
                    text += ": " + record.getThrown();
                    record.getThrown().printStackTrace();
                }
                print("console", text);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        HandlerList.ALL.clear();
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        Bukkit.setServer(this);
    }

    /** Prints a text line by line to its receiver, without colour codes. */
    public void print(String receiver, String text) {
        for (String line : String.valueOf(text).split("\n", -1)) {
            String out = "[" + receiver + "] " + ChatColor.stripColor(line);
            lines.add(out);
            if (echo != null) echo.println(out);
        }
    }

    // --- plug-ins -------------------------------------------------------------------------------

    /** Loads a plug-in jar with its own class loader, as a server does. */
    public void load(File jar) throws Exception {
        register(new PluginClassLoader(jar, Host.class.getClassLoader()).load(this, pluginsFolder));
    }

    /** Loads a stand-in plug-in (Vault, PlaceholderAPI, LuckPerms) from the host's own class path. */
    public void loadStandIn(String name) throws Exception {
        var yml = Host.class.getResource("/standins/" + name + ".yml");
        if (yml == null) throw new IOException("No stand-in plug-in named " + name);
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            register(PluginClassLoader.create(Host.class.getClassLoader(), new PluginDescriptionFile(reader), this, pluginsFolder));
        }
    }

    private void register(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        plugins.put(description.getName(), plugin);
        description.getCommands().forEach((name, values) -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name,
                String.valueOf(values.getOrDefault("usage", "")), plugin)));
        description.getPermissions().forEach(permission -> permissions.put(permission.getName().toLowerCase(Locale.ROOT), permission));
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
    }

    /** Enables every loaded plug-in that is not enabled yet, in load order. */
    public void enable() {
        for (JavaPlugin plugin : plugins.values()) {
            if (plugin.isEnabled()) continue;
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
        }
        HandlerList.unregisterAll(plugin);
        unregisterAll(plugin);
    }

    /** Shuts down: every player leaves, the plug-ins are disabled in reverse order. */
    public void stop() {
        for (HostPlayer player : new ArrayList<>(online.values())) quit(player);
        scheduler.settle();
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            all.get(i).getLogger().info("Disabling " + all.get(i).getDescription().getFullName());
            disable(all.get(i));
        }
        scheduler.shutdown();
    }

    public void tick() { scheduler.tick(); }

    /** Waits for the asynchronous tasks started so far. */
    public void settle() { scheduler.settle(); }

    Permission permission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    // --- players ----------------------------------------------------------------------------

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The log-in check, then the join; null when the log-in was refused. */
    public HostPlayer join(String name, String address) throws IOException {
        // Only the pre-login and join events fire here; a Bukkit server also fires
        // PlayerLoginEvent between them, so listeners of that event never run in this host.
        UUID id = offlineId(name);
        InetAddress ip = InetAddress.getByName(address);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(ip, id);
        callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " kicked", login.getKickMessage());
            return null;
        }
        boolean before = usercache.contains(id.toString());
        usercache.set(id.toString(), name);
        usercache.save(usercacheFile);
        HostPlayer player = new HostPlayer(this, name, id, ip, before,
                lastLocations.getOrDefault(id, worlds.get("world").getSpawnLocation()));
        HostPlayer last = known.put(id, player);
        if (last != null) {
            player.setOp(last.isOp());
            last.hostPermissions.getPermissions().forEach(player.hostPermissions::setPermission);
            for (int slot = 0; slot < 41; slot++) player.getInventory().setItem(slot, last.getInventory().getItem(slot));
        }
        online.put(id, player);
        PlayerJoinEvent join = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        callEvent(join);
        if (join.getJoinMessage() != null) broadcast(join.getJoinMessage());
        return player;
    }

    public void quit(HostPlayer player) {
        player.closeInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        callEvent(quit);
        online.remove(player.getUniqueId());
        player.setOnline(false);
        lastLocations.put(player.getUniqueId(), player.getLocation());
        if (quit.getQuitMessage() != null) broadcast(quit.getQuitMessage());
    }

    void kick(HostPlayer player, String message) {
        print(player.getName() + " kicked", message);
        quit(player);
    }

    /** A line a player typed: a command when it starts with /, else chat. */
    public void chat(HostPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent command = new PlayerCommandPreprocessEvent(player, text);
            callEvent(command);
            if (!command.isCancelled()) dispatchCommand(player, command.getMessage().substring(1));
            return;
        }
        AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, text, new LinkedHashSet<>(online.values()));
        callEvent(chat);
        if (chat.isCancelled()) return;
        String line = String.format(chat.getFormat(), player.getDisplayName(), chat.getMessage());
        for (Player receiver : chat.getRecipients()) receiver.sendMessage(line);
        console.sendMessage(line);
    }

    private void broadcast(String message) {
        for (Player player : online.values()) player.sendMessage(message);
        console.sendMessage(message);
    }

    /** Tab completion as the client asks for it: the command's completer, or visible player names on null. */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> entries = command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
        if (entries != null) return entries;
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return online.values().stream().filter(p -> !(sender instanceof Player viewer) || viewer.canSee(p))
                .map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
    }

    public World world(String name) { return worlds.get(name); }

    // --- Server ------------------------------------------------------------------------------

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    /**
     * Returns a snapshot copy, whereas a Bukkit server returns a live unmodifiable view that
     * follows joins and quits.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }
    /**
     * Matches the exact name. A Bukkit server lower-cases the name before the lookup, so there
     * "World" finds "world", but here it gives null.
     */
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Fixed at 20, where a real server takes its maximum from the max-players setting.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public HostPlayer getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID id) {
        return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null);
    }

    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        return player != null ? player : new Offline(id, usercache.getString(id.toString()), usercache.contains(id.toString()));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (String id : usercache.getKeys(false)) {
            if (name.equalsIgnoreCase(usercache.getString(id))) return new Offline(UUID.fromString(id), usercache.getString(id), true);
        }
        return new Offline(offlineId(name), name, false);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label.substring(label.indexOf(':') + 1));
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // Calls the executor directly. Bukkit's PluginCommand.execute first tests the
            // command's permission from plugin.yml and sends the permission message, so that check
            // never happens in this host.
            if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, label,
                    Arrays.copyOfRange(parts, 1, parts.length))) {
                if (!command.getUsage().isEmpty()) sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command.getPlugin().getName(), e);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print("console", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public boolean isPermissionSet(String name) { return true; }
        @Override public boolean isOp() { return true; }
    }

    // --- PluginManager --------------------------------------------------------------------

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override public Set<Permission> getPermissions() { return new LinkedHashSet<>(permissions.values()); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned. Bukkit also registers
        // public @EventHandler methods the listener inherits, so an inherited handler is ignored
        // here.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (l, event) -> {
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        HandlerList.ALL.add(new HandlerList.Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    /** Hands the event to the handlers of exactly its class, by priority, then in registration order. */
    @Override
    public void callEvent(Event event) {
        List<HandlerList.Registration> handlers = HandlerList.ALL.stream().filter(r -> r.type() == event.getClass())
                .sorted(Comparator.comparing(HandlerList.Registration::priority)).toList();
        for (HandlerList.Registration handler : handlers) {
            if (!handler.plugin().isEnabled() || handler.ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + handler.plugin().getName(),
                        e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    // --- ServicesManager ------------------------------------------------------------------

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        services.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.stream().filter(r -> r.getService() == service)
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    @Override
    public void unregisterAll(Plugin plugin) { services.removeIf(r -> r.getPlugin() == plugin); }
}
