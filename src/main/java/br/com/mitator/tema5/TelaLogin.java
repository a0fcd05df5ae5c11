/*
 * Login screen that lets a worker in either by typing a login and password or by scanning a QR
 * code, and lets the device choose which equipment it is set to. Typed credentials go from login()
 * to validalogin(), while scanned codes come back through onActivityResult(). Both look the worker
 * up through ControleTabela, pass the worker's _id to crud.alterarValor under USUARIO and to
 * crud.setAtivo, and then open TelaAplicacao. The configuration button builds a dialog whose
 * spinner is filled by carregaListaEquipamento(), and that method and the spinner's listener share
 * the cursor, adapter, dialog and INICIO fields.
 */
package br.com.mitator.tema5;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class TelaLogin extends AppCompatActivity {

    Button bEntrar,bCodigo,BConfig;
    EditText usuario,senha;
    WebService ws;
    ControleTabela crud;
    Intent intent;
    Spinner SEquipamento;
    Dialog dialog;
    SimpleCursorAdapter adapter;
    Cursor cursor;
    /**
     * Counts back presses within the current four-second window; onBackPressed resets it through a
     * delayed task.
     */
    int cont = 0;
    /**
     * True while the next spinner callback is expected to come from setSelection rather than the
     * user; set to true again each time the dialog is opened.
     */
    boolean INICIO = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_login);

        findview();

        ws = new WebService(getBaseContext());
        crud = new ControleTabela(getBaseContext());

        bEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        bCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator Zxing = new IntentIntegrator(TelaLogin.this);
                // Picks the highest camera index and falls back to 0 when the device reports no
                // cameras; with two cameras this passes id 1.
                Zxing.setCameraId(Camera.getNumberOfCameras() == 0 ? 0 : Camera.getNumberOfCameras() - 1);
                Zxing.setOrientationLocked(true);
                Zxing.addExtra("SCAN_MODE","QR_CODE_MODE");

                Zxing.initiateScan();
            }
        });

        BConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                INICIO = true;
                dialog = new Dialog(TelaLogin.this);
                dialog.setContentView(R.layout.layout_equipamento);
                SEquipamento = dialog.findViewById(R.id.SEquipamento);
                carregaListaEquipamento();
                dialog.setTitle("Configuração");
                dialog.show();
            }
        });

    }

    public void carregaListaEquipamento(){
        // The first branch adds a NENHUM row with ROW 0 and _id 0. Each equipment row gets ROW
        // equal to the number of equipment rows whose _id is at most its own, which is its 1-based
        // rank. With ids 3 and 7 the spinner shows NENHUM, 3 and 7 at positions 0, 1 and 2, so ROW
        // matches the spinner position.
        cursor = crud.ExecutaSelect("SELECT 0 AS ROW,0 AS _id, 'NENHUM' AS EQUIPAMENTO UNION SELECT (SELECT COUNT(0) FROM EQUIPAMENTO A WHERE A._id <=B._id) AS 'ROW',B._id AS _id, B.EQUIPAMENTO FROM EQUIPAMENTO B ORDER BY B._id");
        adapter = new SimpleCursorAdapter(getBaseContext(),
                android.R.layout.simple_dropdown_item_1line, cursor,
                new String[] { "EQUIPAMENTO" }, new int[] { android.R.id.text1 }, 0);

        SEquipamento.setAdapter(adapter);
        SEquipamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cursor = adapter.getCursor();
                if(cursor !=null && cursor.getCount()>0) {
                    cursor.moveToPosition(position);
                    // Runs on every selection, including the one fired by setSelection below, and
                    // choosing NENHUM passes _id 0.
                    crud.alterarValor("EQUIPAMENTO",cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                }

                // the first selection comes from the initial setSelection and must not close the dialog
                if(INICIO != true) {
                    INICIO = true;
                    dialog.dismiss();
                }else{
                    INICIO = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Looks up the rank of the stored equipment _id so that the spinner opens on it; if no row
        // matches, position 0 (NENHUM) is used.
        cursor = crud.ExecutaSelect("SELECT (SELECT COUNT(0) FROM EQUIPAMENTO A WHERE A._id <=B._id) AS 'ROW' FROM EQUIPAMENTO B WHERE B._id = '"+crud.carregarValor("EQUIPAMENTO")+"'");

        if(cursor!=null && cursor.getCount()>0) {

            this.SEquipamento.setSelection(cursor.getInt(cursor.getColumnIndexOrThrow("ROW")));
        }else{
            this.SEquipamento.setSelection(0);
        }
    }

    private void findview() {
        bEntrar= findViewById(R.id.ButtonLogin);
        bCodigo = findViewById(R.id.bCodigo);
        BConfig = findViewById(R.id.BConfig);
        usuario = findViewById(R.id.EditLogin);
        senha = findViewById(R.id.EditSenha);
    }

    @Override
    public void onBackPressed() {
        // For example, a first press shows the toast and schedules the reset, and a second press
        // within 4000 ms makes cont 2 and calls finishAffinity.
        cont++;
        if (cont > 1) {
            finishAffinity();
        } else {
            Toast.makeText(this, "Pressione voltar para sair.", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cont = 0;
                }
            }, 4000);
        }
    }

    public void login(){
        // Both fields must be non-empty, and the password is checked only after the login passes,
        // so at most one of these toasts appears.
        if(usuario.getText().length() > 0 && usuario.getText()!=null) {
            if(senha.getText().length() > 0 && senha.getText()!=null) {
                String erro;
                String login = usuario.getText().toString();
                String senha_apoio = senha.getText().toString();

                // validalogin returns null on success, having already started TelaAplicacao, so
                // only failures show a message here.
                if ((erro = validalogin(login, senha_apoio)) != null) {
                    Toast.makeText(this.getBaseContext(), erro, Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, "Digite a sua senha.", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, "Digite o seu login.", Toast.LENGTH_LONG).show();
        }
    }

    public String validalogin(String lg,String sn){
        String resultado = null;
        // The typed login is left-padded with zeros to six characters in SQL: '000000' joined with
        // '42' gives '00000042', whose last six characters are '000042'. A longer input keeps only
        // its last six characters. Single quotes are doubled so they stay inside the literal.
        Cursor cursor_login= crud.CarregarListaFuncionario("LOGIN = substr('000000' || '"+lg.replace("'", "''")+"' , -6, 6)");

        if(cursor_login.getCount()>0){
            String senha_mobile = cursor_login.getString(cursor_login.getColumnIndexOrThrow("SENHA"));

            // Exact, case-sensitive comparison against the stored SENHA column.
            if(senha_mobile.equals(sn)){
                crud.alterarValor("USUARIO",cursor_login.getString(cursor_login.getColumnIndex("_id")));
                crud.setAtivo(cursor_login.getString(cursor_login.getColumnIndexOrThrow("_id")));
                intent = new Intent(this,TelaAplicacao.class);
                startActivity(intent);
            }else{
                resultado = "Senha Invalida.";
            }
        }else{
            resultado = "Login Invalido.";
        }
        // Closed on both the success and the failure paths before the message is returned.
        cursor_login.close();
        return resultado;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for results that did not come from the scanner, and this
        // method does not handle those.
        if(result != null) {
            String contents = result.getContents();
            if(contents != null && !"".equals(contents)) {
                // The scanned text is matched against the PIS column with quotes doubled as in
                // validalogin; if no row matches, the user stays on this screen and sees no
                // message.
                Cursor csr_login= crud.CarregarListaFuncionario("PIS = '"+contents.replace("'", "''")+"' ");
                if(csr_login.getCount()>0){
                    crud.alterarValor("USUARIO",csr_login.getString(csr_login.getColumnIndex("_id")));
                    crud.setAtivo(csr_login.getString(csr_login.getColumnIndexOrThrow("_id")));
                    this.intent = new Intent(this,TelaAplicacao.class);
                    startActivity(this.intent);
                }
                csr_login.close();
            }else {
                // A cancelled or empty scan is passed on to the superclass.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

}
