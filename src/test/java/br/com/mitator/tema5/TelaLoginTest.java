/*
 * Tests the login screen. It covers typed login and password with each refusal toast, entry by QR
 * code through an external scanner intent, and the dialog that ties an equipment to the device.
 * Before each test the tables are loaded and employee 2 is made active. A login then shows up as
 * the active employee changing to the one entered and the next activity being TelaAplicacao.
 */
package br.com.mitator.tema5;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaLoginTest extends Apoio {

    TelaLogin tela;

    @Before
    public void abrir() {
        carregarTabelas();
        crud.setAtivo("2");
        tela = Robolectric.buildActivity(TelaLogin.class).setup().get();
    }

    private void entrar(String login, String senha) {
        digitar(tela, R.id.EditLogin, login);
        digitar(tela, R.id.EditSenha, senha);
        clicar(tela, R.id.ButtonLogin);
    }

    @Test
    public void entraComLoginESenha() {
        entrar("123", "1234");
        assertEquals("1", valor("SELECT GROUP_CONCAT(_id) FROM FUNCIONARIO WHERE ATIVO = 'S'"));
        assertEquals(".TelaAplicacao", proxima(tela));
    }

    @Test
    public void recusaCamposVaziosLoginESenhaErrados() {
        entrar("", "1234");
        assertTrue(ShadowToast.showedToast("Digite o seu login."));
        entrar("123", "");
        assertTrue(ShadowToast.showedToast("Digite a sua senha."));
        // An unknown login gives "Login Invalido", while a known login with the wrong password
        // gives "Senha Invalida".
        entrar("1230", "1234");
        assertTrue(ShadowToast.showedToast("Login Invalido."));
        entrar("123", "123");
        assertTrue(ShadowToast.showedToast("Senha Invalida."));
        assertEquals("2", valor("SELECT GROUP_CONCAT(_id) FROM FUNCIONARIO WHERE ATIVO = 'S'"));
        assertNull(proxima(tela));
    }

    @Test
    public void entraPeloQrCode() throws Exception {
        // The stored USUARIO is set to 2, so the employee that ends up active can only come from
        // the scanned code.
        crud.alterarValor("USUARIO", "2");
        clicar(tela, R.id.bCodigo);
        Intent leitura = shadowOf(tela).getNextStartedActivityForResult().intent;
        // Scanning is handed to the ZXing scanner through its SCAN action. Its answer comes back
        // as the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
        assertEquals("com.google.zxing.client.android.SCAN", leitura.getAction());

        shadowOf(tela).receiveResult(leitura, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "12345678901").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("1", valor("SELECT GROUP_CONCAT(_id) FROM FUNCIONARIO WHERE ATIVO = 'S'"));
        assertEquals(".TelaAplicacao", proxima(tela));

        // a start that reloads FUNCIONARIO (new version) keeps the employee of the QR code
        semente.getJSONObject("FUNCIONARIO").put("versao", 2);
        reiniciarServidor(semente);
        TelaPrincipal inicio = iniciar();
        permitirLocalizacao(inicio);
        assertEquals("1", valor("SELECT GROUP_CONCAT(_id) FROM FUNCIONARIO WHERE ATIVO = 'S'"));
        assertEquals(".TelaAplicacao", proxima(inicio));
    }

    @Test
    public void escolheOEquipamentoDoAparelho() {
        clicar(tela, R.id.BConfig);
        // The dialog is cancelled and opened again, so the second opening must still work.
        ShadowDialog.getLatestDialog().cancel();
        clicar(tela, R.id.BConfig);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        Spinner lista = (Spinner) dialogo.findViewById(R.id.SEquipamento);
        // Four entries: "NENHUM" at position 0, then the equipment rows. Column 2 of the cursor
        // holds the name.
        assertEquals(4, lista.getCount());
        assertEquals("NENHUM", ((Cursor) lista.getItemAtPosition(0)).getString(2));

        // Picking position 2 saves EQUIPAMENTO as "2" and closes the dialog, with no confirm
        // button.
        lista.setSelection(2);
        ocioso();
        assertEquals("2", crud.carregarValor("EQUIPAMENTO"));
        assertFalse(dialogo.isShowing());

        crud.setAtivo("1");
        TelaAplicacao aplicacao = abrirAplicacao();
        assertEquals("ESCAVADEIRA 02", texto(aplicacao, R.id.EditEquipamentoTurno));
        // The device's equipment is then shown in the shift form, and the field is disabled.
        assertFalse(aplicacao.findViewById(R.id.EditEquipamentoTurno).isEnabled());
    }
}
