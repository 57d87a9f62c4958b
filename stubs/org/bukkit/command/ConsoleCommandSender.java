// Stand-in for Paper's ConsoleCommandSender: the console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
