package strings;

/** Kotlin's kotlin.text.RegexOption constants under the name the app uses. */
public final class RegexOption {
    public static final kotlin.text.RegexOption IGNORE_CASE = kotlin.text.RegexOption.IGNORE_CASE;

    private RegexOption() {
    }
}
