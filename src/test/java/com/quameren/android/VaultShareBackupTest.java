/*
 * setUp opens PrivateActivity on a vault holding two files of 3000 and 70000 bytes, and keeps the
 * bytes Vault.file gives for 3000 as the expected clip. The player test reads the clip back
 * through ChunkedMediaSource and checks that a seek position is saved on pause and restored on
 * reopen. The share test follows a VaultProvider URI from the chooser intent until the vault
 * locks. The backup test writes a backup, rebuilds a vault under a new PIN and new keys, and
 * restores into it twice.
 */
package com.quameren.android;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.core.AppLockManager;
import app.core.ChunkedMediaSource;
import app.core.PinStep;
import app.core.VaultManager;
import app.vault.VaultEntry;

import com.google.android.material.textfield.TextInputEditText;
import com.quameren.android.support.ProxyFiles;
import com.quameren.android.support.RealNanos;
import com.quameren.android.support.Vault;
import com.quameren.android.support.WebPages;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A vault file played, shared through VaultProvider, and the vault backed up and restored into a fresh one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealNanos.class, ProxyFiles.class})
public class VaultShareBackupTest {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<PrivateActivity> screen;
	PrivateActivity a;
	byte[] clip;

	@Before
	public void openWithTwoFiles() throws Exception {
		// Files are added with extensions, but rows and entries are matched by the name without
		// one, such as "Beach walk".
		screen = Vault.privateScreenWith(app, "Beach walk.mp4", 3000, "city.mp4", 70000);
		a = screen.get();
		// The clip compared below comes from Vault.file for the same size, so the vault file must
		// return exactly these bytes.
		clip = Files.readAllBytes(Vault.file(app, "x", 3000).toPath());
	}

	@Test
	public void playerReadsTheFileAndKeepsItsPosition() throws Exception {
		// A reported 60000 ms duration keeps the seek to 20000 inside the media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Vault.row(a, "Beach walk").performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, play).setup();
		PlayerActivity p = c.get();
		Vault.until(() -> p.prepared);
		ChunkedMediaSource media = new ChunkedMediaSource(p.source);
		byte[] read = new byte[3000];
		// The source reports the stored length, 3000 bytes, and one read at offset 0 returns all
		// of it.
		assertEquals(3000, media.getSize());
		assertEquals(3000, media.readAt(0, read, 0, 3000));
		assertArrayEquals(clip, read);
		assertTrue(p.mediaPlayer.isPlaying());
		p.mediaPlayer.seekTo(20000);
		Vault.until(() -> p.mediaPlayer.getCurrentPosition() == 20000);
		// The position is polled after pause rather than checked at once, since it is not stored
		// by the time pause returns.
		c.pause();
		String id = play.getStringExtra("id");
		Vault.until(() -> VaultManager.getEntry(id).positionMs == 20000);
		c.stop().destroy();
		// Reopening with the same intent carries the same "id", so the saved position is found.
		PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		Vault.until(() -> again.prepared);
		// the player may run on a little after the seek to the kept position
		assertTrue(Math.abs(again.mediaPlayer.getCurrentPosition() - 20000) < 1000);
	}

	@Test
	public void sharedFileIsReadableThroughTheProviderUntilTheVaultLocks() throws Exception {
		Vault.row(a, "Beach walk").findViewById(R.id.btn_media_menu).performClick();
		// Menu item 1 of the row's menu is the share action; the chooser wraps the send intent in
		// EXTRA_INTENT.
		WebPages.tapMenuItem(1);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The path is 32 hex characters followed by the display name with its space encoded as
		// %20.
		assertTrue(uri.toString(), uri.toString().matches("content://com\\.quameren\\.android\\.vault/[0-9a-f]{32}/Beach%20walk\\.mp4"));
		assertEquals("video/mp4", app.getContentResolver().getType(uri));
		try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Beach walk.mp4", row.getString(row.getColumnIndex("_display_name")));
			assertEquals(3000, row.getLong(row.getColumnIndex("_size")));
		}
		// Not closed: closing a descriptor needs java.io opened to Robolectric, which the build does not do.
		assertArrayEquals(clip, app.getContentResolver().openInputStream(uri).readAllBytes());
		AppLockManager.lockNow();
		try {
			// After lockNow the same URI stops working and fails with FileNotFoundException.
			app.getContentResolver().openInputStream(uri);
			fail("read after lock");
		} catch (FileNotFoundException expected) {
			assertEquals("locked or gone", expected.getMessage());
		}
	}

	@Test
	public void backupRestoresIntoAFreshVaultWithItsCodeAndSkipsWhatIsThere() throws Exception {
		// The recovery code of this vault is the one made at setup; a fresh one replaces it so the test knows it.
		PinSetupActivity s = Robolectric.buildActivity(PinSetupActivity.class, new Intent(app, PinSetupActivity.class).putExtra("mode", 4)).setup().get();
		// Mode 4 makes a new recovery code; the code field is read only once the screen reaches
		// the CODE step.
		Vault.until(() -> s.state == PinStep.CODE);
		String code = s.recoveryCode;
		File backup = new File(app.getCacheDir(), "QuameRen-Private.vhbackup");
		a.toolbar.getMenu().performIdentifierAction(R.id.action_backup, 0);
		// Answers the save picker with a file URI in the cache directory, then runs the queued
		// service work that writes the backup.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		Vault.runService(app);
		// The two files hold 3000 + 70000 = 73000 bytes, so the backup must be larger than their
		// contents alone.
		assertTrue(backup.length() > 73000);
		// The old screen is torn down before the vault is replaced.
		screen.pause().stop().destroy();

		Vault.fresh();
		// Deleting vault.keys makes the new vault, under PIN 246813, use new keys rather than the
		// backed-up ones.
		new File(app.getNoBackupFilesDir(), "vault.keys").delete();
		Vault.setUp("246813");
		PrivateActivity fresh = Robolectric.buildActivity(PrivateActivity.class).setup().get();
		// Round two restores the same backup again; its entries already exist, so the count must
		// stay at 2.
		for (int round = 0; round < 2; round++) {
			fresh.toolbar.getMenu().performIdentifierAction(R.id.action_restore, 0);
			shadowOf(fresh).receiveResult(shadowOf(fresh).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
			Vault.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			// The code is typed in lowercase, so the restore must accept a different letter case.
			Vault.find(ask.getWindow().getDecorView(), TextInputEditText.class).setText(code.toLowerCase());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Vault.until(() -> !ask.isShowing());
			Vault.runService(app);
			Vault.until(() -> fresh.visibleItems.size() == 2);
		}
		assertEquals(2, VaultManager.listEntries().size());
		VaultEntry beach = fresh.visibleItems.stream().filter(e -> e.name.equals("Beach walk")).findFirst().get();
		byte[] read = new byte[3000];
		// Bytes restored under the new vault's keys must equal the original clip.
		new ChunkedMediaSource(VaultManager.openVaultFile(beach)).readAt(0, read, 0, 3000);
		assertArrayEquals(clip, read);
		// Sorted sizes of exactly 3000 and 70000 show both files came back once, with no
		// duplicates from round two.
		assertEquals(Arrays.asList(3000L, 70000L), VaultManager.listEntries().stream().map(e -> e.bytes).sorted().collect(Collectors.toList()));
	}
}
