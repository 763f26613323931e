/*
 * Runs the payment and activation screen: it shows the device ID from LicenseManager, copies the
 * PIX key to the clipboard, opens a WhatsApp chat prefilled with a message carrying that ID, and
 * passes a typed release code to LicenseManager.ativarChave. The ID is read once in onCreate and
 * kept in deviceId, so the label and the WhatsApp message always show the same value. A successful
 * activation opens MainActivity and closes this screen, and a failure keeps the user here with a
 * toast.
 */
package br.com.bribenex.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class AssinaturaActivity extends Activity {
    private TextView idTextView;
    private Button btnCopiarPix;
    private Button btnEnviarComprovante;
    private Button btnAtivar;
    private EditText editCodigoLiberacao;
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assinatura);

        idTextView = findViewById(R.id.id_dispositivo_text);
        btnCopiarPix = findViewById(R.id.btn_copiar_pix);
        btnEnviarComprovante = findViewById(R.id.btn_enviar_comprovante);
        btnAtivar = findViewById(R.id.btn_ativar_codigo);
        editCodigoLiberacao = findViewById(R.id.edit_codigo_liberacao);

        // Release keys must carry this same six-character ID or ativarChave rejects them.
        deviceId = LicenseManager.getDeviceId(this);
        idTextView.setText("Seu ID: " + deviceId);

        btnCopiarPix.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("PIX", LicenseManager.CHAVE_PIX);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(AssinaturaActivity.this, "Chave PIX copiada: " + LicenseManager.CHAVE_PIX, Toast.LENGTH_SHORT).show();
            }
        });

        btnEnviarComprovante.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                String msg = "Olá! Fiz o PIX para liberar o Bribenex TV.\nMeu ID é: " + deviceId + "\nSegue o meu comprovante de pagamento:";
                // Uri.encode percent-encodes the message so its newlines and accented letters stay
                // intact inside the text query parameter.
                String url = "https://api.whatsapp.com/send?phone=" + LicenseManager.WHATSAPP_CONTATO + "&text=" + android.net.Uri.encode(msg);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(android.net.Uri.parse(url));
                // startActivity throws when no installed app can handle the intent, and the catch
                // turns that into a toast instead of a crash.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(AssinaturaActivity.this, "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnAtivar.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                String code = editCodigoLiberacao.getText().toString().trim();
                // An empty or blank code is stopped here, before ativarChave is called.
                if (code.isEmpty()) {
                    Toast.makeText(AssinaturaActivity.this, "Digite o código de liberação", Toast.LENGTH_SHORT).show();
                    return;
                }
                // ativarChave returns false for every kind of rejection (format, device,
                // signature, reused nonce), so one message covers them all.
                if (LicenseManager.ativarChave(AssinaturaActivity.this, code)) {
                    Toast.makeText(AssinaturaActivity.this, "Assinatura ativada com sucesso!", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(AssinaturaActivity.this, MainActivity.class));
                    finish();
                } else {
                    Toast.makeText(AssinaturaActivity.this, "Código inválido ou já utilizado.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the activities below this one in the task, so Back leaves the
        // app instead of showing an earlier screen.
        finishAffinity();
    }
}
