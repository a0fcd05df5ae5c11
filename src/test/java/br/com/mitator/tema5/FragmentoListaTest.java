/*
 * Tests the daily history list. Before each test, a finished trip and a finished occurrence of
 * today are stored for employee 1. The tests open the list tab and read rows built by the adapter.
 * They delete a row with the server's consent, are refused when the server is stopped, move the
 * records to yesterday to reach them through the calendar, and send the log.
 */
package br.com.mitator.tema5;

import android.app.AlertDialog;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FragmentoListaTest extends Apoio {

    TelaAplicacao tela;

    @Before
    public void viagemEOcorrenciaDeHoje() {
        entrarComo(1);
        crud.GravaTurno("1", "1", " ", "100", "I");
        registrar("A", 1, 1, true, "CTE_TICKET", "5", "CTE_PESO", "1000", "CTE_NOTA", "6");
        registrar("O", 3, 2, true, "HORIMETROINICIAL", "110", "HORIMETROFINAL", "120", "COMENTARIO", "50% da carga");
    }

    private ListView abrirLista() {
        tela = abrirAplicacao();
        ((BottomNavigationView) tela.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_lista);
        ocioso();
        return (ListView) tela.findViewById(R.id.ListaHistorico);
    }

    /** The row the list shows for this description, built as the ListView builds it. */
    private View linha(ListView lista, String descricao) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so a returned row
            // is not recycled under a later call.
            View linha = lista.getAdapter().getView(i, null, lista);
            if (descricao.equals(((TextView) linha.findViewById(R.id.TextDescricao)).getText().toString())) {
                return linha;
            }
        }
        throw new AssertionError(descricao + " is not listed");
    }

    private String campo(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    private void apagar(View linha) {
        linha.findViewById(R.id.Bexcluir).performClick();
        ocioso();
        // Deleting asks for confirmation, so the positive button of the latest dialog is pressed
        // after the click.
        responder(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void listaODiaENumeraEApagaComPermissaoDoServidor() {
        // Syncing first puts both records on the server, whose answer decides whether a delete
        // goes through.
        sincronizar();
        ListView lista = abrirLista();
        assertEquals(2, lista.getAdapter().getCount());
        View viagem = linha(lista, "TRANSPORTE DE MINERIO");
        assertEquals("CAMINHAO 01|5|1000|6", campo(viagem, R.id.TextEquipamento) + "|" + campo(viagem, R.id.TextTicket)
                + "|" + campo(viagem, R.id.TextPeso) + "|" + campo(viagem, R.id.TextNota));
        View ocorrencia = linha(lista, "MANUTENCAO");
        assertEquals("ESCAVADEIRA 02|110|120", campo(ocorrencia, R.id.TextEquipamento) + "|"
                + campo(ocorrencia, R.id.TextHorimetroInicio) + "|" + campo(ocorrencia, R.id.TextHorimetroFinal));
        // With two records listed, the first row carries the number 2.
        assertEquals("2", campo(lista.getAdapter().getView(0, null, lista), R.id.TextNumero));
        assertEquals(View.VISIBLE, viagem.findViewById(R.id.Bexcluir).getVisibility());

        apagar(ocorrencia);
        assertTrue(ShadowToast.showedToast("Registro Apagado com sucesso!"));
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTAMENTO WHERE TIPO = 'O'"));
        // The server holds one record after the delete, so the deletion reaches it as well as the
        // local table.
        assertEquals(1, servidor.apontamentos().size());
    }

    @Test
    public void naoApagaQuandoOServidorNaoPermite() {
        ListView lista = abrirLista();
        // Stopping the server after the list is open leaves the delete request unanswered, so the
        // row and both table rows remain.
        servidor.parar();
        apagar(linha(lista, "TRANSPORTE DE MINERIO"));
        assertTrue(ShadowToast.showedToast("Registro não pode ser apagado!"));
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("2", valor("SELECT COUNT(*) FROM APONTAMENTO"));
    }

    @Test
    public void outroDiaMostraSemExcluir() throws Exception {
        // SQLite's '-1 day' modifier moves every record to yesterday, so today's list starts
        // empty.
        crud.ExecutarSQL("UPDATE APONTAMENTO SET DATAHORAINICIAL = DATETIME(DATAHORAINICIAL, '-1 day')");
        ListView lista = abrirLista();
        assertEquals(0, lista.getAdapter().getCount());

        CalendarView calendario = (CalendarView) tela.findViewById(R.id.CalendarioLista);
        // The listener set with setOnDateChangeListener is held inside CalendarView's delegate, so
        // reflection reaches it in order to call it the way a user's pick would. These framework
        // field names can differ between Android versions.
        Field delegado = CalendarView.class.getDeclaredField("mDelegate");
        delegado.setAccessible(true);
        Object calendarioDelegado = delegado.get(calendario);
        Field ouvinte = calendarioDelegado.getClass().getDeclaredField("mOnDateChangeListener");
        ouvinte.setAccessible(true);
        Calendar ontem = Calendar.getInstance();
        // Adding -1 to DAY_OF_MONTH rolls back across month and year starts, so the first of a
        // month yields the last day of the previous one.
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        ((CalendarView.OnDateChangeListener) ouvinte.get(calendarioDelegado)).onSelectedDayChange(calendario,
                ontem.get(Calendar.YEAR), ontem.get(Calendar.MONTH), ontem.get(Calendar.DAY_OF_MONTH));

        assertEquals(2, lista.getAdapter().getCount());
        // For a day other than today, the adapter gets hoje false and the delete button is
        // invisible.
        assertEquals(View.INVISIBLE, linha(lista, "MANUTENCAO").findViewById(R.id.Bexcluir).getVisibility());
    }

    @Test
    public void enviarLogMarcaCadaLinhaRespondidaOK() throws Exception {
        sincronizar();
        abrirLista();
        clicar(tela, R.id.ButtonEnviarLog);
        // Sending runs off the main thread, so esperar polls up to 100 times every 100 ms, about
        // 10 s, until all six log rows are marked.
        esperar(() -> "6".equals(valor("SELECT COUNT(*) FROM LOG WHERE ENVIADO = 'S'")));
        // SUM over ENVIADO = 'S' counts each true comparison as 1, so "6|6" means every row is
        // marked.
        assertEquals("6|6", valor("SELECT COUNT(*) || '|' || SUM(ENVIADO = 'S') FROM LOG"));
    }
}
