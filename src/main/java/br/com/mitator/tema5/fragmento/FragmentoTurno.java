/*
 * Drives a screen for starting and finishing a work shift on a piece of equipment, recording an
 * hourmeter reading each time. On creation it fills the current shift, the active employee and the
 * equipment pick list, then reads the latest shift record: if its TIPO is "I" the screen opens in
 * finish mode, otherwise in start mode. The shift button runs validarCampos, which checks the
 * fields and compares the typed reading with the highest earlier reading from ultimohorimetro,
 * then capturaCampos shows a blocking progress dialog and passes the values to the host activity's
 * registraTurno. turnoGravado and turnoNaoGravado close that dialog and set the mode held in
 * iniciada, so they need capturaCampos to have run first.
 */
package br.com.mitator.tema5.fragmento;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import br.com.mitator.tema5.ControleTabela;
import br.com.mitator.tema5.R;
import br.com.mitator.tema5.TelaAplicacao;
import br.com.mitator.tema5.TelaLogin;
import br.com.mitator.tema5.WebService;

public class FragmentoTurno extends Fragment {

    public FragmentoTurno(){
    }

    TextInputEditText EhorimetroInicial, EhorimetroFinal, Eobra, Efuncionario;
    AutoCompleteTextView Eturno, Eequipamento;
    Button Bturno, Btroca;
    ControleTabela crud;
    /**
     * cursor holds the latest shift record, cursor2 is reused for the shift and equipment lookups,
     * cursorT, cursorU and cursorE hold the shift, active employee and equipment rows; the
     * dropdown's item click reads from whatever cursorE currently holds.
     */
    Cursor cursor, cursor2, cursorT, cursorU, cursorE;
    ImageView arrowE, arrowA;
    String horimetro = "", turno = "", funcionario = "", equipamento = "";
    /**
     * True while a shift is open; it picks which reading field is validated and sent, and whether
     * the record type is "F" or "I".
     */
    boolean iniciada = false;
    View view;
    WebService ws;
    ProgressDialog progress;
    /**
     * Column names and matching view ids for the equipment adapter: the EQUIPAMENTO column is
     * shown in the tdescricao view of each row.
     */
    String[] nomeCampos;
    int[] idViews;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_fragmento_turno, container, false);
        findview(view);
        crud = new ControleTabela(getContext());
        ws = new WebService(getContext());
        // The fill helpers write into views and query crud, so findview and the creation of crud
        // must come before them.
        Fspturno();
        FUsuario();
        Fspequipamento();
        // A latest record with TIPO "I" means a shift was started and not yet finished, so the
        // screen must collect the final reading.
        cursor = crud.UltimoAponturno(null);
        if (cursor != null && cursor.getCount() > 0 ){
            if (cursor.getString(cursor.getColumnIndexOrThrow("TIPO")).equals("I")){
                iniciada = true;
                EhorimetroInicial.setText(cursor.getString(cursor.getColumnIndex("HORIMETRO")));
                EhorimetroInicial.setEnabled(false);
                EhorimetroFinal.setEnabled(true);
                // Equipment name and the "FINALIZAR TURNO" label are only applied when the shift
                // row referenced by IDTURNO is found, since the equipment lookup is nested inside
                // that check.
                cursor2 = crud.CarregarListaTurno("_id = "+ cursor.getString(cursor.getColumnIndexOrThrow("IDTURNO")));
                if (cursor2 != null && cursor2.getCount() > 0) {
                    Eturno.setText(cursor2.getString(cursor2.getColumnIndexOrThrow("DESCRICAO")));
                    cursor2 = crud.CarregarListaEquipamento("_id = "+ cursor.getString(cursor.getColumnIndexOrThrow("IDEQUIPAMENTO")));
                    if (cursor2 != null && cursor2.getCount() > 0) {
                        Eequipamento.setText(cursor2.getString(cursor2.getColumnIndexOrThrow("EQUIPAMENTO")));
                        Eequipamento.setEnabled(false);
                        Bturno.setText("FINALIZAR TURNO");
                    }
                }
            } else {
                iniciada = false;
                EhorimetroInicial.setEnabled(true);
                EhorimetroFinal.setEnabled(false);
                Eequipamento.setEnabled(true);
                Bturno.setText("INICIAR TURNO");
                // A stored EQUIPAMENTO value above zero fixes the equipment: the field is locked
                // and shows that row's name. Integer.parseInt throws on text that is not a whole
                // number.
                if (crud.carregarValor("EQUIPAMENTO").length() > 0 && Integer.parseInt(crud.carregarValor("EQUIPAMENTO")) > 0){
                    Eequipamento.setEnabled(false);
                    cursorE = crud.CarregarListaEquipamento("_id = '" + crud.carregarValor("EQUIPAMENTO") + "'");
                    if (cursorE != null && cursorE.getCount() > 0) {
                        cursorE.moveToFirst();
                        Eequipamento.setText(cursorE.getString(cursorE.getColumnIndexOrThrow("EQUIPAMENTO")));
                    }
                }
            }
        } else {
            // With no shift record at all the screen starts in start mode; iniciada keeps its
            // initial false.
            EhorimetroInicial.setEnabled(true);
            EhorimetroFinal.setEnabled(false);
            if (crud.carregarValor("EQUIPAMENTO").length() > 0 && Integer.parseInt(crud.carregarValor("EQUIPAMENTO")) > 0){
                Eequipamento.setEnabled(false);
                cursorE = crud.CarregarListaEquipamento("_id = '" + crud.carregarValor("EQUIPAMENTO") + "'");
                if (cursorE != null && cursorE.getCount() > 0) {
                    cursorE.moveToFirst();
                    Eequipamento.setText(cursorE.getString(cursorE.getColumnIndexOrThrow("EQUIPAMENTO")));
                }
            }
        }

        // The field acts as a pick list: the keyboard is hidden and the dropdown opened, but only
        // while the field is enabled. The cast requires the host activity to be a TelaAplicacao.
        Eequipamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Eequipamento.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Eequipamento);
                    Eequipamento.showDropDown();
                }
            }

        });

        arrowE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Eequipamento.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Eequipamento);
                    Eequipamento.showDropDown();
                }
            }
        });


        // The focus flag is not checked, so the dropdown opens both when focus arrives and when it
        // leaves, as long as the field is enabled.
        Eequipamento.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (Eequipamento.isEnabled()){
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Eequipamento);
                    Eequipamento.showDropDown();
                }

            }
        });
        Eequipamento.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes cursorE; the adapter is built over the full list in
                // Fspequipamento, and every branch that replaces cursorE with a single-row cursor
                // also disables the field.
                cursorE.moveToPosition(i);
                Eequipamento.setText(cursorE.getString(cursorE.getColumnIndexOrThrow("EQUIPAMENTO")));

            }
        });



        Btroca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching user deactivates the current employee and resets the stored USUARIO to
                // "0" before opening the login screen.
                crud.DesativaFuncionario();
                crud.alterarValor("USUARIO", "0");
                TelaAplicacao aplicacao = (TelaAplicacao) getActivity();
                Intent intent = new Intent(getContext(), TelaLogin.class);
                startActivity(intent);
                // getActivity returns null once the fragment is detached, so finish is only called
                // when a host exists.
                if (aplicacao != null) {
                    aplicacao.finish();
                }
            }
        });

        Bturno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TelaAplicacao) getActivity()).EscondeTeclado(Bturno);
                validarCampos();
            }
        });
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Loads every equipment row, unfiltered, as the source for the dropdown.
     */
    private void Fspequipamento(){
        cursorE = crud.CarregarListaEquipamento(null);
        nomeCampos = new String[]{"EQUIPAMENTO"};
        idViews = new int[]{R.id.tdescricao};
        SimpleCursorAdapter adapterE = new SimpleCursorAdapter(getContext(), R.layout.listamotivos, cursorE, nomeCampos, idViews, 0);
        Eequipamento.setAdapter(adapterE);
    }

    private void Fspturno(){
        // The shift shown is the one whose HORAINI..HORAFIN window contains the device's local
        // time, compared as times of day. Outside every window the field stays empty.
        cursorT = crud.CarregarListaTurno(" TIME('now','localtime') BETWEEN TIME(HORAINI) AND TIME(HORAFIN) ");
        if (cursorT.getCount() > 0) {
            Eturno.setText(cursorT.getString(cursorT.getColumnIndex("DESCRICAO")));
        }

    }

    /**
     * Only the first row of the employees marked ATIVO = 'S' fills the employee and site fields;
     * with none, both stay as they were.
     */
    private void FUsuario() {
        cursorU = crud.CarregarListaFuncionario("ATIVO = 'S' ");
        if (cursorU != null && cursorU.getCount() > 0){
            Efuncionario.setText(cursorU.getString(cursorU.getColumnIndexOrThrow("NOME")));
            Eobra.setText(cursorU.getString(cursorU.getColumnIndexOrThrow("OBRA")));
        }

    }

    private void findview(View view) {
        EhorimetroInicial = view.findViewById(R.id.EditHorimetroTurnoInicial);
        EhorimetroFinal = view.findViewById(R.id.EditHorimetroTurnoFinal);
        Eobra = view.findViewById(R.id.EditObraTurno);
        Efuncionario = view.findViewById(R.id.EditFuncionarioTurno);
        Eturno = view.findViewById(R.id.EditTurno);
        arrowA = view.findViewById(R.id.arrowTurno);
        Eequipamento = view.findViewById(R.id.EditEquipamentoTurno);
        arrowE = view.findViewById(R.id.arrowEquipamentoTurno);
        Bturno = view.findViewById(R.id.ButtonTurno);
        Btroca = view.findViewById(R.id.ButtonTrocarUsuario);
        // The shift is never typed; it comes from the time-of-day query or from the latest shift
        // record.
        Eturno.setEnabled(false);
    }

    /**
     * Finds the equipment by the typed name, then takes the HORIMETRO of its latest shift record
     * and, from its latest other record, HORIMETROINICIAL while INICIADA is "S" or HORIMETROFINAL
     * otherwise. Each side counts as 0 when it has no row, and the larger one is returned.
     */
    public int ultimohorimetro(){
        // sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so the
        // name is compared as a literal.
        Cursor cursorE1 = crud.CarregarListaEquipamento("EQUIPAMENTO = " + DatabaseUtils.sqlEscapeString(Eequipamento.getText().toString()));
        Cursor cursorTA = crud.UltimoAponturnoEquipamento(cursorE1.getString(cursorE1.getColumnIndexOrThrow("_id")));
        Cursor cursorA = crud.UltimoApontamentoEquipamento(cursorE1.getString(cursorE1.getColumnIndexOrThrow("_id")));
        int horiApoTurno, horiApo;
        if (cursorTA!= null && cursorTA.getCount() > 0) {
            horiApoTurno = cursorTA.getInt(cursorTA.getColumnIndexOrThrow("HORIMETRO"));
        } else {
            horiApoTurno = 0;
        }
        if (cursorTA != null && cursorA.getCount() > 0) {
            String iniciada = cursorA.getString(cursorA.getColumnIndexOrThrow("INICIADA"));
            if (iniciada.equals("S")) {
                horiApo = cursorA.getInt(cursorA.getColumnIndexOrThrow("HORIMETROINICIAL"));
            }else {
                horiApo = cursorA.getInt(cursorA.getColumnIndexOrThrow("HORIMETROFINAL"));
            }
        } else {
            horiApo = 0;
        }
        cursorE1.close();
        cursorTA.close();
        cursorA.close();
        // Example: a shift record of 1200 and a closed record ending at 1250 give 1250; a new
        // reading of 1240 would then be rejected by validarCampos.
        if (horiApoTurno > horiApo){
            return horiApoTurno;
        }else {
            return horiApo;
        }
    }

    /**
     * Checks run in order: shift filled, equipment filled and present in the table, then the
     * reading field for the current mode. Any failure shows the same "complete all fields"
     * message, except a reading below the last known one.
     */
    public void validarCampos(){
        if (Eturno.length() > 0 && !Eturno.getText().toString().equals("")){
            if (Eequipamento.length() >0 && !Eequipamento.getText().toString().equals("")
                    && crud.CarregarListaEquipamento("EQUIPAMENTO = " + DatabaseUtils.sqlEscapeString(Eequipamento.getText().toString())).getCount() > 0) {
                if (iniciada) {
                    if (EhorimetroFinal.length() > 0 && !EhorimetroFinal.getText().toString().equals("")) {
                    int ultimoHori = ultimohorimetro();
                        // A result of 0 means the equipment has no history, so any reading is
                        // accepted.
                        if (ultimoHori > 0) {
                            if (Integer.parseInt(EhorimetroFinal.getText().toString()) >= ultimoHori){
                                capturaCampos();
                            } else
                                Toast.makeText(getContext(), "Digite um horimetro valido. O sue ultimo Horimetro foi "+ultimoHori, Toast.LENGTH_SHORT).show();
                        }else {
                            capturaCampos();
                        }
                    } else
                        Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
                } else {
                    if (EhorimetroInicial.length() > 0 && !EhorimetroInicial.getText().equals("")) {
                        int ultimoHori = ultimohorimetro();
                        if (ultimoHori > 0) {
                            if (Integer.parseInt(EhorimetroInicial.getText().toString()) >= ultimoHori) {
                                capturaCampos();
                            } else
                                Toast.makeText(getContext(), "Digite um horimetro valido. O sue ultimo Horimetro foi " + ultimoHori, Toast.LENGTH_SHORT).show();
                        } else {
                            capturaCampos();
                        }
                    } else
                        Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
                }
            } else
                Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();

    }

    /**
     * The reading sent is the final one while a shift is open and the initial one otherwise.
     */
    public void capturaCampos(){
        if (iniciada) {
            horimetro = EhorimetroFinal.getText().toString();
        }else{
            horimetro = EhorimetroInicial.getText().toString();
        }
        turno = Eturno.getText().toString();
        equipamento = Eequipamento.getText().toString();
        funcionario = Efuncionario.getText().toString();
        // Disabling the button and showing a dialog that cannot be cancelled by back press or
        // outside touch keeps a second submission from starting until one of the callbacks runs.
        Bturno.setEnabled(false);
        progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage("Carregando...");
        progress.show();
        ((TelaAplicacao) getActivity()).registraTurno(horimetro, turno, equipamento, funcionario, iniciada ? "F": "I");
    }

    /**
     * Runs after a successful save and flips the mode. A finished shift clears both readings and
     * returns to start mode; a started shift locks the initial reading and equipment and waits for
     * the final one.
     */
    public void turnoGravado(){

        Bturno.setEnabled(true);
        progress.dismiss();
        if (iniciada) {
            EhorimetroInicial.setText("");
            EhorimetroFinal.setText("");
            EhorimetroFinal.setEnabled(false);
            EhorimetroInicial.setEnabled(true);
            arrowA.setEnabled(true);
            // After a finish, equipment is locked to the stored EQUIPAMENTO when one is set,
            // otherwise the user may pick again.
            if (crud.carregarValor("EQUIPAMENTO").length() > 0 && Integer.parseInt(crud.carregarValor("EQUIPAMENTO")) > 0){
                Eequipamento.setEnabled(false);
                cursorE = crud.CarregarListaEquipamento("_id = '" + crud.carregarValor("EQUIPAMENTO") + "'");
                if (cursorE != null && cursorE.getCount() > 0) {
                    cursorE.moveToFirst();
                    Eequipamento.setText(cursorE.getString(cursorE.getColumnIndexOrThrow("EQUIPAMENTO")));
                }
            }else {
                Eequipamento.setEnabled(true);
            }
            Bturno.setText("INICIAR TURNO");
            iniciada = false;
        }else {
            arrowA.setEnabled(false);
            Eequipamento.setEnabled(false);
            EhorimetroFinal.setEnabled(true);
            EhorimetroInicial.setEnabled(false);
            Bturno.setText("FINALIZAR TURNO");
            iniciada = true;
        }

    }
    /**
     * Runs after a failed save and keeps the mode that was active: finish mode is reapplied
     * unchanged, while a failed start clears the readings so they must be typed again.
     */
    public void turnoNaoGravado(){
        Bturno.setEnabled(true);
        progress.dismiss();
        if (iniciada) {
            arrowA.setEnabled(false);
            Eequipamento.setEnabled(false);
            EhorimetroFinal.setEnabled(true);
            EhorimetroInicial.setEnabled(false);
            Bturno.setText("FINALIZAR TURNO");
            iniciada = true;
        }else {
            EhorimetroInicial.setText("");
            EhorimetroFinal.setText("");
            EhorimetroFinal.setEnabled(false);
            EhorimetroInicial.setEnabled(true);
            arrowA.setEnabled(true);
            if (crud.carregarValor("EQUIPAMENTO").length() > 0 && Integer.parseInt(crud.carregarValor("EQUIPAMENTO")) > 0){
                Eequipamento.setEnabled(false);
                cursorE = crud.CarregarListaEquipamento("_id = '" + crud.carregarValor("EQUIPAMENTO") + "'");
                if (cursorE != null && cursorE.getCount() > 0) {
                    cursorE.moveToFirst();
                    Eequipamento.setText(cursorE.getString(cursorE.getColumnIndexOrThrow("EQUIPAMENTO")));
                }
            }else{
                Eequipamento.setEnabled(true);
            }
            Bturno.setText("INICIAR TURNO");
            iniciada = false;
        }

    }
}
