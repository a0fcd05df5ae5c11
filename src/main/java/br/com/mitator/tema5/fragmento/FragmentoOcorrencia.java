/*
 * Screen for opening and closing an occurrence record. On creation it loads every motive into a
 * drop-down and reads the last "O" record to decide whether an occurrence is already open. The
 * button runs validarCampos, which checks the typed hour-meter against ultimohorimetro and then
 * calls capturaCampos. capturaCampos shows a progress dialog and hands the data to the host
 * TelaAplicacao's registraOcorrencia. The host must then call ocorrenciaGravado or
 * ocorrenciaNaoGravado, which reset the screen and dismiss that dialog, so neither may run before
 * capturaCampos.
 */
package br.com.mitator.tema5.fragmento;

import android.app.ProgressDialog;
import android.database.Cursor;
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
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import br.com.mitator.tema5.ControleTabela;
import br.com.mitator.tema5.R;
import br.com.mitator.tema5.TelaAplicacao;
import br.com.mitator.tema5.WebService;

public class FragmentoOcorrencia extends Fragment {

    /**
     * cursorListaMotivo backs the drop-down adapter and is read by position in the item click
     * listener, so it must stay open while the view lives.
     */
    Cursor cursorMotivo, cursorListaMotivo, cursorUltimoApontamento, cursorUltOcor;
    ControleTabela crud;
    WebService ws;
    /**
     * True while an occurrence is open; it sets the button label and whether capturaCampos closes
     * the current record or opens a new one.
     */
    Boolean iniciada = false;
    TextInputEditText Ehorimetro, EAbastecimento, Eobservacao;
    AutoCompleteTextView Eocorrencia;
    ImageView arrowO;
    Button Bocorrencia;
    String nomeCampos[];
    /**
     * Values taken from the form at submission time by capturaCampos.
     */
    String horimetro="", motivo="", observacao="";
    int idViews[];
    /**
     * Set to false just before a submission and set back to true by either host callback.
     */
    Boolean podeApontar = true;
    /**
     * Created in capturaCampos and dismissed only by the two callbacks.
     */
    ProgressDialog progress;
    View view;

    public FragmentoOcorrencia() {

        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_fragmento_ocorrencia, container, false);

        findview(view);

        // The fuel field stays hidden and disabled unless the chosen motive has TIPO "A" or "B".
        EAbastecimento.setText("");
        EAbastecimento.setVisibility(View.INVISIBLE);
        EAbastecimento.setEnabled(false);


        // crud must exist before Fspocorrencia runs, because that method queries motives through
        // it.
        crud = new ControleTabela(getContext());
        ws = new WebService(getContext());

        // Runs after findview, since it attaches the adapter to Eocorrencia.
        Fspocorrencia();

        // Restores the screen from the last "O" record: if its INICIADA is "S", the motive is
        // locked and the button offers to finish.
        cursorUltimoApontamento = crud.UltimoApontamento("O");
        if (cursorUltimoApontamento != null && cursorUltimoApontamento.getCount() > 0) {
            if (cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("INICIADA")).equals("S")) {
                iniciada = true;
                // Looks up the open record's motive by id so its description and TIPO can be
                // shown.
                cursorMotivo = crud.CarregarListaMotivo("B._id = "+cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("IDMOTIVO")));
                Eocorrencia.setText(cursorMotivo.getString(cursorMotivo.getColumnIndexOrThrow("DESCRICAO")));
                // Motives of TIPO "A" or "B" show the fuel field, filled with the stored
                // ABASTECIMENTO value.
                if (cursorMotivo.getString(cursorMotivo.getColumnIndexOrThrow("TIPO")).equals("A") || cursorMotivo.getString(cursorMotivo.getColumnIndexOrThrow("TIPO")).equals("B")) {
                    EAbastecimento.setText(cursorUltimoApontamento.getString(cursorUltimoApontamento.getColumnIndexOrThrow("ABASTECIMENTO")));
                    EAbastecimento.setVisibility(View.VISIBLE);
                    EAbastecimento.setEnabled(true);
                }
                else
                {
                    EAbastecimento.setText("");
                    EAbastecimento.setVisibility(View.INVISIBLE);
                    EAbastecimento.setEnabled(false);
                }
                Eocorrencia.setEnabled(false);
                Bocorrencia.setText("FINALIZAR OCORRÊNCIA");
            } else {
                iniciada = false;
                Eocorrencia.setEnabled(true);
                Bocorrencia.setText("INICIAR OCORRÊNCIA");
            }
        }

        //event selecao
        Eocorrencia.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The field is enabled only while no occurrence is open, so the list cannot be
                // opened to change an open occurrence's motive.
                if (Eocorrencia.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Eocorrencia);
                    Eocorrencia.showDropDown();
                }
            }
        });

        //OnClick
        Eocorrencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Eocorrencia.isEnabled()) {
                    ((TelaAplicacao) getActivity()).EscondeTeclado(Eocorrencia);
                    Eocorrencia.showDropDown();
                }

            }
        });

        arrowO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Eocorrencia.isEnabled()) {
                    // Unlike the field listeners, the arrow opens the list without hiding the
                    // keyboard.
                    Eocorrencia.showDropDown();
                }
            }
        });

        Eocorrencia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The clicked position is used directly as the row index in cursorListaMotivo, the
                // adapter's cursor.
                cursorListaMotivo.moveToPosition(position);
                Eocorrencia.setText(cursorListaMotivo.getString(cursorListaMotivo.getColumnIndexOrThrow("DESCRICAO")));

                if (cursorListaMotivo.getString(cursorListaMotivo.getColumnIndexOrThrow("TIPO")).equals("A") || cursorListaMotivo.getString(cursorListaMotivo.getColumnIndexOrThrow("TIPO")).equals("B")) {
                    EAbastecimento.setVisibility(View.VISIBLE);
                    EAbastecimento.setEnabled(true);
                }
                else
                {
                    // Clears any earlier fuel value so a motive that needs no fuel submits an
                    // empty string.
                    EAbastecimento.setText("");
                    EAbastecimento.setVisibility(View.INVISIBLE);
                    EAbastecimento.setEnabled(false);
                }
            }

        });

        //BOCORRENCIA
        Bocorrencia.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                ((TelaAplicacao) getActivity()).EscondeTeclado(Eocorrencia);
                // All checks and the submission start here; the click handler itself sends
                // nothing.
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
    public void onResume() {
        super.onResume();
    }

    private void Fspocorrencia() {
        // A null filter loads every motive.
        cursorListaMotivo = crud.CarregarListaMotivo(null);
        nomeCampos = new String[] { "DESCRICAO" };
        idViews = new int[] {R.id.tdescricao};
        // Maps the DESCRICAO column to the tdescricao view of each row; flag 0 turns off automatic
        // requery.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.listamotivos, cursorListaMotivo, nomeCampos, idViews, 0);
        Eocorrencia.setAdapter(adapter);
    }

    private void findview(View view) {
        Ehorimetro = view.findViewById(R.id.EditHorimetroOcorrencia);
        EAbastecimento = view.findViewById(R.id.EditAbastecimentoOcorrencia);
        Eobservacao = view.findViewById(R.id.EditObservacaoOcorrencia);
        Eocorrencia = view.findViewById(R.id.EditOcorrencia);
        arrowO = view.findViewById(R.id.arrowOcorrencia);
        Bocorrencia = view.findViewById(R.id.ButtonOcorrencia);
    }

    // Maior horímetro entre o turno iniciado e o último apontamento do equipamento
    public int ultimohorimetro() {
        Cursor cursorTurno;
        Cursor cursorEquipamento;

        // Both candidates start at 0, so if no turn record is found the result is 0 and
        // validarCampos rejects any entry.
        int retornoTurno = 0, retornoEquipamento = 0, horimetro = 0;

        // Only the latest turn of TIPO 'I' is used, and its equipment id selects the equipment's
        // last record.
        cursorTurno = crud.UltimoAponturno("TIPO = 'I'");
        if (cursorTurno != null && cursorTurno.getCount() > 0) {
            cursorEquipamento = crud.UltimoApontamentoEquipamento(cursorTurno.getString(cursorTurno.getColumnIndexOrThrow("IDEQUIPAMENTO")));
            retornoTurno = cursorTurno.getInt(cursorTurno.getColumnIndexOrThrow("HORIMETRO"));
            if (cursorEquipamento != null && cursorEquipamento.getCount() > 0) {
                // An open equipment record gives its starting hour-meter, a closed one its final
                // value; for example, a turn at 1200 and a closed record ending at 1250 give 1250.
                if (cursorEquipamento.getString(cursorEquipamento.getColumnIndexOrThrow("INICIADA")).equals("S")) {
                    retornoEquipamento = cursorEquipamento.getInt(cursorEquipamento.getColumnIndexOrThrow("HORIMETROINICIAL"));
                } else {
                    retornoEquipamento = cursorEquipamento.getInt(cursorEquipamento.getColumnIndexOrThrow("HORIMETROFINAL"));
                }
            }
            cursorEquipamento.close();
        }
        cursorTurno.close();
        // The larger value wins; a tie returns the equipment value, which is the same number.
        if (retornoTurno > retornoEquipamento) {
            horimetro = retornoTurno;
        } else {
            horimetro = retornoEquipamento;
        }
        return horimetro;
    }

    public void validarCampos(){

        // Finds the motive whose description matches the typed text, doubling single quotes so the
        // text stays inside the SQL literal.
        Cursor cursor = crud.CarregarListaMotivo(" B.DESCRICAO = '"+Eocorrencia.getText().toString().replace("'", "''")+"' ");
        // Motives of TIPO "A" or "B" also need a fuel value before the hour-meter checks run.
        if(cursor != null && cursor.getCount() > 0 && (cursor.getString(cursor.getColumnIndexOrThrow("TIPO")).equals("A") || cursor.getString(cursor.getColumnIndexOrThrow("TIPO")).equals("B")))
        {
            if (EAbastecimento.getText().toString().length() == 0)
            {
                Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
            }
            else
            if (Eocorrencia.length() > 0 && !Eocorrencia.getText().equals("")) {
                if (Ehorimetro.length() > 0 && !Ehorimetro.getText().equals("")) {
                    int horimetro = ultimohorimetro();
                    if (horimetro > 0) {
                        // The entry may equal the last hour-meter but not be lower; with a last
                        // value of 1250, typing 1250 passes and 1249 shows the toast.
                        if (Integer.parseInt(Ehorimetro.getText().toString()) >= horimetro) {
                            // Marked before capturaCampos so it stays false until the host reports
                            // the outcome.
                            podeApontar = false;
                            capturaCampos();
                        } else {
                            Toast.makeText(getContext(), "Digite um horimetro valido. O sue ultimo Horimetro foi " + horimetro, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "Digite um horimetro valido. O sue ultimo Horimetro foi " + horimetro, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
            }
        }
        else
        if (Eocorrencia.length() > 0 && !Eocorrencia.getText().equals("") && cursor.getCount() > 0) {
            if (Ehorimetro.length() > 0 && !Ehorimetro.getText().equals("")) {
                int horimetro = ultimohorimetro();
                if (horimetro > 0) {
                    if (Integer.parseInt(Ehorimetro.getText().toString()) >= horimetro) {
                        podeApontar = false;
                        capturaCampos();
                    } else {
                        Toast.makeText(getContext(), "Digite um horimetro valido. O sue ultimo Horimetro foi " + horimetro, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "Digite um horimetro valido. O sue ultimo Horimetro foi " + horimetro, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "Complete todos os campos para poder realizar o apontamento", Toast.LENGTH_SHORT).show();
        }
        cursor.close();
    }

    public void capturaCampos(){

        // Blocks repeat taps; only ocorrenciaGravado or ocorrenciaNaoGravado turn the button back
        // on.
        Bocorrencia.setEnabled(false);

        Cursor cursor, cursorApontamento, cursorFuncionario, cursorTurno;

        progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        // A dialog that cannot be cancelled keeps the screen locked until a callback dismisses it.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage("Carregando...");
        progress.show();

        if(iniciada)
        {
            horimetro = Ehorimetro.getText().toString();
            observacao = Eobservacao.getText().toString();
            // To close an occurrence, only the last "O" record's id, the hour-meter, "N" and the
            // note are sent.
            cursorUltOcor = crud.UltimoApontamento("O");
            ((TelaAplicacao) getActivity()).registraOcorrencia( cursorUltOcor.getString(cursorUltOcor.getColumnIndexOrThrow("_id")), horimetro, "N", observacao );
        }
        else {

            horimetro = Ehorimetro.getText().toString();
            motivo = Eocorrencia.getText().toString();
            observacao = Eobservacao.getText().toString();

            // Opening one gathers the active employee, the motive's id, the latest turn's
            // equipment and id, and the last "A" record. These are passed with the fuel text, the
            // hour-meter, "O", "S" and the note.
            cursorFuncionario = crud.CarregarListaFuncionario("ATIVO = 'S'");

            cursor = crud.CarregarListaMotivo(" B.DESCRICAO     = '" + motivo.replace("'", "''") + "'");
            cursorTurno = crud.UltimoAponturno(null);
            cursorApontamento = crud.UltimoApontamento("A");

            ((TelaAplicacao) getActivity()).registraOcorrencia( cursorFuncionario.getString(cursorFuncionario.getColumnIndexOrThrow("_id")), cursorTurno.getString(cursorTurno.getColumnIndexOrThrow("IDEQUIPAMENTO")), cursor.getString(cursor.getColumnIndexOrThrow("_id")), cursorTurno.getString(cursorTurno.getColumnIndexOrThrow("_id")), cursorApontamento.getString(cursorApontamento.getColumnIndexOrThrow("_id")), EAbastecimento.getText().toString(), horimetro, "O", "S", observacao );
            cursorFuncionario.close();
            cursor.close();
            cursorTurno.close();
            cursorApontamento.close();
        }
    }

    /**
     * Host callback on success: it switches the screen to the opposite state, so a finished
     * occurrence allows a new start and a started one offers to finish.
     */
    public void ocorrenciaGravado(){
        if(iniciada)
        {
            Bocorrencia.setEnabled(true);
            Ehorimetro.setText("");
            Eocorrencia.setEnabled(true);
            arrowO.setEnabled(true);
            Bocorrencia.setText("INICIAR OCORRÊNCIA");
            iniciada = false;
            podeApontar = true;
        }
        else
        {
            Bocorrencia.setEnabled(true);
            Ehorimetro.setText("");
            // Once an occurrence is open, the motive field and arrow are locked until it is
            // finished.
            Eocorrencia.setEnabled(false);
            arrowO.setEnabled(false);
            Bocorrencia.setText("FINALIZAR OCORRÊNCIA");
            iniciada = true;
            podeApontar = true;
        }
        // Fails with a null dialog if called before any capturaCampos.
        progress.dismiss();
    }

    /**
     * Host callback on failure: the screen is rebuilt for the state it had before the attempt, so
     * iniciada keeps its value. Only the hour-meter is cleared.
     */
    public void ocorrenciaNaoGravado() {
        if(!iniciada)
        {
            Bocorrencia.setEnabled(true);
            Ehorimetro.setText("");
            Eocorrencia.setEnabled(true);
            arrowO.setEnabled(true);
            Bocorrencia.setText("INICIAR OCORRÊNCIA");
            iniciada = false;
            podeApontar = true;
        }
        else
        {
            Bocorrencia.setEnabled(true);
            Ehorimetro.setText("");
            Eocorrencia.setEnabled(false);
            arrowO.setEnabled(false);
            Bocorrencia.setText("FINALIZAR OCORRÊNCIA");
            iniciada = true;
            podeApontar = true;
        }
        progress.dismiss();
    }
}
