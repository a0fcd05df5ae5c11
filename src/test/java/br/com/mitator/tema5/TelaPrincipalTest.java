/*
 * Tests the start screen, which syncs the master tables with the local test server, keeps one
 * version per table in VERSAO, then goes to the login or straight to the app. The tests restart
 * the server with an edited seed. They check that only a table with a higher version is reloaded
 * and that a failing table keeps its old rows and offers to exit. They also cover a stopped server
 * and GPS that is switched off. alerta() gives the shadow of the latest alert so that its title
 * and message can be read.
 */
package br.com.mitator.tema5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tserv.ServidorTServ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaPrincipalTest extends Apoio {

    private ShadowAlertDialog alerta() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sincronizaTabelasEAbreLogin() {
        crud.alterarValor("USUARIO", "9"); // an employee the server no longer has
        TelaPrincipal tela = iniciar();
        permitirLocalizacao(tela);

        assertEquals("3", valor("SELECT COUNT(*) FROM EQUIPAMENTO"));
        assertEquals("4", valor("SELECT COUNT(*) FROM MOTIVO"));
        assertEquals("3", valor("SELECT COUNT(*) FROM ATIVIDADE"));
        assertEquals("2", valor("SELECT COUNT(*) FROM TURNO"));
        assertEquals("3", valor("SELECT COUNT(*) FROM LOCAL"));
        assertEquals("123", valor("SELECT LOGIN FROM FUNCIONARIO WHERE NOME = 'JOAO OPERADOR'"));
        // Six rows at version 1, one for each table loaded above.
        assertEquals("6", valor("SELECT COUNT(*) FROM VERSAO WHERE VER = 1"));
        assertEquals(".TelaLogin", proxima(tela));
    }

    @Test
    public void recarregaSoATabelaDeVersaoNovaEAbreAAplicacaoComFuncionarioAtivo() throws Exception {
        iniciar();
        JSONObject nova = ServidorTServ.lerSemente();
        // Seed rows use the same key spelling the server returns ("iD", "eQUIPAMENTO").
        // EQUIPAMENTO goes to version 2 and gains a fourth row.
        nova.getJSONObject("EQUIPAMENTO").put("versao", 2).getJSONArray("linhas")
                .put(new JSONObject().put("iD", 4).put("eQUIPAMENTO", "TRATOR 04"));
        nova.getJSONObject("LOCAL").getJSONArray("linhas").remove(0);
        reiniciarServidor(nova);
        crud.setAtivo("1");

        TelaPrincipal tela = iniciar();
        permitirLocalizacao(tela);

        assertEquals("TRATOR 04", valor("SELECT EQUIPAMENTO FROM EQUIPAMENTO WHERE _id = 4"));
        // VERSAO keys tables with the MITATOR_ prefix; the server drops that prefix when it looks
        // up the version.
        assertEquals("2", valor("SELECT VER FROM VERSAO WHERE TAB = 'MITATOR_EQUIPAMENTO'"));
        assertEquals("3", valor("SELECT COUNT(*) FROM LOCAL"));
        // With employee 1 active, the start skips the login.
        assertEquals(".TelaAplicacao", proxima(tela));
    }

    @Test
    public void servidorForaPerguntaSeSegue() {
        servidor.parar();
        TelaPrincipal tela = iniciar();
        assertEquals("Alerta", alerta().getTitle());
        // The positive answer goes on without sync, and the next step asks for the fine-location
        // permission.
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.permission.ACCESS_FINE_LOCATION",
                shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);

        tela = iniciar();
        responder(AlertDialog.BUTTON_NEGATIVE);
        // The negative answer closes the screen, and no table is loaded.
        assertTrue(tela.isFinishing());
        assertEquals("0", valor("SELECT COUNT(*) FROM EQUIPAMENTO"));
    }

    @Test
    public void tabelaQueFalhaMostraSairEGuardaOQueTinha() throws Exception {
        iniciar();
        // version 2 of FUNCIONARIO, whose rows the server then can't give: it answers [false]
        semente.getJSONObject("FUNCIONARIO").put("versao", 2).remove("linhas");
        reiniciarServidor(semente);

        TelaPrincipal tela = iniciar();
        assertEquals("Ocorreu uma falha na sincronização da tabela FUNCIONARIO contate o suporte para mais detalhes",
                alerta().getMessage());
        // The failed table keeps version 1 and its three rows, so a later start tries it again.
        assertEquals("1", valor("SELECT VER FROM VERSAO WHERE TAB = 'MITATOR_FUNCIONARIO'"));
        assertEquals("3", valor("SELECT COUNT(*) FROM FUNCIONARIO"));
        permitirLocalizacao(tela);
        // Even after the permission there is no next screen, and the alert's positive button
        // finishes it.
        assertNull(proxima(tela));
        responder(AlertDialog.BUTTON_POSITIVE);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void gpsDesligadoPedeParaLigar() {
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TelaPrincipal tela = iniciar();
        permitirLocalizacao(tela);
        assertEquals("GPS!", alerta().getTitle());
        assertNull(proxima(tela));

        // GPS is switched back on before the answer, so it is on when the settings screen returns.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        responder(AlertDialog.BUTTON_POSITIVE);
        Intent ajustes = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());
        shadowOf(tela).receiveResult(ajustes, 0, null);
        // The result code and missing data don't matter: once the settings screen returns, the
        // start goes on to the login.
        assertEquals(".TelaLogin", proxima(tela));
    }
}
