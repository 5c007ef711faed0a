package com.mw2.recomp

import R.AppPrefs
import R.DialogActionListener
import R.DismissedOutcome
import R.DriverInfo
import R.Drivers
import R.ErrorTextFormatter
import R.FailedOutcome
import R.ImportedOutcome
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.concurrent.thread

/**
 * The custom GPU drivers (Drivers): the first row is the system driver, then each installed
 * driver. A tap selects the game's driver (the game hands it to its engine when it starts), a
 * long press offers to delete a custom one, and the import button unpacks a driver package.
 */
class DriverActivity : AppCompatActivity() {
    lateinit var prefs: AppPrefs
    lateinit var list: ListView
    var drivers: List<DriverInfo> = emptyList()
    val importPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) {
            showOutcome(DismissedOutcome.INSTANCE)
        } else {
            thread(name = "driver-import") {
                val outcome = Drivers.import(this, uri)
                runOnUiThread { showOutcome(outcome) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drivers)
        prefs = AppPrefs(this)
        list = findViewById(R.id.driver_list)
        findViewById<Button>(R.id.driver_import).setOnClickListener {
            importPicker.launch(arrayOf("application/zip", "application/octet-stream"))
        }
        list.setOnItemClickListener { _, _, position, _ ->
            Drivers.select(prefs, if (position == 0) null else drivers[position - 1])
            refresh()
        }
        list.setOnItemLongClickListener { _, _, position, _ ->
            if (position == 0) return@setOnItemLongClickListener false
            val driver = drivers[position - 1]
            val builder = AlertDialog.Builder(this)
            builder.setTitle(driver.name)
            builder.setMessage(R.string.driver_delete_question)
            // Deleting the library unmakes the driver; refresh clears the folder it leaves.
            builder.setPositiveButton(R.string.driver_delete, DialogActionListener(2, File(driver.directory, driver.library)))
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.show().setOnDismissListener { refresh() }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    fun refresh() {
        Drivers.folder(this).listFiles()?.forEach { if (Drivers.read(it) == null) it.deleteRecursively() }
        drivers = Drivers.installed(this)
        val current = Drivers.current(prefs, drivers)
        val names = ArrayList<String>()
        val system = getString(R.string.driver_system)
        names.add(if (current == null) getString(R.string.driver_in_use, system) else system)
        for (d in drivers) {
            val label = if (d.version.isEmpty()) d.name else d.name + " " + d.version
            names.add(if (d == current) getString(R.string.driver_in_use, label) else label)
        }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
    }

    fun showOutcome(outcome: ErrorTextFormatter) {
        val text = when (outcome) {
            is ImportedOutcome -> getString(R.string.driver_imported, outcome.driver.name)
            is FailedOutcome -> getString(R.string.driver_import_failed, outcome.reason)
            else -> return
        }
        refresh()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.driver_title)
        builder.setMessage(text)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.show()
    }

    companion object { const val initialFlag = 0 }
}
