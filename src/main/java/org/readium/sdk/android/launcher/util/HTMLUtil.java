package org.readium.sdk.android.launcher.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtil {
    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    /**
     * The document with tags put at the start of its head. Without a head, one holding the tags
     * is put at the start of html; without either, the tags come first.
     */
    public static String htmlByInjectingIntoHead(String html, String tags) {
        Matcher head = HEAD.matcher(html);
        if (head.find()) {
            return html.substring(0, head.end()) + tags + html.substring(head.end());
        }
        Matcher root = HTML.matcher(html);
        if (root.find()) {
            return html.substring(0, root.end()) + "<head>" + tags + "</head>" + html.substring(root.end());
        }
        return tags + html;
    }
}
