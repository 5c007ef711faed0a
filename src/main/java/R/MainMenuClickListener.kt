/*
 * Handles taps on the main menu by dispatching on the action code fixed when the listener is
 * built. Most branches first highlight a button through selectButton and set a title and
 * description through showDetail. They then start a task, an activity, a web page or a dialog. The
 * listener keeps no state of its own: it reads and changes the MainActivity it was given,
 * including its prefs, its chosen games and its detail flag. Dialog buttons pass follow-up work to
 * other listener classes, giving them the activity and a numeric code of their own.
 */
package R

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.mw2.recomp.BuildActivity
import com.mw2.recomp.DlcActivity
import com.mw2.recomp.DriverActivity
import com.mw2.recomp.InstallActivity
import com.mw2.recomp.MainActivity
import com.mw2.recomp.SettingsActivity

import kotlin.concurrent.thread

/**
 * One instance is made per menu entry, and action picks the branch in onClick; any value other
 * than 0 to 17 falls through to the last branch.
 */
class MainMenuClickListener(val activity: MainActivity, val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                activity.selectButton(activity.updatesButton)
                activity.showDetail(activity.getString(2131689625), "")
                // The check runs on a daemon thread, so the click returns at once and the thread
                // does not keep the process alive on exit.
                thread(isDaemon = true, name = "update-check", block = UpdateCheckTask(activity, true, 2))
            }
            1 -> {
                activity.selectButton(activity.quitButton)
                // finishAndRemoveTask closes the activity and also removes its task from the
                // recent apps list.
                activity.finishAndRemoveTask()
            }
            2 -> {
                val uri = Uri.parse("https://github.com/example-dev/waw-recomp")

                // No button is selected and no detail text is set here, so the highlighted button
                // stays as it was while the dialog is open.
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(2131689500)
                val message = activity.getString(2131689675) + "\n\n" + activity.getString(2131690168)
                builder.setMessage(message)
                builder.setPositiveButton(2131689499, ViewLinkClickListener(activity, uri, 0))
                builder.setNegativeButton(2131689775, DialogActionListener(0, activity))
                // A null listener makes the neutral button just dismiss the dialog.
                builder.setNeutralButton(2131689632, null)
                builder.show()
            }
            3 -> {
                activity.selectButton(activity.play)

                // Setup has to finish before the game can be launched
                if (SetupState.ENABLED && !SetupState.isReady(activity)) {
                    activity.openSetup()
                } else {
                    activity.showDetail(activity.getString(2131690003), activity.detailInfoText())
                    // This is the only branch that sets detailShowing, and it does so before the
                    // game is launched.
                    activity.detailShowing = true
                    activity.launchGame(activity.primaryGame)
                }
            }
            4 -> {
                activity.selectButton(activity.secondButton)

                val remoteGame = activity.secondaryGame
                // When a secondary game is set, it is launched directly and otherGameApp is not
                // asked.
                if (remoteGame != null) {
                    val title = activity.getString(2131690205)
                    // Without variants the first string is used; with variants, primaryVariant
                    // chooses between the second and third.
                    val description = activity.getString(if (!GameTitle.hasVariants) {
                        2131689958
                    } else if (GameTitle.primaryVariant) {
                        2131689959
                    } else {
                        2131689960
                    })
                    activity.showDetail(title, description)
                    activity.launchGame(remoteGame)
                } else {
                    // Pair of package name and label
                    val game = activity.otherGameApp()
                    if (game == null) {
                        val title = activity.getString(2131690003)
                        // The format argument is one of two strings, picked by whether the primary
                        // game is MULTIPLAYER.
                        val description = activity.getString(2131689975, activity.getString(
                            if (activity.primaryGame == GameTitle.MULTIPLAYER) {
                                2131689976
                            } else {
                                2131689977
                            }))
                        activity.showDetail(title, description)
                    } else {
                        activity.showDetail(game.second, "")
                        // Any failure to start the other app is swallowed, so the click then
                        // changes only the detail text.
                        try {
                            activity.startActivity(activity.packageManager.getLaunchIntentForPackage(game.first))
                        } catch (e: Throwable) {
                            // Ignore
                        }
                    }
                }
            }
            5 -> {
                activity.selectButton(activity.zombiesButton)

                activity.showDetail(activity.getString(2131689785), activity.getString(2131690265))

                // zombiesInCampaign chooses between a campaign launch with a map argument and a
                // multiplayer launch with the ZOMBIES variant name. If the chosen mode is not
                // installed at the saved game path, nothing starts, but the detail text has
                // already changed.
                if (GameTitle.zombiesInCampaign) {
                    val mode = GameTitle.CAMPAIGN
                    if (mode.isInstalledAt(activity.prefs.gamePath())) {
                        activity.launchGame(mode, args = "+map nazi_zombie_prototype")
                    }
                } else {
                    val mode = GameTitle.MULTIPLAYER
                    if (mode.isInstalledAt(activity.prefs.gamePath())) {
                        activity.launchGame(mode, LaunchVariant.ZOMBIES.name)
                    }
                }
            }
            6 -> {
                activity.selectButton(activity.dlcButton)

                val intent = Intent(activity, DlcActivity::class.java)
                // The description depends on whether content packs are installed; DlcActivity
                // opens in both cases.
                activity.showDetail(activity.getString(2131689714), activity.getString(
                    if (ContentPacks.packsInstalled) 2131689698 else 2131689697))
                activity.startActivity(intent)
            }
            7 -> {
                activity.selectButton(activity.packLevelsButton)
                activity.showDetail(activity.getString(2131689779), activity.getString(2131689979))
                val customCamos = ContentPacks.installedLevels(activity)
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(2131689779)
                // names is mapped from customCamos in order, so dialog item i corresponds to
                // customCamos[i]; the listener gets that same list with code 7.
                val names = customCamos.map { it.name }.toTypedArray()
                builder.setItems(names, CamoPackDialogListener(activity, customCamos, 7))
                builder.setNeutralButton(2131689618, null)
                builder.show()
            }
            8 -> {
                activity.selectButton(activity.botsButton)
                activity.showDetail(activity.getString(2131689529), activity.getString(2131689527))

                val viewGroup = activity.layoutInflater.inflate(2131492903, null)
                // Each !! throws if the inflated layout lacks that view, so all five IDs must
                // exist in the layout.
                val levelLabel = viewGroup.findViewById<TextView>(2131296331)!!
                val levelSlider = viewGroup.findViewById<SeekBar>(2131296330)!!
                val skillLabel = viewGroup.findViewById<TextView>(2131296333)!!
                val skillSlider = viewGroup.findViewById<SeekBar>(2131296332)!!
                val botToggle = viewGroup.findViewById<SwitchCompat>(2131296334)!!

                val skillValues = activity.resources.getStringArray(2130903040)

                // max is set before progress because SeekBar clamps progress to the current max,
                // and a saved count could exceed the default range.
                levelSlider.max = AppPrefs.MAX_BOTS
                levelSlider.progress = activity.prefs.botCount()
                val level = levelSlider.progress
                // A count of zero uses its own string; otherwise the count fills a format, so
                // progress 3 yields that format with 3.
                levelLabel.text = if (level == 0) {
                    activity.getString(2131689524)
                } else {
                    activity.getString(2131689522, level)
                }

                // The range 0 to size − 1 lets progress index skillValues directly; for example,
                // four names give max 3. A saved difficulty above that is clamped, which keeps the
                // label lookup in range.
                skillSlider.max = skillValues.size - 1
                skillSlider.progress = activity.prefs.botDifficulty()
                skillLabel.text = activity.getString(2131689525, skillValues[skillSlider.progress])

                botToggle.isChecked = activity.prefs.shared().getBoolean("botsAgainstPlayers", false)

                // One listener serves both sliders and gets both labels and the skill names, so
                // either slider can update its text.
                val listener = LevelSeekListener(levelSlider, levelLabel, activity, skillLabel, skillValues)

                levelSlider.setOnSeekBarChangeListener(listener)
                skillSlider.setOnSeekBarChangeListener(listener)
                // The toggle starts from the stored botsAgainstPlayers value, which defaults to
                // false, and changes go to CheckedChangeAction with code 1.
                botToggle.setOnCheckedChangeListener(CheckedChangeAction(activity, 1))

                val builder = AlertDialog.Builder(activity)
                builder.setTitle(2131689529)
                builder.setView(viewGroup)
                // The positive button has no listener and just closes the dialog; the negative
                // button hands off to MainClickListener with code 2.
                builder.setPositiveButton(2131689717, null)
                builder.setNegativeButton(2131689528, MainClickListener(activity, 2))
                builder.show()
            }
            9 -> {
                activity.selectButton(activity.repairButton)
                activity.showDetail(activity.getString(2131689780), activity.getString(2131690029))

                // Pairs of label and the activity it opens
                val categories = buildList<Pair<Int, Class<*>>> {
                    add(Pair(2131690030, InstallActivity::class.java))
                    if (BuildState.canBuild(activity)) {
                        add(Pair(2131690028, BuildActivity::class.java))
                    }
                }

                val builder = AlertDialog.Builder(activity)
                builder.setTitle(2131689780)
                val names = categories.map { activity.getString(it.first) }.toTypedArray()
                builder.setItems(names, CamoPackDialogListener(activity, categories, 8))
                builder.setNeutralButton(2131689618, null)
                builder.show()
            }
            10 -> {
                // view is cast to Button, so a null view or one that is not a Button throws;
                // actions 10, 11, 14, 15 and 16 must be set on Buttons.
                activity.selectButton(view as Button)

                activity.showDetail(activity.getString(2131689819), activity.getString(2131689734))
                activity.startActivity(Intent(activity, DriverActivity::class.java))
            }
            11 -> {
                activity.selectButton(view as Button)

                activity.showDetail(activity.getString(2131689782), activity.getString(2131690065))

                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }
            12 -> {
                // Actions 12 and 13 show the log report without highlighting a button or
                // setting status.
                activity.showLogReport()
            }
            13 -> {
                activity.showLogReport()
            }
            14 -> {
                activity.selectButton(view as Button)
                activity.showDetail(activity.getString(2131690248), "")

                activity.showLogReport()
            }
            15 -> {
                activity.selectButton(view as Button)
                activity.showDetail(activity.getString(2131690034), activity.getString(2131690031))

                // game.second fills the game parameter of the issue link.
                val game = AppInfo.game
                // Despite its name, intent holds a BackgroundTask, which the negative button
                // passes to CamoPackDialogListener with code 6.
                val intent = BackgroundTask(activity, 3)

                // appendQueryParameter encodes each value, so the spaces and comma in the device
                // string are percent-encoded in the final link.
                val uri = Uri.parse("https://github.com/example-dev/waw-recomp/issues/new").buildUpon()
                    .appendQueryParameter("template", "bug-report.yml")
                    .appendQueryParameter("game", game.second)
                    .appendQueryParameter("version", AppInfo.versionName(activity))
                    .appendQueryParameter("device", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE)
                    .build()

                val builder = AlertDialog.Builder(activity)
                builder.setTitle(2131690034)
                builder.setMessage(2131690032)
                // The positive button opens the prefilled link through ViewLinkClickListener with
                // code 1; action 2 uses code 0.
                builder.setPositiveButton(2131690033, ViewLinkClickListener(activity, uri, 1))
                builder.setNegativeButton(2131690152, CamoPackDialogListener(activity, intent, 6))
                builder.setNeutralButton(2131689618, null)
                builder.show()
            }
            16 -> {
                activity.selectButton(view as Button)

                activity.showDetail(activity.getString(2131689775), activity.getString(2131689676))

                // startActivity throws if no app can view the link; the exception is swallowed,
                // leaving only the detail text.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/discord")))
                } catch (e: Exception) {
                    // Ignore
                }
            }
            17 -> {
                activity.selectButton(activity.modsButton)

                activity.showDetail(activity.getString(2131689778), activity.getString(2131689951))

                // Opens SettingsActivity as action 11 does, but with the extra mw2.tab set to 3.
                val intent = Intent(activity, SettingsActivity::class.java).also { it.putExtra("mw2.tab", 3) }
                activity.startActivity(intent)
            }
            else -> {
                // Every action code outside 0 to 17 reaches this branch.
                activity.selectButton(activity.tu6Button)
                // When isTu6 is true, the button's own label is changed as well; the releases page
                // opens in both cases.
                if (activity.isTu6()) {
                    activity.tu6Button.text = activity.getString(2131689783)
                    activity.showDetail(activity.getString(2131689783), activity.getString(2131690214))
                } else {
                    activity.showDetail(activity.getString(2131689784), activity.getString(2131690216))
                }

                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-dev/waw-recomp/releases")))
                } catch (e: Throwable) {
                    // Ignore
                }
            }
        }
    }
}
