/*
 * Tests the occurrence form, reached from a running trip. Before each test, an open trip is
 * stored, the app is opened with a location reading, and the occurrence button is pressed. The
 * tests check that an occurrence starts and finishes linked to that trip, that back returns to the
 * trip form, and which fields are required: motive, hour meter and, for some motives, the fuel
 * amount.
 */
package br.com.mitator.tema5;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import br.com.mitator.tema5.fragmento.FragmentoApontamento;
import br.com.mitator.tema5.fragmento.FragmentoOcorrencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FragmentoOcorrenciaTest extends Apoio {

    TelaAplicacao tela;
    String viagem;

    @Before
    public void viagemAberta() {
        entrarComo(1);
        crud.GravaTurno("1", "1", " ", "100", "I");
        viagem = registrar("A", 1, 1, false); // activity 1: the _id of motivo ABASTECIMENTO too
        tela = abrirAplicacao();
        localizar(tela, -23.5, -46.6);
        clicar(tela, R.id.ButtonOcorrencia);
        assertTrue(fragmento(tela) instanceof FragmentoOcorrencia);
    }

    @Test
    public void iniciaEFinalizaOcorrenciaEVoltaAViagem() {
        escolher(tela, R.id.EditOcorrencia, "MANUTENCAO");
        digitar(tela, R.id.EditHorimetroOcorrencia, "110");
        gravar(tela, R.id.ButtonOcorrencia);
        // Expected fields: TIPO O, started S, motive 3 for MANUTENCAO, origin equal to the open
        // trip's _id, shift 1, start hour meter 110.
        assertEquals("O|S|3|" + viagem + "|1|110", valor("SELECT TIPO || '|' || INICIADA || '|' || IDMOTIVO || '|' || _IDORIGEM"
                + " || '|' || _IDAPONTURNO || '|' || HORIMETROINICIAL FROM APONTAMENTO WHERE TIPO = 'O'"));
        assertEquals("FINALIZAR OCORRÊNCIA", texto(tela, R.id.ButtonOcorrencia));

        // The same hour meter field takes the final reading when finishing, and it is stored as
        // HORIMETROFINAL.
        digitar(tela, R.id.EditHorimetroOcorrencia, "120");
        gravar(tela, R.id.ButtonOcorrencia);
        assertEquals("N|120", valor("SELECT INICIADA || '|' || HORIMETROFINAL FROM APONTAMENTO"
                + " WHERE TIPO = 'O' AND DATAHORAFINAL IS NOT NULL"));
        assertEquals("INICIAR OCORRÊNCIA", texto(tela, R.id.ButtonOcorrencia));

        // Back returns from the occurrence form to the trip form.
        tela.onBackPressed();
        ocioso();
        assertTrue(fragmento(tela) instanceof FragmentoApontamento);
    }

    @Test
    public void pedeMotivoEAbastecimentoParaMotivosAeB() {
        gravar(tela, R.id.ButtonOcorrencia);
        assertTrue(ShadowToast.showedToast("Complete todos os campos para poder realizar o apontamento"));
        escolher(tela, R.id.EditOcorrencia, "MANUTENCAO");
        // A motive without an hour meter stores nothing.
        gravar(tela, R.id.ButtonOcorrencia);
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTAMENTO WHERE TIPO = 'O'"));
        // Text typed in place of a picked motive stores nothing either, even with an hour meter.
        digitar(tela, R.id.EditOcorrencia, "MANUTENCAO GERAL"); // typed, in no list
        digitar(tela, R.id.EditHorimetroOcorrencia, "110");
        gravar(tela, R.id.ButtonOcorrencia);
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTAMENTO WHERE TIPO = 'O'"));

        escolher(tela, R.id.EditOcorrencia, "ABASTECIMENTO");
        // Picking ABASTECIMENTO reveals the fuel field, which then becomes required.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.EditAbastecimentoOcorrencia).getVisibility());
        digitar(tela, R.id.EditHorimetroOcorrencia, "110");
        // showedToast matches any toast since the last reset, and this message was already shown
        // earlier, so the reset makes the check below depend only on the next press.
        ShadowToast.reset();
        gravar(tela, R.id.ButtonOcorrencia);
        assertTrue(ShadowToast.showedToast("Complete todos os campos para poder realizar o apontamento"));
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTAMENTO WHERE TIPO = 'O'"));

        digitar(tela, R.id.EditAbastecimentoOcorrencia, "50");
        gravar(tela, R.id.ButtonOcorrencia);
        // Motive 1 is ABASTECIMENTO, and the typed 50 is stored as the real 50.0.
        assertEquals("1|50.0", valor("SELECT IDMOTIVO || '|' || ABASTECIMENTO FROM APONTAMENTO WHERE TIPO = 'O'"));
    }
}
