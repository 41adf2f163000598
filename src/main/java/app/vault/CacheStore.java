package app.vault;

/**
 * Holds the pattern for quality labels such as "720p", capturing the height.
 */
public abstract class CacheStore {

	/**
	 * The pattern accepts three or four digits then "p" in any case. "1080P" captures 1080, while
	 * "80p" does not match.
	 */
	public static final kotlin.text.Regex heightRegex = new kotlin.text.Regex("^(\\d{3,4})p$", kotlin.text.RegexOption.IGNORE_CASE);

	public CacheStore() {
	}
}
