/*
 * Lets tests wait for results that background threads post back to the main looper.
 */
package br.com.bribenex.tv

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, with its clock, until [condicao] holds; fails after 15 s. */
fun esperar(condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + 15_000
    while (!condicao()) {
        check(System.currentTimeMillis() < fim) { "tempo esgotado" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The real sleep gives those threads time to run.
        Thread.sleep(20)
    }
}
