package com.example.widrop

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun reset() {
        AppState.peers.value = emptyList(); AppState.listening.value = false
        AppState.pendingLink.value = null; AppState.pendingFiles.value = null
    }

    @Test fun showsMainScreenWithStartAndNoPeers() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val t = Ui.texts(a)
        assertTrue(t.toString(), "Старт" in t && "○ выключен" in t && "УСТРОЙСТВА НА СЕТИ" in t)
        assertTrue(t.none { it.startsWith("Wi-Fi") })
    }
}
