/*
 * Launches the app under Robolectric from a Maven test run. start() first scans the manifest for
 * relative class names and lists those that do not load from PKG. If the application class or the
 * requested screen is among them, it stops without failing. Otherwise it runs the nested Launch
 * class through its own JUnitCore and prints any failure traces. Launch builds the intent from
 * system properties, creates the activity, prints its visible texts and saves a drawing of the
 * window.
 */
package com.quameren.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the host's part under Robolectric. Android creates the Application named in the manifest,
 * then launches the launcher entry, or the activity given by -Dstart=.Name with -Daction, -Ddata and
 * -Dextras=key=value,key=value (whole numbers go in as int). It prints the texts on the screen and writes
 * target/start.png. While classes that the manifest names are out of the build, it says which.
 */
public class StartAppTest {
	static final String PKG = "com.quameren.android";

	@Test
	public void start() throws Exception {
		List<String> missing = new ArrayList<>();
		// Matches only relative names of the form ".Name" made of word characters, so fully
		// qualified names are never checked. The manifest path is relative, so the run must start
		// from the module directory.
		Matcher m = Pattern.compile("android:name=\"\\.(\\w+)\"").matcher(new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath())));
		while (m.find()) {
			try {
				Class.forName(PKG + "." + m.group(1));
			} catch (ClassNotFoundException e) {
				// CalculatorEntry is never reported, even when it fails to load.
				if (!m.group(1).equals("CalculatorEntry")) missing.add(m.group(1));
			}
		}
		String start = System.getProperty("start", "");
		// The screen checked is the part after the last dot, so "-Dstart=.PlayerActivity" gives
		// "PlayerActivity"; with no start it is BrowserActivity.
		String screen = start.isEmpty() ? "BrowserActivity" : start.substring(start.lastIndexOf('.') + 1);
		if (!missing.isEmpty()) {
			System.out.println("Classes that the manifest names and that are still out of the build: " + missing);
			if (missing.contains("QuameRenApp") || missing.contains(screen)) {
				System.out.println("The app can't start there yet. Files out of the build: see the excludes in pom.xml and the README.");
				return;
			}
		}
		// A plain JUnitCore run prints nothing by itself, so the failures are printed here before
		// the assertion.
		Result r = new JUnitCore().run(Launch.class);
		for (Failure f : r.getFailures()) System.out.println(f.getTrace());
		assertTrue("the start failed", r.wasSuccessful());
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			// Installed before the application is read or any activity is created.
			stubs.AndroidKeyStoreProvider.install();
			android.content.Context app = RuntimeEnvironment.getApplication();
			System.out.println("Application: " + app.getClass().getName());
			String start = System.getProperty("start", "");
			Intent intent;
			if (start.isEmpty()) {
				intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
				List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
				// Takes the first launcher match and throws if the package has none.
				ActivityInfo info = found.get(0).activityInfo;
				// An alias is followed to its targetActivity, and a relative name is prefixed, so
				// ".BrowserActivity" becomes "com.quameren.android.BrowserActivity".
				String target = info.targetActivity != null ? info.targetActivity : info.name;
				intent.setComponent(new ComponentName(PKG, target.startsWith(".") ? PKG + target : target));
			} else {
				// The action defaults to ACTION_MAIN when -Daction is not given.
				intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
				intent.setComponent(new ComponentName(PKG, start.startsWith(".") ? PKG + start : start));
			}
			String data = System.getProperty("data", "");
			if (!data.isEmpty()) intent.setData(Uri.parse(data));
			// Entries are split on commas, so a value cannot contain one, and entries with no '='
			// or an empty key are skipped. A value of one to nine digits, with an optional minus,
			// always fits an int: "mode=3" goes in as int 3, while "n=1234567890" stays a String.
			for (String kv : System.getProperty("extras", "").split(",")) {
				int eq = kv.indexOf('=');
				if (eq < 1) continue;
				String key = kv.substring(0, eq), value = kv.substring(eq + 1);
				if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
				else intent.putExtra(key, value);
			}
			System.out.println("Launching " + intent);
			// Throws ClassCastException when the component is not an Activity.
			Class<? extends android.app.Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
			android.app.Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			// Exact 1080 by 2280 measure and layout give every view a size before it is printed
			// and drawn.
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 2280);
			// An activity that finishes during setup is still printed, marked as finishing.
			System.out.println("Screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + " shows:");
			print(root);
			root.getViewTreeObserver().dispatchOnPreDraw(); // as a frame does: centres one-line texts (buttons)
			Bitmap bm = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bm));
			// FileOutputStream does not create folders, so target must already exist under the
			// working directory.
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the window: target/start.png");
		}

		/**
		 * Walks the tree depth first and skips a view that is not visible together with its whole
		 * subtree. A TextView prints its text, or else its hint in brackets; any other view prints
		 * its content description in parentheses.
		 */
		static void print(View v) {
			if (v.getVisibility() != View.VISIBLE) return;
			if (v instanceof TextView) {
				CharSequence t = ((TextView) v).getText();
				CharSequence hint = ((TextView) v).getHint();
				if (t != null && t.length() > 0) System.out.println("  " + t);
				else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
			} else if (v.getContentDescription() != null) {
				System.out.println("  (" + v.getContentDescription() + ")");
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
