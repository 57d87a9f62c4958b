/*
 * Keeps messages.conf as parsed config and serves its strings by path with {name} substitution;
 * reload replaces the whole config at once.
 */
package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;

import java.util.Map;

public final class MessageManager {

    private final FunTalismans plugin;
    private Config messages;

    public MessageManager(FunTalismans plugin) {
        this.plugin = plugin;
        // Loads at construction, so getRawMessage works before any reload; the plug-in's
        // ConfigHandler must already exist.
        reload();
    }

    public void reload() {
        messages = plugin.getConfigHandler().getConfig("messages.conf");
    }

    /**
     * The string at key with each {name} replaced, not coloured; null when the path is missing,
     * invalid or not a string.
     */
    public String getRawMessage(String key, Map<String, String> placeholders) {
        String message;
        try {
            // The value-type check makes a number or list at key give null instead of converting
            // it. The catch turns a malformed path, which hasPath rejects with an exception, into
            // null.
            if (!messages.hasPath(key) || messages.getValue(key).valueType() != ConfigValueType.STRING) return null;
            message = messages.getString(key);
        } catch (Exception e) {
            return null;
        }
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // "Hi {player}" with player=Steve gives "Hi Steve"; placeholders that are not in
                // the map stay as written.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return message;
    }
}
