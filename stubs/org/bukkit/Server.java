// Stand-in for a Minecraft server and its scheduler: loads and enables the plug-in that plugin.yml names, reads one player's chat from standard input and runs the plug-in's tasks.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Queue<Runnable> tasks = new LinkedList<Runnable>();
	private final Thread mainThread = Thread.currentThread();

	public static void main(String[] args) throws Exception {
		run(new File("plugins"), System.in, args);
	}

	@SuppressWarnings("unchecked")
	public static void run(File plugins, InputStream input, String... permissions)
			throws Exception {
		Map<String, Object> description = new Yaml().load(
				Server.class.getResourceAsStream("/plugin.yml"));
		Server server = new Server();
		for (Map.Entry<String, Map<String, String>> command : ((Map<String, Map<String, String>>) description
				.get("commands")).entrySet()) {
			server.commands.put(command.getKey(), new Command(command.getKey(),
					command.getValue().get("usage")));
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName(
				(String) description.get("main")).newInstance();
		plugin.init(server, new File(plugins, (String) description.get("name")));
		plugin.onEnable();

		Player player = new Player(server, permissions);
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		for (String line; (line = in.readLine()) != null;) {
			try {
				player.chat(line);
				for (Runnable task; (task = server.tasks.poll()) != null;) {
					task.run();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Returns the server itself rather than a separate scheduler, unlike Bukkit, whose
	 * getScheduler gives a BukkitScheduler.
	 */
	public Server getScheduler() {
		return this;
	}

	/**
	 * The plugin argument is ignored, and the task runs once the current chat line is handled, not
	 * on the next server tick as in Bukkit.
	 */
	public void runTask(JavaPlugin plugin, Runnable task) {
		tasks.add(task);
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}

	public boolean dispatchCommand(CommandSender sender, String line) {
		if (Thread.currentThread() != mainThread) {
			throw new IllegalStateException("Command dispatched off the main thread");
		}
		System.out.println("Command: /" + line);
		String[] words = line.split(" ");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command.");
			return false;
		}
		command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		return true;
	}
}
