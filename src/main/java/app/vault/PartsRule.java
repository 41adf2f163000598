/*
 * Holds fourteen settings for one rule, fixed at construction. Only parts is checked for null, so
 * every other reference field may be null. The class has no equals or hashCode, so two instances
 * compare by identity.
 */
package app.vault;

import app.refs.IdValidator;
import app.refs.NullChecks;

public final class PartsRule {
    public final int minLength;
    public final boolean multiline;
    public final String[] parts;
    public final IdValidator pattern;
    public final int flags;
    public final int offset;
    public final boolean anchored;
    public final boolean caseSensitive;
    public final String[] prefixes;
    public final String[] ignore;
    public final String[] buffer;
    public final String[] cache;
    public final String label;
    public final int maxLength;

    public PartsRule(
        int minLength,
        boolean multiline,
        String[] parts,
        IdValidator pattern,
        int flags,
        int offset,
        boolean anchored,
        boolean caseSensitive,
        String[] prefixes,
        String[] ignore,
        String[] buffer,
        String[] cache,
        String label,
        int maxLength
    ) {
        // The arrays are stored by reference rather than copied, so edits the caller makes to them
        // afterwards are seen through this rule.
        NullChecks.requireParameter("parts", parts);
        this.minLength = minLength;
        this.multiline = multiline;
        this.parts = parts;
        this.pattern = pattern;
        this.flags = flags;
        this.offset = offset;
        this.anchored = anchored;
        this.caseSensitive = caseSensitive;
        this.prefixes = prefixes;
        this.ignore = ignore;
        this.buffer = buffer;
        this.cache = cache;
        this.label = label;
        this.maxLength = maxLength;
    }
}
