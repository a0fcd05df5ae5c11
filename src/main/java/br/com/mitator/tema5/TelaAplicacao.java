/*
 * Runs the main screen of a field-work app: a bottom navigation bar that swaps fragments for
 * shifts (turno), activity records (apontamento), occurrences (ocorrencia) and two lists, allowing
 * each switch only when the local database state permits it through ControleTabela cursors.
 * Recording is a two-step hand-off: a registra* method stores the form values in fields and sets
 * TIPO, then gps() waits for one location. Whichever comes first, a fused-location fix in
 * onLocationChanged or a 15-second timeout, clears gpsUsando and calls the matching grava* method.
 * That method writes through crud and reports back to the fragment currently in R.id.content. The
 * activity also sends a device-identification request at startup and uploads unsent LOG rows on a
 * background thread, posting database updates and UI work back through handler.
 */
package br.com.mitator.tema5;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import br.com.mitator.tema5.fragmento.FragmentoApontamento;
import br.com.mitator.tema5.fragmento.FragmentoLista;
import br.com.mitator.tema5.fragmento.FragmentoListaGerente;
import br.com.mitator.tema5.fragmento.FragmentoOcorrencia;
import br.com.mitator.tema5.fragmento.FragmentoTurno;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own fused-location listener and Google API client callback target, so the connection
 * lifecycle (onStart/onStop) and the location stream both end in this class.
 */
public class TelaAplicacao extends FragmentActivity
        implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public BottomNavigationView navigation;
    ControleTabela crud;
    WebService ws;
    /**
     * Request code passed with the fine-location request in onCreate and matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 128;
    /**
     * Location text handed to the grava* methods: "latitude, longitude" from a fix, or a single
     * space when the 15-second timeout wins.
     */
    public String localizacao = null;
    boolean CLICADO = false;
    /**
     * Back-press counter for the double-press exit; a posted runnable resets it to zero 4 seconds
     * after the first press.
     */
    int cont = 0;
    /**
     * Last fragment chosen by a validar* method; onBackPressed tests it to decide between
     * returning to activities and counting toward exit.
     */
    Fragment fragmento = null;
    public LocationManager locationManager;
    /**
     * Kind of record waiting for a location: "NENHUM" (nothing pending), "TURNO",
     * "ATIVIDADEI"/"ATIVIDADEF" (activity start/finish) or "OCORRENCIAI"/"OCORRENCIAF" (occurrence
     * start/finish). Set by the registra* methods and reset to "NENHUM" once the record is
     * written.
     */
    public String TIPO = "NENHUM";
    String NOME = "";
    /**
     * True while a pending record waits for a location. The first of onLocationChanged or the
     * timeout runnable to see it true sets it false and performs the write, so the record is
     * written once. While it stays true, gps() does nothing.
     */
    boolean gpsUsando = false;
    /**
     * Values parked between a registra* call and the later grava* call; the names ending in O
     * belong to occurrences, the others to shifts and activities.
     */
    String nota, ticket, peso, carga, _idApon, observacao, carga2, iniciada, horimetro, id_motivo, tipo, tipo2,
            id_funcionario, id_equipamento, resposta, id_aponturno, erro, sup,
            _idOco,horimetroO, observacaoO, tipoO
            ,idfuncionarioO, idequipamentoO, idmotivoO, idaponturnoO,
                         idorigemO, abastecimentoO, horimetroinicialO, iniciadaO, comentarioO;
    /**
     * Cursors reloaded by every validation, so their contents reflect only the most recent
     * validar* or onCreate query.
     */
    Cursor cursorLog, cursorA, cursor, cursorT, cursorO, cursorTurno, cursorF;
    /**
     * Created during activity construction; gps() replaces it, and the timeout runnable compares
     * against it to tell whether it is still the latest one armed.
     */
    Handler handler = new Handler();
    boolean b = false;
    ProgressDialog progress;
    boolean certo = false;
    JSONObject json;
    /**
     * Base address that getLink's relative path is appended to in EnviaLog.
     */
    String URLINTERNA = WebService.URL, Metodo;
    OkHttpClient clientHttp;
    Request requestHttp;
    Response response;
    /**
     * converterData parses with the SQLite pattern and reformats with the day-first pattern.
     */
    String DTandroid = "dd-MM-yyyy HH:mm:ss", DTsqlite = "yyyy-MM-dd HH:mm:ss";
    /**
     * Sysfs file read as the last MAC fallback in getAddressMacByFile.
     */
    private static final String fileAddressMac = "/sys/class/net/wlan0/address";
    /**
     * Value that recupAdresseMAC treats as not a usable address from WifiInfo, and also returns
     * when every lookup fails.
     */
    private static final String marshmallowMacAddress = "02:00:00:00:00:00";

    /**
     * Connected in onStart and disconnected in onStop; location updates are requested in
     * onConnected using mLocationRequest.
     */
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_aplicacao);


        // Both helpers are built before the listener below can fire, because setSelectedItemId
        // later in this method triggers the validations that use crud.
        ws = new WebService(getBaseContext());
        crud = new ControleTabela(getBaseContext());
        navigation = findViewById(R.id.navigation);
        // The listener's boolean decides whether the tapped item is shown as selected; each
        // validar* returns false to refuse, leaving the previous fragment in place.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_apontamento:
                        return validarapontamento();
                    case R.id.navigation_turno:
                        return validarturno();
                    case R.id.navigation_lista:
                        return validarlista();
                    case R.id.navigation_lista_gerente:
                        return validarlistaGerente();
                }
                return true;
            }
        });
        // Reads the TIPO column of the active employee row to shape the menu: "S" keeps every
        // item, "G" hides and disables the whole bar, and any other value only drops the
        // manager-list item.
        cursorF = crud.CarregarListaFuncionario("ATIVO = 'S'");
        if (!cursorF.getString(cursorF.getColumnIndex("TIPO")).equals("S")) {
            if (!cursorF.getString(cursorF.getColumnIndex("TIPO")).equals("G")) {
                navigation.getMenu().removeItem(R.id.navigation_lista_gerente);
            } else {
                navigation.setVisibility(View.INVISIBLE);
                navigation.setEnabled(false);
            }
        }
        String[] PERMISSIONS_INICIAL = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Only fine location is requested; the answer arrives in onRequestPermissionsResult, which
        // starts gps() on grant and closes the app on refusal.
        ActivityCompat.requestPermissions(this, PERMISSIONS_INICIAL, REQUEST_PERMISSIONS_CODE);
        crud.RegistrarMovimento("N");
        // Reloads the active employee after RegistrarMovimento, so the routing below reads a fresh
        // cursor.
        cursorF = crud.CarregarListaFuncionario("ATIVO = 'S'");
        // Chooses the first screen. "G" opens the manager list. Otherwise, no shift or a shift of
        // TIPO "F" opens the shift screen, an occurrence with INICIADA "S" opens the occurrence
        // screen, and anything else opens activities. Each setSelectedItemId runs the listener,
        // and therefore the matching validation.
        if (cursorF.getString(cursorF.getColumnIndex("TIPO")).equals("G")) {
            navigation.setSelectedItemId(R.id.navigation_lista_gerente);
        }else {
            cursorT = crud.UltimoAponturno(null);
            if (cursorT == null || cursorT.getCount() <= 0) //nenhum aponturno ainda, ir para tela de turno
            {
                navigation.setSelectedItemId(R.id.navigation_turno);
            } else if (cursorT.getString(cursorT.getColumnIndexOrThrow("TIPO")).equals("F")) //finalizado?, ir para tela do turno
            {
                navigation.setSelectedItemId(R.id.navigation_turno);
            } else //se não, ele não finalizou, verifica se está em ocorrencia ou iniciou viagem
            {
                cursorO = crud.UltimoApontamento("O"); //pega ultima ocorrencia
                if ((cursorO != null) && (cursorO.getCount() > 0))//ocorrencia existe
                {
                    if (cursorO.getString(cursorO.getColumnIndexOrThrow("INICIADA")).equals("S")) //ocorrencia iniciada, ir para tela de ocorrencia
                    {
                        // The occurrence screen has no menu item, so it is opened by calling its
                        // validation directly instead of through setSelectedItemId.
                        validarocorrencia();
                    } else //ocorrencia não iniciada ainda, ir para atividades
                    {
                        navigation.setSelectedItemId(R.id.navigation_apontamento);
                    }
                } else {
                    navigation.setSelectedItemId(R.id.navigation_apontamento);
                }
            }
        }
        // Asks for high-accuracy fixes every 2 seconds; between records onLocationChanged ignores
        // them because gpsUsando is false.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000L);
        mLocationRequest.setFastestInterval(2000L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Create a new Google API Client with access to Location Services
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Starts ServicoSincronizacao with the base context each time the activity is created,
        // then sends the identification request.
        startService(new Intent(getBaseContext(), ServicoSincronizacao.class));
        chamadaMitator();
    }

    public void chamadaMitator() {
        enviaWS();
    }
    /**
     * Builds a GET from the active employee's NOME (used twice in the path) and the device MAC,
     * then executes it on a new thread, because OkHttp's execute() blocks and Android rejects
     * network calls on the main thread. Failures are only printed, and the result lands in the
     * shared response field.
     */
    public void enviaWS() {
        cursorF = crud.CarregarListaFuncionario("ATIVO = 'S'");
        NOME = cursorF.getString(cursorF.getColumnIndexOrThrow("NOME"));
        final OkHttpClient client = new OkHttpClient();
        response = null;
        final Request request = new Request.Builder()
                .url(" http://servidor.example:220/servico/TServ/VerificaConta/TE/"+NOME+"/"+NOME+"/"+getMac()+"/ / ")
                .build();
        Log.e("URL", request.url().toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Uses the application context for WifiManager and delegates the three-step lookup to
     * recupAdresseMAC.
     */
    public String getMac() {
        WifiManager wifiMan = (WifiManager) this.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        return recupAdresseMAC(wifiMan);
    }
    /**
     * Tries sources in order: WifiInfo's address unless it is null or equals
     * marshmallowMacAddress, then the wlan0 interface, then the sysfs file. Any exception from the
     * last two is logged and marshmallowMacAddress is returned. An empty string from the interface
     * step is non-null, so it is returned and the file is never read.
     */
    public static String recupAdresseMAC(WifiManager wifiMan) {
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        if (wifiInf.getMacAddress() != null && !wifiInf.getMacAddress().equals(marshmallowMacAddress)) {
            return wifiInf.getMacAddress();
        } else {
            try {
                String ret = getAdressMacByInterface();
                if (ret != null) {
                    return ret;
                } else {
                    ret = getAddressMacByFile(wifiMan);
                    return ret;
                }
            } catch (IOException e) {
                Log.e("MobileAccess", "Erreur lecture propriete Adresse MAC");
            } catch (Exception e) {
                Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
            }
        }
        return marshmallowMacAddress;
    }


    /**
     * Returns null when no interface is named wlan0 or enumeration throws, and "" when wlan0 has
     * no hardware address. Otherwise each byte becomes two uppercase hex digits followed by a
     * colon, and the final colon is removed; bytes 0x0A and 0x1B give "0A:1B".
     */
    private static String getAdressMacByInterface(){
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:",b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }

        } catch (Exception e) {
            Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
        }
        return null;
    }


    /**
     * Remembers the Wi-Fi state, switches Wi-Fi on, reads the sysfs file one byte at a time into a
     * string returned untrimmed, then re-applies enabled only if the saved state was
     * WIFI_STATE_ENABLED. I/O errors propagate to recupAdresseMAC, which logs them and falls back.
     */
    private static String getAddressMacByFile(WifiManager wifiMan) throws Exception {
        String ret;
        int wifiState = wifiMan.getWifiState();

        wifiMan.setWifiEnabled(true);
        File fl = new File(fileAddressMac);
        FileInputStream fin = new FileInputStream(fl);
        StringBuilder builder = new StringBuilder();
        int ch;
        while((ch = fin.read()) != -1){
            builder.append((char)ch);
        }

        ret = builder.toString();
        fin.close();

        boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifiState;
        wifiMan.setWifiEnabled(enabled);
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case REQUEST_PERMISSIONS_CODE:
                // An empty result array counts as refusal, and finishAffinity closes every
                // activity in the task rather than just this one.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                 {
                    gps();
                } else {
                    finishAffinity();
                }
                break;
         }
    }
    /**
     * Arms a pending record and checks the GPS provider. With TIPO "NENHUM" (as after the
     * permission grant) no timeout is armed, and only the provider check runs. Calls made while
     * gpsUsando is true return immediately.
     */
    public void gps() {
        if (!gpsUsando) {
            handler = new Handler();
            if (!TIPO.equals("NENHUM")){
                gpsUsando = true;
                // Captures the handler this call created. If a fix completes the record and a
                // later gps() arms a new handler, this older runnable still fires but sees a
                // different handler and does nothing.
                final Handler armado = handler;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gpsUsando && armado == handler) {
                            gpsUsando = false;
                            // On timeout the record is still written, with a blank location, so a
                            // missing fix never blocks saving.
                            localizacao = " ";
                            Log.e("localizacao", TIPO + "  " + localizacao);
                            if (TIPO.equals("TURNO"))//registar turno
                            {
                                gravaTurno(localizacao);
                                TIPO = "NENHUM";
                            } else if (TIPO.equals("ATIVIDADEI") || TIPO.equals("ATIVIDADEF"))//registra atividade
                            {
                                gravaApontamento(localizacao, TIPO);
                                TIPO = "NENHUM";
                            } else if (TIPO.equals("OCORRENCIAI") || TIPO.equals("OCORRENCIAF"))//registra ocorrencia
                            {
                                gravaOcorrencia(localizacao, TIPO);
                                TIPO = "NENHUM";
                            }

                        }
                    }
                }, 15000);
            }
            // When the provider is off, a non-cancelable dialog opens the location settings with
            // request code 1, and onActivityResult re-enters gps(). If a record is pending,
            // gpsUsando is already true by then, so that repeat call returns and the armed timeout
            // or a later fix completes the record.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new AlertDialog.Builder(this)
                        .setTitle("GPS!")
                        .setMessage("O GPS esta desabilitado deseja habilita-lo")
                        .setPositiveButton("Ligar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                getlocalizacao();

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1){
            gps();
        }
    }

    @Override
    public void onBackPressed() {
        // From the occurrence screen, back runs the activity validation, which shows a toast
        // instead while the latest occurrence is still started. Elsewhere the first press shows a
        // hint and a second press within 4 seconds closes the task: one press gives cont 1, a
        // second gives cont 2 and exit, and a pause resets it to 0.
        if (fragmento instanceof FragmentoOcorrencia) {
            validarapontamento();
        } else {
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
    }

    //<editor-fold desc="validar bottombar">
    public boolean validarapontamento() {
        // Refuses with a toast when there is no shift or the latest shift has TIPO "F". An
        // occurrence with INICIADA "S" swaps in the occurrence screen but still returns false, so
        // the activity tab is not marked selected. Otherwise a movement row with ATIVO "S" refuses
        // silently, and anything else shows FragmentoApontamento.
        cursor = crud.CarregarListaMovimento();
        cursorT = crud.UltimoAponturno(null);
        cursorO = crud.UltimoApontamento("O");
        if (cursorT == null || cursorT.getCount() <= 0) //nenhum aponturno ainda, avisar que precisa iniciar turno.
        {
            Toast.makeText(getBaseContext(), "Inicie um turno para poder registrar atividades.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (cursorT.getString(cursorT.getColumnIndexOrThrow("TIPO")).equals("F")) //finalizado?, ir para tela do turno
        {
            Toast.makeText(getBaseContext(), "Inicie um turno para poder registrar atividades.", Toast.LENGTH_SHORT).show();
            return false;
        } else //se não, ele não finalizou, verifica se está em ocorrencia ou iniciou viagem
        {
            if ((cursorO != null) && (cursorO.getCount() > 0))//ocorrencia existe
            {
                if (cursorO.getString(cursorO.getColumnIndexOrThrow("INICIADA")).equals("S")) //ocorrencia iniciada, ir para tela de ocorrencia
                {
                    // If the occurrence screen is already showing, only a reminder appears, so
                    // repeated taps do not stack new fragments.
                    if (!(getSupportFragmentManager().findFragmentById(R.id.content) instanceof FragmentoOcorrencia))
                        getSupportFragmentManager().beginTransaction().replace(R.id.content, new FragmentoOcorrencia()).commit();
                    else{
                        Toast.makeText(getBaseContext(), "Finalize a ocorrência primeiro para poder registrar novas atividades.", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                } else //ocorrencia não iniciada ainda, ir para atividades
                {
                    if (cursor.getCount() > 0 && cursor != null) {
                        if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                            fragmento = new FragmentoApontamento();
                        }else
                            return false;
                    }else
                        fragmento = new FragmentoApontamento();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragmento).commit();
                    return true;
                }
            } else {
                if (cursor.getCount() > 0 && cursor != null) {
                    if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                        fragmento = new FragmentoApontamento();
                    }else
                        return false;
                }else
                    fragmento = new FragmentoApontamento();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragmento).commit();
                return true;
            }
        }
    }

    /**
     * Checks the latest activity ("A"), not the latest occurrence. With no open shift it refuses
     * with a toast. When movement rows exist, ATIVO "S" refuses, and a trip is required: an
     * activity row must exist and its INICIADA must not be "N". With no movement rows, the trip
     * check is skipped and the occurrence screen opens.
     */
    public boolean validarocorrencia() {
        cursor = crud.CarregarListaMovimento();
        cursorT = crud.UltimoAponturno(null);
        cursorO = crud.UltimoApontamento("A");
        //validaçao do aponturno
        if (cursorT == null || cursorT.getCount() <= 0) //nenhum aponturno ainda, avisar que precisa iniciar turno.
        {
            Toast.makeText(getBaseContext(), "Inicie um turno para poder registrar ocorrências.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (cursorT.getString(cursorT.getColumnIndexOrThrow("TIPO")).equals("F")) //finalizado?, ir para tela do turno
        {
            Toast.makeText(getBaseContext(), "Inicie um turno para poder registrar ocorrências.", Toast.LENGTH_SHORT).show();
            return false;
        } else
        {
            if (cursor != null && cursor.getCount() >0) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                    return false;
                }
                if (cursorO != null && cursorO.getCount() > 0){
                    //a viagem deve estar iniciada para poder registrar ocorrencias
                    if (cursorO.getString(cursorO.getColumnIndexOrThrow("INICIADA")).equals("N")){
                        Toast.makeText(getBaseContext(), "Inicie uma Viagem primeiro para poder registrar novas ocorrências.", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }else{
                    Toast.makeText(getBaseContext(), "Inicie uma Viagem primeiro para poder registrar novas ocorrências.", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            fragmento = new FragmentoOcorrencia();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragmento).commit();
            return true;
        }
    }

    /**
     * Opening the shift screen is allowed to start a shift when none exists or the last one has
     * TIPO "F". With an open shift, it is allowed only once the latest occurrence and the latest
     * activity each have INICIADA "N" (or do not exist). Every allowed path still refuses silently
     * when the movement row has ATIVO "S".
     */
    public boolean validarturno() {
        cursor = crud.CarregarListaMovimento();
        cursorT = crud.UltimoAponturno(null);
        cursorA = crud.UltimoApontamento("A");
        cursorO = crud.UltimoApontamento("O");
        if (cursorT == null || cursorT.getCount() <= 0) //nenhum aponturno ainda, então eu posso acessar o turno para poder iniciá-lo
        {
            if (cursor.getCount() >0 && cursor != null) {
                if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                    fragmento = new FragmentoTurno();
                } else
                    return false;
            }
            else
                fragmento = new FragmentoTurno();
        } else if (cursorT.getString(cursorT.getColumnIndexOrThrow("TIPO")).equals("F")) //finalizado?, então eu posso acessar o turno para poder iniciá-lo
        {
            if (cursor.getCount() >0 && cursor != null) {
                if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                    fragmento = new FragmentoTurno();
                } else
                    return false;
            }
            else
                fragmento = new FragmentoTurno();
        } else //se não, ele não finalizou, verifica agora em ocorrencia, depois se iniciou viagem e por ultimo se iniciou atividade
        {
            if (cursorO != null && cursorO.getCount() > 0) //ocorrencia existe
            {
                //se está em uma ocorrencia e acabou de entrar, não posso acessar
                if (!cursorO.getString(cursorO.getColumnIndexOrThrow("INICIADA")).equals("N")) {
                    Toast.makeText(getBaseContext(), "Finalize sua ocorrência para poder acessar o turno.", Toast.LENGTH_SHORT).show();
                    return false;
                }else{    //se a ocorrência existe, e a viagem anterior está finalizada, eu posso acessar o turno para finalizar
                    if (cursorA != null && cursorA.getCount() > 0){
                        //se a atividade existe, ela deve ser finalizada para poder acessar o turno
                        if (!cursorA.getString(cursorA.getColumnIndexOrThrow("INICIADA")).equals("N"))
                        {
                            Toast.makeText(getBaseContext(), "Finalize sua atividade para poder acessar o turno.", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        else {
                            if (cursor.getCount() > 0 && cursor != null) {
                            if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                                fragmento = new FragmentoTurno();
                            } else
                                return false;
                            }
                            else
                                fragmento = new FragmentoTurno();
                        }
                    }else{
                        if (cursor.getCount() > 0 && cursor != null) {
                            if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                                fragmento = new FragmentoTurno();
                            } else
                                return false;
                        }
                        else
                            fragmento = new FragmentoTurno();
                    }
                }
            }else{
                if (cursorA != null && cursorA.getCount() > 0){
                    //se a atividade existe, ela deve ser finalizada para poder acessar o turno
                    if (!cursorA.getString(cursorA.getColumnIndexOrThrow("INICIADA")).equals("N"))
                    {
                        Toast.makeText(getBaseContext(), "Finalize sua atividade para poder acessar o turno.", Toast.LENGTH_SHORT).show();
                        return false;
                    }else {
                        if (cursor.getCount() >0 && cursor != null) {
                            if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                                fragmento = new FragmentoTurno();
                            } else
                                return false;
                        }
                        else
                            fragmento = new FragmentoTurno();
                    }
                }else {
                    if (cursor.getCount() >0 && cursor != null) {
                    if (!cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                        fragmento = new FragmentoTurno();
                        } else
                    return false;
                    }
                    else
                        fragmento = new FragmentoTurno();
                }
            }
        }
        // Reached only when one of the branches above assigned a FragmentoTurno; every refusing
        // branch has already returned.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragmento).commit();

        return true;
    }
    /**
     * The only condition is the movement row: ATIVO "S" refuses; otherwise FragmentoLista is
     * shown.
     */
    public boolean validarlista(){
        cursor = crud.CarregarListaMovimento();
        cursorT = crud.UltimoAponturno(null);
        if (cursor.getCount() > 0 && cursor != null) {
            if (cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                return false;
            }
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new FragmentoLista()).commit();
        return true;
    }
    /**
     * Employee TIPO "S" reaches the manager list unless the movement row has ATIVO "S". "G" always
     * reaches it, and any other type is refused.
     */
    public boolean validarlistaGerente(){
        cursor = crud.CarregarListaMovimento();
        cursorT = crud.UltimoAponturno(null);
        cursorF = crud.CarregarListaFuncionario("ATIVO = 'S'");
        if (cursorF.getString(cursorF.getColumnIndex("TIPO")).equals("S")) {
            if (cursor.getCount() > 0 && cursor != null) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("ATIVO")).equals("S")) {
                    return false;
                }
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new FragmentoListaGerente()).commit();
            return true;
        }else if (cursorF.getString(cursorF.getColumnIndex("TIPO")).equals("G")){
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new FragmentoListaGerente()).commit();
            return true;
        }else
            return false;
    }
    //</editor-fold>

    //<editor-fold desc="GPS">
    public void getlocalizacao() {
        // Its only effect is to re-enter gps() when the GPS provider is off; locations themselves
        // come from the fused client, not from locationManager.
        locationManager = (LocationManager) getBaseContext().getSystemService(LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            gps();
        }

    }
    //</editor-fold>

    //<editor-fold desc="Turno">
    // Duplica as aspas simples para uso seguro dentro de literais SQL
    private static String escaparAspas(String valor) {
        // null stays null, so a null name still concatenates as the text null in the filter; "a'b"
        // becomes "a''b".
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Turns the displayed employee and equipment names into _id values by filtering on those
     * names, keeps horimetro and tipo, and then waits for a location; the write happens later in
     * gravaTurno.
     */
    public void registraTurno(String horimetro, String turno, String nomeEquipamento, String nomeFuncionario, String tipo) {
        cursorTurno = crud.CarregarListaFuncionario("NOME = '" + escaparAspas(nomeFuncionario) + "'  AND ATIVO = 'S'");
        id_funcionario = cursorTurno.getString(cursorTurno.getColumnIndexOrThrow("_id"));
        cursorTurno = crud.CarregarListaEquipamento("EQUIPAMENTO = '" + escaparAspas(nomeEquipamento) + "'");
        id_equipamento = cursorTurno.getString(cursorTurno.getColumnIndexOrThrow("_id"));
        this.horimetro = horimetro;
        this.tipo = tipo;
        TIPO = "TURNO";
        gps();
    }
    public void gravaTurno(String localizacao) {
        // The current content fragment must be a FragmentoTurno; the casts below throw
        // ClassCastException if another screen replaced it while the location was pending.
        if (crud.GravaTurno(id_funcionario, id_equipamento, localizacao, horimetro, tipo)) {
            ((FragmentoTurno) getSupportFragmentManager().findFragmentById(R.id.content)).turnoGravado();
        } else {
            ((FragmentoTurno) getSupportFragmentManager().findFragmentById(R.id.content)).turnoNaoGravado();
        }
    }
    //</editor-fold>

    public void EscondeTeclado(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Posting through handler lets background threads such as EnviaLog's show a toast on the
     * thread that owns the handler.
     */
    public void Toast(final String texto){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), texto, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Finish variant: keeps the row id and closing values, and marks ATIVIDADEF so
     * gravaApontamento updates that row instead of inserting.
     */
    public void registraApontamento(String idApon, String observacao, String ticket, String peso, String nota,
                                    String carga, String carga2, String iniciada) {
        this.observacao = observacao;
        this._idApon = idApon;
        this.ticket = ticket;
        this.peso = peso;
        this.nota = nota;
        this.carga = carga;
        this.carga2 = carga2;
        this.iniciada = iniciada;
        TIPO = "ATIVIDADEF";
        gps();
    }

    /**
     * Start variant: keeps the foreign keys and opening values, and marks ATIVIDADEI so
     * gravaApontamento inserts a new row.
     */
    public void registraApontamento(String id_funcionario, String id_equipamento, String id_motivo, String id_aponturno,String tipo2,
                                    String iniciada, String observacao, String ticket, String peso, String nota, String carga) {
        this.id_funcionario = id_funcionario;
        this.id_equipamento = id_equipamento;
        this.id_motivo = id_motivo;
        this.id_aponturno = id_aponturno;
        this.tipo2 = tipo2;
        this.iniciada = iniciada;
        this.observacao = observacao;
        this.ticket = ticket;
        this.peso = peso;
        this.nota = nota;
        this.carga = carga;
        TIPO = "ATIVIDADEI";
        gps();
    }

    public void gravaApontamento(String localizacao, String tipo) {
        // The finish branch updates row _idApon, storing carga as IDDESCARGA and carga2 as
        // IDCARGA. The start branch below stores carga as IDCARGA. Both set VERSAO to "0", and
        // both report to the current FragmentoApontamento through a cast that requires it to still
        // be showing.
        if (tipo.equals("ATIVIDADEF")) {
            ContentValues dados = new ContentValues();

            dados.put("LOCALFINAL", localizacao);
            dados.put("INICIADA", this.iniciada);
            dados.put("COMENTARIO", this.observacao);
            dados.put("CTE_TICKET", this.ticket);
            dados.put("CTE_PESO", this.peso);
            dados.put("CTE_NOTA", this.nota);
            dados.put("IDDESCARGA", this.carga);
            dados.put("VERSAO", "0");
            dados.put("IDCARGA", this.carga2);



            if (crud.FinalizarAtividade(this._idApon, dados)) {
                ((FragmentoApontamento) getSupportFragmentManager().findFragmentById(R.id.content)).apontamentoGravado();
            } else {
                ((FragmentoApontamento) getSupportFragmentManager().findFragmentById(R.id.content)).apontamentoNaoGravado();
            }
        } else {
            ContentValues dados = new ContentValues();
            dados.put("IDFUNCIONARIO", this.id_funcionario);
            dados.put("IDEQUIPAMENTO", this.id_equipamento);
            dados.put("IDMOTIVO", this.id_motivo);
            dados.put("_IDAPONTURNO", this.id_aponturno);
            dados.put("LOCALINICIAL", localizacao);
            dados.put("TIPO", this.tipo2);
            dados.put("INICIADA", this.iniciada);
            dados.put("COMENTARIO", this.observacao);
            dados.put("CTE_TICKET", this.ticket);
            dados.put("CTE_PESO", this.peso);
            dados.put("CTE_NOTA", this.nota);
            dados.put("IDCARGA", this.carga);
            dados.put("VERSAO", "0");

            if (crud.IniciarAtividade(dados)) {
                ((FragmentoApontamento) getSupportFragmentManager().findFragmentById(R.id.content)).apontamentoGravado();
            } else {
                ((FragmentoApontamento) getSupportFragmentManager().findFragmentById(R.id.content)).apontamentoNaoGravado();
            }
        }
    }

    /**
     * Finish variant for occurrences: the row id, closing horimeter, type and comment, then
     * OCORRENCIAF.
     */
    public void registraOcorrencia(String idOco,String horimetroO, String tipoO,String observacaoO){
        this._idOco = idOco;
        this.horimetroO = horimetroO;
        this.tipoO = tipoO;
        this.observacaoO = observacaoO;
        TIPO = "OCORRENCIAF";
        gps();
    }

    /**
     * Start variant for occurrences: all the values of a new row, then OCORRENCIAI.
     */
    public void registraOcorrencia(String idfuncionarioO,String idequipamentoO,String idmotivoO,String idaponturnoO,String idorigemO,String abastecimentoO,String horimetroinicialO,
                                  String tipoO,String iniciadaO, String comentarioO){
        this.idfuncionarioO = idfuncionarioO;
        this.idequipamentoO = idequipamentoO;
        this.idmotivoO = idmotivoO;
        this.idaponturnoO = idaponturnoO;
        this.idorigemO = idorigemO;
        this.abastecimentoO =abastecimentoO;
        this.horimetroinicialO = horimetroinicialO;
        this.tipoO = tipoO;
        this.iniciadaO = iniciadaO;
        this.comentarioO = comentarioO;
        TIPO = "OCORRENCIAI";
        gps();
    }

    public void gravaOcorrencia(String localizacao, String tipo){
        // Closing an occurrence goes through the same FinalizarAtividade call as activities, with
        // INICIADA forced to "N", which is the value the validations read as no occurrence in
        // progress. DATAHORAFINAL is put as the text DATETIME('NOW') through ContentValues.
        if (tipo.equals("OCORRENCIAF")){
            ContentValues dados = new ContentValues();
            dados.put("LOCALFINAL",localizacao);
            dados.put("HORIMETROFINAL",horimetroO);
            dados.put("DATAHORAFINAL","DATETIME('NOW')");
            dados.put("INICIADA","N");
            dados.put("COMENTARIO",this.observacaoO);
            dados.put("VERSAO","0");

            if(crud.FinalizarAtividade(this._idOco, dados)){
                ((FragmentoOcorrencia)getSupportFragmentManager().findFragmentById(R.id.content)).ocorrenciaGravado();
            }else{
                ((FragmentoOcorrencia)getSupportFragmentManager().findFragmentById(R.id.content)).ocorrenciaNaoGravado();
            }
        }else{
            ContentValues dados = new ContentValues();
                dados.put("IDFUNCIONARIO", this.idfuncionarioO);
                dados.put("IDEQUIPAMENTO", this.idequipamentoO);
                dados.put("IDMOTIVO", this.idmotivoO);
                dados.put("_IDAPONTURNO", this.idaponturnoO);
                dados.put("_IDORIGEM", this.idorigemO);
                dados.put("ABASTECIMENTO", this.abastecimentoO);
                dados.put("LOCALINICIAL", localizacao);
                dados.put("HORIMETROINICIAL", this.horimetroinicialO);
                dados.put("TIPO", this.tipoO);
                dados.put("INICIADA", this.iniciadaO);
                dados.put("COMENTARIO", this.comentarioO);
                dados.put("VERSAO","0");

            if (crud.IniciarAtividade(dados)) {
                ((FragmentoOcorrencia) getSupportFragmentManager().findFragmentById(R.id.content)).ocorrenciaGravado();
            } else {
                ((FragmentoOcorrencia) getSupportFragmentManager().findFragmentById(R.id.content)).ocorrenciaNaoGravado();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without either location permission no updates are requested, so only the 15-second
        // timeout can complete a pending record.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }else
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    protected void onStart() {
        // Connecting on every start means onConnected runs again and re-registers updates after
        // each onStop disconnect.
        mGoogleApiClient.connect();
        super.onStart();
    }

    /*
     * Called when the Activity is no longer visible at all.
     * Disconnects the client.
     */
    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, "onConnectionFailed: \n" + connectionResult.toString(),
                Toast.LENGTH_LONG).show();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    /**
     * Called by Location Services when a new location is available.
     *
     * @param location - The new location, as a Location object.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fixes arriving every 2 seconds are ignored unless a record is pending. The first one
        // formats "latitude, longitude" (-23.5 and -46.6 give "-23.5, -46.6") and dispatches
        // exactly like the timeout branch in gps().
        if (gpsUsando) {
            gpsUsando = false;
            localizacao = location.getLatitude() + ", " + location.getLongitude();
            Log.e("localizacao", TIPO + "  " + localizacao);
            if (TIPO.equals("TURNO"))//registar turno
            {
                gravaTurno(localizacao);
                TIPO = "NENHUM";
            } else if (TIPO.equals("ATIVIDADEI") || TIPO.equals("ATIVIDADEF"))//registra atividade
            {
                gravaApontamento(localizacao, TIPO);
                TIPO = "NENHUM";
            } else if (TIPO.equals("OCORRENCIAI") || TIPO.equals("OCORRENCIAF"))//registra ocorrencia
            {
                gravaOcorrencia(localizacao, TIPO);
                TIPO = "NENHUM";
            }
        }
    }
    /**
     * Shows a non-cancelable spinner, loads LOG rows whose ENVIADO is null or not "S", and uploads
     * them one by one on a worker thread. The spinner is dismissed through handler after the loop,
     * whether or not it stopped early.
     */
    public void EnviaLog(){
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage("Carregando...");
        progress.show();
        b = true ;
        cursorLog = crud.CarregarListaLog(" ENVIADO IS NULL OR ENVIADO <> 'S' ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cursorLog  != null) {
                    for (int i = 0; i < cursorLog.getCount(); i++) {
                        cursorLog.moveToPosition(i);
                        // Each row becomes a GET to URLINTERNA plus getLink's path, with 30-second
                        // connect, write and read timeouts.
                        Metodo = getLink(cursorLog);
                        certo = false;
                        clientHttp = new OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .build();
                        requestHttp = new Request.Builder()
                                .url(URLINTERNA + Metodo)
                                .build();
                        Log.e("URL", requestHttp.url().toString());
                        certo = false;
                        response = null;
                        try {
                            response = clientHttp.newCall(requestHttp).execute();
                            // The body is read once into resposta. A row is confirmed only when
                            // the JSON has a "result" array whose first element is "OK"; any other
                            // reply, or a JSONException, leaves the row unsent for the next run.
                            resposta = response.body().string();
                            try {
                                JSONObject resultado = new JSONObject(resposta);
                                JSONArray array = resultado.getJSONArray("result");
                                if (array.getString(0).equals("OK")) {
                                    // The id is copied to a final local before posting because the
                                    // cursor moves on to the next row before the posted UPDATE
                                    // runs on the handler's thread.
                                    final String idLog = cursorLog.getString(cursorLog.getColumnIndexOrThrow("_id"));
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            crud.ExecutarSQL("UPDATE LOG SET ENVIADO = 'S' WHERE _id = " + idLog);
                                        }
                                    });

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (SocketTimeoutException ex) {
                            // A timeout or I/O error stores the message in erro and breaks out, so
                            // rows after the failing one are not attempted in this pass.
                            Log.e("ERRO", ex.toString());
                            Log.e("ERRO", Metodo);
                            erro = ex.toString();
                            certo = true;
                            break;
                        } catch (IOException ex) {
                            Log.e("ERRO", ex.toString());
                            Log.e("ERRO", Metodo);
                            erro = ex.toString();
                            certo = true;
                            break;
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });
            }
        }).start();
    }
    /**
     * Serializes one LOG row to JSON and percent-encodes it so the whole object fits in one path
     * segment after "GravaLogEq/". In DESCRICAO and VALOR, double quotes become single quotes and
     * backslashes are removed. A JSONException returns "", so the request then goes to URLINTERNA
     * alone.
     */
    public String getLink(Cursor c) {
        json = new JSONObject();

        try {
            json.put("_id", c.getInt(c.getColumnIndexOrThrow("_id")));
            json.put("TIPO", c.getString(c.getColumnIndexOrThrow("TIPO")));
            json.put("DESCRICAO", c.getString(c.getColumnIndexOrThrow("DESCRICAO")).replace("\"", "'").replace("\\", ""));
            json.put("ID_EQUIPAMENTO", c.getInt(c.getColumnIndexOrThrow("ID_EQUIPAMENTO")));
            json.put("VALOR", c.getString(c.getColumnIndexOrThrow("VALOR")).replace("\"", "'").replace("\\", ""));
            // Prefixing "" turns a null DATAHORA into the text null, which fails to parse and is
            // sent unchanged.
            json.put("DATAHORA", converterData(""+c.getString(c.getColumnIndexOrThrow("DATAHORA"))));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return "GravaLogEq/" + Uri.encode(json.toString());
    }
    /**
     * Parses the yyyy-MM-dd HH:mm:ss form and reformats it as dd-MM-yyyy HH:mm:ss, so the year and
     * day swap ends while the time is kept. Input that does not parse is returned as given instead
     * of throwing.
     */
    public String converterData(String dataSql) {
        SimpleDateFormat formatBr = new SimpleDateFormat(DTsqlite, new Locale("pt", "BR"));
        Date data = new Date();
        try {
            data = formatBr.parse(dataSql);
        } catch (ParseException e) {
            return dataSql;
        }
        //FORMATA NO PADRÃO BRASILEIRO
        SimpleDateFormat dateFormat = new SimpleDateFormat(DTandroid, new Locale("pt", "BR"));
        return dateFormat.format(data);
    }
}
