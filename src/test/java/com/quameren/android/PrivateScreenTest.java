/*
 * Drives the vault's private list screen under Robolectric with the RealNanos shadow, and every
 * test starts from the two-file vault that the @Before method builds. The helpers read entry names
 * from the activity's visibleItems. They can also open a row's overflow menu and tap an item by
 * its numeric id, or run a toolbar action directly. Renames, trashing, restoring and exports can
 * finish after the click returns, so the tests poll with Vault.until instead of asserting at once.
 * The export test also reads back what the stub MediaStore provider recorded.
 */
package com.quameren.android;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import app.core.VaultManager;
import app.vault.VaultEntry;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.quameren.android.support.RealNanos;
import com.quameren.android.support.Vault;
import com.quameren.android.support.WebPages;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Private screen: files moved in from files/private, search, sort, and a row's menu (rename, trash, restore, delete, export). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealNanos.class)
public class PrivateScreenTest {
	final Application app = RuntimeEnvironment.getApplication();
	PrivateActivity a;

	/** A vault with "Beach walk.mp4" (3000 bytes) and "city.mp4" (70000 bytes), moved in by the screen's own migrate. */
	@Before
	public void openWithTwoFiles() throws Exception {
		// get() hands back the activity itself, and since @Before runs before each test, every
		// test works on its own fresh two-entry screen.
		a = Vault.privateScreenWith(app, "Beach walk.mp4", 3000, "city.mp4", 70000).get();
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		// The names come from visibleItems, so they follow the current search, sort and trash
		// view, and the assertions show that they carry no extension ("city", not "city.mp4").
		for (VaultEntry e : a.visibleItems) names.add(e.name);
		return names;
	}

	View row(String name) {
		return Vault.row(a, name);
	}

	void rowMenu(String name, int itemId) {
		// Callers pass the menu item as a bare id; the tests below show what each one does, for
		// example 2 opens the rename dialog and 4 trashes the row.
		Vault.row(a, name).findViewById(R.id.btn_media_menu).performClick();
		WebPages.tapMenuItem(itemId);
	}

	void toolbarMenu(int id) {
		// performIdentifierAction runs the item's handler without showing the toolbar menu, so no
		// overflow popup has to be found.
		a.toolbar.getMenu().performIdentifierAction(id, 0);
	}

	@Test
	public void searchAndSort() throws Exception {
		((SearchView) a.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("BEACH", false);
		// The query "BEACH" still matches "Beach walk", so the search ignores case.
		assertEquals(Arrays.asList("Beach walk"), names());
		((SearchView) a.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("", false);
		// The query is cleared first so that both rows are back before the sort is checked.
		toolbarMenu(R.id.action_sort);
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking position 2 in the sort dialog puts city (70000 bytes) before Beach walk (3000
		// bytes); position 1 below restores Beach walk first.
		sort.getListView().performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("city", "Beach walk"), names());
		toolbarMenu(R.id.action_sort);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("Beach walk", "city"), names());
	}

	@Test
	public void renameTrashRestoreAndDeleteForEver() throws Exception {
		rowMenu("city", 2);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog's only text field is found by type, so the check does not depend on
		// the layout's ids.
		Vault.find(rename.getWindow().getDecorView(), com.google.android.material.textfield.TextInputEditText.class).setText("harbour");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Vault.until(() -> names().contains("harbour"));

		rowMenu("Beach walk", 4);
		Vault.until(() -> names().equals(Arrays.asList("harbour")));
		// The snackbar's action undoes the trash, and the poll on the next line waits for both
		// rows to return.
		Vault.find(a.getWindow().getDecorView(), SnackbarContentLayout.class).getActionView().performClick();
		Vault.until(() -> names().size() == 2);
		rowMenu("Beach walk", 4);
		Vault.until(() -> names().size() == 1);
		// Switching to the trash view lists only the entry that was trashed a second time.
		toolbarMenu(R.id.action_trash);
		assertEquals(Arrays.asList("Beach walk"), names());
		String subtitle = ((TextView) row("Beach walk").findViewById(R.id.subtitle)).getText().toString();
		// A freshly trashed entry's subtitle shows the plural text for 29 days left.
		assertTrue(subtitle, subtitle.contains(app.getResources().getQuantityString(R.plurals.trash_days_left, 29, 29)));
		// Item 10 in the trash view takes the entry out of the trash, which leaves the trash view
		// empty with its notice shown.
		rowMenu("Beach walk", 10);
		Vault.until(() -> a.visibleItems.isEmpty());
		assertEquals(View.VISIBLE, a.findViewById(R.id.trash_notice).getVisibility());
		// Back leaves the trash view instead of closing the screen, so the list shows both live
		// entries again and the notice hides.
		a.getOnBackPressedDispatcher().onBackPressed();
		assertEquals(2, names().size());
		assertEquals(View.GONE, a.findViewById(R.id.trash_notice).getVisibility());

		rowMenu("harbour", 4);
		Vault.until(() -> names().size() == 1);
		toolbarMenu(R.id.action_trash);
		// Item 11 asks for confirmation first, and after confirming, the vault keeps only one
		// entry, so the file is gone and not just trashed.
		rowMenu("harbour", 11);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Vault.until(() -> a.visibleItems.isEmpty() && VaultManager.listEntries().size() == 1);
	}

	@Test
	public void exportToDownloadsGivesTheSameBytesAndLeavesTheVault() throws Exception {
		// The stub provider records the rows and files that the export inserts into the Downloads
		// collection.
		stubs.MediaStoreProvider.install();
		// Registers fixed StatFs figures for the files directory, so any free-space query there
		// gets known values.
		org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
		rowMenu("city", 3);
		// The vault drops from two entries to one, which shows the export moves city out rather
		// than copying it.
		Vault.until(() -> VaultManager.listEntries().size() == 1);
		// The export should have created exactly one row, so the first key is the one to check.
		Long id = stubs.MediaStoreProvider.rows.keySet().iterator().next();
		assertEquals("city.mp4", stubs.MediaStoreProvider.rows.get(id).getAsString("_display_name"));
		byte[] out = Files.readAllBytes(stubs.MediaStoreProvider.file(android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)).toPath());
		// The comparison only holds if Vault.file produces the same bytes for the same size
		// whatever the file name, just as the 70000-byte fixture was made.
		assertArrayEquals(Files.readAllBytes(Vault.file(app, "x", 70000).toPath()), out);
	}
}
