/*
 * Splits a URL, with or without a scheme, into host, port and path; port defaults to 80 and path
 * to "/".
 */
package unnamed;

public final class UrlParser {
    public String host;
    public int port = 80;
    public String path = "/";

    public UrlParser(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int slash = url.indexOf('/', start);
        if (slash < 0) {
            slash = url.length();
        } else {
            path = url.substring(slash);
        }
        host = url.substring(start, slash);
        int colon = host.indexOf(':');
        if (colon >= 0) {
            // A non-numeric port after the colon throws NumberFormatException.
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
    }
}
