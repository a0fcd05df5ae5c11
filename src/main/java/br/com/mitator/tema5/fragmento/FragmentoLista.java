/*
 * Shows one day of records in a list driven by a calendar. onCreateView binds the views, fills the
 * list for the current date, and refills it through carregarLista on each calendar pick.
 * carregarLista passes the day as text, a flag for whether it is today, and the list itself to a
 * new cursorAdapter. The send button calls EnviaLog on the host activity, so the fragment must sit
 * in a TelaAplicacao or the cast fails.
 */
package br.com.mitator.tema5.fragmento;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import br.com.mitator.tema5.ControleTabela;
import br.com.mitator.tema5.R;
import br.com.mitator.tema5.TelaAplicacao;
import br.com.mitator.tema5.WebService;
import br.com.mitator.tema5.cursorAdapter;

/**
 * Historico de um dia: viagens e ocorrencias do dia escolhido no calendario, hoje primeiro.
 * Apagar so e oferecido para os registros de hoje.
 */
public class FragmentoLista extends Fragment {

    CalendarView calendario;
    ListView lista;
    Button BenviarLog;
    ControleTabela crud;
    WebService ws;
    View view;

    public FragmentoLista() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_fragmento_lista, container, false);
        // Must run before the listeners below are set, since calendario and BenviarLog stay null
        // until then.
        findview(view);
        crud = new ControleTabela(getContext());
        ws = new WebService(getContext());

        carregarLista(Calendar.getInstance());

        calendario.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int ano, int mes, int dia) {
                Calendar escolhido = Calendar.getInstance();
                // set keeps the current time of day and takes a zero-based month, the same range
                // CalendarView reports, so the three values pass unchanged.
                escolhido.set(ano, mes, dia);
                carregarLista(escolhido);
            }
        });

        BenviarLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TelaAplicacao) getActivity()).EnviaLog();
            }
        });
        return view;
    }

    // O dia vai como yyyy-MM-dd, a forma que DATE(DATA) compara
    private void carregarLista(Calendar escolhido) {
        // Locale.US keeps the digits ASCII on any device locale, so month index 2, day 5 always
        // gives "yyyy-03-05".
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dia = formato.format(escolhido.getTime());
        // Comparing two strings of the same format ignores the time of day: hoje is true only when
        // the picked date equals the device's current date.
        boolean hoje = dia.equals(formato.format(Calendar.getInstance().getTime()));
        Cursor cursor = crud.CarregarListaApontamentoHistorico(dia);
        // Each call puts a new adapter in place of the previous one, so the list shows only the
        // last day asked for.
        lista.setAdapter(new cursorAdapter(getContext(), cursor, dia, hoje, lista));
    }

    private void findview(View view) {
        calendario = view.findViewById(R.id.CalendarioLista);
        lista = view.findViewById(R.id.ListaHistorico);
        BenviarLog = view.findViewById(R.id.ButtonEnviarLog);
    }
}
