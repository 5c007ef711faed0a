package com.mw2.recomp

import R.AppPrefs
import R.DispatchTask
import R.SeekBarListener
import R.SettingsClickListener
import R.UiTask
import R.VoiceLanguageHelper
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/**
 * The settings screen. The "mw2.tab" extra picks the tab it opens on: 0 game folder and disc
 * images, 1 voice language, 2 battery, 3 mods, 4 bots. Without the extra the game tab opens.
 */
class SettingsActivity : AppCompatActivity() {
    lateinit var prefs: AppPrefs
    lateinit var gamePathText: TextView
    lateinit var discImagesText: TextView
    lateinit var voiceLanguageText: TextView
    lateinit var voiceResultText: TextView
    lateinit var panels: List<View>

    // SettingsClickListener modes 0 and 3 launch these with an OPEN_DOCUMENT intent.
    @JvmField
    val discPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { picked(it, false) }
    @JvmField
    val patchPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { picked(it, true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitle(R.string.settings_title)
        prefs = AppPrefs(this)
        gamePathText = findViewById(R.id.settings_game_path)
        discImagesText = findViewById(R.id.settings_disc_images)
        voiceLanguageText = findViewById(R.id.settings_voice_language)
        voiceResultText = findViewById(R.id.settings_voice_result)

        panels = listOf<View>(findViewById(R.id.settings_panel_game), findViewById(R.id.settings_panel_voice),
            findViewById(R.id.settings_panel_battery), findViewById(R.id.settings_panel_mods), findViewById(R.id.settings_panel_bots))
        val tabs = intArrayOf(R.id.settings_tab_game, R.id.settings_tab_voice, R.id.settings_tab_battery,
            R.id.settings_tab_mods, R.id.settings_tab_bots)
        for (i in tabs.indices) {
            findViewById<Button>(tabs[i]).setOnClickListener { showTab(i) }
        }

        // Game tab: the folder search runs off the UI thread and ends in SettingsTask.
        findViewById<Button>(R.id.settings_find_folder).setOnClickListener {
            thread(isDaemon = true, name = "data-search") { DispatchTask(5, this).invoke() }
        }
        findViewById<Button>(R.id.settings_disc_images_button).setOnClickListener { showDiscImagesDialog() }

        // Voice tab
        findViewById<Button>(R.id.settings_choose_language).setOnClickListener { showLanguageDialog() }
        findViewById<Button>(R.id.settings_check_voice).setOnClickListener { checkVoice() }

        // Battery tab: the bar's positions index BATTERY_LEVELS.
        val batteryBar = findViewById<SeekBar>(R.id.settings_battery_bar)
        batteryBar.max = BATTERY_LEVELS.size - 1
        batteryBar.progress = BATTERY_LEVELS.indexOf(prefs.shared().getInt("updateCodeBattery", 0)).coerceAtLeast(0)
        attach(batteryBar, SeekBarListener(BATTERY_LEVELS, this, findViewById(R.id.settings_battery_label)))

        // Mods tab: the way into the camo packs screen.
        findViewById<Button>(R.id.settings_camo_packs).setOnClickListener {
            startActivity(Intent(this, CamoPacksActivity::class.java))
        }

        // Bots tab: the same count and skill the main screen's bots dialog sets.
        val countBar = findViewById<SeekBar>(R.id.settings_bots_count_bar)
        countBar.max = AppPrefs.MAX_BOTS
        countBar.progress = prefs.botCount()
        attach(countBar, SeekBarListener(findViewById<TextView>(R.id.settings_bots_count_label),
            { n: Int -> if (n == 0) getString(R.string.bots_none) else getString(R.string.bots_count, n) },
            { n: Int -> prefs.setBotCount(n) }))
        val skills = resources.getStringArray(R.array.bot_skills)
        val skillBar = findViewById<SeekBar>(R.id.settings_bots_skill_bar)
        skillBar.max = skills.size - 1
        skillBar.progress = prefs.botDifficulty()
        attach(skillBar, SeekBarListener(findViewById<TextView>(R.id.settings_bots_skill_label),
            { n: Int -> getString(R.string.bots_skill, skills[n]) },
            { n: Int -> prefs.shared().edit().putInt("botSkill", n).apply() }))

        showTab(intent.getIntExtra("mw2.tab", 0).coerceIn(0, panels.size - 1))
        refresh()
    }

    fun showTab(tab: Int) {
        for (i in panels.indices) {
            panels[i].visibility = if (i == tab) View.VISIBLE else View.GONE
        }
    }

    /** Shows the stored game folder, disc images and voice language. */
    fun refresh() {
        val gamePath = prefs.gamePath()
        gamePathText.text = if (gamePath.isEmpty()) getString(R.string.settings_game_path_none)
            else getString(R.string.settings_game_path, gamePath)
        discImagesText.text = getString(R.string.settings_disc_images_text, shown(prefs.gameImage()),
            shown(prefs.read("patchedImage")), shown(prefs.installImage()))
        val language = prefs.read("voiceLanguage")
        voiceLanguageText.text = getString(R.string.settings_voice_language,
            if (language.isEmpty()) getString(R.string.settings_voice_auto) else language)
    }

    private fun shown(location: String): String =
        if (location.isEmpty()) getString(R.string.settings_image_none) else location

    /** Shows the outcome of the voice check; null hides the last one. */
    fun showVoiceResult(text: String?) {
        voiceResultText.text = text ?: ""
        voiceResultText.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /** Choose a disc image (mode 0) or a patched image (mode 3), or clear all three entries (mode 1). */
    fun showDiscImagesDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.settings_disc_images)
        builder.setPositiveButton(R.string.settings_choose_disc, SettingsClickListener(this, 0))
        builder.setNeutralButton(R.string.settings_choose_patch, SettingsClickListener(this, 3))
        builder.setNegativeButton(R.string.settings_clear_images, SettingsClickListener(this, 1))
        builder.show()
    }

    /** Lists the voice languages; a choice is stored and checked at once. */
    fun showLanguageDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.voice_title)
        builder.setItems(VoiceLanguageHelper.LANGUAGES) { _, which ->
            prefs.shared().edit().putString("voiceLanguage", VoiceLanguageHelper.LANGUAGES[which]).apply()
            refresh()
            checkVoice()
        }
        builder.setNeutralButton(R.string.settings_clear_result, SettingsClickListener(this, 2))
        builder.show()
    }

    /**
     * Clears the last result, then looks for the installed voice language off the UI thread behind
     * a progress dialog; UiTask kind 2 closes the dialog and shows the outcome. Without voice files
     * there is nothing to compare, so that text goes out as a ready result.
     */
    fun checkVoice() {
        showVoiceResult(null)
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.settings_voice_checking)
        builder.setCancelable(false)
        val progress = builder.show()
        val gamePath = prefs.gamePath()
        thread(isDaemon = true, name = "voice-check") {
            val installed = VoiceLanguageHelper.installedLanguage(gamePath)
            val ready = if (installed == null) getString(R.string.settings_voice_missing) else null
            runOnUiThread(UiTask(progress, this, ready, installed, 2))
        }
    }

    /** Stores a picked disc image (or patched image) and keeps read access to it across restarts. */
    private fun picked(result: ActivityResult, patched: Boolean) {
        val uri = result.data?.data ?: return
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (patched) prefs.setPatchedImage(uri.toString()) else prefs.setDiscImage(uri.toString())
        refresh()
    }

    /** Draws the bar's label for its current position, then follows its changes. */
    private fun attach(bar: SeekBar, listener: SeekBarListener) {
        listener.onProgressChanged(bar, bar.progress, false)
        bar.setOnSeekBarChangeListener(listener)
    }

    companion object {
        const val initialFlag = 0

        /** Battery levels (percent) the battery bar offers for "updateCodeBattery"; 0 is any level. */
        val BATTERY_LEVELS = intArrayOf(0, 20, 30, 50, 80)

        @JvmStatic
        fun updateLabel(label: TextView, activity: SettingsActivity, value: Int) {
            label.text = if (value == 0) activity.getString(R.string.settings_battery_any)
                else activity.getString(R.string.settings_battery_min, value)
        }
    }
}
