/*
 * Drives the trip-recording screen, where an activity is chosen from a dropdown together with
 * origin and destination places, and ticket, weight, invoice and note fields are filled in. The
 * lists are cursors from ControleTabela, and the last "A" record decides at creation whether a
 * trip is already running, which sets iniciada, the main button label and the visible field
 * groups. Pressing the main button runs validarCampos, which calls capturaCampos; that opens a
 * progress dialog and passes the values to the hosting TelaAplicacao's registraApontamento.
 * apontamentoGravado and apontamentoNaoGravado flip the state and dismiss that dialog, so they
 * depend on capturaCampos having run first. The chosen activity's TIPO ("1", "2" or "3") makes
 * controle resize the ticket and load layouts.
 */
package br.com.mitator.tema5.fragmento;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import br.com.mitator.tema5.ControleTabela;
import br.com.mitator.tema5.R;
import br.com.mitator.tema5.TelaAplicacao;
import br.com.mitator.tema5.WebService;

/**
 * The hosting activity must be a TelaAplicacao, because the listeners, capturaCampos and the
 * occurrence button all cast getActivity() to it.
 */
public class FragmentoApontamento extends Fragment {

    // Captura Campos
    TextInputEditText Eobra, Eticket, Epeso, Enota, Eobservacao;
    // Layouts
    RelativeLayout relativo;
    /**
     * The load group with the origin and destination pickers; only cargaa gives it a height, while
     * ticket and fechar collapse it to zero.
     */
    LinearLayout rcarga;
    // Apontamento
    AutoCompleteTextView Eapontamento;
    /**
     * Opens the activity dropdown; it is disabled while a trip is running so the activity cannot
     * be changed mid-trip.
     */
    ImageView arrowA;
    // Local de Carga
    AutoCompleteTextView Elocal;
    /**
     * Opens the origin dropdown; local keeps it enabled in both trip states.
     */
    ImageView arrowL;
    // Local de Descarga
    AutoCompleteTextView ElocalD;
    /**
     * Opens the destination dropdown; local enables it only while a trip is running.
     */
    ImageView arrowLD;
    // Botoes
    Button Bapontamento, Bocorrencia;
    // variaveis controle
    Boolean iniciada = false;
    /**
     * TIPO of the current activity, set on restore and on each dropdown pick; the finish branch of
     * validarCampos compares it, so it must have been set before a trip can be finished.
     */
    String tipo;
    /**
     * carga and carga2 carry location _id values to registraApontamento: at start carga is the
     * origin, at finish carga is the destination and carga2 the origin.
     */
    String atividade = "", observacao = "", ticket = "", peso = "", nota = "", carga = "", carga2 = null;
    /**
     * Set to false just before each send and back to true on every outcome, refusal or declined
     * restart.
     */
    Boolean podeApontar = true;
    // Dialog
    ProgressDialog progress;
    // adapter
    SimpleCursorAdapter adapterApo;
    // cursor
    Cursor cursorAtividade, cursorUltimoApontamento, cursorUsuario, cursorLocalCarga, cursorLocal, cursorLocalD,
            cursorListaFuncionario, cursorApontamento, cursorListaAtividade, cursorListaLocal;
    //campos tabelas
    String[] nomeCampos;
    /**
     * Shared by Fspatividade and Fsplocal, which both fill it with the single tdescricao view that
     * shows the DESCRICAO column.
     */
    int[] idViews;
    //Controle
    ControleTabela crud;
    //Webservice
    WebService ws;
    /**
     * Root of the inflated layout, kept so that findview and the return value use the same tree.
     */
    View view;

    /**
     * Order matters: findview must bind the widgets first, crud must exist before the three
     * loaders, and the adapters must be set before the restore block puts text into the fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_fragmento_apontamento, container, false);

        // Captura Elementos dos Campos
        findview(view);

        // Instancia o crud para poder manipular o banco de dados
        crud = new ControleTabela(getContext());
        ws = new WebService(getContext());

        //Carrega os dados para o spinner Apontamento
        Fspatividade();

        //carrega o funcionario ativo e insere o nome da obra
        FUsuario();

        //carrega os dados para o campo LocalCarga(spinner)
        Fsplocal();

        // The last record of kind "A"; when its INICIADA is "S" a trip is still open and the
        // screen reopens in finish mode.
        cursorApontamento = crud.UltimoApontamento("A");

        if (cursorApontamento != null && cursorApontamento.getCount() > 0) {
            // The column is read without moving the cursor, so UltimoApontamento has to return it
            // already on a row.
            if (cursorApontamento.getString(cursorApontamento.getColumnIndexOrThrow("INICIADA")).equals("S")) {
                iniciada = true;
                Bocorrencia.setVisibility(View.VISIBLE);

                // Looks up the running trip's activity by its IDMOTIVO. This replaces the field
                // cursorAtividade, but the dropdown adapter keeps its own cursor.
                cursorAtividade = crud.CarregarListaAtividade("_id = " + cursorApontamento.getString(cursorApontamento.getColumnIndexOrThrow("IDMOTIVO")));
                Eapontamento.setText(cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("DESCRICAO")));
                tipo = cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("TIPO"));
                // controle runs after iniciada becomes true, so ticket shows the ticket group and
                // local enables the destination picker.
                controle();
                // For a TIPO "3" trip the origin stored at start (IDCARGA) is shown again in
                // Elocal; if no place matches, Elocal stays empty.
                if (cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("TIPO")).equals("3")) {
                    cursorLocalCarga = crud.CarregarListaLocal("_id = " + cursorApontamento.getString(cursorApontamento.getColumnIndexOrThrow("IDCARGA")));
                    if (cursorLocalCarga != null && cursorLocalCarga.getCount() > 0) {
                        Elocal.setText(cursorLocalCarga.getString(cursorLocalCarga.getColumnIndexOrThrow("DESCRICAO")));
                    }
                }
                // The activity is locked for the rest of the trip; apontamentoGravado unlocks it.
                arrowA.setEnabled(false);
                Eapontamento.setEnabled(false);
                Bapontamento.setText("FINALIZAR VIAGEM");
            } else {
                // A last record whose INICIADA is anything other than "S" means no trip is open,
                // so the screen waits for a start.
                Bocorrencia.setVisibility(View.INVISIBLE);
                iniciada = false;
                arrowA.setEnabled(true);
                Eapontamento.setEnabled(true);
                Bapontamento.setText("INICIAR VIAGEM");
            }
        } else {
            // With no "A" record at all the screen also opens ready to start a trip.
            Bocorrencia.setVisibility(View.INVISIBLE);
            iniciada = false;
            arrowA.setEnabled(true);
            Eapontamento.setEnabled(true);
            Bapontamento.setText("INICIAR VIAGEM");
        }

        // Funcao para fazer spinner aparecer só quando clicar no Text
        Eapontamento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The field acts as a picker: while enabled, focus hides the keyboard and opens
                // the list instead of inviting typing.
                if (Eapontamento.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Eapontamento);
                    Eapontamento.showDropDown();
                }
            }
        });

        Eapontamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Eapontamento.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Eapontamento);
                    Eapontamento.showDropDown();
                }
            }
        });

        // The arrow only opens the list; unlike the field it does not hide the keyboard.
        arrowA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Eapontamento.isEnabled()) {
                    Eapontamento.showDropDown();
                }
            }
        });

        Eapontamento.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's own cursor, so moving it leaves cursorAtividade
                // on the picked row, and the start branch of validarCampos reads TIPO from there.
                cursorAtividade = adapterApo.getCursor();
                cursorAtividade.moveToPosition(position);
                // Devolvendo o valor selecionado no dropdown ao autocompletarTextview
                Eapontamento.setText(cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("DESCRICAO")));
                tipo = cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("TIPO"));
                // controle looks the activity up again by the text just set and shows the field
                // groups for its TIPO.
                controle();
            }

        });


        // Funcao para fazer spinner aparecer só quando clicar no Text

        Elocal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (Elocal.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Elocal);
                    Elocal.showDropDown();
                }
            }
        });

        Elocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Elocal.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Elocal);
                    Elocal.showDropDown();
                }
            }
        });

        arrowL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Elocal.isEnabled()) {
                    Elocal.showDropDown();
                }
            }
        });

        Elocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // cursorLocal is the cursor behind Elocal's adapter, so position maps straight to
                // the clicked row.
                cursorLocal.moveToPosition(position);
                // Devolvendo o valor selecionado no dropdown ao autocompletarTextview
                Elocal.setText(cursorLocal.getString(cursorLocal.getColumnIndexOrThrow("DESCRICAO")));
            }
        });


        // Funcao para fazer spinner aparecer só quando clicar no Text

        ElocalD.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (ElocalD.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(ElocalD);
                    ElocalD.showDropDown();
                }
            }
        });

        ElocalD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ElocalD.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(ElocalD);
                    ElocalD.showDropDown();
                }
            }
        });

        arrowLD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ElocalD.isEnabled()) {
                    ElocalD.showDropDown();
                }
            }
        });

        ElocalD.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The destination has its own cursor over the same places, so moving it never
                // shifts the origin picker's position.
                cursorLocalD.moveToPosition(position);
                // Devolvendo o valor selecionado no dropdown ao autocompletarTextview
                ElocalD.setText(cursorLocalD.getString(cursorLocalD.getColumnIndexOrThrow("DESCRICAO")));
            }
        });

        // Botao Apontamento

        Bapontamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TelaAplicacao) getActivity()).EscondeTeclado(Bapontamento);
                // All checks and the send start here; the occurrence button instead hands off to
                // the host's validarocorrencia.
                validarCampos();
            }
        });

        // Botao Ocorrencia

        Bocorrencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TelaAplicacao) getActivity()).validarocorrencia();
            }
        });


        return view;
    }

    /**
     * Shown after a trip finishes with a type other than "3". The dialog cannot be dismissed
     * without choosing. apontamentoGravado has already set iniciada to false but left the activity
     * text in place, so SIM starts a new trip with the same activity.
     */
    public void novoApontamento() {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getContext());
        dialogo1.setTitle("Fim da Viagem");
        dialogo1.setMessage("Deseja iniciar uma nova viagem?");
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                validarCampos();
            }
        });
        dialogo1.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                // NÃO only resets the flag; the fields cleared by apontamentoGravado stay empty.
                podeApontar = true;
            }
        });
        dialogo1.create();
        dialogo1.show();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Loads every activity (null filter) into adapterApo; until a restore replaces it,
     * cursorAtividade is the same cursor the adapter shows.
     */
    private void Fspatividade() {
        // carrega o dados da tabela e converte em cursor

        cursorAtividade = crud.CarregarListaAtividade(null);

        // a partir do cursor, ele pega o campo que quer mostrar e coloca dentro de um array
        // esse array serve para mostrar o campo nas posições, pois o adapter necessita de um array para
        // diferenciar os campos que quer mostrar

        nomeCampos = new String[]{"DESCRICAO"};

        //aqui ele coloca os campos em um textview para mostrar no spinner

        idViews = new int[]{R.id.tdescricao};

        // aqui ele cria o adapter para ser usado no spinner, com base no layout, array e textview

        adapterApo = new SimpleCursorAdapter(getContext(), R.layout.listamotivos, cursorAtividade,
                nomeCampos, idViews, 0);

        // Configura o adapter para ser usado no dropdown
        Eapontamento.setAdapter(adapterApo);
    }

    /**
     * Both pickers list every place, but each gets its own cursor and adapter so that their row
     * positions stay independent.
     */
    private void Fsplocal() {
        // a partir do cursor, ele pega o campo que quer mostrar e coloca dentro de um array
        // esse array serve para mostrar o campo nas posições, pois o adapter necessita de um array para
        // diferenciar os campos que quer mostrar

        nomeCampos = new String[]{"DESCRICAO"};

        //aqui ele coloca os campos em um textview para mostrar no spinner

        idViews = new int[]{R.id.tdescricao};

        // carrega o dados da tabela e converte em cursor
        cursorLocal = crud.CarregarListaLocal(null);

        // aqui ele cria o adapter para ser usado no spinner, com base no layout, array e textview
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.listamotivos, cursorLocal,
                nomeCampos, idViews, 0);

        // Configura o adapter para ser usado no dropdown
        Elocal.setAdapter(adapter);

        // A second query over the same table, rather than reusing cursorLocal, gives the
        // destination picker a separate cursor.
        cursorLocalD = crud.CarregarListaLocal(null);

        // aqui ele cria o adapter para ser usado no spinner, com base no layout, array e textview
        SimpleCursorAdapter adapter1 = new SimpleCursorAdapter(getContext(), R.layout.listamotivos, cursorLocalD,
                nomeCampos, idViews, 0);

        // Configura o adapter para ser usado no dropdown
        ElocalD.setAdapter(adapter1);
    }


    /**
     * Shows the OBRA of the first employee whose ATIVO is 'S'; if none exists Eobra stays empty.
     * The start path in capturaCampos later looks the employee up by this same OBRA text.
     */
    private void FUsuario() {
        cursorUsuario = crud.CarregarListaFuncionario("ATIVO = 'S'");
        if (cursorUsuario != null && cursorUsuario.getCount() > 0) {
            // Insere o nome da obra do funcionario ativo nesse layout
            Eobra.setText(cursorUsuario.getString(cursorUsuario.getColumnIndexOrThrow("OBRA")));
        }
    }

    /**
     * Binds every widget the other methods use; it must run before any of them.
     */
    private void findview(View view) {
        // Captura Elementos dos Campos
        Eobra = view.findViewById(R.id.EditObraApontamento);
        Eticket = view.findViewById(R.id.Editcteticket);
        Epeso = view.findViewById(R.id.Editctepeso);
        Enota = view.findViewById(R.id.Editctenota);
        relativo = view.findViewById(R.id.LayoutTicket);
        rcarga = view.findViewById(R.id.LayoutCarga);
        Eobservacao = view.findViewById(R.id.EditObservacaoApontamento);
        Eapontamento = view.findViewById(R.id.EditApontamento);
        arrowA = view.findViewById(R.id.arrowApontamento);
        Elocal = view.findViewById(R.id.EditLocal);
        arrowL = view.findViewById(R.id.arrowLocal);
        ElocalD = view.findViewById(R.id.EditLocalD);
        arrowLD = view.findViewById(R.id.arrowLocalD);
        Bapontamento = view.findViewById(R.id.ButtonApontamento);
        Bocorrencia = view.findViewById(R.id.ButtonOcorrencia);
    }

    // Verifica se todos os campos estao preenchidos

    public void validarCampos() {
        // Finishing a trip checks fields by type. Starting one only needs the activity text, the
        // name of a stored activity, and every type then goes the same way.
        if (iniciada) {
            // Finish path: with an empty activity text nothing happens, with no message and no
            // send.
            if ((Eapontamento.length()) > 0 && !Eapontamento.getText().equals("")) {
                // TIPO "1" checks ticket, then ticket reuse, then weight, then invoice, then
                // invoice reuse, and stops at the first failure. For example, a ticket already
                // stored in CTE_TICKET shows the ticket message, and weight is never checked.
                if (tipo.equals("1")) {
                    if ((Eticket.length()) != 0 && !Eticket.getText().equals("")) {
                        // Verifica se o numero do ticket foi utilizado antes
                        if (validaticket(Eticket.getText().toString())) {
                            if ((Epeso.length()) != 0 && !Epeso.getText().equals("")) {
                                if ((Enota.length()) != 0 && !Enota.getText().equals("")) {
                                    if (validanota(Enota.getText().toString())) {
                                        podeApontar = false;
                                        capturaCampos();
                                    } else {
                                        Toast.makeText(getContext(), "Você ja utilizou esse numero de nota fiscal antes.", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), "Você ja utilizou esse numero de ticket antes.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
                    }
                } else if (tipo.equals("2")) {
                    // TIPO "2" needs nothing beyond the activity.
                    podeApontar = false;
                    capturaCampos();
                } else if (tipo.equals("3")) {
                    // TIPO "3" only needs destination text here; capturaCampos later refuses it if
                    // that text matches no stored place. Any other TIPO matches no branch, and
                    // nothing is sent.
                    if ((ElocalD.length()) != 0 && !ElocalD.getText().equals("")) {
                        podeApontar = false;
                        capturaCampos();
                    } else {
                        Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        } else {
            // Start path: the text must equal a stored DESCRICAO exactly; the value is quoted with
            // sqlEscapeString before it goes into the filter.
            if ((Eapontamento.length()) > 0 && !Eapontamento.getText().equals("")
                    && crud.CarregarListaAtividade(" DESCRICAO = " + DatabaseUtils.sqlEscapeString(Eapontamento.getText().toString())).getCount() > 0) {

                // Every TIPO, including unknown ones, ends the same way; TIPO only matters later
                // for which fields capturaCampos fills.
                if (cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("TIPO")).equals("1")) {
                    podeApontar = false;
                    capturaCampos();
                } else if (cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("TIPO")).equals("2")) {
                    podeApontar = false;
                    capturaCampos();
                } else if (cursorAtividade.getString(cursorAtividade.getColumnIndexOrThrow("TIPO")).equals("3")) {
                    podeApontar = false;
                    capturaCampos();
                } else {
                    podeApontar = false;
                    capturaCampos();
                }

            } else {
                Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true when no stored record has this CTE_NOTA. sqlEscapeString quotes the text, so
     * O'1 becomes 'O''1'. The cursor is closed before returning.
     */
    private boolean validanota(String nota) {
        Boolean valido = true;
        Cursor cr = crud.CarregarListaApontamentoNotaTicket("CTE_NOTA = " + DatabaseUtils.sqlEscapeString(nota));
        if (cr.getCount() > 0) {
            valido = false;
        } else {
            valido = true;
        }
        cr.close();
        return valido;
    }

    /**
     * Same check as validanota, but against CTE_TICKET.
     */
    private boolean validaticket(String ticket) {
        Boolean valido = true;
        Cursor cr = crud.CarregarListaApontamentoNotaTicket("CTE_TICKET = " + DatabaseUtils.sqlEscapeString(ticket));
        if (cr.getCount() > 0) {
            valido = false;
        } else {
            valido = true;
        }
        cr.close();
        return valido;
    }

    /**
     * Every value is reset first, so fields that do not apply to the TIPO go out empty instead of
     * keeping a previous trip's values.
     */
    public void capturaCampos() {
        ticket = "";
        peso = "";
        nota = "";
        observacao = "";
        carga = "";
        // Reset to "" instead of null, so on a non-"3" finish carga2 is sent as "", while a failed
        // place lookup below sets it to null.
        carga2 = "";

        // The button stays disabled until a refusal below, apontamentoGravado or
        // apontamentoNaoGravado enables it again.
        Bapontamento.setEnabled(false);

        if (iniciada) {
            observacao = Eobservacao.getText().toString();
            //Busca o tipo do apontamento do campo atividade
            cursorListaAtividade = crud.CarregarListaAtividade(" DESCRICAO = " + DatabaseUtils.sqlEscapeString(Eapontamento.getText().toString()));

            // TIPO is taken from the stored activity that matches the field text, not from the
            // tipo field.
            if (cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("TIPO")).equals("1")) {
                ticket = Eticket.getText().toString();
                peso = Epeso.getText().toString();
                nota = Enota.getText().toString();
            } else if (cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("TIPO")).equals("3")) {
                // Destination _id for TIPO "3"; an unmatched destination text gives null, which
                // the check below refuses.
                cursorListaLocal = crud.CarregarListaLocal("DESCRICAO = " + DatabaseUtils.sqlEscapeString(ElocalD.getText().toString()) + " ");
                if (cursorListaLocal.getCount() > 0) {
                    carga = cursorListaLocal.getString(cursorListaLocal.getColumnIndexOrThrow("_id"));
                } else {
                    carga = null;
                }
            }

            // The open trip's record; its _id identifies the trip being finished.
            cursorUltimoApontamento = crud.UltimoApontamento("A");

            if (cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("TIPO")).equals("3")) {
                // The origin stored at start wins, and Elocal is read only when IDCARGA is null or
                // empty. For example, with IDCARGA null and Elocal text matching the place with
                // _id 7, carga2 becomes "7".
                if (cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("IDCARGA")) != null &&
                        !cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("IDCARGA")).equals("")) {
                    carga2 = cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("IDCARGA"));
                } else {
                    cursorListaLocal = crud.CarregarListaLocal("DESCRICAO = " + DatabaseUtils.sqlEscapeString(Elocal.getText().toString()) + " ");
                    if (cursorListaLocal != null && cursorListaLocal.getCount() > 0) {
                        carga2 = cursorListaLocal.getString(cursorListaLocal.getColumnIndexOrThrow("_id"));
                    } else {
                        carga2 = null;
                    }
                }

            }

            // A type "3" finish cannot be sent without an origin and a destination.
            if (cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("TIPO")).equals("3") && (carga2 == null || carga == null)) {
                // The user is returned to editing with the button re-enabled, and nothing is sent.
                Toast.makeText(getContext(), "Complete todos os campos", Toast.LENGTH_LONG).show();
                Bapontamento.setEnabled(true);
                podeApontar = true;
            } else {
                // Fica circulando
                progress = new ProgressDialog(getContext());
                // Not cancelable, so it stays up until apontamentoGravado or apontamentoNaoGravado
                // dismisses it.
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.setMessage("Carregando...");
                // The finish call passes the open record's _id, the captured values and a literal
                // "N".
                progress.show();
                ((TelaAplicacao) getActivity()).registraApontamento(cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("_id")),
                        observacao, ticket, peso, nota, carga, carga2, "N");
            }


        } else {
            // Start path: activity and note are captured; ticket, weight and invoice stay empty.
            atividade = Eapontamento.getText().toString();
            observacao = Eobservacao.getText().toString();

            //Busca o tipo do apontamento do campo atividade
            cursorListaAtividade = crud.CarregarListaAtividade(" DESCRICAO = " + DatabaseUtils.sqlEscapeString(Eapontamento.getText().toString()));

            // For TIPO "3" the origin comes from Elocal; unlike the finish path, a null carga here
            // is not refused and is passed on.
            if (cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("TIPO")).equals("3")) {
                cursorListaLocal = crud.CarregarListaLocal("DESCRICAO = " + DatabaseUtils.sqlEscapeString(Elocal.getText().toString()) + " ");
                if (cursorListaLocal != null && cursorListaLocal.getCount() > 0) {
                    carga = cursorListaLocal.getString(cursorListaLocal.getColumnIndexOrThrow("_id"));
                } else {
                    carga = null;
                }
            }

            // Employee row chosen by the OBRA shown in Eobra plus ATIVO = 'S'; its _id goes first
            // in the call.
            cursorListaFuncionario = crud.CarregarListaFuncionario("OBRA        = " + DatabaseUtils.sqlEscapeString(Eobra.getText().toString()) + " AND ATIVO = 'S'");
            // Reloaded by the captured description, so the activity _id sent matches the text at
            // the moment of capture.
            cursorListaAtividade = crud.CarregarListaAtividade("DESCRICAO     = " + DatabaseUtils.sqlEscapeString(atividade));

            // The row from UltimoAponturno supplies the IDEQUIPAMENTO and the _id passed with the
            // new record.
            cursorUltimoApontamento = crud.UltimoAponturno(null);

            // Fica circulando
            progress = new ProgressDialog(getContext());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setCanceledOnTouchOutside(false);
            progress.setMessage("Carregando...");
            // The start call passes, in order: employee _id, equipment, activity _id, the last
            // record's _id, "A", "S", then note, ticket, weight, invoice and origin.
            progress.show();
            ((TelaAplicacao) getActivity()).registraApontamento(cursorListaFuncionario.getString(cursorListaFuncionario.getColumnIndexOrThrow("_id")),
                    cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("IDEQUIPAMENTO")),
                    cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("_id")),
                    cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("_id")),
                    "A", "S", observacao, ticket, peso, nota, carga);
        }
    }

    /**
     * On success iniciada is flipped: a finished trip clears the fields and returns to start mode,
     * and a started trip locks the activity and switches to finish mode.
     */
    public void apontamentoGravado() {
        if (iniciada) {
            Eapontamento.setEnabled(true);
            arrowA.setEnabled(true);
            Bapontamento.setText("INICIAR VIAGEM");
            iniciada = false;
            // controle runs after iniciada becomes false, so ticket collapses the ticket group and
            // local disables the destination.
            controle();
            Elocal.setText("");
            ElocalD.setText("");
            Enota.setText("");
            Eticket.setText("");
            Epeso.setText("");
            Eobservacao.setText("");
            Bocorrencia.setVisibility(View.INVISIBLE);
            // Reads TIPO from the cursor capturaCampos just loaded; a TIPO "3" finish does not
            // offer a new trip.
            if (!cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("TIPO")).equals("3")) {
                novoApontamento();
            }
            Bapontamento.setEnabled(true);
            podeApontar = true;

        } else {
            Bapontamento.setEnabled(true);
            Eapontamento.setEnabled(false);
            arrowA.setEnabled(false);
            Bapontamento.setText("FINALIZAR VIAGEM");
            iniciada = true;
            controle();
            Bocorrencia.setVisibility(View.VISIBLE);
            podeApontar = true;
        }
        // Relies on the dialog opened by capturaCampos; this is the point where it closes.
        progress.dismiss();
    }

    /**
     * On failure a start attempt returns to start mode; unlike apontamentoGravado, it leaves
     * weight and note text in place and may still offer novoApontamento. A failed finish keeps the
     * screen in finish mode so it can be sent again.
     */
    public void apontamentoNaoGravado() {
        if (!iniciada) {
            Eapontamento.setEnabled(true);
            arrowA.setEnabled(true);
            Bapontamento.setText("INICIAR VIAGEM");
            iniciada = false;
            controle();
            Elocal.setText("");
            ElocalD.setText("");
            Enota.setText("");
            Eticket.setText("");
            Bocorrencia.setVisibility(View.INVISIBLE);
            if (!cursorListaAtividade.getString(cursorListaAtividade.getColumnIndexOrThrow("TIPO")).equals("3")) {
                novoApontamento();
            }
            Bapontamento.setEnabled(true);
            podeApontar = true;

        } else {
            Bapontamento.setEnabled(true);
            Eapontamento.setEnabled(false);
            arrowA.setEnabled(false);
            Bapontamento.setText("FINALIZAR VIAGEM");
            iniciada = true;
            controle();
            Bocorrencia.setVisibility(View.VISIBLE);
            podeApontar = true;
        }
        progress.dismiss();
    }

    //Controle do tipo de apontamento

    private void controle() {
        //Controle do tipo do apontamento
        //1-carga e descarga/ 2-apontamento geral / 3-troca de carga e descarga
        Cursor cursor = crud.CarregarListaAtividade("DESCRICAO = " + DatabaseUtils.sqlEscapeString(Eapontamento.getText().toString()) + " ");
        // Assumes the lookup returns a cursor already on a matching row; the cursor is closed
        // right after reading.
        String tipos = cursor.getString(cursor.getColumnIndexOrThrow("TIPO"));
        cursor.close();
        // Any TIPO other than "1", "2" or "3" leaves both layouts as they were.
        if (tipos.equals("1")) {
            ticket();
        } else if (tipos.equals("2")) {
            fechar();
        } else if (tipos.equals("3")) {
            cargaa();
        }


    }

    /**
     * TIPO "1": the load group is always hidden, and the ticket group is shown only while a trip
     * is running, since ticket, weight and invoice are asked for only when finishing.
     */
    private void ticket() {
        ViewGroup.LayoutParams params = relativo.getLayoutParams();
        if (iniciada) {
            relativo.setEnabled(true);
            // WRAP_CONTENT restores the natural height; height 0 hides the group but keeps it in
            // the layout.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            relativo.setLayoutParams(params);
        } else {
            relativo.setEnabled(false);
            params.height = 0;
            relativo.setLayoutParams(params);
        }

        ViewGroup.LayoutParams params2 = rcarga.getLayoutParams();
        params2.height = 0;
        rcarga.setLayoutParams(params2);
        rcarga.setEnabled(false);

    }

    /**
     * TIPO "2" needs no extra data, so both groups are collapsed and disabled.
     */
    private void fechar() {
        ViewGroup.LayoutParams params2 = rcarga.getLayoutParams();
        params2.height = 0;
        rcarga.setLayoutParams(params2);

        ViewGroup.LayoutParams params = relativo.getLayoutParams();
        params.height = 0;
        relativo.setLayoutParams(params);
        rcarga.setEnabled(false);
        relativo.setEnabled(false);

    }

    /**
     * TIPO "3" shows the load group and hides the ticket group, then local decides which pickers
     * can be used.
     */
    private void cargaa() {

        rcarga.setEnabled(true);

        ViewGroup.LayoutParams params2 = rcarga.getLayoutParams();
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rcarga.setLayoutParams(params2);

        ViewGroup.LayoutParams params = relativo.getLayoutParams();
        params.height = 0;
        relativo.setLayoutParams(params);

        relativo.setEnabled(false);

        local(iniciada);

    }

    /**
     * The origin stays usable in both states, so it can be picked at start or corrected at finish;
     * the destination is enabled only after the trip has started.
     */
    public void local(Boolean iniciado) {
        if (iniciado) {
            ElocalD.setEnabled(true);
            arrowLD.setEnabled(true);
            Elocal.setEnabled(true);
            arrowL.setEnabled(true);
        } else {
            ElocalD.setEnabled(false);
            arrowLD.setEnabled(false);
            Elocal.setEnabled(true);
            arrowL.setEnabled(true);
        }
    }
}
