/*
 * Reads and taps a Compose screen in Robolectric. It finds the ViewRootForTest in the activity's
 * view tree and runs pending main-looper work first. It then returns the merged semantics nodes,
 * each labelled by its texts followed by its content descriptions, joined with spaces. click taps
 * the first node whose label matches exactly, or its nearest clickable ancestor.
 */
package com.example.widrop

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowLooper

/** Reads and taps the Compose screen of an activity through its semantics tree. */
object Ui {
    /**
     * Depth-first search of the view tree that returns the first ViewRootForTest it finds.
     */
    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    fun nodes(a: Activity): List<SemanticsNode> {
        // Idling first lets pending recompositions run, so the nodes reflect the latest AppState.
        ShadowLooper.idleMainLooper()
        return root(a.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun label(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(a: Activity): List<String> = nodes(a).map(::label).filter { it.isNotEmpty() }

    /** Taps the clickable node that holds [text] itself or in a child. */
    fun click(a: Activity, text: String) {
        val all = nodes(a)
        // first throws if no label matches exactly; a label that only contains the text does not
        // count.
        val target = all.first { label(it) == text }
        var n: SemanticsNode? = target
        // The walk climbs parents until a node has an OnClick action, so the text inside a button
        // still reaches the button.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        // The looper is idled again so that work posted by the click runs before the caller checks
        // the result.
        ShadowLooper.idleMainLooper()
    }
}
