/*
 * Drives the trip form of TelaAplicacao through Apoio's helpers and checks the APONTAMENTO rows
 * with SQL. Before each test, employee 1 is logged in with a shift open, and each test opens the
 * screen with a location reading already delivered. The tests cover a start and finish, a motive
 * typed instead of picked, ticket and invoice numbers already used, and transfers that need both
 * an origin and a destination place.
 */
package br.com.mitator.tema5;

import android.app.ProgressDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FragmentoApontamentoTest extends Apoio {

    TelaAplicacao tela;

    @Before
    public void turnoAberto() {
        entrarComo(1);
        // Opens shift 1 with hour meter 100, so the trip form is offered and registrar's MAX(_id)
        // of APONTURNO gives 1.
        crud.GravaTurno("1", "1", " ", "100", "I");
    }

    private void abrir() {
        tela = abrirAplicacao();
        // A reading delivered at opening gives the form a position before any button is pressed.
        localizar(tela, -23.5, -46.6);
    }

    @Test
    public void iniciaEFinalizaViagem() {
        abrir();
        // Text that matches no dropdown pick leaves no motive selected, so the press below only
        // shows the toast and stores nothing.
        digitar(tela, R.id.EditApontamento, "LIMPEZA"); // typed, in no list
        clicar(tela, R.id.ButtonApontamento);
        assertTrue(ShadowToast.showedToast("Complete todos os campos para poder realizar o apontamento"));
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTAMENTO"));
        escolher(tela, R.id.EditApontamento, "LIMPEZA DE PATIO");
        digitar(tela, R.id.EditObservacaoApontamento, "pátio leste");
        gravar(tela, R.id.ButtonApontamento);
        // Expected fields: TIPO A, started S, motive 2 for LIMPEZA DE PATIO, shift 1, equipment 1,
        // then the comment as typed.
        assertEquals("A|S|2|1|1|pátio leste", valor("SELECT TIPO || '|' || INICIADA || '|' || IDMOTIVO || '|' || _IDAPONTURNO"
                + " || '|' || IDEQUIPAMENTO || '|' || COMENTARIO FROM APONTAMENTO"));
        // While a trip is running, the occurrence button appears and the same button switches to
        // finishing.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.ButtonOcorrencia).getVisibility());
        assertEquals("FINALIZAR VIAGEM", texto(tela, R.id.ButtonApontamento));

        // The second press finishes the running row: it sets DATAHORAFINAL and INICIADA N, then
        // asks about a new trip.
        gravar(tela, R.id.ButtonApontamento);
        assertEquals("N", valor("SELECT INICIADA FROM APONTAMENTO WHERE DATAHORAFINAL IS NOT NULL"));
        assertEquals("Deseja iniciar uma nova viagem?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("INICIAR VIAGEM", texto(tela, R.id.ButtonApontamento));
    }

    @Test
    public void ticketENotaJaUsadosNaoFinalizam() {
        // Finished trip _id 1 already holds ticket 55 and invoice 77, so the trip started below
        // gets _id 2.
        registrar("A", 1, 1, true, "CTE_TICKET", "55", "CTE_NOTA", "77");
        abrir();
        escolher(tela, R.id.EditApontamento, "TRANSPORTE DE MINERIO");
        gravar(tela, R.id.ButtonApontamento);
        digitar(tela, R.id.Editcteticket, "55");
        digitar(tela, R.id.Editctepeso, "1500");
        digitar(tela, R.id.Editctenota, "78");
        // The reused ticket 55 is rejected even though invoice 78 is new; the next attempt reuses
        // invoice 77 with a new ticket.
        gravar(tela, R.id.ButtonApontamento);
        assertTrue(ShadowToast.showedToast("Você ja utilizou esse numero de ticket antes."));
        digitar(tela, R.id.Editcteticket, "56");
        digitar(tela, R.id.Editctenota, "77");
        gravar(tela, R.id.ButtonApontamento);
        assertTrue(ShadowToast.showedToast("Você ja utilizou esse numero de nota fiscal antes."));
        // After both refusals, trip 2 is still open.
        assertEquals("S", valor("SELECT INICIADA FROM APONTAMENTO WHERE _id = 2"));

        digitar(tela, R.id.Editctenota, "78");
        gravar(tela, R.id.ButtonApontamento);
        // CTE_PESO is stored as a real, so the typed 1500 reads back as 1500.0.
        assertEquals("N|56|1500.0|78", valor("SELECT INICIADA || '|' || CTE_TICKET || '|' || CTE_PESO || '|' || CTE_NOTA"
                + " FROM APONTAMENTO WHERE _id = 2"));
    }

    @Test
    public void viagemEntreLocaisPedeODescarga() {
        abrir();
        escolher(tela, R.id.EditApontamento, "TRANSFERENCIA DE CARGA");
        // The origin is picked before starting; MINA NORTE becomes IDCARGA 1.
        escolher(tela, R.id.EditLocal, "MINA NORTE");
        gravar(tela, R.id.ButtonApontamento);
        assertEquals("1", valor("SELECT IDCARGA FROM APONTAMENTO WHERE INICIADA = 'S'"));

        gravar(tela, R.id.ButtonApontamento);
        assertTrue(ShadowToast.showedToast("Complete todos os campos para poder realizar o apontamento"));
        // A destination typed instead of picked gives a different toast from the empty case, and
        // the trip stays open.
        digitar(tela, R.id.EditLocalD, "BRITADOR 2"); // typed, in no list
        gravar(tela, R.id.ButtonApontamento);
        assertTrue(ShadowToast.showedToast("Complete todos os campos"));
        assertEquals("S", valor("SELECT INICIADA FROM APONTAMENTO"));
        escolher(tela, R.id.EditLocalD, "BRITADOR");
        gravar(tela, R.id.ButtonApontamento);
        assertEquals("N|1|2", valor("SELECT INICIADA || '|' || IDCARGA || '|' || IDDESCARGA FROM APONTAMENTO"));
        // After a finish, the latest dialog is a progress dialog, not the new-trip question.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void viagemEntreLocaisSemOrigemPedeAOrigemNaMesmaTela() {
        abrir();
        escolher(tela, R.id.EditApontamento, "TRANSFERENCIA DE CARGA");
        // The trip starts with no origin, and the finish attempt with only a destination is
        // refused while the button stays enabled.
        gravar(tela, R.id.ButtonApontamento);
        escolher(tela, R.id.EditLocalD, "BRITADOR");
        gravar(tela, R.id.ButtonApontamento);
        assertTrue(ShadowToast.showedToast("Complete todos os campos"));
        assertTrue(tela.findViewById(R.id.ButtonApontamento).isEnabled());

        escolher(tela, R.id.EditLocal, "MINA NORTE");
        gravar(tela, R.id.ButtonApontamento);
        assertEquals("N|1|2", valor("SELECT INICIADA || '|' || IDCARGA || '|' || IDDESCARGA FROM APONTAMENTO"));
    }
}
