/*
 * Shows the unlocked vault's entries, either the active ones or the trashed ones, filtered by a
 * search query and sorted by a saved preference. If the vault is not open it hands off to
 * LockActivity or finishes. loadList fills the list on a background thread, and updateList
 * rebuilds visibleItems from allItems on each change of mode, query or state. Vault and AppState
 * listeners live from onStart to onStop, and the lock listener lives from onCreate to onDestroy.
 * getStatusMessage decides the text that competes with the empty view.
 */
package com.quameren.android

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.util.LruCache
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.SearchView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.VaultManager
import app.core.AppLockManager
import app.core.CallbackHolder
import app.core.NamedThreadFactory
import app.core.ItemAdapter
import app.core.PrivateClickListener
import app.core.PrivateScreenCallbacks
import app.core.PrivateActivityUiTask
import app.core.VaultEntryComparator
import app.core.AppState
import app.core.getErrorMessage
import app.core.startVaultService
import app.tasks.BackgroundTask
import app.tasks.UiAction
import app.vault.VaultEntry
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.functions.Function0

class PrivateActivity : AppCompatActivity() {

    /**
     * When true, only entries with a nonzero trashedAt are shown. The value is saved under "trash"
     * and also turns on backCallback and hides the vault-wide menu actions.
     */
    @JvmField var trashMode = false
    /**
     * Each loadList call increments this and passes the new value to its load thread.
     */
    @JvmField var loadSeq = 0
    /**
     * Compared in getStatusMessage with the newest addedAt of the non-trashed entries; 0 gives a
     * backup notice with no date line.
     */
    @JvmField var lastBackupTime = 0L
    lateinit var toolbar: MaterialToolbar
    lateinit var list: RecyclerView
    lateinit var empty: View

    /**
     * Holds every entry, trashed or not; visibleItems is always derived from it by updateList.
     */
    @JvmField var allItems: List<VaultEntry> = emptyList()
    @JvmField var visibleItems: List<VaultEntry> = emptyList()
    var searchQuery = ""
    val adapter = ItemAdapter(2, this)

    /**
     * sizeOf is not overridden, so the limit is 48 entries, not 48 bytes.
     */
    @JvmField val cache = LruCache<Any, Any>(48)
    /**
     * One worker thread, stopped with shutdownNow in onDestroy.
     */
    @JvmField val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(1))

    val unlockListener = PrivateActivityUiTask(this, 0)
    val vaultChangeListener = PrivateActivityUiTask(this, 1)
    val refreshListener = PrivateActivityUiTask(this, 2)

    // Enabled while the trash is shown.
    val backCallback = CallbackHolder(3, this)
    /**
     * Launched by exportBackup with a suggested file name.
     */
    val backupLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream"), PrivateScreenCallbacks(this, 3))
    @JvmField val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument(), PrivateScreenCallbacks(this, 0))

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // This check runs before setContentView, so a locked vault never inflates the layout or
        // sets the lateinit views.
        if (!VaultManager.isOpen()) {
            // Locked: go through LockActivity first.
            startActivity(Intent(this, LockActivity::class.java).putExtra("next", "private"))
            finish()
            return
        }
        setContentView(R.layout.activity_private)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener(PrivateClickListener(this, 0))
        toolbar.inflateMenu(R.menu.menu_vault)
        toolbar.setOnMenuItemClickListener(PrivateScreenCallbacks(this, 1))
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            queryHint = getString(R.string.search)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?) = true
                // Every keystroke filters and sorts the list again without reloading it.
                override fun onQueryTextChange(newText: String?): Boolean {
                    searchQuery = newText ?: ""
                    updateList()
                    return true
                }
            })
        }

        empty = findViewById(R.id.empty)
        findViewById<View>(R.id.btn_save_video).setOnClickListener(PrivateClickListener(this, 1))
        list = findViewById(R.id.vault_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.itemAnimator = null

        // Window insets for the root view.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.root), PrivateScreenCallbacks(this, 2))

        // Tied to this activity's lifecycle; setTrashMode enables it only while the trash is
        // shown.
        onBackPressedDispatcher.addCallback(this, backCallback)
        // Kept for the whole activity lifetime, unlike the listeners added in onStart.
        AppLockManager.lockListeners.add(refreshListener)
        // On a fresh start trashMode stays false; setTrashMode then applies the title, menu, back
        // callback and list.
        savedInstanceState?.run { trashMode = getBoolean("trash") }
        setTrashMode(trashMode)
    }

    override fun onDestroy() {
        AppLockManager.lockListeners.remove(refreshListener)
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("trash", trashMode)
    }

    override fun onStart() {
        super.onStart()
        // The vault may have closed while the activity was stopped.
        if (!VaultManager.isOpen()) {
            finish()
            return
        }
        VaultManager.listeners.add(unlockListener)
        AppState.listeners.add(vaultChangeListener)
        // Start a migration when no vault operation runs and private files are left.
        if (AppState.state == null && !VaultManager.isFakeVault() && VaultManager.listPrivateFiles(this).isNotEmpty()) {
            startVaultService("migrate", null)
        }
        // When no operation is running, showPendingMessage starts a second load right after this
        // one, with a higher loadSeq.
        loadList()
        showPendingMessage()
    }

    override fun onStop() {
        VaultManager.listeners.remove(unlockListener)
        AppState.listeners.remove(vaultChangeListener)
        super.onStop()
    }

    fun showPendingMessage() {
        val message = AppState.resultMessage
        // Cleared before it is shown, so each message appears once.
        AppState.resultMessage = null
        if (message != null) {
            Snackbar.make(findViewById<View>(R.id.root), message, 0).show()
        }
        if (AppState.state == null) {
            loadList()
            return
        }
        // While an operation runs, the current allItems is shown again so the status text reflects
        // AppState.state.
        updateList()
    }

    fun setTrashMode(value: Boolean) {
        trashMode = value
        backCallback.isEnabled = value
        toolbar.title = getString(if (value) R.string.trash else R.string.private_videos)
        for (id in intArrayOf(R.id.action_lock, R.id.action_restore, R.id.action_backup, R.id.action_hide_content, R.id.action_delete_fake_vault))
            // The ?. skips any of these ids that the inflated menu lacks.
            toolbar.menu.findItem(id)?.isVisible = !value
        updateList()
    }

    fun updateList() {
        // An entry with trashedAt 0 passes only when trashMode is false.
        val base = allItems.filter { (it.trashedAt != 0L) == trashMode }
        // The query matches name or host, ignoring case; "cat" matches the name "Cats". An empty
        // query keeps everything.
        visibleItems = base.filter { searchQuery.isEmpty() || it.name.contains(searchQuery, ignoreCase = true) || it.host.contains(searchQuery, ignoreCase = true) }
            .let { items ->
                when (getSharedPreferences("vh_settings", 0).getInt("vault_sort", 0)) {
                    1 -> items.sortedWith(VaultEntryComparator(0))
                    2 -> items.sortedWith(VaultEntryComparator(1))
                    else -> items.sortedWith(VaultEntryComparator(2))
                }
            }
        list.visibility = View.VISIBLE
        // A status message takes the empty view's place, so both never show at once.
        empty.visibility = if (visibleItems.isEmpty() && getStatusMessage() == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.trash_notice).visibility = if (trashMode) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.empty_title).setText(when {
            searchQuery.isNotEmpty() -> R.string.no_results
            trashMode -> R.string.no_trashed_videos
            else -> R.string.no_private_videos
        })
        // The intro and save button appear only on the unsearched main list.
        findViewById<View>(R.id.intro).visibility = if (trashMode || searchQuery.isNotEmpty()) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btn_save_video).visibility = if (trashMode || searchQuery.isNotEmpty()) View.GONE else View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    fun getStatusMessage(): String? {
        // Whenever AppState.state is set, its message wins and nothing below runs.
        AppState.state?.let { return getErrorMessage(this, it) }
        // In the trash, the notice appears only while some trashed entries are visible.
        if (trashMode) return if (visibleItems.isEmpty()) null else getString(R.string.trashed_videos_notice)
        if (searchQuery.isNotEmpty() || visibleItems.isEmpty()) return null
        // Uses the whole non-trashed list. The query is empty at this point, so this equals
        // visibleItems before sorting.
        val totalVisible = allItems.filterNot { it.trashedAt != 0L }
        val latestChange = totalVisible.maxOfOrNull { it.addedAt } ?: 0L
        // With lastBackupTime 5000 and newest addedAt 4000, this returns null; with an addedAt of
        // 6000, the notice is shown. No entries and no backup give 0 >= 0, so also null.
        if (lastBackupTime >= latestChange) return null
        val notice = getString(R.string.backup_notice)
        val backupTime = lastBackupTime
        val suffix = if (backupTime > 0L) {
            val now = Calendar.getInstance()
            val backup = Calendar.getInstance()
            backup.timeInMillis = backupTime
            // Leave out the year when the backup was made this year.
            val skeleton = if (now.get(Calendar.YEAR) == backup.get(Calendar.YEAR)) "MMMd" else "MMMdyyyy"
            val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
            val formatted = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(backupTime))
            "\n" + getString(R.string.backup_time, formatted.replace(' ', '\u00a0'))
        } else ""
        return notice + suffix
    }

    fun showMessage(resId: Int) {
        Snackbar.make(findViewById<View>(R.id.root), resId, 0).show()
    }

    fun runVaultEdit(function: () -> Unit) {
        // Each edit gets its own thread, separate from executor and from the list-loading thread.
        Thread(BackgroundTask(function, 7, this), "vh-vault-edit").start()
    }

    fun exportBackup() {
        // No export while a vault operation is running.
        if (AppState.state != null) return
        // A vault with only trashed entries counts as empty for backup.
        if (allItems.isEmpty() || allItems.all { it.trashedAt != 0L }) {
            showMessage(R.string.backup_empty)
            return
        }
        AppLockManager.extendGrace()
        // Locale.US keeps the yyyy-MM-dd stamp in ASCII digits whatever the device locale.
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        backupLauncher.launch("QuameRen-Private-$stamp.vhbackup")
    }

    // Loads the vault list on a background thread.
    fun loadList() {
        // Pre-increment, so the first load gets 1.
        val seq = ++loadSeq
        val thread = Thread(UiAction(this, seq, 3), "vh-vault-list")
        // A daemon thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
    }

    companion object { const val DEFAULT_STATE = 0 }
}
