// Stand-in for Paper's CommandSender: who sends commands.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
