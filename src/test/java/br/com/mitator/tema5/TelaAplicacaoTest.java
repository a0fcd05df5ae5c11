/*
 * Tests the main screen under Robolectric. It checks which fragment the screen opens on, which
 * bottom-bar items each employee type sees, and the toasts that block moving while a shift, trip
 * or occurrence is open. It also checks the back button that must be pressed twice to leave and
 * the 15-second wait for a location before a record is saved. The helpers fetch the bar, select an
 * item and let work run, and move the main looper's clock forward so timed callbacks fire.
 */
package br.com.mitator.tema5;

import android.support.design.widget.BottomNavigationView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import br.com.mitator.tema5.fragmento.FragmentoApontamento;
import br.com.mitator.tema5.fragmento.FragmentoListaGerente;
import br.com.mitator.tema5.fragmento.FragmentoOcorrencia;
import br.com.mitator.tema5.fragmento.FragmentoTurno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TelaAplicacaoTest extends Apoio {

    private BottomNavigationView barra(TelaAplicacao tela) {
        return (BottomNavigationView) tela.findViewById(R.id.navigation);
    }

    private void passar(TelaAplicacao tela, int segundos) {
        // idleFor runs the tasks on the main looper that fall due within that many seconds, which
        // is how the tests reach the 15-second location timeout without waiting.
        shadowOf(tela.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private void tocar(TelaAplicacao tela, int item) {
        barra(tela).setSelectedItemId(item);
        ocioso();
    }

    @Test
    public void operadorSemTurnoAbreNoTurnoEIniciaASincronizacao() {
        entrarComo(1);
        TelaAplicacao tela = abrirAplicacao();

        assertTrue(fragmento(tela) instanceof FragmentoTurno);
        // A null item means the manager-list entry is taken off the menu for employee type 1.
        assertNull(barra(tela).getMenu().findItem(R.id.navigation_lista_gerente));
        // Opening the app starts the sync service.
        assertEquals(ServicoSincronizacao.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        tocar(tela, R.id.navigation_apontamento);
        assertTrue(ShadowToast.showedToast("Inicie um turno para poder registrar atividades."));
        assertTrue(fragmento(tela) instanceof FragmentoTurno);

        // The first back press only shows the toast, and the second one finishes the screen.
        tela.onBackPressed();
        assertTrue(ShadowToast.showedToast("Pressione voltar para sair."));
        assertFalse(tela.isFinishing());
        tela.onBackPressed();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void barraSegueOTipoDoFuncionario() {
        entrarComo(3);
        TelaAplicacao gerente = abrirAplicacao();
        // For type 3 the bar is hidden and the screen opens on the manager list. For type 2 the
        // bar has four items, the manager list among them.
        assertEquals(View.INVISIBLE, barra(gerente).getVisibility());
        assertTrue(fragmento(gerente) instanceof FragmentoListaGerente);

        crud.setAtivo("2");
        TelaAplicacao supervisor = abrirAplicacao();
        assertEquals(4, barra(supervisor).getMenu().size());
        tocar(supervisor, R.id.navigation_lista_gerente);
        assertTrue(fragmento(supervisor) instanceof FragmentoListaGerente);
    }

    @Test
    public void abreNoQueEstaEmAbertoEGuardaOTurno() {
        entrarComo(1);
        crud.GravaTurno("1", "1", " ", "100", "I");
        // An open shift makes the screen open on the trip fragment instead of the shift.
        assertTrue(fragmento(abrirAplicacao()) instanceof FragmentoApontamento);

        String viagem = registrar("A", 2, 1, false);
        TelaAplicacao tela = abrirAplicacao();
        tocar(tela, R.id.navigation_turno);
        assertTrue(ShadowToast.showedToast("Finalize sua atividade para poder acessar o turno."));

        // The occurrence is tied through _IDORIGEM to the local ID of the open trip.
        registrar("O", 3, 1, false, "_IDORIGEM", viagem);
        tela = abrirAplicacao();
        ocioso();
        assertTrue(fragmento(tela) instanceof FragmentoOcorrencia);
        tocar(tela, R.id.navigation_turno);
        assertTrue(ShadowToast.showedToast("Finalize sua ocorrência para poder acessar o turno."));
        tocar(tela, R.id.navigation_apontamento);
        // While the occurrence is open, both the shift item and the trip item are refused and the
        // screen stays on the occurrence.
        assertTrue(ShadowToast.showedToast("Finalize a ocorrência primeiro para poder registrar novas atividades."));
        assertTrue(fragmento(tela) instanceof FragmentoOcorrencia);
    }

    @Test
    public void semLocalizacaoGravaComEspacoApos15Segundos() {
        entrarComo(1);
        TelaAplicacao tela = abrirAplicacao();
        escolher(tela, R.id.EditEquipamentoTurno, "CAMINHAO 01");
        digitar(tela, R.id.EditHorimetroTurnoInicial, "100");
        clicar(tela, R.id.ButtonTurno);
        // Nothing is saved at the click; the save waits for a location.
        assertNull(valor("SELECT _id FROM APONTURNO"));

        passar(tela, 15);
        // After 15 seconds with no location fix, LOCAL is saved as a single space.
        assertEquals(" ", valor("SELECT LOCAL FROM APONTURNO WHERE TIPO = 'I'"));
    }

    @Test
    public void cadaRegistroEsperaSeus15Segundos() {
        entrarComo(1);
        crud.GravaTurno("1", "1", " ", "100", "I");
        TelaAplicacao tela = abrirAplicacao();
        localizar(tela, -23.5, -46.6);
        escolher(tela, R.id.EditApontamento, "LIMPEZA DE PATIO");
        clicar(tela, R.id.ButtonApontamento);
        passar(tela, 1);
        localizar(tela, -23.5, -46.6);
        passar(tela, 9);
        clicar(tela, R.id.ButtonApontamento);
        passar(tela, 12);
        assertNull(valor("SELECT LOCALFINAL FROM APONTAMENTO"));
        localizar(tela, -22.0, -45.0);
        assertEquals("-22.0, -45.0", valor("SELECT LOCALFINAL FROM APONTAMENTO"));
    }
}
