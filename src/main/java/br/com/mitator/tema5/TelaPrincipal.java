/*
 * Start-up screen that checks the server, the location permission and GPS before sending the user
 * on. When WebService.TesteConexao succeeds, six tables are version-checked in turn, and each
 * failure opens a blocking dialog through finalizaApp and sets certo. When it fails, the user is
 * asked whether to continue anyway. Either path then requests fine location, and
 * onRequestPermissionsResult calls gps(). gps() either sends the user to location settings, with
 * control returning through onActivityResult using code 1, or calls validaLogin, which opens
 * TelaAplicacao or TelaLogin unless certo was set.
 */
package br.com.mitator.tema5;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class TelaPrincipal extends AppCompatActivity {
    Intent intent;
    WebService ws;
    ControleTabela crud;
    AlertDialog.Builder mensagem;
    /**
     * Set by finalizaApp; once it is true, validaLogin never starts the next screen, so the exit
     * dialog is the only way forward.
     */
    boolean certo = false;

    /**
     * Request code that onRequestPermissionsResult compares against to recognise the answer to the
     * location request.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 128;
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_principal);

        ws = new WebService(getBaseContext());
        crud = new ControleTabela(getBaseContext());
        iniciar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void iniciar(){
        // The checks do not stop at the first failure: every table is checked, each failing one
        // opens its own dialog, and the permission request still follows.
        if (ws.TesteConexao()) {
            if (!ws.ConsultaVersao("MITATOR_EQUIPAMENTO"))
                finalizaApp("EQUIPAMENTO");

            if (!ws.ConsultaVersao("MITATOR_MOTIVO"))
                finalizaApp("MOTIVO");

            if (!ws.ConsultaVersao("MITATOR_ATIVIDADE"))
                finalizaApp("ATIVIDADE");

            if (!ws.ConsultaVersao("MITATOR_TURNO"))
                finalizaApp("TURNO");

            if (!ws.ConsultaVersao("MITATOR_LOCAL"))
                finalizaApp("LOCAL");

            if (!ws.ConsultaVersao("MITATOR_FUNCIONARIO"))
                finalizaApp("FUNCIONARIO");

            ActivityCompat.requestPermissions(TelaPrincipal.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_CODE);
        } else {
            mensagem = new AlertDialog.Builder(this);
            mensagem.setTitle("Alerta");
            mensagem.setMessage("  Seu aparelho esta com dificuldades de se conectar com o servidor, portanto as informações" +
                    "contidas no aplicativo podem estar desatualizadas.\n" +
                    "Deseja prossegir com a aplicação?");
            // Accepting continues to the same permission request as the online path, and declining
            // exits the app.
            mensagem.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ActivityCompat.requestPermissions(TelaPrincipal.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_CODE);

                }
            });
            mensagem.setNegativeButton("Não", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                }

            });
            mensagem.setCancelable(false);
            mensagem.create();
            mensagem.show();
        }
    }
    public void finalizaApp(String str){
        // Set before the dialog appears so that a later validaLogin call, reached through the
        // permission and GPS flow, does nothing.
        certo =true;
        mensagem = new AlertDialog.Builder(this);
        mensagem.setTitle("Alerta");
        mensagem.setMessage("Ocorreu uma falha na sincronização da tabela " + str + " contate o suporte para mais detalhes");
        mensagem.setPositiveButton("SAIR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
            }
        });
        mensagem.setCancelable(false);
        mensagem.create();
        mensagem.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_PERMISSIONS_CODE){
            // An empty result array, which comes when the request is interrupted, is treated like
            // a denial and closes the app.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                gps();
            else
                finishAffinity();
        }
    }

    public void validaLogin(){
        if(!certo) {
            // A true result from crud.consultalogin goes straight to TelaAplicacao and anything
            // else goes to TelaLogin; finish then removes this screen from the back stack.
            if (crud.consultalogin())
                intent = new Intent(this, TelaAplicacao.class);
            else
                intent = new Intent(this, TelaLogin.class);

            startActivity(intent);
            finish();
        }
    }

    public void gps(){
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            new AlertDialog.Builder(this)
                    .setTitle("GPS!")
                    .setMessage("O GPS esta desabilitado deseja habilita-lo")
                    .setPositiveButton("Ligar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 1 brings the user back to onActivityResult, which calls
                            // gps again; because the dialog cannot be cancelled, it reappears
                            // until GPS is on.
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
        else
        {
            validaLogin();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings screen opened from gps uses request code 1.
        if(requestCode == 1)
            gps();
    }
}
