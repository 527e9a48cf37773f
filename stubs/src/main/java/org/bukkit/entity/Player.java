/* Stand-in for the Paper API, written for AxoVaults from its calls; not the real Paper. */
package org.bukkit.entity;

import java.util.Locale;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    Locale locale();

    EntityScheduler getScheduler();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
