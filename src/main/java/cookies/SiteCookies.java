package cookies;

import app.base.Pair;

/** The same pair as app.base.Pair under the name FilterEngine uses. */
public final class SiteCookies extends Pair {
    public SiteCookies(Object first, Object second) {
        super(first, second);
    }
}
