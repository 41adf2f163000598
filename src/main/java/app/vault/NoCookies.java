/*
 * Stateless Function1 shared through INSTANCE: invoke always returns null, and a non-String
 * argument throws ClassCastException at the cast.
 */
package app.vault;

import kotlin.jvm.functions.Function1;


/** Default cookie provider: no cookies for any URL. */
public final class NoCookies implements Function1 {

	public static final NoCookies INSTANCE = new NoCookies();

	@Override
	public final java.lang.Object invoke(java.lang.Object p1) {
		c1.e_2.e("it", (java.lang.String) p1);
		return null;
	}
}
