package br.com.mitator.tema5.fragmento;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import br.com.mitator.tema5.ControleTabela;
import br.com.mitator.tema5.R;
import br.com.mitator.tema5.WebService;
import br.com.mitator.tema5.cursorGerente;

/**
 * Totais do dia para o gerente: um grupo por atividade ou motivo, e nele um filho por equipamento.
 */
public class FragmentoListaGerente extends Fragment {

    ExpandableListView lista;
    ControleTabela crud;
    WebService ws;
    View view;

    public FragmentoListaGerente() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_fragmento_lista_gerente, container, false);
        lista = view.findViewById(R.id.ListaGerente);
        crud = new ControleTabela(getContext());
        ws = new WebService(getContext());

        // O dia vai como dd-MM-yyyy, a forma em que a sincronizacao envia as datas
        ws.CarregarGerente(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
        lista.setAdapter(new cursorGerente(crud.CarregarListaGerenteP(" "), getContext()));
        return view;
    }
}
