/*
 * Checks the manager's daily totals. As employee 1, it stores three finished trips and one
 * occurrence, and syncs them so the server holds them. It then makes employee 3 active and opens
 * the app, which shows the expandable totals list. Groups are keyed by activity or motive, and
 * each child is one equipment with its count and, for trips, its weight.
 */
package br.com.mitator.tema5;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FragmentoListaGerenteTest extends Apoio {

    private String textos(View linha, int... ids) {
        StringBuilder textos = new StringBuilder();
        for (int id : ids) {
            textos.append('|').append(((TextView) linha.findViewById(id)).getText());
        }
        // substring(1) drops the leading separator, so ids 1 and 2 give "a|b"; with no ids the
        // empty builder makes substring(1) throw.
        return textos.substring(1);
    }

    @Test
    public void totaisDoDiaPorAtividadeOuMotivoEEquipamento() {
        entrarComo(1);
        crud.GravaTurno("1", "1", " ", "100", "I");
        // The weights add up per equipment: 1000 + 1500 on equipment 1 give 2.5 t, and 500 on
        // equipment 3 gives 0.5 t, for a group total of 3.0 t over three trips.
        registrar("A", 1, 1, true, "CTE_PESO", "1000");
        registrar("A", 1, 1, true, "CTE_PESO", "1500");
        registrar("A", 1, 3, true, "CTE_PESO", "500");
        registrar("O", 3, 1, true);
        // The totals are loaded from the server when the list opens, so the records have to reach
        // it first.
        sincronizar();

        // Switching the active employee to 3 is what brings up the manager list here.
        crud.setAtivo("3");
        TelaAplicacao tela = abrirAplicacao();
        ExpandableListView lista = (ExpandableListView) tela.findViewById(R.id.ListaGerente);
        ExpandableListAdapter totais = lista.getExpandableListAdapter();
        assertEquals(2, totais.getGroupCount());
        // the trips' group is the one inflated with the weight column
        int viagens = totais.getGroupView(0, false, null, lista).findViewById(R.id.TPesoP) != null ? 0 : 1;

        assertEquals("TRANSPORTE DE MINERIO|3|3.0 t",
                textos(totais.getGroupView(viagens, false, null, lista), R.id.TDescricaoP, R.id.TQtdeP, R.id.TPesoP));
        assertEquals(2, totais.getChildrenCount(viagens));
        assertEquals("CAMINHAO 01|2 Viagens|2.5 t",
                textos(totais.getChildView(viagens, 0, false, null, lista), R.id.TEquipamento, R.id.TQtde, R.id.TPeso));
        assertEquals("PA CARREGADEIRA 03|1 Viagens|0.5 t",
                textos(totais.getChildView(viagens, 1, true, null, lista), R.id.TEquipamento, R.id.TQtde, R.id.TPeso));
        // With exactly two groups, 1 - viagens picks the one that is not the trips' group.
        assertEquals("MANUTENCAO|1",
                textos(totais.getGroupView(1 - viagens, false, null, lista), R.id.TDescricaoPo, R.id.TQtdePo));
        assertEquals("CAMINHAO 01|1 Ocorrências",
                textos(totais.getChildView(1 - viagens, 0, true, null, lista), R.id.TEquipamento, R.id.TQtde));
    }
}
