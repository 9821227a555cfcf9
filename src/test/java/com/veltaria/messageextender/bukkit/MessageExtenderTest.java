/*
 * Drives the plug-in end to end through Server.run, with a temporary folder as the plugins
 * directory, chat lines fed as standard input and standard output captured. Runs within one test
 * share that folder, so config.yml written by one run is what the next run reads.
 */
package com.veltaria.messageextender.bukkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageExtenderTest {

	private static final String DEFAULTS = "config:\n  version: 1.2.0\nmessage:\n  requireperm: false\n  maxlength: 128\n"
			+ "command:\n  requireperm: false\n  maxlength: 128\n";

	@Rule
	public TemporaryFolder plugins = new TemporaryFolder();

	/**
	 * Swaps System.out for a buffer during one server run and restores it in finally, so a failing
	 * run cannot leave later output captured; the varargs become the player's permission nodes.
	 */
	private String run(String input, String... permissions) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Server.run(plugins.getRoot(), new ByteArrayInputStream(input.getBytes("UTF-8")), permissions);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	private File configFile() {
		return new File(plugins.getRoot(), "MessageExtender/config.yml");
	}

	private String configText() throws Exception {
		return new String(Files.readAllBytes(configFile().toPath()), "UTF-8");
	}

	private void writeConfig(String text) throws Exception {
		configFile().getParentFile().mkdirs();
		Files.write(configFile().toPath(), text.getBytes("UTF-8"));
	}

	private void writeOldConfig(int maxlength) throws Exception {
		writeConfig("config:\n  version: 1.1.0\nmessage:\n  requireperm: false\n  maxlength: " + maxlength + "\n");
	}

	@Test
	public void extendsChatMessage() throws Exception {
		String out = run("hello>\nbig>\nworld\n");
		assertTrue(out, out.contains("Message extended!"));
		// Expected trace: each trailing ">" is dropped and the pieces are joined with single
		// spaces, so three lines reach chat as "hello big world".
		assertTrue(out, out.endsWith("hello big\n<Player> hello big world\n"));
	}

	@Test
	public void extendsCommand() throws Exception {
		// Command pieces join without a space, so "mes>" plus "maxlength 40" dispatches
		// "mesmaxlength 40", expected to set message.maxlength.
		String out = run("/messageextender mes>\nmaxlength 40\n", "messageextender.command.changemax");
		assertTrue(out, out.contains("Command extended!") && out.contains("§aCommand sent: §f/messageextender mesmaxlength 40\n"
				+ "Command: /messageextender mesmaxlength 40\n§a[MessageExtender] §eMax length changed."));
		assertTrue(configText().contains("message:\n  requireperm: false\n  maxlength: 40\n"));
	}

	@Test
	public void maxLengthCutsAndSendsEarly() throws Exception {
		writeOldConfig(10);
		run("/messageextender cmdmaxlength 10\n", "messageextender.command.changemax");
		// With a limit of 10, "abcdef" plus " ghijkl" is cut to "abcdef ghi", exactly ten
		// characters.
		assertTrue(run("abcdef>\nghijkl\n").contains("<Player> abcdef ghi\n§cYour message was cut off"));
		assertTrue(run("abcdef>\nghijkl>\n").contains("<Player> abcdef ghi\n§cYour message was sent"));
		// The command limit counts the slash: "/messageex" is ten characters.
		assertTrue(run("/messageextender>\n").contains("Command: /messageex\n"));
	}

	@Test
	public void requirePermissionHoldsBackOnlyHolders() throws Exception {
		run("");
		writeConfig(configText().replace("requireperm: false", "requireperm: true"));
		// Without the extend node, the trailing ">" stays in the text, so the command arrives as
		// "messageextender>" and is unknown.
		assertEquals("<Player> text>\nCommand: /messageextender>\nUnknown command.\n", run("text>\n/messageextender>\n"));
		assertTrue(run("text>\n", "messageextender.extend").contains("Message extended!"));
	}

	@Test
	public void firstStartWritesDefaultsAndSecondKeepsThem() throws Exception {
		run("");
		assertEquals(DEFAULTS, configText());
		run("");
		assertEquals(DEFAULTS, configText());
	}

	@Test
	public void migratesOldConfig() throws Exception {
		writeOldConfig(64);
		run("");
		// Migration is expected to keep the old message limit of 64 while adding the command
		// section at 128.
		assertEquals(DEFAULTS.replace("128\ncommand", "64\ncommand"), configText());
	}

	@Test
	public void helpAndWrongUse() throws Exception {
		String help = run("/messageextender\n", "messageextender.command.help");
		assertTrue(help, help.contains("reload§b") && help.contains("mesmaxlength") && help.contains("cmdmaxlength"));
		String wrong = run("/messageextender\n/messageextender frob\n/messageextender reload\n/messageextender cmdmaxlength 5 6\n");
		// Each of the four commands, sent without any node, is expected to print the usage once,
		// so splitting on it gives five pieces.
		assertEquals(5, wrong.split("/messageextender \\[reload").length);
	}

	@Test
	public void reloadTakesHandEdit() throws Exception {
		writeOldConfig(64);
		run("");
		// A hand edit to 5 only counts after reload; "abc" plus " defgh" is then cut to "abc d".
		writeConfig(configText().replace("maxlength: 64", "maxlength: 5"));
		String out = run("/messageextender reload\nabc>\ndefgh\n", "messageextender.command.reload");
		assertTrue(out, out.contains("Config reloaded!") && out.contains("<Player> abc d\n"));
	}
}
