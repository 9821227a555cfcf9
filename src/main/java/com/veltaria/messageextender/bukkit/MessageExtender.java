/*
 * Lets players build long chat messages and commands in pieces, each ending in ">", and sends the
 * joined text when a piece without ">" arrives or the configured maximum length is reached.
 * Pending text is kept per player in two maps shared by the chat and command handlers: a command
 * started with onCmd can be continued through chat lines, and onChat then finishes it. onCommand
 * edits the limits stored in config.yml, and createConfig writes or upgrades that file on enable.
 */
package com.veltaria.messageextender.bukkit;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MessageExtender
 * 
 *           This is a Bukkit plugin that allows players to send longer messages
 *           and commands by ending each part in ">". The parts are collected
 *           until a part is sent that does not end in ">" or the configured
 *           maximum length is reached, then the whole text is sent.
 * 
 */

public class MessageExtender extends JavaPlugin implements Listener,
		CommandExecutor {

	/**
	 * Pending chat text per player UUID, with pieces joined by single spaces; an entry exists only
	 * while a message is being built.
	 */
	public Map<UUID, String> message = new HashMap<UUID, String>();
	/**
	 * Pending command text per player UUID, still holding its leading slash, with pieces joined
	 * without spaces.
	 */
	public Map<UUID, String> command = new HashMap<UUID, String>();

	public Permission extendPerm = new Permission("messageextender.extend");
	public Permission helpPerm = new Permission(
			"messageextender.command.help");
	public Permission reloadPerm = new Permission(
			"messageextender.command.reload");
	public Permission extendCommandPerm = new Permission(
			"messageextender.command.extend");
	public Permission changeMaxPerm = new Permission(
			"messageextender.command.changemax");

	@Override
	public void onEnable() {
		// createConfig runs after registration, but the handlers only read the config when events
		// arrive.
		this.getCommand("messageextender").setExecutor(this);
		this.getServer().getPluginManager().registerEvents(this, this);
		createConfig();
	}

	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {
		if (command.getName().equalsIgnoreCase("messageextender")) {
			// Without helpPerm and with no arguments, the final else returns false, so Bukkit
			// shows the usage text.
			if (args.length == 0 && sender.hasPermission(helpPerm)) {
				sender.sendMessage("§a[MessageExtender] "
						+ "§e/messageextender reload"
						+ "§b: reloads the config.");
				sender.sendMessage("§a[MessageExtender] "
						+ "§e/messageextender mesmaxlength "
						+ "§c<number>§b: Changes the maximum message length.");
				sender.sendMessage("§a[MessageExtender] "
						+ "§e/messageextender cmdmaxlength "
						+ "§c<number>§b: Changes the maximum command length.");
				return true;
			} else if (args.length == 1) {
				if (args[0].equalsIgnoreCase("reload")
						&& sender.hasPermission(reloadPerm)) {
					this.reloadConfig();
					sender.sendMessage("§a[MessageExtender] "
							+ "§eConfig reloaded!");
					return true;
				} else {
					return false;
				}
			} else if (args.length == 2) {
				if (args[0].equalsIgnoreCase("mesmaxlength")
						&& sender.hasPermission(changeMaxPerm)) {
					// A non-numeric value makes Integer.parseInt throw before set runs, so nothing
					// is saved.
					this.getConfig().set("message.maxlength",
							Integer.parseInt(args[1]));
					this.saveConfig();
					sender.sendMessage(
						"§a[MessageExtender] " + 
						"§eMax length changed."
					);
					return true;
				} else if(args[0].equalsIgnoreCase("cmdmaxlength")
						&& sender.hasPermission(changeMaxPerm)) {
					this.getConfig().set("command.maxlength",
							Integer.parseInt(args[1]));
					this.saveConfig();
					sender.sendMessage(
						"§a[MessageExtender] " + 
						"§eMax length changed."
					);
					return true;
				} else {
				return false;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent event) {
		if (!event.isCancelled()) {
			final Player p = event.getPlayer();
			if (event.getMessage().endsWith(">")) {
				// Chat is buffered as a message when a message is already pending, or when no
				// command is pending and the player may extend messages; a pending command takes
				// the else-if branch instead.
				if (message.containsKey(p.getUniqueId())
						|| (!command.containsKey(p.getUniqueId())
						&& (p.hasPermission(extendPerm) || !getConfig()
								.getBoolean("message.requireperm")))) {
					event.setCancelled(true);
					if (message.containsKey(p.getUniqueId())) {
						message.put(p.getUniqueId(), message.get(p
								.getUniqueId())
								+ " "
								+ event.getMessage().substring(
									0, 
									event.getMessage().length() - 1
								));
					} else {
						message.put(p.getUniqueId(), event.getMessage()
								.substring(0, event.getMessage().length() - 1));
					}
					// Drops one trailing space so that "hello >" is stored as "hello", and the
					// next piece adds its own separator.
					if (message.get(p.getUniqueId()).endsWith(" ")) {
						message.put(p.getUniqueId(), message.get(
							p.getUniqueId()).substring(
								0,
								message.get(p.getUniqueId()).length() - 1
							)
						);
					}
					// The limit counts as reached at equality. With a limit of 128 and 130
					// buffered characters, the first 128 are sent through p.chat.
					if (message.get(p.getUniqueId()).length() >= getConfig()
							.getInt("message.maxlength")) {
						String mes = message.get(p.getUniqueId());
						message.remove(p.getUniqueId());
						p.chat(mes.substring(
							0, 
							getConfig().getInt("message.maxlength")
						));
						p.sendMessage(
							"§cYour message was sent because "
							+ "it was longer than or equal to "
							+ "§e" + getConfig().getInt("message.maxlength")
							);
					} else {
						p.sendMessage("§aMessage extended!");
						p.sendMessage(
							"§bCurrent message: §f" 
							+ message.get(p.getUniqueId())
						);
					}
				} else if ((command.containsKey(p.getUniqueId()) && (p
						.hasPermission(extendCommandPerm) || 
							!getConfig().getBoolean("command.requireperm")))) {
					event.setCancelled(true);
					if (command.containsKey(p.getUniqueId())) {
						// Command pieces are concatenated directly, so "/say hi" followed by the
						// chat piece " there>" becomes "/say hi there".
						command.put(p.getUniqueId(), command
								.get(p.getUniqueId())
								+ event.getMessage().substring(
									0, 
									event.getMessage().length() - 1
								));
					} else {
						command.put(p.getUniqueId(), event.getMessage()
								.substring(0, event.getMessage().length() - 1));
					}
					if (command.get(p.getUniqueId()).length() >= getConfig()
							.getInt("command.maxlength")) {
						String mes = command.get(p.getUniqueId());
						command.remove(p.getUniqueId());
						// The chat event runs off the main thread, so dispatchCommand is scheduled
						// onto it; substring from 1 removes the leading slash, leaving at most
						// limit minus one characters.
						this.getServer().getScheduler().runTask(this, () -> this.getServer().dispatchCommand(
							p,
							mes.substring(
								1, 
								getConfig().getInt("command.maxlength")
							)
						));
						p.sendMessage(
							"§cYour command was sent because "
							+"it was longer than or equal to "
							+ "§e" + getConfig().getInt("command.maxlength")
						);
					} else {
						p.sendMessage("§aCommand extended!");
						p.sendMessage(
							"§bCurrent command: §f" 
							+ command.get(p.getUniqueId())
						);
					}
				}
			} else {
				// A piece without ">" ends a pending message; the buffer is removed before p.chat
				// re-sends the text.
				if (message.containsKey(p.getUniqueId())) {
					event.setCancelled(true);
					message.put(p.getUniqueId(), message
							.get(p.getUniqueId())
							+ " " + event.getMessage());
					String mes = message.get(p.getUniqueId());
					message.remove(p.getUniqueId());
					// The final send cuts only when the length is strictly greater than the limit,
					// unlike the equality check used while extending.
					if (mes.length() > getConfig().getInt("message.maxlength")) {
						p.chat(mes.substring(
							0, 
							getConfig().getInt("message.maxlength")
						));
						p.sendMessage(
							"§cYour message was cut off because "
							+"it was longer than " 
							+ "§e" + getConfig().getInt("message.maxlength")
						);
					} else {
						p.chat(mes);
					}
				} else if (command.containsKey(p.getUniqueId())) {
					event.setCancelled(true);
					// Here too no space is inserted; the leading slash is removed in the scheduled
					// dispatch below.
					command.put(p.getUniqueId(), command
							.get(p.getUniqueId())
							+ event.getMessage());
					String mes = command.get(p.getUniqueId());
					command.remove(p.getUniqueId());
					if (mes.length() > getConfig().getInt("command.maxlength")) {
						this.getServer().getScheduler().runTask(this, () -> this.getServer().dispatchCommand(
							event.getPlayer(), 
							mes.substring(
								1, 
								getConfig().getInt("command.maxlength")
							)
						));
						p.sendMessage(
							"§cYour command was cut off because "
							+"it was longer than " 
							+ "§e" + getConfig().getInt("command.maxlength")
						);
					} else {
						this.getServer().getScheduler().runTask(this, () -> this.getServer().dispatchCommand(
							event.getPlayer(),
							mes.substring(1)
						));
						// The confirmation shows the command with its slash, while the dispatch
						// below runs it without the slash.
						p.sendMessage("§aCommand sent: §f" + mes);
					}
				}
			}
		}
	}

	@EventHandler
	public void onCmd(PlayerCommandPreprocessEvent event) {
		// Handles commands typed with a leading slash; only those ending in ">" are intercepted,
		// so other commands run normally.
		if (!event.isCancelled()) {
			Player p = event.getPlayer();
			if ((p.hasPermission(extendCommandPerm) || !getConfig().getBoolean(
					"command.requireperm")) && event.getMessage().endsWith(">")) {
				// Cancelling stops Bukkit from running the partial command. The stored text keeps
				// the slash that the event message includes.
				event.setCancelled(true);
				if (command.containsKey(p.getUniqueId())) {
					command.put(p.getUniqueId(), command.get(p.getUniqueId())
							+ event.getMessage().substring(
								0,
								event.getMessage().length() - 1
							));
				} else {
					command.put(p.getUniqueId(),
							event.getMessage().substring(0,
									event.getMessage().length() - 1));
				}

				if (command.get(p.getUniqueId()).length() >= getConfig()
						.getInt("command.maxlength")) {
					String mes = command.get(p.getUniqueId());
					command.remove(p.getUniqueId());
					// This event fires on the main thread, so the command is dispatched directly,
					// without scheduling.
					this.getServer().dispatchCommand(
						event.getPlayer(), 
						mes.substring(1, getConfig().getInt(
							"command.maxlength"
						))
					);
					p.sendMessage("§cYour command was sent because "
							+ "it was longer than or equal to "
							+ "§e"
							+ getConfig().getInt("command.maxlength"));
				} else {
					p.sendMessage("§aCommand extended!");
					p.sendMessage("§bCurrent message: §f"
							+ command.get(p.getUniqueId()));
				}
			}
		}
	}

	private void createConfig() {
		try {
			// Writes defaults only when config.yml is absent; an existing file is loaded as is,
			// except that a "1.1.0" file gains the command keys.
			File file = new File(this.getDataFolder(), "config.yml");

			if (!this.getDataFolder().exists()) {
				this.getDataFolder().mkdirs();
			}

			if (!file.exists()) {
				this.getLogger().info("Config.yml not found, creating...");
				this.getConfig().set("config.version", "1.2.0");
				this.getConfig().set("message.requireperm", false);
				this.getConfig().set("command.requireperm", false);
				this.getConfig().set("message.maxlength", 128);
				this.getConfig().set("command.maxlength", 128);
				this.saveConfig();
			} else {
				this.getLogger().info("Config.yml found, loading...");
				// Files at version "1.1.0" predate the command settings, so only those two keys
				// are added and the version is raised to "1.2.0".
				if (this.getConfig().getString("config.version").equals("1.1.0")) {
					this.getConfig().set("config.version", "1.2.0");
					this.getConfig().set("command.requireperm", false);
					this.getConfig().set("command.maxlength", 128);
					this.saveConfig();
				}
			}
		} catch (Exception e) {
			// Any failure here is only printed, and onEnable still completes with the handlers
			// registered.
			e.printStackTrace();
		}
	}
}
