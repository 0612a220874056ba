package com.automation.world.mediaplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/** Asks the system for a video, stores it where [Player] reads it and shows the player. */
class MainActivity : AppCompatActivity() {

    private val PICK_VIDEO: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is recreated, FragmentManager restores the Player: nothing is asked again.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK_VIDEO)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK) {
            val player = Player()
            getSharedPreferences(player.prefs, Context.MODE_PRIVATE).edit()
                .putString("selected_file", data!!.data.toString())
                .apply()
            supportFragmentManager.beginTransaction().replace(android.R.id.content, player).commit()
        }
    }
}
