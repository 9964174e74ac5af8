// Stand-in for the platform's resource manager: there is one language here, so a text is returned
// as given (formatted with its arguments where there are any).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
