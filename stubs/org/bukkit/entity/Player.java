// Stand-in for Bukkit's Player: the one player of the stand-in server, who holds the given permission nodes.
package org.bukkit.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.permissions.Permission;

public class Player implements CommandSender {

	private final UUID uniqueId = UUID.randomUUID();
	private final Server server;
	private final Set<String> permissions;

	public Player(Server server, String... permissions) {
		this.server = server;
		this.permissions = new HashSet<String>(Arrays.asList(permissions));
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}

	/**
	 * Only the nodes given at construction count; Bukkit would also apply the permission's
	 * default.
	 */
	public boolean hasPermission(Permission permission) {
		return permissions.contains(permission.getName());
	}

	public void chat(String text) {
		boolean command = text.startsWith("/");
		PlayerEvent event = command ? new PlayerCommandPreprocessEvent(this, text)
				: new AsyncPlayerChatEvent(this, text);
		Runnable call = () -> server.getPluginManager().callEvent(event);
		if (command) {
			call.run();
		} else {
			CompletableFuture.runAsync(call).join();
		}
		if (event.isCancelled()) {
			return;
		}
		if (command) {
			server.dispatchCommand(this, text.substring(1));
		} else {
			System.out.println("<Player> " + text);
		}
	}
}
