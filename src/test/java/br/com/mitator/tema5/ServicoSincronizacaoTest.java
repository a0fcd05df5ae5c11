/*
 * Runs the sync service under Robolectric against the local test server. It checks, in the device
 * tables and in what the server stored, that shifts, trips and occurrences are sent with their
 * links rewritten to server IDs. The first test starts the service from the intent the app
 * launched, then starts it again to send what is left. The second shows that a record the server
 * refuses ends the pass, so the records after it get no ID.
 */
package br.com.mitator.tema5;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicoSincronizacaoTest extends Apoio {

    @Test
    public void servicoEnviaTurnosViagensEOcorrenciasComSeusVinculos() throws Exception {
        entrarComo(1);
        crud.GravaTurno("1", "1", " ", "100", "I");
        registrar("A", 2, 1, true, "COMENTARIO", "carga ok? 50% lote #3");
        registrar("O", 3, 1, true);
        crud.GravaTurno("1", "1", " ", "150", "F");
        abrirAplicacao();
        Intent inicio = shadowOf(app).getNextStartedService();
        ServiceController<ServicoSincronizacao> servico =
                Robolectric.buildService(ServicoSincronizacao.class, inicio).create().startCommand(0, 1);
        // The occurrence was recorded last, so its VERSAO turning to 1 is taken as the end of the
        // pass.
        esperar(() -> "1".equals(valor("SELECT VERSAO FROM APONTAMENTO WHERE TIPO = 'O'")));
        servico.destroy();

        String turno = valor("SELECT ID FROM APONTURNO WHERE TIPO = 'I' AND VERSAO = 1");
        assertTrue(Integer.parseInt(turno) > 0);
        // The closing shift must point through IDORIGEM at the server ID the opening shift got,
        // not at a local one.
        assertEquals(turno, valor("SELECT IDORIGEM FROM APONTURNO WHERE TIPO = 'F' AND ID > 0"));
        String viagem = valor("SELECT ID FROM APONTAMENTO WHERE TIPO = 'A' AND VERSAO = 1 AND IDAPONTURNO = " + turno);
        assertTrue(Integer.parseInt(viagem) > 0);
        assertEquals(viagem + "|" + turno, valor("SELECT IDORIGEM || '|' || IDAPONTURNO FROM APONTAMENTO"
                + " WHERE TIPO = 'O' AND ID > 0"));
        // Four log rows, matching the two shifts, the trip and the occurrence sent in this pass.
        assertEquals("4", valor("SELECT COUNT(*) FROM LOG WHERE DESCRICAO = 'RETORNO DO LINK'"));
        assertEquals("carga ok? 50% lote #3", servidor.apontamentos().get(0).getString("COMENTARIO"));

        // started again in the same process, it syncs again; the closed shift goes once more,
        // now with IDORIGEM, and is then done
        registrar("O", 4, 1, true);
        servico = Robolectric.buildService(ServicoSincronizacao.class, inicio).create().startCommand(0, 2);
        esperar(() -> "0".equals(valor("SELECT COUNT(*) FROM APONTAMENTO WHERE VERSAO = 0")));
        servico.destroy();
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTAMENTO WHERE VERSAO = 0"));
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTURNO WHERE VERSAO = 0"));
    }

    @Test
    public void passagemParaNaPrimeiraFalha() throws Exception {
        entrarComo(1);
        crud.GravaTurno("1", "1", " ", "100", "I");
        crud.GravaTurno("1", "1", " ", "150", "F");
        sincronizar();
        assertEquals("2", valor("SELECT COUNT(*) FROM APONTURNO WHERE ID > 0"));

        // the server restarts and loses the records it had: the shift sent again is refused
        reiniciarServidor(semente);
        // The restarted server holds no shifts and answers false for an ID it doesn't hold, so the
        // shift sent again is refused.
        crud.GravaTurno("1", "1", " ", "200", "I");
        registrar("A", 2, 1, true);
        registrar("O", 3, 1, true);
        sincronizar();

        assertNull(valor("SELECT ID FROM APONTURNO WHERE HORIMETRO = 200"));
        // IFNULL turns the missing IDs into 0, so "0|0" means neither the trip nor the occurrence
        // got a server ID.
        assertEquals("0|0", valor("SELECT GROUP_CONCAT(IFNULL(ID, 0), '|') FROM APONTAMENTO"));
    }
}
