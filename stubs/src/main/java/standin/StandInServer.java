/*
 * The stand-in server, not the real Paper: it loads plug-in jars from plugins/, enables them, and
 * reads console lines that stand for players and the console. See the README for the lines.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server, PluginManager {
    private final File root;
    private final PrintStream out;
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(daemon("Server thread"));
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(daemon("Async worker"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Async timer"));
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, RegisteredCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, UUID> userCache = new ConcurrentHashMap<>();
    private final Map<UUID, String> cachedNames = new ConcurrentHashMap<>();
    private final CommandSender console = new ConsoleSender();
    private volatile boolean stopped;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(new File(root, "usercache.yml"));
        for (String name : cache.getKeys(false)) {
            remember(name, UUID.fromString(cache.getString(name)));
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(".").getAbsoluteFile(), System.out);
        server.start();
        server.settle(5_000L);
        server.console(System.in);
    }

    /**
     * Loads every plugins/*.jar, each after the plug-ins its plugin.yml names in depend (one whose
     * dependency is missing is not loaded), enables them in that order on the server thread, then
     * fires COMMANDS.
     */
    public void start() {
        Bukkit.setServer(this);
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<File> ordered = jars == null ? List.of() : Arrays.stream(jars).sorted(Comparator.comparing(File::getName)).toList();
        onMain(() -> {
            Map<File, PluginDescriptionFile> pending = new LinkedHashMap<>();
            for (File jar : ordered) {
                PluginDescriptionFile description = describe(jar);
                if (description != null) {
                    pending.put(jar, description);
                }
            }
            boolean progress = true;
            while (progress) {
                progress = false;
                for (Map.Entry<File, PluginDescriptionFile> entry : List.copyOf(pending.entrySet())) {
                    if (plugins.keySet().containsAll(entry.getValue().getDepend())) {
                        pending.remove(entry.getKey());
                        load(entry.getKey(), entry.getValue());
                        progress = true;
                    }
                }
            }
            pending.forEach((jar, description) -> print("[server] Could not load " + jar.getName() + ": missing dependency among " + description.getDepend()));
            for (JavaPlugin plugin : List.copyOf(plugins.values())) {
                enable(plugin);
            }
            for (JavaPlugin plugin : plugins.values()) {
                if (plugin.isEnabled()) {
                    // COMMANDS fires once here, after all plug-ins are enabled; Paper fires it
                    // again whenever commands are reloaded.
                    plugin.fireLifecycleEvent(LifecycleEvents.COMMANDS, (ReloadableRegistrarEvent<Commands>) () -> registrar(plugin));
                }
            }
        });
        print("[server] Started with " + plugins.size() + " plug-in(s). Type lines; 'stop' ends.");
    }

    /** Reads console lines until 'stop' or the end of input. */
    public void console(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        while (!stopped && (line = reader.readLine()) != null) {
            handle(line);
        }
        if (!stopped) {
            stop();
        }
    }

    /** Runs one console line and returns once it has been handled on the server thread. */
    public void handle(String line) {
        String trimmed = line.strip();
        int comment = trimmed.indexOf('#');
        if (comment >= 0) {
            trimmed = trimmed.substring(0, comment).strip();
        }
        if (trimmed.isEmpty()) {
            return;
        }
        List<String> words = new ArrayList<>(Arrays.asList(trimmed.split("\\s+")));
        if (words.get(0).equals("tab") && comment < 0 && Character.isWhitespace(line.charAt(line.length() - 1))) {
            words.add("");
        }
        String verb = words.get(0).toLowerCase(Locale.ROOT);
        List<String> rest = words.subList(1, words.size());
        switch (verb) {
            case "wait" -> settle(Long.MAX_VALUE);
            case "stop" -> stop();
            default -> {
                onMain(() -> run(verb, rest));
                settle(5_000L);
            }
        }
    }

    private void run(String verb, List<String> args) {
        switch (verb) {
            case "join" -> join(args);
            case "cmd" -> command(args, false);
            case "tab" -> command(args, true);
            case "give" -> withPlayer(args, 2, player -> {
                ItemStack rest = player.ownInventory().addItem(item(args, 1));
                print("[server] Gave " + describe(item(args, 1)) + " to " + player.getName() + (rest == null ? "" : ", " + rest.getAmount() + " did not fit"));
            });
            case "put" -> withPlayer(args, 3, player -> put(player, Integer.parseInt(args.get(1)), item(args, 2)));
            case "click" -> withPlayer(args, 2, player -> click(player, Integer.parseInt(args.get(1)), args.size() > 2 && args.get(2).equalsIgnoreCase("shift")));
            case "show" -> withPlayer(args, 1, this::show);
            case "close" -> withPlayer(args, 1, Player::closeInventory);
            case "quit" -> withPlayer(args, 1, this::quit);
            default -> print("[server] Unknown line: " + verb + " (join, cmd, tab, give, put, click, show, close, quit, wait, stop)");
        }
    }

    private void join(List<String> args) {
        if (args.isEmpty()) {
            print("[server] Usage: join <name> [locale] [permission... | op]");
            return;
        }
        String name = args.get(0);
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) {
            print("[server] " + name + " is already online");
            return;
        }
        Locale locale = Locale.US;
        List<String> permissions = new ArrayList<>(args.subList(1, args.size()));
        if (!permissions.isEmpty() && permissions.get(0).matches("[a-z]{2}_[A-Z]{2}")) {
            String[] parts = permissions.remove(0).split("_");
            locale = new Locale(parts[0], parts[1]);
        }
        boolean op = permissions.remove("op");
        UUID id = userCache.getOrDefault(name.toLowerCase(Locale.ROOT), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        StandInPlayer player = new StandInPlayer(this, name, id, locale, new HashSet<>(permissions), op);
        online.put(name.toLowerCase(Locale.ROOT), player);
        remember(name, id);
        saveUserCache();
        print("[server] " + name + " joined (" + id + ", " + locale + (op ? ", op" : "") + (permissions.isEmpty() ? "" : ", " + String.join(" ", permissions)) + ")");
    }

    private void quit(StandInPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.quit();
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        print("[server] " + player.getName() + " left");
    }

    private void command(List<String> args, boolean suggest) {
        if (args.size() < 2) {
            print("[server] Usage: " + (suggest ? "tab" : "cmd") + " <name|console> <label> [args...]");
            return;
        }
        CommandSender sender = args.get(0).equalsIgnoreCase("console") ? console : online.get(args.get(0).toLowerCase(Locale.ROOT));
        if (sender == null) {
            print("[server] " + args.get(0) + " is not online");
            return;
        }
        RegisteredCommand registered = commands.get(args.get(1).toLowerCase(Locale.ROOT));
        if (registered == null) {
            print("[server] Unknown command: " + args.get(1));
            return;
        }
        if (!registered.owner().isEnabled()) {
            print("[server] Cannot run " + args.get(1) + ": " + registered.owner().getName() + " is disabled");
            return;
        }
        String[] commandArgs = args.subList(2, args.size()).toArray(new String[0]);
        CommandSourceStack source = () -> sender;
        try {
            if (suggest) {
                print("[tab] " + String.join(", ", registered.command().suggest(source, commandArgs)));
            } else {
                registered.command().execute(source, commandArgs);
            }
        } catch (RuntimeException exception) {
            print("[server] Command " + args.get(1) + " failed: " + exception);
            exception.printStackTrace(out);
        }
    }

    /** A stack dragged onto one raw slot; it replaces what was there unless the drag is cancelled. */
    private void put(StandInPlayer player, int rawSlot, ItemStack item) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            print("[server] No raw slot " + rawSlot + " in this view");
            return;
        }
        InventoryDragEvent event = new InventoryDragEvent(view, Set.of(rawSlot));
        callEvent(event);
        if (event.isCancelled()) {
            print("[server] Drag onto slot " + rawSlot + " was cancelled");
            return;
        }
        // The stack replaces whatever the slot held, even a different item, which a real drag in
        // Paper never does.
        view.setItem(rawSlot, item);
    }

    /** A shift-click moves the stack into the other inventory; a plain click only fires the event. */
    private void click(StandInPlayer player, int rawSlot, boolean shift) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            print("[server] No raw slot " + rawSlot + " in this view");
            return;
        }
        ItemStack current = view.getItem(rawSlot);
        // A shift-click on an empty slot still reports MOVE_TO_OTHER_INVENTORY, where Paper
        // reports NOTHING, and a plain click that is not cancelled leaves the stack in its slot
        // instead of putting it on the cursor.
        InventoryAction action = shift ? InventoryAction.MOVE_TO_OTHER_INVENTORY : current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, action);
        callEvent(event);
        if (event.isCancelled()) {
            print("[server] Click on slot " + rawSlot + " was cancelled");
            return;
        }
        ItemStack clicked = view.getItem(rawSlot);
        if (shift && clicked != null && player.getOpenInventory() == view) {
            // Stacks moved into the player's inventory fill its slots from index 0 onward, whereas
            // Paper fills a chest view's player slots from the end backward.
            Inventory target = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
            if (target instanceof StandInInventory inventory) {
                view.setItem(rawSlot, inventory.addItem(clicked.clone()));
            }
        }
    }

    private void show(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        print("[show] " + player.getName() + " sees '" + plain(view.title()) + "' (" + view.getTopInventory().getSize() + " slots)");
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item != null) {
                print("[show]   " + slot + ": " + describe(item));
            }
        }
        print("[show] " + player.getName() + "'s inventory:");
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.ownInventory().getItem(slot);
            if (item != null) {
                print("[show]   own " + slot + " (raw " + (view.getTopInventory().getSize() + (slot < 9 ? slot + 27 : slot - 9)) + "): " + describe(item));
            }
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.customName() != null) {
            text.append(" '").append(plain(meta.customName())).append("'");
        }
        if (meta != null && meta.lore() != null) {
            text.append(" lore: ").append(String.join(" | ", meta.lore().stream().map(StandInServer::plain).toList()));
        }
        return text.toString();
    }

    private ItemStack item(List<String> args, int index) {
        Material material = Material.matchMaterial(args.get(index));
        if (material == null || !material.isItem()) {
            throw new IllegalArgumentException("Unknown item material " + args.get(index));
        }
        return new ItemStack(material, args.size() > index + 1 ? Integer.parseInt(args.get(index + 1)) : 1);
    }

    private void withPlayer(List<String> args, int needed, Consumer<StandInPlayer> action) {
        if (args.size() < needed) {
            print("[server] This line needs " + needed + " word(s) after it");
            return;
        }
        StandInPlayer player = online.get(args.get(0).toLowerCase(Locale.ROOT));
        if (player == null) {
            print("[server] " + args.get(0) + " is not online");
            return;
        }
        action.accept(player);
    }

    /**
     * Returns once no task has been queued or running for a while, nor delayed to run within the
     * horizon, as a person typing would see the server settle; at most a minute.
     */
    public void settle(long horizonMillis) {
        long deadline = System.currentTimeMillis() + 60_000L;
        int quiet = 0;
        while (quiet < 5) {
            if (System.currentTimeMillis() > deadline) {
                print("[server] wait: tasks still running after a minute");
                return;
            }
            sleep(20);
            long now = System.currentTimeMillis();
            quiet = tasks.stream().noneMatch(task -> task.dueAt - now < horizonMillis) ? quiet + 1 : 0;
        }
    }

    /** Disables the plug-ins in reverse order and ends the server's threads. */
    public void stop() {
        if (stopped) {
            return;
        }
        onMain(() -> {
            List<JavaPlugin> reversed = new ArrayList<>(plugins.values());
            java.util.Collections.reverse(reversed);
            reversed.forEach(this::disablePlugin);
        });
        stopped = true;
        timer.shutdownNow();
        asyncPool.shutdown();
        mainThread.shutdown();
        try {
            asyncPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        print("[server] Stopped");
    }

    /** The jar's plugin.yml, or null when it cannot be read. */
    private PluginDescriptionFile describe(File jar) {
        try (JarFile file = new JarFile(jar)) {
            YamlConfiguration yml = new YamlConfiguration();
            try (InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Only depend is read; softdepend and loadbefore, by which Paper also orders loading,
            // are ignored.
            return new PluginDescriptionFile(yml.getString("name"), yml.getString("main"), yml.getString("version", "unknown"), yml.getStringList("depend"));
        } catch (Exception exception) {
            print("[server] Could not load " + jar.getName() + ": " + exception);
            return null;
        }
    }

    private void load(File jar, PluginDescriptionFile description) {
        try {
            PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), StandInServer.class.getClassLoader(), loaders);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(new File(root, "plugins"), description.getName()), logger(description.getName()));
            plugins.put(description.getName(), plugin);
            loaders.add(loader);
            print("[server] Loaded " + description.getName() + " " + description.getVersion() + " from " + jar.getName());
        } catch (Exception | LinkageError exception) {
            print("[server] Could not load " + jar.getName() + ": " + exception);
            exception.printStackTrace(out);
        }
    }

    private void enable(JavaPlugin plugin) {
        print("[server] Enabling " + plugin.getName());
        // Paper leaves creating the data folder to the plug-in; here it already exists when
        // onEnable runs.
        plugin.getDataFolder().mkdirs();
        plugin.setEnabled(true);
        try {
            // No PluginEnableEvent follows a successful onEnable, unlike Paper.
            plugin.onEnable();
        } catch (RuntimeException | LinkageError exception) {
            print("[server] Error while enabling " + plugin.getName() + ": " + exception);
            exception.printStackTrace(out);
            disablePlugin(plugin);
        }
    }

    private Commands registrar(JavaPlugin owner) {
        return (label, description, aliases, command) -> {
            Set<String> registered = new LinkedHashSet<>();
            List<String> labels = new ArrayList<>();
            labels.add(label);
            labels.add(owner.getName().toLowerCase(Locale.ROOT) + ":" + label);
            labels.addAll(aliases);
            for (String candidate : labels) {
                String key = candidate.toLowerCase(Locale.ROOT);
                if (commands.putIfAbsent(key, new RegisteredCommand(owner, command)) == null) {
                    registered.add(key);
                }
            }
            return registered;
        };
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, got " + size);
        }
        return new StandInInventory(holder, size, title);
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return new AsyncScheduler() {
            @Override
            public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
                return schedule(new Task(plugin, Kind.ASYNC, null, task, null), asyncPool::execute);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
                Task delayed = new Task(plugin, Kind.ASYNC, null, task, null);
                delayed.dueAt += unit.toMillis(delay);
                return schedule(delayed, runnable -> timer.schedule(() -> asyncPool.execute(runnable), delay, unit));
            }

            @Override
            public void cancelTasks(Plugin plugin) {
                cancel(plugin, Kind.ASYNC);
            }
        };
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return new GlobalRegionScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
                // The task goes straight onto the server thread's queue and runs as soon as that
                // thread is free; Paper runs it on the next tick.
                return schedule(new Task(plugin, Kind.GLOBAL, null, task, null), mainThread::execute);
            }

            @Override
            public void cancelTasks(Plugin plugin) {
                cancel(plugin, Kind.GLOBAL);
            }
        };
    }

    /** Entity tasks run on the server thread; null when the player has already left. */
    ScheduledTask scheduleEntity(StandInPlayer player, Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!player.isOnline()) {
            return null;
        }
        // Entity tasks likewise run as soon as the server thread is free rather than on the next
        // tick.
        return schedule(new Task(plugin, Kind.ENTITY, player, task, retired), mainThread::execute);
    }

    @Override
    public Player getPlayerExact(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : online.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new Offline(id, cachedNames.get(id));
    }

    /** Players who have joined this server before, by name. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        UUID id = name == null ? null : userCache.get(name.toLowerCase(Locale.ROOT));
        return id == null ? null : new Offline(id, cachedNames.get(id));
    }

    // ---- PluginManager ----

    /** Runs the matching handlers from LOWEST to MONITOR; a handler's exception is printed and skipped. */
    @Override
    public void callEvent(Event event) {
        // Paper throws IllegalStateException when a synchronous event is called off the server
        // thread; this runs the handlers on whatever thread calls it.
        for (Registration registration : listeners) {
            if (!registration.type().isInstance(event) || !registration.plugin().isEnabled()) {
                continue;
            }
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException exception) {
                print("[server] Could not pass " + event.getEventName() + " to " + registration.plugin().getName() + ": " + exception.getCause());
                exception.getCause().printStackTrace(out);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Paper throws IllegalPluginAccessException when the plug-in is not enabled; here the
        // listeners of a disabled plug-in are still registered, though callEvent skips them while
        // it stays disabled.
        List<Registration> added = new ArrayList<>();
        // Only public methods are found, so a non-public @EventHandler method is skipped, while
        // Paper also registers the listener class's own non-public handlers; a handler with a
        // wrong signature is dropped silently where Paper logs it.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            added.add(new Registration(plugin, listener, method, method.getParameterTypes()[0], handler.priority(), handler.ignoreCancelled()));
        }
        synchronized (listeners) {
            List<Registration> all = new ArrayList<>(listeners);
            all.addAll(added);
            all.sort(Comparator.comparing(Registration::priority));
            listeners.clear();
            listeners.addAll(all);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Plug-ins are disabled on the server thread; their listeners and tasks go with them. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !plugin.isEnabled()) {
            return;
        }
        print("[server] Disabling " + plugin.getName());
        try {
            // onDisable runs while isEnabled() still returns true, so it can still schedule tasks
            // and receive its own events; Paper marks the plug-in disabled before onDisable and
            // fires PluginDisableEvent afterwards, which this does not.
            plugin.onDisable();
        } catch (RuntimeException exception) {
            print("[server] Error while disabling " + plugin.getName() + ": " + exception);
            exception.printStackTrace(out);
        }
        javaPlugin.setEnabled(false);
        listeners.removeIf(registration -> registration.plugin() == plugin);
        cancel(plugin, null);
    }

    // ---- tasks ----

    private ScheduledTask schedule(Task task, Consumer<Runnable> executor) {
        tasks.add(task);
        try {
            executor.accept(task);
        } catch (RuntimeException rejected) {
            task.cancel();
        }
        return task;
    }

    private void cancel(Plugin plugin, Kind kind) {
        for (Task task : tasks) {
            if (task.plugin == plugin && (kind == null || task.kind == kind)) {
                task.cancel();
            }
        }
    }

    private void onMain(Runnable action) {
        Future<?> future = mainThread.submit(() -> {
            try {
                action.run();
            } catch (RuntimeException exception) {
                print("[server] " + exception);
            }
        });
        try {
            future.get();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private enum Kind { ASYNC, GLOBAL, ENTITY }

    private final class Task implements ScheduledTask, Runnable {
        private final Plugin plugin;
        private final Kind kind;
        private final StandInPlayer entity;
        private final Consumer<ScheduledTask> body;
        private final Runnable retired;
        private final AtomicBoolean finished = new AtomicBoolean();
        private long dueAt = System.currentTimeMillis();
        private volatile boolean cancelled;

        private Task(Plugin plugin, Kind kind, StandInPlayer entity, Consumer<ScheduledTask> body, Runnable retired) {
            this.plugin = plugin;
            this.kind = kind;
            this.entity = entity;
            this.body = body;
            this.retired = retired;
        }

        @Override
        public void run() {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            try {
                if (entity != null && !entity.isOnline()) {
                    if (retired != null) {
                        retired.run();
                    }
                } else {
                    body.accept(this);
                }
            } catch (Throwable throwable) {
                print("[server] Task of " + plugin.getName() + " failed: " + throwable);
                throwable.printStackTrace(out);
            } finally {
                tasks.remove(this);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (finished.compareAndSet(false, true)) {
                tasks.remove(this);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    private record RegisteredCommand(JavaPlugin owner, BasicCommand command) {
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    /** The console: every permission, messages printed as [console]. */
    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + stripColors(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every node is granted, including those Paper's console lacks because they are
            // declared with default false.
            return true;
        }
    }

    // ---- helpers ----

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String stripColors(String text) {
        return text == null ? "" : text.replaceAll("§[0-9a-fk-orA-FK-OR]", "");
    }

    private void remember(String name, UUID id) {
        userCache.put(name.toLowerCase(Locale.ROOT), id);
        cachedNames.put(id, name);
    }

    private void saveUserCache() {
        YamlConfiguration cache = new YamlConfiguration();
        cachedNames.forEach((id, name) -> cache.set(name, id.toString()));
        try {
            cache.save(new File(root, "usercache.yml"));
        } catch (IOException exception) {
            print("[server] Could not save usercache.yml: " + exception.getMessage());
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
