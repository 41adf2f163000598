/*
 * Builds a settings screen whose rows are inflated from one row layout into two groups, a saving
 * group and a security group. onCreate wires the fixed views once: toolbar, insets, the quality
 * radio group, version text, a saved update badge and the link rows. onResume re-reads the license
 * to fill the plan texts, rebuilds all rows through buildRows and attaches the updater status
 * listener, while onPause clears a pending update request held for this instance. Row values come
 * from the "vh_settings" preferences plus vault and license state, and each row passes its click
 * to a callback object built from this activity and an index.
 */
package com.quameren.android

import ui.IndexedClickListener

import app.core.DeferredAction
import app.core.ConfirmClickListener
import app.core.AppLockManager
import app.core.AppUpdater
import app.core.ToolbarInsetsListener
import app.core.LicenseManager
import app.core.RadioCheckListener
import app.core.ReleaseInfo
import app.core.SettingsAction
import app.core.SettingsCallback
import app.core.SettingsViewClickListener
import app.core.SettingsPrefCallback
import app.core.SettingsToggleCallback
import app.core.ShowMessageAction
import app.core.StatusUpdater
import app.core.TaskSupplier
import app.core.ToggleClickListener
import app.core.ToggleResultHandler
import app.core.VaultManager
import app.core.adTier
import app.core.boldItem
import app.core.buildFormattedText
import app.core.buildLabeledText
import app.core.delayMillis
import app.core.heightsHigh
import app.core.isAdsEnabled
import app.core.isDisguised
import app.core.plainItem
import app.core.subtitleResIds
import app.core.titleResIds

import app.vault.VaultUtils

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.core.view.ViewCompat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before onResume first calls buildRows, which empties and refills both
     * groups each time so rows never pile up.
     */
    lateinit var saving: ViewGroup
    lateinit var security: ViewGroup
    /**
     * Set from the saved update in onCreate; null when none is stored, matching a hidden badge.
     */
    @JvmField var updateInfo: ReleaseInfo? = null

    /**
     * Position i here pairs with position i in heightsHigh, because onCreate indexes this array
     * with the saved quality's index in heightsHigh.
     */
    @JvmField val qualityButtonIds = intArrayOf(
        R.id.q_best, R.id.q_1080, R.id.q_720, R.id.q_480
    )

    /**
     * 0 maps to the localized best-quality label; any other value is shown as a height, so 720
     * becomes "720p".
     */
    fun formatQuality(quality: Int): String =
        if (quality == 0) getString(R.string.q_best) else "${quality}p"

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(SettingsViewClickListener(this, 0))
        saving = findViewById(R.id.saving_group)
        security = findViewById(R.id.security_group)
        val scroll = findViewById<View>(R.id.scroll)
        val root = findViewById<View>(R.id.root)
        // The layout is drawn edge-to-edge by enableEdgeToEdge, so window insets are handed to the
        // toolbar and scroll view here.
        ViewCompat.setOnApplyWindowInsetsListener(root, ToolbarInsetsListener(toolbar, scroll, 1))
        val group = findViewById<RadioGroup>(R.id.rg_quality)
        val saved = getSharedPreferences("vh_settings", MODE_PRIVATE)
                .getInt("quality", 0)
        // indexOf gives -1 for a stored value missing from heightsHigh; maxOf turns that into 0,
        // so the q_best button is checked.
        group.check(qualityButtonIds[maxOf(heightsHigh.indexOf(saved), 0)])
        // Attached after check() so the initial selection does not fire the listener and write the
        // preference back.
        group.setOnCheckedChangeListener(RadioCheckListener(this))
        findViewById<TextView>(R.id.version).text =
            buildLabeledText(getString(R.string.version_fmt), "1.6.3")
        val update = AppUpdater.loadSavedUpdate(this)
        // The badge stays hidden unless an update was saved; its click listener receives index 3
        // and that update.
        if (update != null) {
            findViewById<TextView>(R.id.update_badge).apply {
                text = this@SettingsActivity.buildLabeledText(getString(R.string.update_badge), update.name)
                visibility = View.VISIBLE
                setOnClickListener(IndexedClickListener(this@SettingsActivity, 3, update))
            }
        }
        updateInfo = update
        // Each SettingsViewClickListener gets its own index: 0 navigation, 1 version, 2 contact, 3
        // privacy policy, 4 plan.
        findViewById<View>(R.id.version_row).setOnClickListener(SettingsViewClickListener(this, 1))
        findViewById<View>(R.id.contact_row).apply {
            visibility = View.VISIBLE
            setOnClickListener(SettingsViewClickListener(this@SettingsActivity, 2))
        }
        findViewById<View>(R.id.privacy_policy_row).apply {
            visibility = View.VISIBLE
            setOnClickListener(SettingsViewClickListener(this@SettingsActivity, 3))
        }
        findViewById<View>(R.id.plan_row).setOnClickListener(SettingsViewClickListener(this, 4))
    }

    override fun onPause() {
        // Drop the pending update request if it belongs to this screen.
        if (AppUpdater.pendingUpdate?.first === this) {
            AppUpdater.pendingUpdate = null
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A null license shows the free plan; "trial" and "android" get their own labels, and any
        // other plan string shows the PC label.
        val info = LicenseManager.currentLicense(this)
        findViewById<TextView>(R.id.plan_name).text =
            if (info == null) {
                getString(R.string.plan_free)
            } else {
                when (info.plan) {
                    "trial" -> getString(R.string.plan_trial)
                    "android" -> getString(R.string.plan_pro)
                    else -> getString(R.string.plan_pc)
                }
            }
        findViewById<TextView>(R.id.plan_expiry).text =
            if (info == null) {
                buildFormattedText(boldItem(getString(R.string.plan_locked)), plainItem(getString(R.string.plan_unlock_hint)))
            } else if (info.plan == "trial") {
                // expiry is in seconds, so it is scaled to milliseconds; for example 86400 becomes
                // 86,400,000. Trials show date and time.
                val local = SimpleDateFormat(
                    DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdjmm"), Locale.getDefault()
                ).format(Date(info.expiry * 1000))
                getString(R.string.trial_active_until, local)
            } else if (info.expiry > 0) {
                val millis = info.expiry * 1000
                val now = Calendar.getInstance()
                val end = Calendar.getInstance().apply { timeInMillis = millis }
                // The year is left out only when the end date falls in the current calendar year.
                val datePattern = if (now[Calendar.YEAR] == end[Calendar.YEAR]) "MMMd" else "MMMdyyyy"
                val date = SimpleDateFormat(
                    DateFormat.getBestDateTimePattern(Locale.getDefault(), datePattern), Locale.getDefault()
                ).format(Date(millis))
                    .replace(' ', '\u00A0') // keep the date on one line
                getString(R.string.plan_expires, date)
            } else {
                getString(R.string.plan_active)
            }
        // Rebuilt on every resume so rows reflect state changed elsewhere, such as after returning
        // from LockActivity.
        buildRows()
        AppUpdater.attach(this, StatusUpdater(this, 0))
    }

    /**
     * When the vault is closed the action is dropped and LockActivity opens; the caller must
     * trigger it again after unlocking.
     */
    fun runIfUnlocked(action: () -> Any?) {
        if (VaultManager.isOpen()) {
            action()
            return
        }
        startActivity(Intent(this, LockActivity::class.java))
    }

    fun buildRows() {
        saving.removeAllViews()
        security.removeAllViews()
        // Saving
        addActionRow(saving, R.string.mobile_quality, getString(R.string.mobile_quality_hint),
            formatQuality(getSharedPreferences("vh_settings", MODE_PRIVATE).getInt("mobile_quality", 0)),
            false, SettingsCallback(this, 0))
        val roots = VaultUtils.listExternalVolumes(this)
        var effectiveRoot = getSharedPreferences("vh_settings", MODE_PRIVATE).getString("volume", null)
        // The stored volume counts only while it is still listed and the user has access;
        // otherwise null selects the internal-storage text.
        if (effectiveRoot == null || !roots.contains(effectiveRoot) || !LicenseManager.hasAccess(this)) {
            effectiveRoot = null
        }
        val dest = if (effectiveRoot != null) getString(R.string.auto_to_volume, effectiveRoot) else getString(R.string.auto_to_internal)
        // With no external volumes the row gets no action, so addActionRow makes it non-clickable,
        // and no Pro badge is shown.
        addActionRow(saving, R.string.saving_destination, getString(R.string.saving_destination_hint, dest),
            null, roots.isNotEmpty(),
            if (roots.isEmpty()) null else TaskSupplier(this, roots, effectiveRoot, 2))
        val vaultUsable = VaultManager.hasKeyFile(this)
        // Shown on only when a key file exists and the preference is set; the callback receives
        // whether the vault is usable.
        addSwitchRow(saving, R.string.download_private, getString(R.string.download_private_desc),
            vaultUsable && getSharedPreferences("vh_settings", MODE_PRIVATE).getBoolean("save_private", false),
            true, SettingsToggleCallback(3, this, vaultUsable))
        val hasAccess = LicenseManager.hasAccess(this)
        // turbo defaults to true but is shown off whenever the user has no access.
        addSwitchRow(saving, R.string.turbo_download, getString(R.string.turbo_download_desc),
            hasAccess && getSharedPreferences("vh_settings", MODE_PRIVATE).getBoolean("turbo", true),
            true, SettingsPrefCallback(this, 2))
        val adsOn = isAdsEnabled()
        addSwitchRow(saving, R.string.ads_toggle, getString(R.string.ads_toggle_desc),
            adsOn, false, SettingsPrefCallback(this, 3))
        if (adsOn) {
            var rem = adTier(hasAccess)
            // Without access only the first three frequency tiers apply.
            if (!hasAccess) {
                rem = minOf(rem, 2)
            }
            // coerceIn keeps both lookups inside indexes 0..4; for example, a tier of 4 without
            // access becomes 2 and selects titleResIds[2]. ShowMessageAction receives the
            // uncoerced rem.
            val title = getString(titleResIds[rem.coerceIn(0, 4)])
            val subtitle = getString(subtitleResIds[rem.coerceIn(0, 4)])
            addActionRow(saving, R.string.ad_frequency, title, subtitle, false,
                ShowMessageAction(rem, this, hasAccess))
        }
        // Security & protection
        val keysDone = VaultManager.hasKeyFile(this)
        val unlocked = VaultManager.isOpen()
        // The guard row carries the Pro badge only while keys are not set up; its value reads on
        // or off.
        addActionRow(security, R.string.guard_title, getString(R.string.guard_summary),
            getString(if (keysDone) R.string.section_on else R.string.section_off),
            !keysDone, SettingsAction(0, this, keysDone))
        // 15 = strong biometrics; 0 = they can be used
        val biometricReady = BiometricManager.from(this).canAuthenticate(15) == 0
        // The switch is on only when keys exist and a biometric box is stored.
        val vaultHasData = keysDone && VaultManager.hasBiometricBox(this)
        addSwitchRow(security, R.string.biometric_title,
            getString(if (!biometricReady) R.string.biometric_desc_unavailable else R.string.biometric_desc_ready),
            vaultHasData, true, ToggleResultHandler(keysDone, this, biometricReady))
        val appLockOn = getSharedPreferences("vh_settings", MODE_PRIVATE).getBoolean("app_lock", false)
        // App lock enabled without vault keys selects the password description.
        val passwordMode = !keysDone && appLockOn
        addSwitchRow(security, R.string.app_lock_title,
            getString(if (passwordMode) R.string.app_lock_desc_pw else R.string.app_lock_desc),
            appLockOn && (keysDone || AppLockManager.shouldLockOnOpen(this)),
            true, SettingsToggleCallback(0, this, keysDone))
        val delays = delayMillis
        // The three labels pair by index with the first three entries of delayMillis.
        val lockAfterLabels = arrayOf(getString(2131886268), getString(2131886266), getString(2131886267))
        // Disguise mode forces 0; otherwise the stored delay defaults to 30000 ms.
        val lockAfter = if (isDisguised()) 0L
            else getSharedPreferences("vh_settings", MODE_PRIVATE).getLong("lock_after", 30000L)
        var lockAfterIndex = -1
        // A stored delay matching none of the first three entries leaves -1, which maxOf below
        // turns into label 0.
        for (i in 0 until 3) {
            if (lockAfter == delays[i]) {
                lockAfterIndex = i
                break
            }
        }
        addActionRow(security, R.string.lock_after_title, null,
            lockAfterLabels[maxOf(lockAfterIndex, 0)], false,
            if (isDisguised()) null else DeferredAction(this, lockAfterLabels, delays))
        val fakeEnabled = unlocked && VaultManager.isFakeVisible()
        // A locked vault gives an empty value, which addActionRow hides; the Pro badge shows while
        // the decoy is not enabled.
        val decoyValue = when {
            !unlocked -> ""
            else -> getString(if (fakeEnabled) R.string.decoy_pin_enabled else R.string.decoy_pin_disabled)
        }
        addActionRow(security, R.string.decoy_pin_title, getString(R.string.decoy_pin_desc),
            decoyValue, !fakeEnabled, SettingsAction(1, this, keysDone))
        addActionRow(security, R.string.panic_title, getString(R.string.panic_desc),
            null, !keysDone, SettingsAction(2, this, keysDone))
        // Disguise & stealth
        addSwitchRow(security, R.string.disguise_title, getString(R.string.disguise_desc),
            isDisguised(), true, SettingsToggleCallback(1, this, keysDone))
        val sensorManager = getSystemService(SensorManager::class.java)
        // The flip-to-hide row is added only on devices with an accelerometer.
        if (sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            addSwitchRow(security, R.string.flip_to_hide_title, getString(R.string.flip_to_hide_desc),
                getSharedPreferences("vh_settings", MODE_PRIVATE).getBoolean("flip_to_hide", false),
                true, SettingsPrefCallback(this, 0))
        }
        addSwitchRow(security, R.string.no_recents_title, getString(R.string.no_recents_desc),
            getSharedPreferences("vh_settings", MODE_PRIVATE).getBoolean("leave_no_trace", false),
            true, SettingsPrefCallback(this, 1))
        val fakeVolumeDesc = getString(R.string.fake_volume_desc)
        // A pending value is used while it is still valid; otherwise the key file decides.
        val fakeVol = keysDone && (VaultManager.pendingErase?.takeIf { VaultManager.isFakeVault() }
            ?: (VaultManager.hasKeyFile(this) && VaultManager.loadKeyFile(this).erase))
        addSwitchRow(security, R.string.fake_volume_title, fakeVolumeDesc,
            fakeVol, true, SettingsToggleCallback(keysDone, this))
    }

    /**
     * Inflates a settings row with its title and an optional summary, shows the
     * Pro badge when [proOnly] is set and the user has no access, and adds the
     * row to [group].
     */
    fun inflateRow(
        group: ViewGroup,
        title: Int,
        summary: String?,
        proOnly: Boolean
    ): View {
        // Inflated without attaching so the group supplies layout params, then added explicitly
        // before returning.
        val row = LayoutInflater.from(this).inflate(R.layout.item_setting, group, false)
        row.findViewById<TextView>(R.id.title).setText(title)
        row.findViewById<TextView>(R.id.summary).apply {
            text = summary
            visibility = if (summary.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // The error view serves as the Pro badge: visible only for proOnly rows when the user
        // lacks access.
        row.findViewById<View>(R.id.error).visibility =
            if (!proOnly || LicenseManager.hasAccess(this)) View.GONE else View.VISIBLE
        group.addView(row)
        return row
    }

    fun addActionRow(
        group: ViewGroup,
        title: Int,
        summary: String?,
        value: String?,
        proOnly: Boolean,
        action: (() -> Any?)?
    ) {
        val row = inflateRow(group, title, summary, proOnly)
        row.findViewById<TextView>(R.id.value).apply {
            text = value
            // Null and empty values both hide the value text.
            visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        if (action != null) {
            // The click goes through ConfirmClickListener, which receives proOnly and the action.
            row.setOnClickListener(ConfirmClickListener(proOnly, this, action, 1))
            return
        }
        // Without an action the row neither reacts to taps nor takes focus.
        row.isClickable = false
        row.isFocusable = false
    }

    fun openPinSetup() {
        // Opens PinSetupActivity with mode 0 in its extras.
        startActivity(Intent(this, PinSetupActivity::class.java).putExtra("mode", 0))
    }

    fun addSwitchRow(
        group: ViewGroup,
        title: Int,
        summary: String?,
        on: Boolean,
        proOnly: Boolean,
        onToggle: (Boolean) -> Any?
    ): View {
        val row = inflateRow(group, title, summary, proOnly)
        row.findViewById<MaterialSwitch>(R.id.toggle).apply {
            visibility = View.VISIBLE
            isChecked = on
            // The switch ignores touches so taps reach the row's listener instead.
            isClickable = false
            isFocusable = false
        }
        // The listener gets the state read at build time, not the switch's live state; the resume
        // rebuild refreshes it.
        row.setOnClickListener(ToggleClickListener(proOnly, this, on, onToggle))
        return row
    }

    companion object { const val DEFAULT_INDEX = 0 }
}
