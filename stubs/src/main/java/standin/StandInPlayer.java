/* Part of the stand-in server, not the real Paper: a player typed in at the console. */
package standin;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An online player: permissions (op grants all), a locale, an own inventory and an open view. */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Locale locale;
    private final Set<String> permissions;
    private final boolean op;
    private final StandInInventory own = new StandInInventory(null, 36, Component.text("Inventory"));
    private final StandInInventory crafting = new StandInInventory(null, 5, Component.text("Crafting"));
    private volatile boolean online = true;
    private InventoryView view;

    StandInPlayer(StandInServer server, String name, UUID id, Locale locale, Set<String> permissions, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.locale = locale;
        this.permissions = Set.copyOf(permissions);
        this.op = op;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void quit() {
        online = false;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public boolean hasPermission(String node) {
        // An op holds every node here and the node * stands for all of them; in Paper an op lacks
        // nodes declared with default false, and * has no meaning of its own.
        return op || permissions.contains(node) || permissions.contains("*");
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + StandInServer.stripColors(message));
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.scheduleEntity(this, plugin, task, retired);
    }

    @Override
    public Location getLocation() {
        // Always a new default Location, not the player's position as in Paper.
        return new Location();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[" + name + "] (sound " + sound.getKey() + ")");
    }

    /** With nothing open, the player's own crafting view. */
    @Override
    public InventoryView getOpenInventory() {
        InventoryView current = view;
        return current != null ? current : new InventoryView(this, crafting, own, Component.text("Crafting"));
    }

    /** An open view is closed first, with its close event. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so unlike Paper the opening cannot be cancelled.
        closeInventory();
        Component title = inventory instanceof StandInInventory standIn ? standIn.title() : Component.empty();
        view = new InventoryView(this, inventory, own, title);
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView current = view;
        if (current == null) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(current));
        if (view == current) {
            view = null;
        }
    }

    @Override
    public Inventory getInventory() {
        return own;
    }

    StandInInventory ownInventory() {
        return own;
    }
}
