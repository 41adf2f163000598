/*
 * Wraps a kotlin.text.Regex and exposes its java.util.regex.Pattern; the Regex does all the
 * matching.
 */
package app.refs;

import java.util.regex.Pattern;
import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** kotlin.text.Regex under the name the app calls; each member hands on to kotlin.text.Regex. */
public final class IdValidator {
    private final Regex regex;
    /**
     * Built once from the same Regex, so it carries the same flags as the Regex.
     */
    public final Pattern pattern;

    public IdValidator(String pattern) {
        this(new Regex(pattern));
    }

    public IdValidator(String pattern, RegexOption option) {
        this(new Regex(pattern, option));
    }

    private IdValidator(Regex regex) {
        this.regex = regex;
        this.pattern = regex.toPattern();
    }

    /**
     * Static and starting at index 0; the returned sequence is lazy and finds matches as it is
     * iterated.
     */
    public static Sequence<MatchResult> findAll(IdValidator validator, CharSequence input) {
        return validator.regex.findAll(input, 0);
    }

    public boolean containsMatchIn(CharSequence input) {
        return regex.containsMatchIn(input);
    }

    /**
     * Same as containsMatchIn: true when any substring matches, so the pattern [0-9]+ accepts
     * "a1"; matches checks the whole input.
     */
    public boolean isValid(CharSequence input) {
        return regex.containsMatchIn(input);
    }

    /**
     * True only when the whole input matches the pattern.
     */
    public boolean matches(CharSequence input) {
        return regex.matches(input);
    }
}
