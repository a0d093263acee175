package com.example.widrop

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start command (see README): launches MainActivity under Robolectric and prints its first screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity shows:")
        Ui.texts(a).forEach { println("  $it") }
    }
}
