/*
 * Checks FilterEngine.shouldBlock on the shared INSTANCE after a primary list is loaded through
 * FilterListLoader from in-memory text. Each test loads its own list first because the engine's
 * rule state is static and shared between tests.
 */
package app.vault;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FilterEngineTest {

    /** Loads {@code adblock.txt} with the given text through FilterListLoader, as startLoading does. */
    private static void loadPrimary(String listText) {
        // The opener returns a stream only for adblock.txt; any other list name gets null.
        new FilterListLoader(name -> "adblock.txt".equals(name)
                ? new ByteArrayInputStream(listText.getBytes(StandardCharsets.UTF_8)) : null, true, false).run();
    }

    @Test
    public void listedHostIsBlockedWithItsSubdomains() {
        // An h line lists a host; requests to it and to its subdomains, such as
        // cdn.ads.example.com, are blocked.
        loadPrimary("h\tads.example.com\n");
        assertTrue(FilterEngine.INSTANCE.shouldBlock(2, "https://cdn.ads.example.com/banner.js", "news.example.org"));
    }

    @Test
    public void unlistedHostIsNotBlocked() {
        loadPrimary("h\tads.example.com\n");
        assertFalse(FilterEngine.INSTANCE.shouldBlock(2, "https://static.example.org/app.js", "news.example.org"));
    }

    @Test
    public void exemptPageLetsListedHostThrough() {
        loadPrimary("h\tads.example.com\nd\tnews.example.org\n");
        assertFalse(FilterEngine.INSTANCE.shouldBlock(2, "https://ads.example.com/banner.js", "www.news.example.org"));
    }

    /**
     * Network rule lines (n/r/w/x/y) are split on FilterEngine's blank delimiter list and so never load;
     * this puts the rule "||tracker.example^" into the primary list the way parseFilterList builds it.
     */
    private static void addHostAnchoredRule() {
        loadPrimary("");
        // The pattern tracker.example^ must match the request host at a label boundary:
        // px.tracker.example is blocked and nottracker.example is not.
        FilterEngine.primaryRules.blockRules.genericRules.add(new NetworkRule(2, false,
                new String[]{"tracker.example^"}, null, 0xFFFF, 0, false, false, null, null, null, null, null, 2));
    }

    @Test
    public void hostAnchoredRuleBlocksItsHost() {
        addHostAnchoredRule();
        assertTrue(FilterEngine.INSTANCE.shouldBlock(2, "https://px.tracker.example/pixel.gif", "news.example.org"));
    }

    @Test
    public void hostAnchoredRuleSkipsOtherHost() {
        addHostAnchoredRule();
        assertFalse(FilterEngine.INSTANCE.shouldBlock(2, "https://nottracker.example/pixel.gif", "news.example.org"));
    }
}
