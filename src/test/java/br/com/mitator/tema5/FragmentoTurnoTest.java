/*
 * Tests the shift form. One test opens and closes a shift and then switches users. Another finds
 * that no shift is offered when the clock falls outside every shift in the seed. A third checks
 * the hour meter when closing a shift that is already open. The first two edit the seed and
 * restart the server before logging in, because the shift list is loaded with the tables at login.
 */
package br.com.mitator.tema5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FragmentoTurnoTest extends Apoio {

    @Test
    public void abreEFechaTurnoETrocaUsuario() throws Exception {
        // one shift around the device's clock (America/Sao_Paulo, set in pom.xml): UTC is 3 h away
        int hora = LocalTime.now().getHour();
        // One shift from the start of the previous hour to the end of the next, clamped to the
        // day: hour 14 gives 13:00:00 to 15:59:59, and hour 0 gives 00:00:00 to 01:59:59.
        semente.getJSONObject("TURNO").put("linhas", new JSONArray().put(new JSONObject().put("iD", 1)
                .put("dESCRICAO", "TURNO ATUAL").put("hORAINI", String.format("%02d:00:00", Math.max(hora - 1, 0)))
                .put("hORAFIN", String.format("%02d:59:59", Math.min(hora + 1, 23)))));
        // The restart has to come before entrarComo, which loads the tables from the server.
        reiniciarServidor(semente);
        entrarComo(1);
        TelaAplicacao tela = abrirAplicacao();
        localizar(tela, -23.5, -46.6);
        // Employee, work site and shift are filled in without input, the shift being the one whose
        // hours hold the current time.
        assertEquals("JOAO OPERADOR", texto(tela, R.id.EditFuncionarioTurno));
        assertEquals("OBRA RODOANEL", texto(tela, R.id.EditObraTurno));
        assertEquals("TURNO ATUAL", texto(tela, R.id.EditTurno));

        // Equipment typed instead of picked is refused with the generic toast.
        digitar(tela, R.id.EditEquipamentoTurno, "ESCAVADEIRA"); // typed, in no list
        digitar(tela, R.id.EditHorimetroTurnoInicial, "100");
        clicar(tela, R.id.ButtonTurno);
        assertTrue(ShadowToast.showedToast("Complete todos os campos para poder realizar o apontamento"));
        escolher(tela, R.id.EditEquipamentoTurno, "ESCAVADEIRA 02");
        digitar(tela, R.id.EditHorimetroTurnoInicial, "100");
        gravar(tela, R.id.ButtonTurno);
        // Expected fields: employee 1, equipment 2 for ESCAVADEIRA 02, LOCAL as "lat, lon" from
        // the reading gravar delivers, and hour meter 100.
        assertEquals("1|2|-23.5, -46.6|100", valor("SELECT IDFUNCIONARIO || '|' || IDEQUIPAMENTO || '|' || LOCAL || '|' || HORIMETRO"
                + " FROM APONTURNO WHERE TIPO = 'I' AND IDTURNO IS NOT NULL"));
        assertEquals("FINALIZAR TURNO", texto(tela, R.id.ButtonTurno));

        digitar(tela, R.id.EditHorimetroTurnoFinal, "150");
        gravar(tela, R.id.ButtonTurno);
        // The closing row has TIPO F, and _IDORIGEM 1 points to the opening row with the same
        // IDTURNO.
        assertEquals("150|1", valor("SELECT HORIMETRO || '|' || _IDORIGEM FROM APONTURNO WHERE TIPO = 'F'"
                + " AND IDTURNO = (SELECT IDTURNO FROM APONTURNO WHERE TIPO = 'I')"));
        assertEquals("INICIAR TURNO", texto(tela, R.id.ButtonTurno));

        clicar(tela, R.id.ButtonTrocarUsuario);
        // Switching users leaves no active employee, starts TelaLogin and finishes this activity.
        assertNull(valor("SELECT _id FROM FUNCIONARIO WHERE ATIVO = 'S'"));
        assertEquals(".TelaLogin", proxima(tela));
        assertTrue(tela.isFinishing());

        TelaPrincipal inicio = iniciar();
        // Permission has to be granted again on a new start; proxima then skips the permission
        // requests and finds login, because nobody is active.
        permitirLocalizacao(inicio);
        assertEquals(".TelaLogin", proxima(inicio));
        assertNull(valor("SELECT _id FROM FUNCIONARIO WHERE ATIVO = 'S'"));
    }

    @Test
    public void foraDeTodoTurnoNaoAbreTurno() throws Exception {
        // Which of the seed's shifts is removed depends on whether the current hour is before
        // noon. The test expects the remaining one not to cover the current hour, and the empty
        // EditTurno checks this.
        semente.getJSONObject("TURNO").getJSONArray("linhas").remove(LocalTime.now().getHour() < 12 ? 0 : 1);
        reiniciarServidor(semente);
        entrarComo(1);
        TelaAplicacao tela = abrirAplicacao();
        assertEquals("", texto(tela, R.id.EditTurno));
        escolher(tela, R.id.EditEquipamentoTurno, "ESCAVADEIRA 02");
        digitar(tela, R.id.EditHorimetroTurnoInicial, "100");
        gravar(tela, R.id.ButtonTurno);
        assertTrue(ShadowToast.showedToast("Complete todos os campos para poder realizar o apontamento"));
        assertEquals("0", valor("SELECT COUNT(*) FROM APONTURNO"));
    }

    @Test
    public void horimetroVazioOuAbaixoDoUltimoNaoGrava() {
        entrarComo(1);
        // Shift already open with hour meter 100 on equipment 1, which the form shows as CAMINHAO
        // 01.
        crud.GravaTurno("1", "1", " ", "100", "I");
        TelaAplicacao tela = abrirAplicacao();
        tela.findViewById(R.id.navigation_turno).performClick();
        ocioso();
        localizar(tela, -23.5, -46.6);
        assertEquals("CAMINHAO 01", texto(tela, R.id.EditEquipamentoTurno));

        clicar(tela, R.id.ButtonTurno);
        assertTrue(ShadowToast.showedToast("Complete todos os campos para poder realizar o apontamento"));
        digitar(tela, R.id.EditHorimetroTurnoFinal, "99");
        clicar(tela, R.id.ButtonTurno);
        // 99 is below the last reading of 100, so the message quotes that last value.
        assertTrue(ShadowToast.showedToast("Digite um horimetro valido. O sue ultimo Horimetro foi 100"));
        // A reading arriving after the refused presses still stores nothing, leaving only the
        // opening row.
        localizar(tela, -23.5, -46.6);
        assertEquals("1", valor("SELECT COUNT(*) FROM APONTURNO"));
    }
}
