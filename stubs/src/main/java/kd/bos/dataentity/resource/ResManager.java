// Stand-in for the Kingdee Cosmic class of this name: multi-language texts, here the given text with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * Key and project are ignored here, unlike Cosmic, which looks the text up by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
