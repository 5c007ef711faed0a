/*
 * Runs the launcher's main screen: it shows install and setup status, picks which menu buttons
 * appear and how much room each gets, and starts the game, once on its own when allowed. onCreate
 * binds the views, hands each button to a shared listener class under its own integer kind, loads
 * the native launcher into launcherReady, registers display and download listeners and starts
 * background threads. onResume starts further checks on threads, schedules pendingRefresh and
 * calls refreshStatus, which rebuilds the play button, status text, optional buttons and footer.
 * Fields are public so the listener and task classes that receive this activity can read and
 * change them, and flags such as hasAutoLaunched and setupOpened keep one-time actions from
 * repeating.
 */
package com.mw2.recomp

import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.Display
import android.view.InputDevice
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import R.BackgroundTask
import R.DispatchTask
import R.ErrorTextFormatter
import R.ContentPacks
import R.Drivers
import launcher.CrashLog
import launcher.CrashReportListener
import launcher.DeferredTask
import R.MainUiTask
import R.LaunchClickListener
import launcher.DisplayChangeListener
import launcher.DlcManager
import launcher.DownloadReceiver
import launcher.DriverAutoTask
import R.BuildState
import R.GameTitle
import launcher.LaunchChecks
import launcher.LauncherUtils
import launcher.LogDigest
import R.MainMenuClickListener
import launcher.PerfReportTask
import R.PerfReporter
import R.Platform
import R.AppPrefs
import R.MainClickListener
import launcher.ScreenSetup
import R.SetupState
import R.SetupStep
import R.CheckedChangeAction
import launcher.UpdateCallback
import R.UpdateCheckTask
import results.SetupResultCallback
import scan.DiscScanResult
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    lateinit var status: TextView
    lateinit var footer: TextView
    lateinit var play: Button
    lateinit var groupPlay: ViewGroup
    lateinit var groupExtras: ViewGroup
    lateinit var secondButton: Button
    lateinit var botsButton: Button
    lateinit var zombiesButton: Button
    lateinit var dlcButton: Button
    lateinit var packLevelsButton: Button
    lateinit var repairButton: Button
    lateinit var modsButton: Button
    lateinit var tu6Button: Button
    lateinit var updatesButton: Button
    lateinit var quitButton: Button
    lateinit var detailTitle: TextView
    lateinit var detailText: TextView
    lateinit var versionTag: TextView
    lateinit var directLaunchSwitch: SwitchCompat
    /**
     * Image path refreshStatus finds when the game is not installed and setup is disabled;
     * openGame passes it to InstallActivity and sets auto_start from whether it is non-null.
     */
    var initialPath: String? = null
    /**
     * refreshStatus takes the first file here as a fallback image path, skipping lean images when
     * multiplayer is available.
     */
    var discSearchResult: DiscScanResult? = null
    /**
     * Makes onResume start the disc-search thread at most once per activity instance.
     */
    var discSearchStarted = false
    @Volatile
    var artKey = 0L
    /**
     * Build label chosen in onCreate; detailInfoText shows it in lower case, and it stays empty if
     * reading the package info fails.
     */
    var versionLabel = ""
    /**
     * showDetail clears this; while it is true, each onResume replaces the detail text with a
     * fresh detailInfoText.
     */
    var detailShowing: Boolean = false
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so refreshStatus opens setup by
     * itself at most once, even across recreation.
     */
    var setupOpened: Boolean = false
    /**
     * Result of NativeBridge.launcher in onCreate; launchGame, showLogReport's native calls and
     * most of refreshStatus depend on it.
     */
    var launcherReady = false
    var hasAutoLaunched = false // guard against auto-launching twice on resume
    lateinit var prefs: AppPrefs
    lateinit var displayNotice: TextView
    /**
     * onResume reads this once and clears it, then downloads only if the app may request package
     * installs.
     */
    var pendingUpdateUrl: String? = null
    var driverAutoStarted = false
    /**
     * While this dialog is showing, onResume skips the dirty-disc check so no second prompt stacks
     * on it.
     */
    var activeDialog: AlertDialog? = null
    /**
     * Set only when the source is found missing, so the lost-disc check runs again on every resume
     * until it fires once.
     */
    var lostDiscChecked = false
    var promptDialog: AlertDialog? = null
    var promptChecked = false
    var selectedButton: Button? = null
    /**
     * Registered as a field initializer because an activity-result launcher has to be registered
     * before the activity reaches STARTED; results go to SetupResultCallback kind 4.
     */
    val setupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SetupResultCallback(4, this))
    /**
     * first() throws if allGames is empty, so at least one title must be defined.
     */
    val primaryGame = GameTitle.allGames.first()
    /**
     * Null when only one title exists; refreshStatus then looks for another installed app to offer
     * on the second button.
     */
    val secondaryGame = GameTitle.allGames.getOrNull(1)

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Registered with mainHandler in onCreate and unregistered in onDestroy.
     */
    val displayListener = DisplayChangeListener(this, 1)

    /**
     * Stays -1 until startDownload enqueues a request, then holds the id DownloadManager returned.
     */
    var downloadId = -1L
    val downloadReceiver = DownloadReceiver(1, this)

    var launchArgs = ""
    /**
     * Posted 2000 ms after each resume and removed in onPause, so it never runs while the activity
     * is paused.
     */
    val pendingRefresh = MainUiTask(this, 6)

    /**
     * Launches only when the native launcher loaded and the title passes both support checks; a
     * plain launch with no args may first show the one-time multi-controller dialog, whose
     * positive and neutral buttons continue through LaunchClickListener kinds 0 and 1.
     */
    fun launchGame(title: GameTitle, launchOption: String = "", args: String = "") {
        if (!launcherReady) return
        if (LaunchChecks.isSupported(this, title) && LaunchChecks.meets(this, title.requirement())) {
            // Launches with explicit args skip the controller check.
            if (args.length == 0) {
                if (!prefs.shared().getBoolean("seenPadWarning", false)) {
                    // Count physical gamepads/joysticks; several at once triggers a one-time warning
                    var pads = 0
                    for (id in InputDevice.getDeviceIds()) {
                        val device = InputDevice.getDevice(id)
                        // Virtual input devices are excluded, so only real hardware counts toward
                        // the warning.
                        if (device != null && !device.isVirtual) {
                            val sources = device.sources
                            // Comparing the masked value with the whole constant requires every
                            // bit of that source type, not just a bit it shares with other input
                            // classes.
                            if ((sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                                (sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                            ) {
                                pads++
                            }
                        }
                    }
                    // One pad launches directly; two or more stop here and leave the launch to the
                    // dialog.
                    if (pads >= 2) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(2131690166)
                        builder.setMessage(2131690167)
                        builder.setPositiveButton(2131690004, LaunchClickListener(this, title, launchOption, 0))
                        builder.setNegativeButton(2131689618, null)
                        builder.setNeutralButton(2131689718, LaunchClickListener(this, title, launchOption, 1))
                        builder.show()
                        // Returning here means the game starts only if a dialog button is chosen;
                        // the negative button just closes it.
                        return
                    }
                }
            }
            GameTitle.launch(this, title, launchOption, args)
        } else {
            // A failed check shows its message in the detail panel and does not launch.
            showDetail(getString(2131689619), getString(2131689620))
        }
    }

    fun autoSelectDriver(notify: Boolean = false, force: Boolean = false) {
        // One check runs at a time. Calls while it runs are ignored whatever their notify and
        // force values; its result (UiTask kind 1) clears the flag so offers can check again.
        if (!driverAutoStarted) {
            driverAutoStarted = true
            // A check the player asked for shows that it runs until its result arrives.
            if (notify) showDetail(getString(2131689819), getString(2131690232))
            // Runs on a daemon thread so a slow check never blocks the UI thread and never keeps
            // the process alive.
            thread(isDaemon = true, name = "driver-auto", block = DriverAutoTask(this, notify, force))
        }
    }

    /** Takes down the note autoSelectDriver shows while a check the player asked for runs. */
    fun hideProgress() {
        // Clears the panel only if it still shows the progress text, so a message shown later
        // stays.
        if (detailText.text.toString() == getString(2131690232)) showDetail("", "")
    }

    /**
     * Keeps one button highlighted: the previous one goes back to a transparent background and
     * light text, the new one gets the drawable background and dark text.
     */
    fun selectButton(button: Button) {
        selectedButton?.setBackgroundColor(0)
        selectedButton?.setTextColor(0xFFE8EAED.toInt())
        selectedButton = button
        button.setBackgroundResource(2131230808)
        button.setTextColor(0xFF101828.toInt())
    }

    /**
     * Clearing detailShowing stops onResume from overwriting this text with detailInfoText.
     */
    fun showDetail(title: String, text: String) {
        detailTitle.text = title
        detailText.text = text
        detailShowing = false
    }

    /**
     * Shows a notice only when the screen runs below the target refresh rate yet offers a mode
     * that reaches it, allowing 3 percent slack.
     */
    fun updateDisplayNotice() {
        val target = prefs.targetRefreshRate()
        val display = currentDisplay()
        // Only warn when the display runs below the target but could switch to a fast enough mode
        var current: Float? = null
        if (display != null) {
            val refreshRate = display.mode.refreshRate
            // For a 120 Hz target the threshold is 116.4: a 60 Hz mode with a 120 Hz mode
            // available shows the notice with 60, while 118 Hz, or no mode at or above 116.4,
            // hides it.
            val threshold = target * 0.97f
            if (!(refreshRate >= threshold) && display.supportedModes.any { it.refreshRate >= threshold }) {
                current = refreshRate
            }
        }
        if (current == null) {
            displayNotice.visibility = View.GONE
            return
        }
        var notice = getString(2131689679, Math.round(current), target)
        // Devices from one manufacturer get an extra hint added to the notice.
        if (Build.MANUFACTURER.equals("AYN", ignoreCase = true)) {
            notice = notice + " " + getString(2131689678)
        }
        displayNotice.text = notice
        displayNotice.visibility = View.VISIBLE
    }

    /**
     * Builds a plain-text report from the latest run in the game or launcher log, the saved crash
     * text, the native session tail and the system's record of how the game process exited, then
     * shows it at 11sp.
     */
    fun showLogReport() {
        // Native calls are made only when the library loaded; any Throwable, including a missing
        // native method, gives an empty string.
        val sessionTail = if (launcherReady) {
            try { NativeBridge.nativeLogTail() } catch (_: Throwable) { "" }
        } else ""
        val renderer = if (launcherReady) {
            try { NativeBridge.nativeRendererInfo() } catch (_: Throwable) { "" }
        } else ""
        // Reads at most the last 1048576 bytes (1 MiB); the launcher log is used only when the
        // game log tail is blank.
        var log = LauncherUtils.readTail(File(filesDir, "game.log"), 1048576)
        if (log.isBlank()) {
            log = LauncherUtils.readTail(File(filesDir, "launcher.log"), 1048576)
        }
        var crashText: String? = null
        // The game crash file wins over the launcher one; the first non-empty file is read, at
        // most 8000 via readTail.
        for (name in listOf("last-crash-game.txt", "last-crash-launcher.txt")) {
            val file = File(filesDir, name)
            if (file.exists() && file.length() > 0L) {
                crashText = LauncherUtils.readTail(file, 8000)
                break
            }
        }
        // With neither crash file present, the newest entry CrashLog recorded is used.
        val crash = crashText ?: CrashLog.read(this, CrashLog.latestName(this))
        val report: String
        // If the log, crash text and session tail are all blank, a short fixed message replaces
        // the whole report.
        if (!log.isBlank() || !crash.isBlank() || !sessionTail.isBlank()) {
            // Only look at the latest run in the log
            val runStart = log.lastIndexOf("===== new run")
            if (runStart != -1) {
                // The marker "===== new run" is 13 characters long, so adding 13 drops the marker
                // and keeps the rest of that line and everything after it.
                log = log.substring(13 + runStart, log.length)
            }
            val lines = log.lines().filter { !it.isBlank() }
            // The last line holding any crash marker, matched case-sensitively, starts the crash
            // lines; only lines before it are counted and grouped, so crash output never inflates
            // the warning totals.
            val crashIndex = lines.indexOfLast { line -> LogDigest.crashMarkers.any { line.contains(it, ignoreCase = false) } }
            val crashLines = if (crashIndex >= 0) lines.subList(crashIndex, lines.size) else emptyList()
            val before = if (crashIndex >= 0) lines.subList(0, crashIndex) else lines
            val errors = before.count { LogDigest.levelOf(it) == 'E' }
            val warnings = before.count { LogDigest.levelOf(it) == 'w' }

            // Group warnings and errors that differ only in addresses
            val counts = LinkedHashMap<String, Int>()
            val samples = LinkedHashMap<String, String>()
            for (line in before) {
                val level = LogDigest.levelOf(line) ?: continue
                if (level != 'w' && level != 'E') continue
                // Masking addresses makes lines such as "bad ptr 0x1234" and "bad ptr 0x5678"
                // share one key; the sample keeps the first cleaned line for that key.
                val key = LogDigest.addressRegex.replace(line, "0x\u2026")
                if (!counts.containsKey(key)) {
                    samples[key] = LogDigest.clean(line)
                }
                counts[key] = (counts[key] ?: 0) + 1
            }
            // LinkedHashMap keeps first-seen order, so the last 20 keys are the most recently
            // first-seen kinds; with 25 kinds, 5 are reported as hidden.
            val topKeys = counts.keys.toList().takeLast(20)
            val hiddenCount = counts.size - topKeys.size
            // The last 48 lines before any crash; when the log gives none, the native session tail
            // is used instead.
            var recent = before.takeLast(48)
            if (recent.isEmpty()) {
                recent = sessionTail.lines().filter { !it.isBlank() }.takeLast(48)
            }
            // Collapse consecutive repeats of the same line
            val grouped = ArrayList<Pair<String, Int>>()
            for (line in recent) {
                val cleaned = LogDigest.clean(line)
                val last = grouped.lastOrNull()
                if (last != null) {
                    // Both sides are compared with addresses masked, so three lines in a row that
                    // differ only in addresses become one entry with count 3 that keeps the first
                    // line's text.
                    val previousKey = LogDigest.addressRegex.replace(last.first, "0x\u2026")
                    val lineKey = LogDigest.addressRegex.replace(cleaned, "0x\u2026")
                    if (previousKey == lineKey) {
                        grouped[grouped.size - 1] = Pair(last.first, last.second + 1)
                        continue
                    }
                }
                grouped.add(Pair(cleaned, 1))
            }

            val builder = StringBuilder()
            builder.append(getString(2131689816))
            builder.append(" \u00b7 build 679ea3d\n")
            if (!renderer.isBlank()) {
                builder.append(renderer.split('|').joinToString(" \u00b7 "))
                builder.append('\n')
            }
            // On API 30 and up, the first exit record the system returns for a process whose name
            // ends with ":game" is summarised; any failure or missing record leaves it out.
            val exitReason = if (Build.VERSION.SDK_INT >= 30) {
                try {
                    val info = getSystemService(ActivityManager::class.java)
                        .getHistoricalProcessExitReasons(packageName, 0, 0)
                        .firstOrNull { it.processName.endsWith(":game") }
                    if (info != null) GameTitle.exitSummary(info) ?: "" else ""
                } catch (_: Throwable) {
                    ""
                }
            } else ""
            if (!exitReason.isBlank()) {
                builder.append(LogDigest.clean(exitReason))
                builder.append('\n')
            }
            // Saved crash text is preferred; the log's crash lines are used only when it is empty,
            // and at most 14 lines are printed.
            var crashSection: List<String> = crash.lines().filter { !it.isBlank() }
            if (crashSection.isEmpty()) {
                crashSection = crashLines
            }
            if (crashSection.isNotEmpty()) {
                builder.append('\n')
                builder.append(getString(2131689899))
                builder.append('\n')
                for (line in crashSection.take(14)) {
                    builder.append(LogDigest.clean(line))
                    builder.append('\n')
                }
            }
            builder.append('\n')
            // Totals cover only lines before the crash marker.
            if (errors == 0 && warnings == 0) {
                builder.append(getString(2131689897))
                builder.append('\n')
            } else {
                builder.append(getString(2131689893, errors, warnings))
                builder.append('\n')
            }
            for (key in topKeys) {
                builder.append(samples[key])
                // A "×N" suffix appears only for kinds seen more than once.
                val count = counts[key] ?: 1
                if (count > 1) {
                    builder.append("  \u00d7")
                    builder.append(count)
                }
                builder.append('\n')
            }
            if (hiddenCount > 0) {
                builder.append(getString(2131689896, hiddenCount))
                builder.append('\n')
            }
            // Only the last 12 collapsed groups are shown.
            val recentGroups = grouped.takeLast(12)
            if (recentGroups.isNotEmpty()) {
                builder.append('\n')
                builder.append(getString(2131689900))
                builder.append('\n')
                for ((line, count) in recentGroups) {
                    builder.append(line)
                    if (count > 1) {
                        builder.append("  \u00d7")
                        builder.append(count)
                    }
                    builder.append('\n')
                }
            }
            report = builder.append('\n').append(getString(2131689898)).toString()
        } else {
            report = getString(2131689894)
        }
        showTextDialog(report, 11.0f)
    }

    /**
     * The text sits in a ScrollView and is selectable so long reports scroll and can be copied;
     * the negative and neutral buttons go to MainClickListener kinds 3 and 4.
     */
    fun showTextDialog(text: String, textSize: Float) {
        val view = TextView(this)
        view.setPadding(32, 24, 32, 24)
        view.textSize = textSize
        view.setTextIsSelectable(true)
        view.text = text
        val scroll = ScrollView(this)
        scroll.addView(view)
        val builder = AlertDialog.Builder(this)
        builder.setTitle(2131690248)
        builder.setView(scroll)
        builder.setPositiveButton(2131689632, null)
        builder.setNegativeButton(2131689895, MainClickListener(this, 3))
        builder.setNeutralButton(2131690148, MainClickListener(this, 4))
        builder.show()
    }

    /**
     * Fills the play button and status line while setup is unfinished; play stays enabled in every
     * branch here.
     */
    fun showSetupProgress(step: SetupStep) {
        val buildPrefs = getSharedPreferences("game-build", 0)
        val progress = BuildState.progress
        val patching = BuildState.isPatching(this)
        val pending = SetupState.currentDiscSha(this)
        val stepText = getString(2131690137, SetupState.stepNumber(step), SetupState.STEP_COUNT)
        play.isEnabled = true
        val wanted = buildPrefs.getBoolean("wanted", false)
        // A build counts as running only when the game-build prefs mark it wanted and BuildState
        // reports it running; the label then shows the percentage.
        if (wanted && progress.running) {
            setPlayLabel(getString(if (patching) 2131690097 else 2131690091, SetupState.progressPercent(progress)), getString(2131690098))
        } else if (patching) {
            setPlayLabel(getString(2131690095), getString(2131690096))
        } else if (step == SetupStep.DISC && pending == null) {
            setPlayLabel(getString(2131690093), getString(2131690094))
        } else {
            setPlayLabel(getString(2131690092), stepText)
        }
        // The first matching case wins: a running launcher task, a running wanted build, a pending
        // disc, a partly applied patch, patching, then the current step.
        status.text = when {
            LauncherUtils.runningTask != null -> getString(2131690232)
            buildPrefs.getBoolean("wanted", false) && progress.running -> SetupState.progressText(this, progress)
            // trimEnd drops trailing slashes from the display name, so "disc/" shows as "disc".
            pending != null -> getString(2131690173, ErrorTextFormatter.displayName(this, pending).trimEnd('/'))
            patching && LauncherUtils.hasPartialPatch(this) && !LauncherUtils.isPatchComplete(this) ->
                getString(2131690184, LauncherUtils.patchProgress(this).first)
            patching -> getString(2131690183)
            step == SetupStep.DISC -> getString(2131690180)
            step == SetupStep.SECOND_DISC -> getString(2131690181)
            step == SetupStep.UPDATE -> getString(2131690182)
            else -> getString(2131690179)
        }
    }

    /**
     * API 30 and up uses the activity's own display; older versions use the deprecated default
     * display of the window manager.
     */
    fun currentDisplay(): Display? =
        if (Build.VERSION.SDK_INT >= 30) display else @Suppress("DEPRECATION") windowManager.defaultDisplay

    /**
     * Queues the update into the public Downloads folder with a completion notification, allowing
     * metered networks, and stores the id in downloadId.
     */
    fun startDownload(url: String) {
        try {
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url)).setTitle(getString(2131689816))
                .setDescription(getString(2131690240))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            downloadId = manager.enqueue(
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    if (GameTitle.isMw3) "mw3-update.apk" else "mw2-update.apk"
                ).setAllowedOverMetered(true)
            )
            Toast.makeText(this, 2131690241, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            // Fall back to the releases page in a browser
            try {
                // Any failure to queue, such as a bad URL or no download service, opens the
                // releases page; if no app can open it, nothing happens.
                startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://downloads.example/waw-recomp/releases")))
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Order matters: saved flags are restored first, the layout must be set before any
     * findViewById, and prefs must exist before ScreenSetup and updateDisplayNotice use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore auto-launch guard across Activity recreation
        hasAutoLaunched = savedInstanceState?.getBoolean("hasAutoLaunched") ?: false
        setupOpened = savedInstanceState?.getBoolean("setupOpened") ?: false
        setContentView(2131492898)

        prefs = AppPrefs(this)
        ScreenSetup(this).configure(prefs)
        status = findViewById(R.id.status_text)
        footer = findViewById(R.id.footer_text)
        play = findViewById(R.id.play_button)
        groupPlay = findViewById(R.id.play_group)
        groupExtras = findViewById(R.id.extras_group)
        secondButton = findViewById(R.id.second_button)
        botsButton = findViewById(R.id.bots_button)
        zombiesButton = findViewById(R.id.zombies_button)
        dlcButton = findViewById(R.id.dlc_button)
        packLevelsButton = findViewById(R.id.pack_levels_button)
        repairButton = findViewById(R.id.repair_button)
        modsButton = findViewById(R.id.mods_button)
        tu6Button = findViewById(R.id.tu6_button)
        updatesButton = findViewById(R.id.updates_button)
        quitButton = findViewById(R.id.quit_button)
        detailTitle = findViewById(R.id.detail_title)
        detailText = findViewById(R.id.detail_text)
        versionTag = findViewById(R.id.version_tag)
        directLaunchSwitch = findViewById(R.id.pref_direct_launch)
        displayNotice = findViewById(R.id.display_notice)
        val dm = getSystemService(DisplayManager::class.java)
        // Display changes arrive on the main thread through mainHandler.
        dm.registerDisplayListener(displayListener, mainHandler)
        updateDisplayNotice()
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            val vn = pi.versionName ?: ""
            // longVersionCode is cut to Int, which drops its upper 32 bits.
            val vc = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
            val tuTag = "tu0".uppercase(Locale.ROOT)
            // Title update 5 takes priority; the detailed disc or update-6 label appears only when
            // none of the four flags is set.
            val buildLabel = when {
                GameTitle.titleUpdate5 -> "TITLE UPDATE 5"
                !GameTitle.isMw3 && !GameTitle.discVersionOnly && !GameTitle.showsDiscVersion && !GameTitle.hasZombies ->
                    if (isTu6()) "TITLE UPDATE 6" else "DISC VERSION 1.0.557"
                else -> "DISC VERSION"
            }
            versionLabel = buildLabel
            versionTag.text = "$vn · vcode $vc · $tuTag · $buildLabel"
        } catch (_: Throwable) {
        }
        versionTag.setOnClickListener(MainMenuClickListener(this, 2))
        if (isTu6()) tu6Button.text = getString(2131689783)
        // Either flag hides the button even after it was relabelled above.
        if (GameTitle.isMw3 || GameTitle.noTitleUpdate6) {
            tu6Button.visibility = View.GONE
        }
        // Auto-launch defaults to on when the preference was never written.
        directLaunchSwitch.isChecked = prefs.shared().getBoolean("autoLaunch", true)
        directLaunchSwitch.setOnCheckedChangeListener(CheckedChangeAction(this, 0))

        // Each button gets its own MainMenuClickListener kind, which selects what a tap does.
        play.setOnClickListener(MainMenuClickListener(this, 3))
        secondButton.setOnClickListener(MainMenuClickListener(this, 4))
        zombiesButton.setOnClickListener(MainMenuClickListener(this, 5))
        dlcButton.setOnClickListener(MainMenuClickListener(this, 6))
        packLevelsButton.setOnClickListener(MainMenuClickListener(this, 7))
        botsButton.setOnClickListener(MainMenuClickListener(this, 8))
        repairButton.setOnClickListener(MainMenuClickListener(this, 9))
        findViewById<Button>(R.id.map_editor_button).setOnClickListener(MainMenuClickListener(this, 10))
        findViewById<Button>(R.id.cod2_compat_button).setOnClickListener(MainMenuClickListener(this, 11))
        findViewById<Button>(R.id.cod2_view_maps_button).setOnClickListener(MainMenuClickListener(this, 14))
        findViewById<Button>(R.id.cod2_story_tools_button).setOnClickListener(MainMenuClickListener(this, 15))
        findViewById<Button>(R.id.info_button).setOnClickListener(MainMenuClickListener(this, 16))
        modsButton.setOnClickListener(MainMenuClickListener(this, 17))
        tu6Button.setOnClickListener(MainMenuClickListener(this, 18))
        updatesButton.setOnClickListener(MainMenuClickListener(this, 0))
        quitButton.setOnClickListener(MainMenuClickListener(this, 1))

        // Offer the last crash report, if one was recorded
        val crashes = CrashLog.read(this, CrashLog.latestName(this))
        // Only the first 4000 characters go into the dialog; the neutral button hands the full
        // text to CrashReportListener.
        if (crashes.length > 0) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(2131689889)
            builder.setMessage(crashes.take(4000))
            builder.setPositiveButton(2131689632, MainClickListener(this, 1))
            builder.setNeutralButton(2131690148, CrashReportListener(this, crashes, 0))
            builder.show()
        }

        // Every native-dependent path checks this result, so a failed load shows an error instead
        // of crashing.
        launcherReady = NativeBridge.launcher(this)
        CrashLog.install(this)
        // RECEIVER_EXPORTED lets the system download service's completion broadcast reach this
        // receiver on newer Android versions.
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )

        // An empty game path falls back to a "game" folder under external app storage, or under
        // internal files when external storage is unavailable.
        val saveDir = File(prefs.gamePath().ifEmpty { File(getExternalFilesDir(null) ?: filesDir, "game").absolutePath })
        // DispatchTask kind 4 receives this folder and runs on a daemon thread off the UI thread.
        thread(isDaemon = true, name = "old-saves") { DispatchTask(4, saveDir).invoke() }
        // Runs an update check on a background thread as soon as the activity is created.
        thread(isDaemon = true, name = "update-check", block = UpdateCheckTask(this, false, 2))
    }

    override fun onDestroy() {
        // Dropping every pending callback keeps posted tasks from touching views after the
        // activity is gone.
        mainHandler.removeCallbacksAndMessages(null)
        (getSystemService(DisplayManager::class.java)).unregisterDisplayListener(displayListener)
        // Unregistering throws if the receiver was never registered, so the error is swallowed.
        try { unregisterReceiver(downloadReceiver) } catch (_: Throwable) {}
        super.onDestroy()
    }

    override fun onPause() {
        // Removing the delayed refresh here pairs with its re-posting in onResume.
        mainHandler.removeCallbacks(pendingRefresh)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val updateCallback = UpdateCallback(3)
        val appContext = applicationContext
        // Unlike the other threads here this one is not a daemon, and it gets the application
        // context rather than the activity.
        thread(name = "game-update", block = DeferredTask(appContext, 10, updateCallback))

        if (PerfReporter.variant != null) {
            val context = applicationContext
            val choice = context.getSharedPreferences("perf", 0).getInt("choice", 0)
            // Choice 2 disables reports, choice 0 sends them only once the "played" marker file
            // exists, and any other choice, such as 1, always sends.
            if (choice != 2 && (choice != 0 || File(PerfReporter.perfDir(context), "played").isFile)) {
                thread(isDaemon = true, name = "perf-reports", block = PerfReportTask(choice, context, this))
            }
        }

        // Removing before posting leaves exactly one pending refresh however many times the
        // activity resumes.
        mainHandler.removeCallbacks(pendingRefresh)
        mainHandler.postDelayed(pendingRefresh, 2000)
        val gameDir = File(prefs.gamePath().ifEmpty { File(getExternalFilesDir(null) ?: filesDir, "game").absolutePath })
        thread(isDaemon = true, name = "disc-art", block = DeferredTask(this, 15, gameDir))
        // Without setup, an image search starts once when the primary title is not installed at
        // the saved path.
        if (!SetupState.ENABLED) {
            val path = prefs.gamePath()
            if (!primaryGame.isInstalledAt(path) && !discSearchStarted) {
                discSearchStarted = true
                thread(isDaemon = true, name = "disc-search") { BackgroundTask(this, 1).invoke() }
            }
        }
        // refreshStatus runs before autoSelectDriver, which then starts a check with its default
        // arguments unless one is already running.
        refreshStatus()
        autoSelectDriver()
        if (activeDialog?.isShowing != true) {
            // This check repeats on every resume while no dialog is showing.
            thread(isDaemon = true, name = "dirty-disc") { BackgroundTask(this, 2).invoke() }
        }
        if (!lostDiscChecked) {
            val path = prefs.gamePath()
            // lostDiscChecked is set only when the source is missing, so the check repeats on each
            // resume until it fires.
            if (LauncherUtils.isSourceMissing(path, prefs.sourcePath())) {
                lostDiscChecked = true
                thread(isDaemon = true, name = "lost-disc") { BackgroundTask(this, 0).invoke() }
            }
        }
        // Reapplied on every resume so the window asks for the target refresh rate again after
        // returning from elsewhere.
        LauncherUtils.applyRefreshRate(window, currentDisplay(), prefs.targetRefreshRate())

        // MainUiTask kind 0 runs 1.5 seconds after each resume.
        mainHandler.postDelayed(MainUiTask(this, 0), 1500)

        if (detailShowing) detailText.text = detailInfoText()

        pendingUpdateUrl?.let { url ->
            pendingUpdateUrl = null
            if (packageManager.canRequestPackageInstalls()) startDownload(url)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both flags are read back at the start of onCreate.
        outState.putBoolean("hasAutoLaunched", hasAutoLaunched)
        outState.putBoolean("setupOpened", setupOpened)
    }

    /**
     * Produces text such as "Maker Model (Vulkan 1.3), Android 14"; a missing Vulkan feature gives
     * version 0 and "No Vulkan".
     */
    fun deviceSummary(): String {
        val vulkanFeature = packageManager.systemAvailableFeatures.firstOrNull { it.name == "android.hardware.vulkan.version" }
        val version = vulkanFeature?.version ?: 0
        // Vulkan version is packed as major << 22 | minor << 12 | patch
        val vulkan = if (version > 0) "Vulkan ${version shr 22}.${version shr 12 and 0x3ff}" else "No Vulkan"
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + vulkan + "), Android " + Build.VERSION.RELEASE
    }

    /**
     * Decided only by the package name ending in ".tu6".
     */
    fun isTu6(): Boolean = packageName.endsWith(".tu6")

    fun setPlayLabel(title: String, subtitle: String) {
        val text = SpannableString(title + "\n" + subtitle)
        // The span starts after the newline, so only the subtitle is drawn at 60 percent size; for
        // the title "PLAY" it covers index 5 to the end.
        text.setSpan(RelativeSizeSpan(0.6f), title.length + 1, text.length, 0)
        play.text = text
    }

    /**
     * Launches only when the title is installed at the saved path and needs no reinstall;
     * otherwise it opens setup when setup is enabled, or InstallActivity with the title name and
     * any known image path.
     */
    fun openGame(title: GameTitle) {
        var ready = false
        if (title.isInstalledAt(prefs.gamePath())) {
            ready = !GameTitle.needsReinstall(prefs.gamePath(), prefs.installedVersion())
        }
        // On DLC platforms an installed game still goes to setup until SetupState reports it
        // ready.
        if (ready && Platform.hasDlc) {
            if (!SetupState.isReady(this)) {
                openSetup()
                return
            }
        }
        if (ready) {
            launchGame(title)
        } else if (SetupState.ENABLED) {
            openSetup()
        } else {
            val intent = Intent(this, InstallActivity::class.java)
            intent.putExtra("title", title.name)
            val path = initialPath
            if (path != null) {
                intent.putExtra("initial_path", path)
            }
            // auto_start is true only when an image path was found, so the install screen starts
            // by itself only then.
            intent.putExtra("auto_start", initialPath != null)
            startActivity(intent)
        }
    }

    fun openSetup() {
        // The result returns through setupLauncher to SetupResultCallback kind 4.
        setupLauncher.launch(Intent(this, SetupActivity::class.java))
    }

    /**
     * Derives the package of the companion app and returns it with a button label, or null when
     * that package has no launch intent or the lookup throws.
     */
    fun otherGameApp(): Pair<String, String>? {
        val target: String
        if (GameTitle.isMw3) {
            target = "com.mw3.recomp"
        } else {
            // For "a.b.mp.tu6" with a multiplayer primary title: removing the suffix gives
            // "a.b.mp", cutting at the last dot gives "a.b", and the result is "a.b.sp.tu6"; with
            // no dot the whole name is kept.
            val base = packageName.removeSuffix(".tu6")
            target = base.substringBeforeLast('.', base) +
                (if (primaryGame == GameTitle.MULTIPLAYER) ".sp" else ".mp") +
                (if (!isTu6()) "" else ".tu6")
        }
        val label = getString(2131689890, getString(if (primaryGame == GameTitle.MULTIPLAYER) 2131689976 else 2131689977))
        var result: Pair<String, String>? = null
        try {
            if (packageManager.getLaunchIntentForPackage(target) == null) {
                return null
            }
            result = Pair(target, label)
        } catch (_: Throwable) {
        }
        return result
    }

    fun detailInfoText(): String {
        val path = prefs.gamePath()
        // When the game is not installed this just repeats the current status line.
        return if (primaryGame.isInstalledAt(path)) {
            getString(2131690005, versionLabel.lowercase(Locale.ROOT), path)
        } else {
            status.text.toString()
        }
    }

    /**
     * Rebuilds the whole menu from prefs and install state; it may open setup or auto-launch the
     * game, and it returns early when the native launcher failed to load.
     */
    fun refreshStatus() {
        if (!launcherReady) {
            // With no native launcher, play is disabled and the footer shows the default driver
            // label, and nothing else is updated.
            status.text = getString(2131690176, NativeBridge.loadError() ?: getString(2131690223))
            play.isEnabled = false
            footer.text = getString(2131689793, deviceSummary(), getString(2131689757), "679ea3d", "2026-12-01")
            return
        }
        var gamePath = prefs.gamePath()
        // An empty path adopts the default folder when the game is already there, and saves it so
        // later reads agree.
        if (gamePath.length == 0) {
            val defaultDir = File(getExternalFilesDir(null) ?: filesDir, "game")
            if (primaryGame.isInstalledAt(defaultDir.absolutePath)) {
                gamePath = defaultDir.absolutePath
                prefs.setGamePath(gamePath)
            }
        }
        val installed = primaryGame.isInstalledAt(gamePath)
        // A second title always gets the button; otherwise it appears only when the companion app
        // is installed.
        if (secondaryGame != null) {
            secondButton.visibility = View.VISIBLE
            secondButton.text = getString(2131690205)
        } else {
            val other = otherGameApp()
            if (other == null) {
                secondButton.visibility = View.GONE
            } else {
                secondButton.visibility = View.VISIBLE
                secondButton.text = other.second
            }
        }
        updateBotsButton()
        DlcManager.refresh(this)
        // DLC, zombies and pack-level buttons appear only with the primary game installed and
        // their own extra conditions met.
        dlcButton.visibility = if (installed && Platform.hasDlc) View.VISIBLE else View.GONE
        val packCount = DlcManager.packs.size
        dlcButton.text = if (packCount == 0) getString(2131689776) else getString(2131689777, packCount)
        zombiesButton.visibility =
            if (installed && GameTitle.hasZombies && GameTitle.CAMPAIGN.isInstalledAt(gamePath)) View.VISIBLE else View.GONE
        val campaign = GameTitle.CAMPAIGN
        val showPackLevels = installed && campaign.isAvailable() && campaign.isInstalledAt(gamePath) &&
            ContentPacks.installedLevels(this).isNotEmpty()
        packLevelsButton.visibility = if (showPackLevels) View.VISIBLE else View.GONE

        // Share six button slots between the play group, the extras group and the spacers
        val playCount = visibleButtonCount(groupPlay)
        val extrasCount = visibleButtonCount(groupExtras)
        // With 2 play buttons and 1 extra, free is 3: play gets 1 + 2.4 = 3.4, the play group 2.4,
        // the extras 1.4 and each spacer (3 - 1) / 2 = 1.0; with six or more buttons free and the
        // spacers drop to 0.
        val free = (6 - playCount - extrasCount).coerceAtLeast(0).toFloat()
        val spacer = (free - 1.0f).coerceAtLeast(0.0f) / 2.0f
        setWeight(play, free.coerceAtMost(1.0f) + 2.4f)
        setWeight(groupPlay, if (playCount == 0) 0.0f else playCount + 0.4f)
        setWeight(findViewById(2131296428), spacer)
        setWeight(groupExtras, if (extrasCount != 0) extrasCount + 0.4f else 0.0f)
        setWeight(findViewById(2131296429), spacer)

        val autoLaunchable: Boolean
        // Setup counts as done at the DLC or DONE step; before that the groups become INVISIBLE
        // rather than GONE, so they keep their space.
        if (SetupState.ENABLED) {
            val step = SetupState.currentStep(this)
            val done = step == SetupStep.DLC || step == SetupStep.DONE
            val groupVisibility = if (done) View.VISIBLE else View.INVISIBLE
            groupPlay.visibility = groupVisibility
            groupExtras.visibility = groupVisibility
            if (done) {
                // The finished flag is written once and never cleared here, so later steps no
                // longer reopen setup.
                if (!prefs.shared().getBoolean("setupFinished", false)) {
                    prefs.shared().edit().putBoolean("setupFinished", true).apply()
                }
                play.isEnabled = true
                setPlayLabel("\u25b6  " + getString(2131690006), getString(2131690204))
                status.text = getString(2131690177)
                autoLaunchable = true
            } else {
                showSetupProgress(step)
                // Until setup first finishes, setup opens by itself once per activity, and
                // setupOpened carries that across recreation.
                if (!prefs.shared().getBoolean("setupFinished", false) && !setupOpened) {
                    setupOpened = true
                    openSetup()
                }
                autoLaunchable = false
            }
        } else {
            var imagePath: String?
            if (!installed) {
                // A saved chosen image is used only if LauncherUtils can resolve it; otherwise the
                // search below runs.
                imagePath = prefs.read("chosenImage")
                if (imagePath.length != 0) {
                    val resolved = LauncherUtils.resolveImage(this, imagePath)
                    if (resolved != null) {
                        LauncherUtils.rememberImage(resolved)
                    } else {
                        imagePath = null
                    }
                } else {
                    imagePath = null
                }
                if (imagePath == null) {
                    val multiplayer = GameTitle.MULTIPLAYER.isAvailable()
                    val candidates = if (GameTitle.isMw3) {
                        listOf(
                            File("/sdcard/Download/mw3.iso"),
                            File("/sdcard/Download/Call of Duty - Modern Warfare 3.iso"),
                            File("/sdcard/Download/Call of Duty - Modern Warfare 3 (USA, Europe).iso"),
                            File(getExternalFilesDir(null) ?: filesDir, "mw3.iso")
                        )
                    } else if (multiplayer) {
                        listOf(
                            File("/sdcard/Download/mw2.iso"),
                            File("/sdcard/Download/Call of Duty - Modern Warfare 2 (USA, Europe).iso"),
                            File(getExternalFilesDir(null) ?: filesDir, "mw2.iso"),
                            File("/sdcard/Download/mw2_campaign_lean.iso")
                        )
                    } else {
                        listOf(
                            File("/sdcard/Download/mw2_campaign_lean.iso"),
                            File("/sdcard/Download/mw2.iso"),
                            File("/sdcard/Download/Call of Duty - Modern Warfare 2 (USA, Europe).iso"),
                            File(getExternalFilesDir(null) ?: filesDir, "mw2_campaign_lean.iso"),
                            File(getExternalFilesDir(null) ?: filesDir, "mw2.iso")
                        )
                    }
                    // Lean campaign images can't serve multiplayer
                    var found: File? = discSearchResult?.files?.firstOrNull {
                        !(multiplayer && it.name.contains("lean", ignoreCase = true))
                    }
                    // Candidate files of 500000000 bytes or less are ignored, and the first larger
                    // one in list order overrides the search result.
                    val local = candidates.firstOrNull { it.exists() && it.length() > 500000000L }
                    if (local != null) {
                        found = local
                    }
                    imagePath = found?.absolutePath
                }
            } else {
                imagePath = null
            }
            initialPath = imagePath
            val pending = SetupState.currentDiscSha(this)
            // Play stays disabled while a disc hash is pending.
            play.isEnabled = pending == null
            play.text = getString(if (installed) 2131690006 else 2131689865)
            status.text = when {
                !installed -> getString(2131690180)
                pending != null -> getString(2131690173, ErrorTextFormatter.displayName(this, pending).trimEnd('/'))
                else -> getString(2131690178)
            }
            autoLaunchable = installed && pending == null
        }
        // The auto-launch switch is shown only when a launch could happen right now.
        directLaunchSwitch.visibility = if (autoLaunchable) View.VISIBLE else View.GONE
        if (autoLaunchable) {
            // Auto-launch happens once: the last played title if it is installed at the game path,
            // else the primary title; the return skips the driver and footer update.
            if (prefs.shared().getBoolean("autoLaunch", true) && !hasAutoLaunched) {
                hasAutoLaunched = true
                val last = LauncherUtils.lastPlayed(this).first
                launchGame(if (!last.isInstalledAt(gamePath)) primaryGame else last)
                return
            }
        }
        if (!autoLaunchable) {
            // Marking this now means that if the game becomes launchable later in the same
            // activity, it does not auto-launch then.
            hasAutoLaunched = true
        }

        Drivers.useChosen(this, prefs)
        val summary = deviceSummary()
        val currentDriver = prefs.driverDir()
        // driverDir is read after useChosen, which may have just cleared it.
        val driverName = if (currentDriver.length == 0) getString(2131689757) else File(currentDriver).name
        // The same footer string is used as in the failure branch at the top, now with the current
        // driver name.
        footer.text = getString(2131689793, summary, driverName, "679ea3d", "2026-12-01")
    }

    /**
     * Returns without touching the button when bots are unsupported, so it keeps its layout
     * visibility.
     */
    fun updateBotsButton() {
        if (!GameTitle.botsSupported) {
            return
        }
        botsButton.visibility = View.VISIBLE
        val count = prefs.botCount()
        botsButton.text = if (count == 0) {
            getString(2131689774)
        } else {
            val difficulties = resources.getStringArray(2130903040)
            // prefs.botDifficulty() must be a valid index into the difficulty array; the name is
            // shown upper-cased after the count.
            getString(2131689773, count, difficulties[prefs.botDifficulty()].uppercase(Locale.ROOT))
        }
    }

    companion object {
        const val initialFlag = 0

        /**
         * Counts only direct children that are visible Buttons; nested buttons and other views are
         * ignored.
         */
        fun visibleButtonCount(group: ViewGroup): Int =
            (0 until group.childCount).count {
                val child = group.getChildAt(it)
                child is Button && child.visibility == View.VISIBLE
            }

        /**
         * The view's layout params must be LinearLayout.LayoutParams; an unchanged weight returns
         * early so no layout pass is requested.
         */
        fun setWeight(view: View, weight: Float) {
            val params = view.layoutParams as LinearLayout.LayoutParams
            if (params.weight == weight) {
                return
            }
            params.weight = weight
            view.layoutParams = params
        }
    }
}
