/*
 * Finds the launcher activity by resolving a MAIN/LAUNCHER intent for this package, so the test
 * follows whatever the manifest declares, then checks that with no subscription stored it hands
 * off to AssinaturaActivity and finishes itself.
 */
package br.com.bribenex.tv

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 1, and the README's start command: starts the launcher activity of the manifest as a
 * device's launcher does, then prints the screen that the app ends on and the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
class InicioTest {

    @Test
    fun semAssinaturaOLauncherAbreAAssinaturaEFecha() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The !! fails the test outright if the manifest declares no launcher activity.
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(info.name) as Class<Activity>
        val inicial = Robolectric.buildActivity(classe, launcher.setClassName(app, info.name)).setup().get()

        // nextStartedActivity returns the first intent the activity started and removes it from
        // Robolectric's queue.
        val proxima = shadowOf(inicial).nextStartedActivity
        assertEquals(AssinaturaActivity::class.java.name, proxima.component!!.className)
        assertTrue(inicial.isFinishing)

        val tela = Robolectric.buildActivity(AssinaturaActivity::class.java, proxima).setup().get()
        println("Tela: " + tela.javaClass.simpleName)
        textos(tela.window.decorView).forEach { println("  " + it) }
    }

    private fun textos(v: View): List<String> = when {
        // An empty TextView falls back to its hint in brackets; with neither, the blank entry is
        // filtered out below.
        v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.let { "[$it]" } ?: "" })
        // Children are walked depth-first in order, so texts print in layout order.
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotEmpty() }
}
