package com.mw2.recomp

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import launcher.DlcManager

/**
 * The DLC packs found for the installed game (DlcManager), listed by name. The bots button opens the bots settings, for playing the packs' maps with bots.
 */
class DlcActivity : AppCompatActivity() {
    lateinit var status: TextView
    lateinit var list: ListView
    lateinit var botsButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dlc)
        status = findViewById(R.id.dlc_status)
        list = findViewById(R.id.dlc_list)
        botsButton = findViewById(R.id.dlc_bots_button)
        botsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("mw2.tab", 4))
        }
    }

    override fun onResume() {
        super.onResume()
        // Packs may have been added while the screen was away.
        DlcManager.refresh(this)
        val packs = DlcManager.packs
        status.text = getString(if (packs.isEmpty()) R.string.dlc_none_text else R.string.dlc_installed_text)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, packs.map { it.name })
    }
}
