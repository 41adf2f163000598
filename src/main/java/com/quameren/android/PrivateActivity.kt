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
import androidx.fragment.app.A_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AccessControl
import app.core.AppLockManager
import app.core.BackCallback
import app.core.DaemonThreadFactory
import app.core.ItemAdapter
import app.core.PrivateClickListener
import app.core.PrivateResultListener
import app.core.PrivateStateListener
import app.core.VaultSortComparator
import app.core.VaultState
import app.core.getErrorMessage
import app.core.startVaultService
import app.tasks.BackgroundTask
import app.tasks.UiAction
import app.vault.VaultEntry
import com.google.android.material.appbar.MaterialToolbar
import f.h
import L.D_2
import L0.l_2
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.jvm.functions.Function0

class PrivateActivity : h() {

    var trashMode = false
    var loadSeq = 0
    var lastBackupTime = 0L
    lateinit var toolbar: MaterialToolbar
    lateinit var list: RecyclerView
    lateinit var empty: View

    var allItems: List<VaultEntry> = emptyList()
    var visibleItems: List<VaultEntry> = emptyList()
    var searchQuery = ""
    val adapter = ItemAdapter(2, this)

    val cache = LruCache<Any, Any>(48)
    val executor = Executors.newSingleThreadExecutor(DaemonThreadFactory(1))

    val unlockListener = PrivateStateListener(this, 0)
    val vaultChangeListener = PrivateStateListener(this, 1)
    val refreshListener = PrivateStateListener(this, 2)

    // Enabled while the trash is shown.
    val backCallback = BackCallback(3, this)
    val backupLauncher = l(PrivateResultListener(this, 3), A_2(1))
    val restoreLauncher = l(PrivateResultListener(this, 0), A_2(2))

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        if (!AccessControl.isOpen) {
            // Locked: go through LockActivity first.
            startActivity(Intent(this, LockActivity::class.java).putExtra("next", "private"))
            finish()
            return
        }
        setContentView(R.layout.activity_private)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener(PrivateClickListener(this, 0))
        toolbar.inflateMenu(R.menu.menu_vault)
        toolbar.setOnMenuItemClickListener(PrivateResultListener(this, 1))
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).apply {
            // Asks the keyboard not to learn the search terms typed here.
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            queryHint = getString(R.string.search)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Filtering already happens on every change, so submit has nothing more to do.
                override fun onQueryTextSubmit(query: String?) = true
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
        D_2.l(findViewById<View>(R.id.root_a), PrivateResultListener(this, 2))

        i().a(this, backCallback)
        AppLockManager.lockListeners.add(refreshListener)
        savedInstanceState?.run { trashMode = getBoolean("trash") }
        // Must run after the toolbar menu is inflated, since it changes menu item visibility.
        setTrashMode(trashMode)
    }

    override fun onDestroy() {
        AppLockManager.lockListeners.remove(refreshListener)
        // shutdownNow also drops any tasks still queued on the executor.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("trash", trashMode)
    }

    override fun onStart() {
        super.onStart()
        // Access may have closed while the activity was stopped, so it is checked again here.
        if (!AccessControl.isOpen) {
            finish()
            return
        }
        // These listeners are removed in onStop, so they are only registered while the activity is
        // visible.
        AccessControl.listeners.add(unlockListener)
        VaultState.listeners.add(vaultChangeListener)
        // Start a migration when no vault operation runs and private files are left.
        if (VaultState.state == null && !AccessControl.isFakeVault() && AccessControl.listPrivateFiles(this).isNotEmpty()) {
            startVaultService(this, "migrate", null)
        }
        loadList()
        showPendingMessage()
    }

    override fun onStop() {
        AccessControl.listeners.remove(unlockListener)
        VaultState.listeners.remove(vaultChangeListener)
        super.onStop()
    }

    fun showPendingMessage() {
        val message = VaultState.pendingMessage
        // The message is cleared before it is shown, so it appears only once.
        VaultState.pendingMessage = null
        if (message != null) {
            l_2.i(findViewById<View>(R.id.root_a), message, 0).k()
        }
        // A full reload runs only when no vault operation is in progress; otherwise the current
        // list is just refiltered.
        if (VaultState.state == null) {
            loadList()
            return
        }
        updateList()
    }

    fun setTrashMode(value: Boolean) {
        trashMode = value
        backCallback.a = value
        val enabledChanged = backCallback.c
        if (enabledChanged != null) (enabledChanged as Function0<*>).invoke()
        toolbar.title = getString(if (value) R.string.trash else R.string.private_videos)
        // Whole-vault actions are hidden while the trash is shown.
        for (id in intArrayOf(R.id.action_lock, R.id.action_restore, R.id.action_backup, R.id.action_hide_content, R.id.action_delete_fake_vault))
            toolbar.menu.findItem(id)?.isVisible = !value
        updateList()
    }

    fun updateList() {
        // A trashedAt of 0 means the item is not in the trash, so each mode shows exactly one of
        // the two groups.
        val base = allItems.filter { (it.trashedAt != 0L) == trashMode }
        visibleItems = base.filter { searchQuery.isEmpty() || it.name.contains(searchQuery, ignoreCase = true) || it.source.contains(searchQuery, ignoreCase = true) }
            .let { items ->
                when (getSharedPreferences("vh_settings", 0).getInt("vault_sort", 0)) {
                    1 -> items.sortedWith(VaultSortComparator(0))
                    2 -> items.sortedWith(VaultSortComparator(1))
                    else -> items.sortedWith(VaultSortComparator(2))
                }
            }
        list.visibility = View.VISIBLE
        // The empty view stays hidden while a status message is available, even with no items.
        empty.visibility = if (visibleItems.isEmpty() && getStatusMessage() == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.trash_notice).visibility = if (!trashMode) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.empty_title).setText(when {
            searchQuery.isNotEmpty() -> R.string.no_results
            trashMode -> R.string.no_trashed_videos
            else -> R.string.no_private_videos
        })
        findViewById<View>(R.id.intro).visibility = if (trashMode || searchQuery.isNotEmpty()) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btn_save_video).visibility = if (trashMode || searchQuery.isNotEmpty()) View.GONE else View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    fun getStatusMessage(): String? {
        VaultState.state?.let { return getErrorMessage(this, it) }
        if (trashMode) return if (visibleItems.isEmpty()) null else getString(R.string.trashed_videos_notice)
        // No backup notice while searching or when nothing is listed.
        if (searchQuery.isNotEmpty() || visibleItems.isEmpty()) return null
        val totalVisible = allItems.filterNot { it.trashedAt != 0L }
        val latestChange = totalVisible.maxOfOrNull { it.addedAt } ?: 0L
        // The backup notice shows only when a non-trashed video was added after the last backup.
        // With lastBackupTime 0 and any item added at a time above 0, the notice shows with no
        // date line.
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
        l_2.h(findViewById<View>(R.id.root_a), resId, 0).k()
    }

    fun runVaultEdit(function: () -> Unit) {
        Thread(BackgroundTask(function, 7, this), "vh-vault-edit").start()
    }

    fun exportBackup() {
        // Export is ignored while a vault operation runs.
        if (VaultState.state != null) return
        // There is nothing to back up when the vault is empty or every item is in the trash.
        if (allItems.isEmpty() || allItems.all { it.trashedAt != 0L }) {
            showMessage(R.string.backup_empty)
            return
        }
        AppLockManager.extendGrace()
        // Locale.US keeps the yyyy-MM-dd stamp in ASCII digits whatever the device locale.
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        backupLauncher.R("QuameRen-Private-$stamp.vhbackup")
    }

    // Loads the vault list on a background thread.
    fun loadList() {
        // Each load takes a new number, so loadSeq always holds the number of the most recent
        // request.
        val seq = ++loadSeq
        val thread = Thread(UiAction(this, seq, 3), "vh-vault-list")
        // As a daemon, this thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
    }

    companion object { const val DEFAULT_STATE = 0 }
}
