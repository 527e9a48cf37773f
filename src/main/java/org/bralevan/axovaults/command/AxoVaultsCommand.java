/*
 * Turns the plugin's command arguments into vault GUI openings, vault edits, sharing changes,
 * admin tools, data migrations and reloads, and also supplies tab completions for the same syntax.
 * Both the Paper command API and the Bukkit executor and tab-completer funnel into handle and
 * complete, so the two registration paths behave identically. handle dispatches on the first
 * argument, and each subcommand validates its arguments before it needs a Player. Vault edits go
 * through withPlayerVault, which checks access, loads or creates the vault asynchronously and runs
 * the edit on the player's entity scheduler. Results arrive in whenComplete callbacks and are
 * reported through the scheduler. The settings field is swapped at runtime and only read by the
 * command sound.
 */
package org.bralevan.axovaults.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bralevan.axovaults.api.ShareMode;
import org.bralevan.axovaults.config.PluginSettings;
import org.bralevan.axovaults.config.StorageType;
import org.bralevan.axovaults.gui.VaultGuiController;
import org.bralevan.axovaults.language.LanguageService;
import org.bralevan.axovaults.migration.MigrationPlugin;
import org.bralevan.axovaults.migration.MigrationScanResult;
import org.bralevan.axovaults.migration.MigrationService;
import org.bralevan.axovaults.migration.MigrationStartResult;
import org.bralevan.axovaults.model.VaultData;
import org.bralevan.axovaults.model.VaultKey;
import org.bralevan.axovaults.permission.PermissionResolver;
import org.bralevan.axovaults.scheduler.FoliaScheduler;
import org.bralevan.axovaults.service.VaultService;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves both Paper's brigadier BasicCommand and Bukkit's
 * CommandExecutor/TabCompleter. Every entry point delegates to handle or complete, so parsing and
 * permission rules exist in one place.
 */
public final class AxoVaultsCommand
        implements BasicCommand, CommandExecutor, TabCompleter {

    /**
     * Callback run for both "reload" and "admin reload"; this class calls it only after the sender
     * has passed the admin permission check.
     */
    public interface ReloadHook {

        void reload(CommandSender sender);
    }

    /**
     * Base permission for player features; hasPlayerAccess also grants access through amount,
     * specific-vault or resolver-based limits.
     */
    private static final String PLAYER_PERMISSION = "axovaults.player";
    private static final String ADMIN_PERMISSION = "axovaults.admin";
    /**
     * Root subcommands gated by hasPlayerAccess in handle before dispatch. "migrate", "migration",
     * "admin" and "reload" are not listed because their own paths check the admin permission
     * instead.
     */
    private static final List<String> PLAYER_ROOT_COMMANDS = List.of(
            "list",
            "menu",
            "preview",
            "view",
            "rename",
            "delete",
            "remove",
            "lock",
            "favorite",
            "fav",
            "category",
            "share",
            "unshare",
            "shared",
            "history",
            "log"
    );

    private final VaultService vaultService;
    private final VaultGuiController gui;
    private final PermissionResolver permissions;
    private final LanguageService languages;
    private final FoliaScheduler scheduler;
    private final MigrationService migrationService;
    private final ReloadHook reloadHook;
    /**
     * Volatile because settings(...) may replace it while commands run; it can be null when the
     * seven-argument constructor was used, in which case command sounds are skipped.
     */
    private volatile PluginSettings settings;

    public AxoVaultsCommand(
            VaultService vaultService,
            VaultGuiController gui,
            PermissionResolver permissions,
            LanguageService languages,
            FoliaScheduler scheduler,
            MigrationService migrationService,
            ReloadHook reloadHook
    ) {
        // Delegates with null settings, so no command sound plays until settings(...) supplies a
        // value.
        this(vaultService, gui, permissions, languages, scheduler, migrationService, reloadHook, null);
    }

    public AxoVaultsCommand(
            VaultService vaultService,
            VaultGuiController gui,
            PermissionResolver permissions,
            LanguageService languages,
            FoliaScheduler scheduler,
            MigrationService migrationService,
            ReloadHook reloadHook,
            PluginSettings settings
    ) {
        this.vaultService = vaultService;
        this.gui = gui;
        this.permissions = permissions;
        this.languages = languages;
        this.scheduler = scheduler;
        this.migrationService = migrationService;
        this.reloadHook = reloadHook;
        this.settings = settings;
    }

    /**
     * Replaces the settings used for command sounds; readers take one local copy per use, so a
     * swap never mixes values from two settings objects.
     */
    public void settings(PluginSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        // handle returns true on every path, so Bukkit never prints the command's registered usage
        // text; all feedback comes from language keys instead.
        return handle(sender, args);
    }

    @Override
    public void execute(CommandSourceStack commandSourceStack, String[] args) {
        // The Paper API has no return value, so handle's result is ignored here.
        handle(commandSourceStack.getSender(), args);
    }

    @Override
    public Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        return complete(commandSourceStack.getSender(), args);
    }

    /**
     * Resolves a command in three stages: no arguments opens the vault list, a positive number as
     * the first argument opens that own vault, and anything else is treated as a named subcommand.
     * Permission is checked before requirePlayer so a sender without access gets "no-permission"
     * rather than "player-only".
     */
    private boolean handle(CommandSender sender, String[] args) {
        if (args == null || args.length == 0) {
            if (!hasPlayerAccess(sender)) {
                languages.send(sender, "no-permission");
                return true;
            }
            return requirePlayer(sender, player -> {
                playCommandSound(player);
                gui.openList(player);
            });
        }

        // "/av 3" opens own vault 3 with the flag false, unlike preview which passes true. "/av 0"
        // or "/av -1" is not a number to parseNumber, so it falls through to the subcommand switch
        // and ends at "usage".
        Optional<Integer> directNumber = parseNumber(args[0]);
        if (directNumber.isPresent()) {
            if (!hasPlayerAccess(sender)) {
                languages.send(sender, "no-permission");
                return true;
            }
            int number = directNumber.get();
            return requirePlayer(sender, player -> {
                playCommandSound(player);
                gui.openOwnVault(player, number, false);
            });
        }

        // Lower-cased with the root locale so "LIST" and "list" match regardless of the server's
        // default locale.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (isPlayerRoot(subcommand) && !hasPlayerAccess(sender)) {
            languages.send(sender, "no-permission");
            return true;
        }

        return switch (subcommand) {
            case "list", "menu" -> requirePlayer(sender, player -> {
                playCommandSound(player);
                gui.openList(player);
            });
            case "preview", "view" -> preview(sender, args);
            case "rename" -> rename(sender, args);
            case "delete", "remove" -> delete(sender, args);
            case "lock" -> lock(sender, args);
            case "favorite", "fav" -> favorite(sender, args);
            case "category" -> category(sender, args);
            case "share" -> share(sender, args);
            case "unshare" -> unshare(sender, args);
            case "shared" -> shared(sender, args);
            case "history", "log" -> history(sender, args);
            // At the root the plugin name sits at index 1; under "admin migrate" it sits at index
            // 2.
            case "migrate", "migration" -> migrate(sender, args, 1);
            case "admin" -> admin(sender, args);
            case "reload" -> {
                if (!hasAdminPermission(sender)) {
                    languages.send(sender, "no-permission");
                    yield true;
                }
                reloadHook.reload(sender);
                yield true;
            }
            default -> {
                languages.send(sender, "usage");
                yield true;
            }
        };
    }

    @Override
    @Nullable
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        return complete(sender, args);
    }

    /**
     * The last array element is the token being typed, so args.length selects the position to
     * complete. Example: "/av admin migrate backend " gives four elements, so storage type names
     * are offered for args[3]. Anything not matched by the checks below yields an empty list.
     */
    private List<String> complete(CommandSender sender, String[] args) {
        if (args == null || args.length == 0) {
            return rootSuggestions(sender);
        }

        if (args.length == 1) {
            return filter(rootSuggestions(sender), args[0]);
        }

        String root = args[0];
        // Migration completions need the admin permission. Position 2 offers plugin names plus
        // "backend", position 3 offers storage types after "backend" or scan/start after a plugin,
        // and position 4 offers the target storage type. A length-4 array without "backend" falls
        // through to the later checks.
        if (root.equalsIgnoreCase("migrate") || root.equalsIgnoreCase("migration")) {
            if (!hasAdminPermission(sender)) {
                return List.of();
            }
            if (args.length == 2) {
                List<String> suggestions = new ArrayList<>(migrationPluginNames());
                suggestions.add("backend");
                return filter(suggestions, args[1]);
            }
            if (args.length == 3) {
                if (args[1].equalsIgnoreCase("backend")) {
                    return filter(Stream.of(StorageType.values()).map(Enum::name).toList(), args[2]);
                }
                return filter(List.of("scan", "start"), args[2]);
            }
            if (args.length == 4) {
                if (args[1].equalsIgnoreCase("backend")) {
                    return filter(Stream.of(StorageType.values()).map(Enum::name).toList(), args[3]);
                }
            }
        }

        // Only these exact names get vault-number suggestions; the aliases "view", "remove", "fav"
        // and "log" receive none, even though handle accepts them.
        if (args.length == 2 && List.of("preview", "rename", "delete", "lock", "favorite", "category", "history")
                .contains(root.toLowerCase(Locale.ROOT))) {
            if (!hasPlayerAccess(sender)) {
                return List.of();
            }
            return filter(accessibleVaultNumbers(sender), args[1]);
        }

        if (args.length == 2 && root.equalsIgnoreCase("admin")) {
            if (!hasAdminPermission(sender)) {
                return List.of();
            }
            return filter(List.of("view", "preview", "open", "edit", "clear", "removeitem", "list", "purge", "export", "import", "migrate", "reload"), args[1]);
        }

        // The same migration completions as at the root, shifted one position right because "admin
        // migrate" takes two tokens.
        if (args.length == 3 && root.equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("migrate")) {
            if (!hasAdminPermission(sender)) {
                return List.of();
            }
            List<String> suggestions = new ArrayList<>(migrationPluginNames());
            suggestions.add("backend");
            return filter(suggestions, args[2]);
        }

        if (args.length == 4 && root.equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("migrate")) {
            if (!hasAdminPermission(sender)) {
                return List.of();
            }
            if (args[2].equalsIgnoreCase("backend")) {
                return filter(Stream.of(StorageType.values()).map(Enum::name).toList(), args[3]);
            }
            return filter(List.of("scan", "start"), args[3]);
        }

        if (args.length == 5 && root.equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("migrate")) {
            if (!hasAdminPermission(sender)) {
                return List.of();
            }
            if (args[2].equalsIgnoreCase("backend")) {
                return filter(Stream.of(StorageType.values()).map(Enum::name).toList(), args[4]);
            }
        }

        // Share modes are suggested only at the fourth position, i.e. after a vault number and a
        // player name, as in "/av share 2 Steve full".
        if (args.length == 4 && root.equalsIgnoreCase("share")) {
            if (!hasPlayerAccess(sender)) {
                return List.of();
            }
            return filter(List.of("read_only", "full_access"), args[3]);
        }

        return List.of();
    }

    /**
     * Requires a positive vault number and then opens the sender's own vault with the flag true,
     * while the direct "/av <number>" form passes false.
     */
    private boolean preview(CommandSender sender, String[] args) {
        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[1]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        return requirePlayer(sender, player -> {
            playCommandSound(player);
            gui.openOwnVault(player, number.get(), true);
        });
    }

    /**
     * Needs "axovaults.rename" in addition to player access. The name is every argument from index
     * 2 joined by single spaces, so "/av rename 2 Ore Storage" names vault 2 "Ore Storage".
     */
    private boolean rename(CommandSender sender, String[] args) {
        if (!hasPlayerAccess(sender) || !sender.hasPermission("axovaults.rename")) {
            languages.send(sender, "no-permission");
            return true;
        }

        if (args.length < 3) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[1]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        return requirePlayer(sender, player -> {
            // Checked before withPlayerVault so a denied player is turned away before any load.
            // withPlayerVault performs the same check again.
            if (!permissions.canOpenVault(player, number.get())) {
                languages.send(player, "vault-denied");
                return;
            }

            withPlayerVault(player, number.get(), vault -> vaultService.rename(player, vault, name)
                    .whenComplete((renamed, throwable) -> scheduler.runEntity(player, () -> {
                        if (throwable != null) {
                            languages.send(player, "operation-failed", Map.of("error", throwable.getMessage()));
                            return;
                        }
                        if (Boolean.TRUE.equals(renamed)) {
                            languages.send(player, "vault-renamed", Map.of("name", name));
                        }
                    })));
        });
    }

    /**
     * Does not use withPlayerVault, so a vault that does not exist is never created just to be
     * deleted. Only a TRUE result is announced; both errors and false results stay silent here.
     */
    private boolean delete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[1]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        return requirePlayer(sender, player -> {
            if (!permissions.canOpenVault(player, number.get())) {
                languages.send(player, "vault-denied");
                return;
            }

            vaultService.delete(player, player.getUniqueId(), number.get())
                    .whenComplete((deleted, throwable) -> scheduler.runEntity(player, () -> {
                        if (throwable != null || !Boolean.TRUE.equals(deleted)) {
                            return;
                        }
                        languages.send(player, "vault-deleted", Map.of("number", Integer.toString(number.get())));
                    }));
        });
    }

    private boolean lock(CommandSender sender, String[] args) {
        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[1]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        return requirePlayer(sender, player -> withPlayerVault(player, number.get(), vault -> {
            // An explicit third argument sets the state; otherwise the current state is toggled.
            // Boolean.parseBoolean is true only for "true" in any case, so "/av lock 1 yes"
            // unlocks. Example: a locked vault with no third argument becomes unlocked.
            boolean state = args.length >= 3 ? Boolean.parseBoolean(args[2]) : !vault.locked();
            // The vault object is changed before saving, so the new flag is already in place even
            // if the save later fails and reports "operation-failed".
            vault.locked(state);
            vaultService.saveVault(vault)
                    .whenComplete((ignored, throwable) -> scheduler.runEntity(player, () -> {
                        if (throwable != null) {
                            languages.send(player, "operation-failed", Map.of("error", throwable.getMessage()));
                            return;
                        }
                        languages.send(player, "vault-locked", Map.of("state", Boolean.toString(state)));
                    }));
        }));
    }

    private boolean favorite(CommandSender sender, String[] args) {
        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[1]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        return requirePlayer(sender, player -> withPlayerVault(player, number.get(), vault -> {
            // Always a toggle; any arguments after the number are ignored.
            boolean state = !vault.favorite();
            vault.favorite(state);
            vaultService.saveVault(vault).whenComplete((ignored, throwable) -> scheduler.runEntity(player, () -> {
                if (throwable != null) {
                    languages.send(player, "operation-failed", Map.of("error", throwable.getMessage()));
                    return;
                }
                languages.send(player, "vault-favorite", Map.of("state", Boolean.toString(state)));
            }));
        }));
    }

    private boolean category(CommandSender sender, String[] args) {
        if (args.length < 3) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[1]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        // Like rename, the category is the remaining arguments joined by single spaces, so it can
        // contain spaces.
        String category = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        return requirePlayer(sender, player -> withPlayerVault(player, number.get(), vault -> {
            vault.category(category);
            // Only a failed save is reported to the player.
            vaultService.saveVault(vault).whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    scheduler.runEntity(player, () -> languages.send(player, "operation-failed", Map.of("error", throwable.getMessage())));
                }
            });
        }));
    }

    /**
     * Needs "axovaults.share" on top of player access. The vault number is optional: when args[1]
     * parses as a positive integer it is the vault and the player follows; otherwise vault 1 is
     * used and args[1] is the player. Example: "/av share Steve full_access" shares vault 1, while
     * "/av share 3 Steve" shares vault 3 read-only. A player name made only of digits is read as a
     * vault number.
     */
    private boolean share(CommandSender sender, String[] args) {
        if (!hasPlayerAccess(sender) || !sender.hasPermission("axovaults.share")) {
            languages.send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        int playerArg = 1;
        int number = 1;
        Optional<Integer> parsedNumber = parseNumber(args[1]);
        if (parsedNumber.isPresent()) {
            number = parsedNumber.get();
            playerArg = 2;
        }

        if (args.length <= playerArg) {
            languages.send(sender, "usage");
            return true;
        }

        // A missing mode or one ShareMode.parse rejects falls back to READ_ONLY rather than
        // failing.
        ShareMode mode = args.length > playerArg + 1
                ? ShareMode.parse(args[playerArg + 1]).orElse(ShareMode.READ_ONLY)
                : ShareMode.READ_ONLY;
        String targetName = args[playerArg];
        // A final copy is needed because number is reassigned above and could not be captured by
        // the lambda.
        int vaultNumber = number;
        return requirePlayer(sender, player -> withPlayerVault(player, vaultNumber, vault -> {
            // The target is resolved only after the sender's vault has loaded, so an unknown name
            // still loads or creates the sender's vault first.
            Optional<UUID> target = resolvePlayerId(targetName);
            if (target.isEmpty()) {
                languages.send(player, "player-not-cached", Map.of("player", targetName));
                return;
            }

            vaultService.share(player, vault, target.get(), mode)
                    .whenComplete((shared, throwable) -> scheduler.runEntity(player, () -> {
                        // Errors and non-TRUE results send nothing, leaving any feedback to
                        // vaultService.share.
                        if (throwable != null || !Boolean.TRUE.equals(shared)) {
                            return;
                        }
                        languages.send(player, "vault-shared", Map.of(
                                "player", targetName,
                                "mode", mode.name()
                        ));
                    }));
        }));
    }

    /**
     * Parses the optional vault number and player exactly like share, but takes no mode, and
     * reports success whenever the future completes without an exception.
     */
    private boolean unshare(CommandSender sender, String[] args) {
        if (!hasPlayerAccess(sender) || !sender.hasPermission("axovaults.share")) {
            languages.send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        int playerArg = 1;
        int number = 1;
        Optional<Integer> parsedNumber = parseNumber(args[1]);
        if (parsedNumber.isPresent()) {
            number = parsedNumber.get();
            playerArg = 2;
        }

        if (args.length <= playerArg) {
            languages.send(sender, "usage");
            return true;
        }

        String targetName = args[playerArg];
        int vaultNumber = number;
        return requirePlayer(sender, player -> withPlayerVault(player, vaultNumber, vault -> {
            Optional<UUID> target = resolvePlayerId(targetName);
            if (target.isEmpty()) {
                languages.send(player, "player-not-cached", Map.of("player", targetName));
                return;
            }

            vaultService.unshare(player, vault, target.get())
                    .whenComplete((ignored, throwable) -> scheduler.runEntity(player, () -> {
                        if (throwable != null) {
                            return;
                        }
                        languages.send(player, "vault-unshared", Map.of("player", targetName));
                    }));
        }));
    }

    /**
     * Syntax is "shared <owner> [number]". The number defaults to 1, but unlike share an
     * unparseable number here is an error, not a shift of arguments. Opening goes straight to the
     * GUI controller without withPlayerVault.
     */
    private boolean shared(CommandSender sender, String[] args) {
        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        int number = 1;
        if (args.length >= 3) {
            Optional<Integer> parsedNumber = parseNumber(args[2]);
            if (parsedNumber.isEmpty()) {
                languages.send(sender, "invalid-number");
                return true;
            }
            number = parsedNumber.get();
        }

        String ownerName = args[1];
        int vaultNumber = number;
        return requirePlayer(sender, player -> {
            Optional<UUID> owner = resolvePlayerId(ownerName);
            if (owner.isEmpty()) {
                languages.send(player, "player-not-cached", Map.of("player", ownerName));
                return;
            }
            playCommandSound(player);
            gui.openSharedVault(player, owner.get(), ownerName, vaultNumber);
        });
    }

    private boolean history(CommandSender sender, String[] args) {
        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[1]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        return requirePlayer(sender, player -> {
            playCommandSound(player);
            // Opens the history of the sender's own vault, keyed by their UUID; the null argument
            // takes the place of a name, which shared and admin views pass.
            gui.openHistory(player, player.getUniqueId(), null, number.get());
        });
    }

    /**
     * Everything under "admin" needs "axovaults.admin". Reload, migration, export/import, clear,
     * purge and list are checked first; only view, preview, open and edit fall through to the GUI
     * path at the end.
     */
    private boolean admin(CommandSender sender, String[] args) {
        if (!hasAdminPermission(sender)) {
            languages.send(sender, "no-permission");
            return true;
        }

        if (args.length < 2) {
            languages.send(sender, "usage");
            return true;
        }

        String subcommand = args[1].toLowerCase(Locale.ROOT);
        if (subcommand.equals("reload")) {
            reloadHook.reload(sender);
            return true;
        }
        if (subcommand.equals("migrate") || subcommand.equals("migration")) {
            return migrate(sender, args, 2);
        }
        // Both names are accepted but only answer "feature-unavailable".
        if (subcommand.equals("export") || subcommand.equals("import")) {
            languages.send(sender, "feature-unavailable");
            return true;
        }

        if (subcommand.equals("clear") || subcommand.equals("removeitem")) {
            return adminClear(sender, args);
        }

        if (subcommand.equals("purge")) {
            if (args.length < 3) {
                languages.send(sender, "usage");
                return true;
            }

            Optional<UUID> target = resolvePlayerId(args[2]);
            if (target.isEmpty()) {
                sendKey(sender, "player-not-cached", Map.of("player", args[2]));
                return true;
            }

            // The callback may not run on the sender's thread, so replies go through sendKey. On
            // success "error" is an empty string because Map.of rejects null values.
            vaultService.purgePlayer(target.get())
                    .whenComplete((ignored, throwable) -> sendKey(sender, throwable == null ? "admin-purged" : "operation-failed", Map.of(
                            "player", args[2],
                            "error", throwable == null ? "" : throwable.getMessage()
                    )));
            return true;
        }

        if (subcommand.equals("list")) {
            if (args.length < 3) {
                languages.send(sender, "usage");
                return true;
            }

            Optional<UUID> target = resolvePlayerId(args[2]);
            if (target.isEmpty()) {
                sendKey(sender, "player-not-cached", Map.of("player", args[2]));
                return true;
            }

            UUID targetId = target.get();
            vaultService.loadVaults(targetId).whenComplete((vaults, throwable) -> {
                if (throwable != null) {
                    sendKey(sender, "operation-failed", Map.of("error", throwable.getMessage()));
                    return;
                }
                // Lists vaults ordered by number as "#n (k items)", where k counts occupied slots
                // rather than stack sizes. Example: vault 2 holding 64 stone and 3 diamonds
                // appears as "#2 (2 items)". An empty result is shown as "none".
                String values = vaults.stream()
                        .sorted(Comparator.comparingInt(VaultData::number))
                        .map(vault -> "#" + vault.number() + " (" + itemCount(vault) + " items)")
                        .collect(Collectors.joining(", "));
                sendKey(sender, "admin-vaults-list", Map.of(
                        "player", args[2],
                        "uuid", targetId.toString(),
                        "vaults", values.isEmpty() ? "none" : values
                ));
            });
            return true;
        }

        if (!subcommand.equals("view") && !subcommand.equals("preview") && !subcommand.equals("open") && !subcommand.equals("edit")) {
            languages.send(sender, "usage");
            return true;
        }

        // Needs "admin <view|preview|open|edit> <player> <number>", i.e. four arguments.
        if (args.length < 4) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<Integer> number = parseNumber(args[3]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        return requirePlayer(sender, player -> {
            Optional<UUID> target = resolvePlayerId(args[2]);
            if (target.isEmpty()) {
                languages.send(player, "player-not-cached", Map.of("player", args[2]));
                return;
            }

            UUID targetId = target.get();
            OfflinePlayer offline = Bukkit.getOfflinePlayer(targetId);
            if (!offline.isOnline()
                    && !player.hasPermission("axovaults.admin.viewoffline")
                    && !player.hasPermission("axovaults.admin")) {
                languages.send(player, "admin-offline-no-permission");
                return;
            }

            playCommandSound(player);
            // The final flag is true for view and preview and false for open and edit.
            gui.openOtherVault(player, targetId, args[2], number.get(), !subcommand.equals("open") && !subcommand.equals("edit"));
        });
    }

    /**
     * Handles "admin clear|removeitem <player> <number> <slot|all>"; both names behave the same.
     * loadExisting is used so a missing vault is reported as "vault-not-found" instead of being
     * created.
     */
    private boolean adminClear(CommandSender sender, String[] args) {
        if (args.length < 5) {
            languages.send(sender, "usage");
            return true;
        }

        Optional<UUID> target = resolvePlayerId(args[2]);
        if (target.isEmpty()) {
            sendKey(sender, "player-not-cached", Map.of("player", args[2]));
            return true;
        }

        Optional<Integer> number = parseNumber(args[3]);
        if (number.isEmpty()) {
            languages.send(sender, "invalid-number");
            return true;
        }

        String slotArg = args[4];
        UUID targetId = target.get();
        VaultKey key = new VaultKey(targetId, number.get());
        vaultService.loadExisting(key).whenComplete((optionalVault, throwable) -> {
            if (throwable != null) {
                sendKey(sender, "operation-failed", Map.of("error", throwable.getMessage()));
                return;
            }
            if (optionalVault.isEmpty()) {
                sendKey(sender, "vault-not-found", Map.of(
                        "player", args[2],
                        "uuid", targetId.toString(),
                        "number", Integer.toString(number.get())
                ));
                return;
            }

            VaultData vault = optionalVault.get();
            ItemStack[] contents = vault.contents();
            // "all" reports the total stack size removed, not the number of slots. Example: 64
            // stone plus 3 diamonds gives 67. An already empty vault is reported and not saved.
            if (slotArg.equalsIgnoreCase("all")) {
                int removed = itemAmount(contents);
                if (removed == 0) {
                    sendKey(sender, "admin-clear-empty", Map.of("player", args[2], "number", Integer.toString(number.get())));
                    return;
                }
                // Replaces the contents with a fresh all-null array of the vault's size, not the
                // length of the existing contents array.
                vault.replaceContents(new ItemStack[vault.size()]);
                vaultService.saveVault(vault).whenComplete((ignored, saveThrowable) -> sendAdminClearResult(sender, args[2], number.get(), "all", removed, saveThrowable));
                return;
            }

            // Slots are given 1-based
            Optional<Integer> slot = parseNumber(slotArg);
            // parseNumber already rejects 0 and negatives, so only the upper bound needs checking.
            // With 27 slots, 27 is accepted and 28 is rejected.
            if (slot.isEmpty() || slot.get() > contents.length) {
                sendKey(sender, "invalid-number", Map.of());
                return;
            }

            // Converts the 1-based slot to an array index, so slot 1 clears contents[0].
            int index = slot.get() - 1;
            ItemStack removedItem = contents[index];
            if (removedItem == null || removedItem.getType().isAir()) {
                sendKey(sender, "admin-clear-empty", Map.of("player", args[2], "number", Integer.toString(number.get())));
                return;
            }

            int amount = removedItem.getAmount();
            contents[index] = null;
            // The edited array is passed back through replaceContents before saving, so the change
            // is stored without relying on how contents() returns its array.
            vault.replaceContents(contents);
            vaultService.saveVault(vault).whenComplete((ignored, saveThrowable) -> sendAdminClearResult(sender, args[2], number.get(), Integer.toString(slot.get()), amount, saveThrowable));
        });
        return true;
    }

    /**
     * Shared reply for both the "all" and single-slot paths; the slot text is either "all" or the
     * 1-based slot number.
     */
    private void sendAdminClearResult(CommandSender sender, String player, int number, String slot, int amount, Throwable throwable) {
        if (throwable != null) {
            sendKey(sender, "operation-failed", Map.of("error", throwable.getMessage()));
            return;
        }
        sendKey(sender, "admin-items-removed", Map.of(
                "player", player,
                "number", Integer.toString(number),
                "slot", slot,
                "amount", Integer.toString(amount)
        ));
    }

    /**
     * pluginIndex is 1 for "/av migrate ..." and 2 for "/av admin migrate ...", with the action
     * one position later. Example: "/av admin migrate playervaults scan" reads the plugin from
     * args[2] and the action from args[3].
     */
    private boolean migrate(CommandSender sender, String[] args, int pluginIndex) {
        if (!hasAdminPermission(sender)) {
            languages.send(sender, "no-permission");
            return true;
        }

        int actionIndex = pluginIndex + 1;
        if (args.length <= actionIndex) {
            languages.send(sender, "migration-usage");
            return true;
        }

        // "backend" mode moves data between storage types rather than importing from another
        // plugin, and needs both a source and a target. These messages are literal strings sent
        // directly, not language keys.
        if (args[pluginIndex].equalsIgnoreCase("backend")) {
            if (args.length < pluginIndex + 3) {
                sender.sendMessage("§cUsage: /av migrate backend <from> <to>");
                return true;
            }
            Optional<StorageType> parsedFrom = StorageType.parseStrict(args[pluginIndex + 1]);
            Optional<StorageType> parsedTo = StorageType.parseStrict(args[pluginIndex + 2]);
            if (parsedFrom.isEmpty() || parsedTo.isEmpty()) {
                sender.sendMessage("§cInvalid storage backend. Valid values: " + Stream.of(StorageType.values()).map(Enum::name).collect(Collectors.joining(", ")));
                return true;
            }
            StorageType from = parsedFrom.get();
            StorageType to = parsedTo.get();
            sender.sendMessage("§eStarting storage migration from §a" + from + "§e to §a" + to + "§e...");
            // This callback sends to the sender directly instead of going through sendKey.
            migrationService.migrateBackend(from, to).whenComplete((success, throwable) -> {
                if (throwable != null || !success) {
                    sender.sendMessage("§cStorage migration failed. Check the console for details.");
                } else {
                    sender.sendMessage("§aStorage migration completed successfully! You can now change your storage type in config.yml.");
                }
            });
            return true;
        }

        // An unknown plugin name gets two messages: the rejection and the list of names from
        // migrationPluginNames.
        Optional<MigrationPlugin> migrationPlugin = MigrationPlugin.parse(args[pluginIndex]);
        if (migrationPlugin.isEmpty()) {
            languages.send(sender, "migration-unknown-plugin", Map.of("plugin", args[pluginIndex]));
            languages.send(sender, "migration-available", Map.of("plugins", String.join(", ", migrationPluginNames())));
            return true;
        }

        // The action is matched case-insensitively; anything other than scan or start shows the
        // migration usage.
        String action = args[actionIndex].toLowerCase(Locale.ROOT);
        if (action.equals("scan")) {
            languages.send(sender, "migration-scan-start", Map.of("plugin", migrationPlugin.get().displayName()));
            migrationService.scan(migrationPlugin.get()).whenComplete((result, throwable) -> {
                if (throwable != null) {
                    sendKey(sender, "migration-scan-failed", Map.of("error", throwable.getMessage()));
                    return;
                }
                sendScanResult(sender, result);
            });
            return true;
        }

        if (action.equals("start")) {
            languages.send(sender, "migration-starting", Map.of("plugin", migrationPlugin.get().displayName()));
            migrationService.start(migrationPlugin.get()).whenComplete((result, throwable) -> {
                if (throwable != null) {
                    sendKey(sender, "migration-failed", Map.of("error", throwable.getMessage()));
                    return;
                }
                sendStartResult(sender, result);
            });
            return true;
        }

        languages.send(sender, "migration-usage");
        return true;
    }

    /**
     * A scan of an unavailable source reports only that it is missing. Otherwise a header and a
     * summary are sent, then one message per note.
     */
    private void sendScanResult(CommandSender sender, MigrationScanResult result) {
        if (!result.available()) {
            sendKey(sender, "migration-source-missing", Map.of("plugin", result.plugin().displayName()));
            return;
        }
        sendKey(sender, "migration-scan-header", Map.of("plugin", result.plugin().displayName()));
        sendKey(sender, "migration-summary", migrationSummary(result.players(), result.vaults(), result.items(), result.failedItems()));
        for (String note : result.notes()) {
            sendKey(sender, "migration-note", Map.of("note", note));
        }
    }

    /**
     * An unsuccessful start is reported as "migration-empty" with no summary. Notes are sent in
     * both cases.
     */
    private void sendStartResult(CommandSender sender, MigrationStartResult result) {
        if (!result.success()) {
            sendKey(sender, "migration-empty", Map.of("plugin", result.plugin().displayName()));
        } else {
            sendKey(sender, "migration-complete", Map.of("plugin", result.plugin().displayName()));
            sendKey(sender, "migration-summary", migrationSummary(result.players(), result.vaults(), result.items(), result.failedItems()));
        }
        for (String note : result.notes()) {
            sendKey(sender, "migration-note", Map.of("note", note));
        }
    }

    /**
     * Shared path for commands that change a vault: it checks canOpenVault, loads or creates the
     * vault using the player's permitted maximum size, then runs the consumer on the player's
     * entity scheduler. On a load failure the consumer is never called and the error message is
     * sent instead.
     */
    private void withPlayerVault(Player player, int number, Consumer<VaultData> consumer) {
        if (!permissions.canOpenVault(player, number)) {
            languages.send(player, "vault-denied");
            return;
        }

        vaultService.loadOrCreate(
                        player.getUniqueId(),
                        number,
                        permissions.maxVaultSize(player)
                )
                .whenComplete((vault, throwable) -> scheduler.runEntity(player, () -> {
                    if (throwable != null) {
                        languages.send(player, "operation-failed", Map.of("error", throwable.getMessage()));
                        return;
                    }
                    consumer.accept(vault);
                }));
    }

    /**
     * Runs the action only for Player senders and returns true in both cases, so console senders
     * get "player-only" instead of a Bukkit usage line.
     */
    private boolean requirePlayer(CommandSender sender, Consumer<Player> action) {
        if (sender instanceof Player player) {
            action.accept(player);
            return true;
        }
        languages.send(sender, "player-only");
        return true;
    }

    private void playCommandSound(Player player) {
        // Reads the volatile field once, so the enabled check and the sound, volume and pitch all
        // come from the same settings object.
        PluginSettings activeSettings = settings;
        if (activeSettings == null || scheduler == null || !activeSettings.commandSoundEnabled()) {
            return;
        }
        scheduler.runEntity(player, () -> player.playSound(
                player.getLocation(),
                activeSettings.commandSound(),
                activeSettings.commandSoundVolume(),
                activeSettings.commandSoundPitch()
        ));
    }

    /**
     * Replies from async callbacks go to the player's entity scheduler or, for console and other
     * senders, to the global scheduler, so the language service is never called directly from
     * whatever thread completed the future.
     */
    private void sendKey(CommandSender sender, String key, Map<String, String> placeholders) {
        if (sender instanceof Player player) {
            scheduler.runEntity(player, () -> languages.send(player, key, placeholders));
            return;
        }
        scheduler.runGlobal(() -> languages.send(sender, key, placeholders));
    }

    private static Map<String, String> migrationSummary(int players, int vaults, int items, int failedItems) {
        return Map.of(
                "players", Integer.toString(players),
                "vaults", Integer.toString(vaults),
                "items", Integer.toString(items),
                "failed", Integer.toString(failedItems)
        );
    }

    /**
     * Accepts only positive ints. "0", "-2", "abc" and "3000000000" (which overflows int) all
     * return empty, and callers treat empty as "invalid-number" or as "not a vault number".
     */
    private static Optional<Integer> parseNumber(String raw) {
        try {
            int number = Integer.parseInt(raw);
            return number > 0 ? Optional.of(number) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * handle already lower-cases its input, so the lower-casing here only matters for other
     * callers.
     */
    private static boolean isPlayerRoot(String subcommand) {
        return PLAYER_ROOT_COMMANDS.contains(subcommand.toLowerCase(Locale.ROOT));
    }

    /**
     * Any one of these grants player access: the base permission, any amount permission, any
     * single-vault permission, or a Player whose resolver allows at least one vault. A console
     * sender can only qualify through the three permission checks.
     */
    private boolean hasPlayerAccess(CommandSender sender) {
        return sender.hasPermission(PLAYER_PERMISSION)
                || hasAnyAmountPermission(sender)
                || hasAnySpecificVaultPermission(sender)
                || sender instanceof Player && permissions != null && permissions.maxVaults(sender) > 0;
    }

    private static boolean hasAdminPermission(CommandSender sender) {
        return sender.hasPermission(ADMIN_PERMISSION);
    }

    /**
     * Tries the unlimited node first, then "axovaults.amount.<n>" for each value in
     * PermissionResolver.AMOUNTS, stopping at the first match.
     */
    private static boolean hasAnyAmountPermission(CommandSender sender) {
        if (sender.hasPermission("axovaults.amount.unlimited")) {
            return true;
        }
        for (int amount : PermissionResolver.AMOUNTS) {
            if (sender.hasPermission("axovaults.amount." + amount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same AMOUNTS values as vault numbers, so only "axovaults.vault.<n>" nodes for those
     * numbers are checked.
     */
    private static boolean hasAnySpecificVaultPermission(CommandSender sender) {
        for (int number : PermissionResolver.AMOUNTS) {
            if (sender.hasPermission("axovaults.vault." + number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the vault numbers offered in tab completion. With no resolver the maximum is 5 and
     * every number is kept. Integer.MAX_VALUE caps the list at 20, and any other maximum is
     * clamped to between 1 and 100. Example: a maximum of 0 still gives a cap of 1, and 250 gives
     * 100. Each candidate must also pass canOpenVault.
     */
    private List<String> accessibleVaultNumbers(CommandSender sender) {
        int max = permissions == null ? 5 : permissions.maxVaults(sender);
        int cap = max == Integer.MAX_VALUE ? 20 : Math.min(Math.max(max, 1), 100);
        List<String> values = new ArrayList<>();
        for (int number = 1; number <= cap; number++) {
            if (permissions == null || permissions.canOpenVault(sender, number)) {
                values.add(Integer.toString(number));
            }
        }
        return values;
    }

    /**
     * Counts occupied slots, skipping null and air stacks. itemAmount below sums stack sizes
     * instead.
     */
    private static int itemCount(VaultData vault) {
        int count = 0;
        for (ItemStack item : vault.contents()) {
            if (item != null && !item.getType().isAir()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums stack amounts over occupied slots; adminClear uses it both as the removed count and to
     * detect an empty vault.
     */
    private static int itemAmount(ItemStack[] contents) {
        int count = 0;
        for (ItemStack item : contents) {
            if (item != null && !item.getType().isAir()) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Tries, in order, a literal UUID, an exact online name, and Paper's offline-player cache. A
     * name seen by none of these gives an empty result, which callers report as
     * "player-not-cached".
     */
    private static Optional<UUID> resolvePlayerId(String input) {
        try {
            return Optional.of(UUID.fromString(input));
        } catch (IllegalArgumentException ignored) {
            Player online = Bukkit.getPlayerExact(input);
            if (online != null) {
                return Optional.of(online.getUniqueId());
            }
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayerIfCached(input);
            return offlinePlayer == null
                    ? Optional.empty()
                    : Optional.of(offlinePlayer.getUniqueId());
        }
    }

    /**
     * Case-insensitive prefix match; an empty prefix keeps every value in its original order.
     */
    private static List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }

    /**
     * Fixed list used for migration completions and for the list shown after an unknown plugin
     * name.
     */
    private static List<String> migrationPluginNames() {
        return List.of("playervaults", "cocovaults");
    }

    /**
     * A subset of the accepted roots: aliases and "menu", "preview", "category" and "history" work
     * but are not suggested. Admins additionally see "admin", "migrate" and "reload".
     */
    private List<String> rootSuggestions(CommandSender sender) {
        List<String> values = new ArrayList<>();
        if (hasPlayerAccess(sender)) {
            values.addAll(List.of(
            "list",
            "rename",
            "delete",
            "lock",
            "favorite",
            "share",
            "unshare",
            "shared"
            ));
        }
        if (hasAdminPermission(sender)) {
            values.add("admin");
            values.add("migrate");
            values.add("reload");
        }
        return values;
    }
}
