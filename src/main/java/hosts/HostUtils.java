package hosts;

import okhttp3.internal.Util;

/** okhttp's IP-address check under the name the app uses; hands on to okhttp3.internal.Util. */
public final class HostUtils {
    public static final HostUtils ADDRESS_PATTERN = new HostUtils();

    private HostUtils() {
    }

    public boolean matches(String host) {
        return Util.canParseAsIpAddress(host);
    }
}
