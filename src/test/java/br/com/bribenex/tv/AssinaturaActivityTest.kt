/*
 * Robolectric tests of the subscription screen and of LicenseManager's reading of stored state.
 * JUnit builds a fresh instance for each test, so every test gets its own AssinaturaActivity
 * already taken through setup(). Button tests tap through clicar and check the toast, clipboard or
 * started intent. The timing tests skip activation by writing expiry and last-seen values straight
 * into the preferences with gravar.
 */
package br.com.bribenex.tv

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2-6. No test makes a code: only refused codes are tried. */
@RunWith(RobolectricTestRunner::class)
class AssinaturaActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val tela = Robolectric.buildActivity(AssinaturaActivity::class.java).setup().get()
    private val id = LicenseManager.getDeviceId(app)

    private fun clicar(botao: Int) = tela.findViewById<TextView>(botao).performClick()

    /** The test's own write into the app's preferences: an expiry and the last time seen. */
    private fun gravar(validade: Long, vistoPorUltimo: Long = System.currentTimeMillis()) =
        app.getSharedPreferences("BribenexTvLicencaPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("trial_initialized", true).putLong("license_expiry", validade)
            .putLong("last_seen_timestamp", vistoPorUltimo).commit()

    @Test
    fun mostraOIdDoDispositivoEVoltarFechaOApp() {
        assertTrue(id.matches(Regex("[0-9A-F]{6}")))
        assertEquals(id, LicenseManager.getDeviceId(app))
        assertEquals("Seu ID: $id", tela.findViewById<TextView>(R.id.id_dispositivo_text).text.toString())
        tela.onBackPressed()
        assertTrue(tela.isFinishing)
    }

    @Test
    fun copiaAChavePix() {
        clicar(R.id.btn_copiar_pix)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(LicenseManager.CHAVE_PIX, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Chave PIX copiada: " + LicenseManager.CHAVE_PIX, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enviaOComprovantePeloWhatsapp() {
        clicar(R.id.btn_enviar_comprovante)
        val intent = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val msg = "Olá! Fiz o PIX para liberar o Bribenex TV.\nMeu ID é: $id\nSegue o meu comprovante de pagamento:"
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=" + LicenseManager.WHATSAPP_CONTATO +
            "&text=" + Uri.encode(msg)), intent.data)
        // Decoding the text parameter gives the message back with its newlines and accents, so
        // nothing was double-encoded.
        assertEquals(msg, intent.data!!.getQueryParameter("text"))

        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that no installed activity handles, which drives the second tap into the
        // not-installed toast.
        shadowOf(app).checkActivities(true)
        clicar(R.id.btn_enviar_comprovante)
        assertEquals("WhatsApp não instalado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codigoVazioOuInvalidoERecusado() {
        clicar(R.id.btn_ativar_codigo)
        assertEquals("Digite o código de liberação", ShadowToast.getTextOfLatestToast())
        // A six-character ID that cannot be this device's, used to build a code for another
        // device.
        val outro = if (id == "ABCDEF") "123456" else "ABCDEF"
        // Each entry alters one part of the dash-separated form: only three parts, a first part of
        // 0, 0H or XX, another device's ID, or a last part of 000000.
        for (codigo in listOf("30-N1-$id", "0-N1-$id-ABCDEF", "0H-N1-$id-ABCDEF", "XX-N1-$id-ABCDEF",
                "30-N1-$outro-ABCDEF", "30-N1-$id-000000")) {
            // Without the reset, an input that showed no toast would still pass on the previous
            // iteration's message.
            ShadowToast.reset()
            tela.findViewById<TextView>(R.id.edit_codigo_liberacao).text = " $codigo "
            clicar(R.id.btn_ativar_codigo)
            assertEquals(codigo, "Código inválido ou já utilizado.", ShadowToast.getTextOfLatestToast())
            assertFalse(tela.isFinishing)
            assertFalse(LicenseManager.isAssinaturaValida(app))
        }
    }

    @Test
    fun tempoRestanteEValidadeComoTexto() {
        assertEquals(0, LicenseManager.getTempoRestanteMs(app))
        assertEquals(0, LicenseManager.getTempoRestanteDias(app))
        assertEquals("Expirado", LicenseManager.getTempoRestanteFormatado(app))
        assertEquals("Não ativado", LicenseManager.getDataValidadeFormatada(app))

        val minuto = 60_000L
        val hora = 60 * minuto
        // Units follow what is left: days with hours, days with minutes when hours are zero, whole
        // days alone, hours with minutes, whole hours alone, and minutes alone.
        for ((resto, texto) in listOf(2 * 24 * hora + 5 * hora to "2d 5h", 2 * 24 * hora + 30 * minuto to "2d 30min",
                2 * 24 * hora to "2 dias", 5 * hora + 30 * minuto to "5h 30min", 5 * hora to "5 hora(s)",
                30 * minuto to "30 min")) {
            // The extra 20 s absorbs the time between this write and the read: without it 2d 5h
            // would already be 2d 4h 59min, and the 20 s never shows because seconds are not
            // printed.
            gravar(System.currentTimeMillis() + resto + 20_000)
            assertEquals(texto, LicenseManager.getTempoRestanteFormatado(app))
        }
        gravar(System.currentTimeMillis() + 2 * 24 * hora + 5 * hora)
        // 2 days 5 hours left counts as 3 days, so partial days round up.
        assertEquals(3, LicenseManager.getTempoRestanteDias(app))

        val validade = Calendar.getInstance().apply { set(2030, Calendar.JANUARY, 31, 14, 5) }.timeInMillis
        gravar(validade)
        assertEquals("31/01/2030 14:05", LicenseManager.getDataValidadeFormatada(app))
        assertTrue(LicenseManager.getTempoRestanteMs(app) > 0)
    }

    @Test
    fun relogioAtrasadoMaisDe24DiasInvalidaAAssinatura() {
        val dia = 24 * 3_600_000L
        val agora = System.currentTimeMillis()
        // A last-seen time 23 days ahead of now looks like a clock turned back 23 days and is
        // still accepted; at 25 days it is refused, so these two cases bracket the limit.
        gravar(agora + 30 * dia, agora + 23 * dia)
        assertTrue(LicenseManager.isAssinaturaValida(app))
        gravar(agora + 30 * dia, agora + 25 * dia)
        assertFalse(LicenseManager.isAssinaturaValida(app))
    }
}
