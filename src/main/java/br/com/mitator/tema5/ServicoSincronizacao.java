/*
 * An Android service that, while it runs, keeps one worker thread that checks every ten seconds
 * whether Wi-Fi or mobile data is connected and, if so, uploads local rows not yet synchronized.
 * Sincronizacao reads rows with VERSAO 0 or null from APONTURNO, then type 'A' rows and then type
 * 'O' rows from APONTAMENTO, turns each row into JSON with getLink, and sends it through ChamadaWs
 * as a percent-encoded URL path. Each returned server ID is written back and the row is marked
 * VERSAO 1. Shifts go first because their server IDs are copied into APONTAMENTO.IDAPONTURNO, and
 * 'A' rows go before 'O' rows because the 'O' rows get their IDORIGEM from them. The static
 * ServicoAtivo, the threads list and each worker's ativo flag are the state shared between
 * onStartCommand, onDestroy and the worker.
 */
package br.com.mitator.tema5;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicoSincronizacao extends Service {

    // Variável estática que auxilia a manter o Serviço ativo/desativo.
    public static boolean ServicoAtivo;

    // Lista que irá armazenar as threads em execução pelo serviço.

    public List<ThreadTrabalho> threads = new ArrayList<>();
    /**
     * Holds the most recently started worker, which is also appended to threads.
     */
    ThreadTrabalho t;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only through start
        // requests.
        return null;
    }


    @Override
    public void onCreate() {

        super.onCreate();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // While ServicoAtivo is true, a start request does nothing but return START_STICKY.
        if (!ServicoAtivo) {



            // stopSelf(int) stops the service only when the given ID is the latest one delivered
            // to onStartCommand, and here the current startId is newer than every stored one.
            for (int i = 0; i < threads.size(); i++) {
                stopSelf(threads.get(i).startId);
            }

            // The worker keeps its startId so that it can call stopSelf with it once its loop
            // ends.
            t = new ThreadTrabalho(startId);
            t.start();
            threads.add(t);


            ServicoAtivo = true;
        }



         // START_STICKY asks the system to recreate the service if its process is killed; the new
         // process starts with ServicoAtivo false, so a fresh worker is created.
         return START_STICKY;
    }

    /**
     * Background loop that runs one synchronization pass and then sleeps, repeating until its
     * ativo flag is cleared.
     */
    class ThreadTrabalho extends Thread {
        public int startId;
        /**
         * volatile so that the write made by onDestroy on the main thread is seen by this thread.
         */
        public volatile boolean ativo = true;

        public ThreadTrabalho(int startId) {
            this.startId = startId;
        }

        @Override
        public void run() {
            // The flag is checked once per pass, so after onDestroy clears it, a pass already in
            // progress finishes its sync and its ten-second sleep before the thread exits.
            while (ativo) {
                Log.e("Teste service", "rodando");


                if (netWorkdisponibilidade(getBaseContext())) {
                    Log.e("Teste service", "Online");
                    // A new Sincronizacao per pass means its ERRO flag starts false each time;
                    // run() is called directly, so the sync runs on this worker thread and blocks
                    // it until done.
                    Sincronizacao sync = new Sincronizacao(getBaseContext());
                    sync.run();

                } else {
                    Log.e("Teste service", "Offline");
                }

                // An interrupt only prints the stack trace, and the loop goes on to its next check
                // of ativo.
                try {
                    // deixa a thread em espera(sleep) por 10
                    // segundos(1000 milessegundos x 10)...
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }//while

            Log.e("Teste service", "Thread Parada ");
            // Passes this worker's own start ID, so the service stops only if no newer start
            // request has arrived since.
            stopSelf(startId);


        }
    }

    @Override
    public void onDestroy() {

        // Only signals each worker to stop; it does not wait for them to finish.
        for (int i = 0; i < threads.size(); i++) {
            threads.get(i).ativo = false;
        }
        // Clearing the flag lets the next onStartCommand start a new worker.
        ServicoAtivo = false;

        super.onDestroy();

        Log.e("Teste service", "Destroy");


    }


    /**
     * Checks only the Wi-Fi and mobile network types through getNetworkInfo(int); a null result
     * for a type counts as not connected.
     */
    public boolean netWorkdisponibilidade(Context con) {


        //con = context que você passa
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);


        // && binds tighter than ||, so this reads (Wi-Fi not null and connected) or (mobile not
        // null and connected); each null check runs before isConnected is called on the same type.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() //verifica se o wifi está conectado
                || cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();//verifica se o 3g esta conectado
    }


    /**
     * Runnable that the worker calls synchronously; the cursor, ERRO and ID fields are shared by
     * the three upload stages inside run().
     */
    class Sincronizacao implements Runnable {
        Context context;
        @Override
        public void run() {

            // Every path through the body either breaks on ERRO or sets ERRO at its end, so each
            // call to run() makes at most one pass.
            while (ERRO == false) {

                //TURNO

                cursor = crud.execSQL("SELECT * FROM APONTURNO WHERE (VERSAO = 0 OR VERSAO IS NULL) ORDER BY _id ");
                // Rows go in _id order; the first failure (no network, an ID not above zero, a
                // failed update or unparsable JSON) sets ERRO and ends the pass, rows already
                // updated stay updated, and the rest are picked up again on the next ten-second
                // pass.
                for (int p=0 ; p < cursor.getCount(); p++){
                    ID = 0;
                    cursor.moveToPosition(p);
                    try {

                        if (netWorkdisponibilidade(getBaseContext())) {

                            // ChamadaWs returns "Erro de Conexao" on failure, which is not JSON,
                            // so the constructor throws JSONException and the catch below ends the
                            // pass; a reply of {"result":[57]} gives ID 57.
                            JSONObject ret = new JSONObject(ChamadaWs("GravaTurno/" + Uri.encode(getLink(cursor,"TURNO"))));
                            ID = ret.getJSONArray("result").getInt(0);

                            if(ID > 0){
                                cursor.moveToPosition(p);
                                // For TIPO "I" the new server ID is passed to dependent rows: with
                                // local _id 3 and server ID 57, APONTURNO rows with _IDORIGEM 3
                                // get IDORIGEM 57 and VERSAO 0, so they are sent again, and
                                // APONTAMENTO rows with _IDAPONTURNO 3 get IDAPONTURNO 57.
                                if (cursor.getString(cursor.getColumnIndexOrThrow("TIPO")).equals("I")){
                                    if (crud.ExecutarSQL("UPDATE APONTURNO SET ID = " + String.valueOf(ID) + ", VERSAO = 1  WHERE _id = " + cursor.getString(cursor.getColumnIndexOrThrow("_id")))){
                                        crud.ExecutarSQL("UPDATE APONTURNO SET VERSAO = 0 ,IDORIGEM = " + String.valueOf(ID) + " WHERE _IDORIGEM = " + cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                                        crud.ExecutarSQL("UPDATE APONTAMENTO SET IDAPONTURNO = " + String.valueOf(ID) + " WHERE _IDAPONTURNO = " + cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                                    }else{
                                        ERRO = true;
                                        break;
                                    };
                                }else{
                                    // A closing row sent before its opening row had a server ID
                                    // keeps VERSAO 0, so it goes once more with IDORIGEM.
                                    if (crud.ExecutarSQL("UPDATE APONTURNO SET ID = " + String.valueOf(ID) + ", VERSAO = " + (cursor.getInt(cursor.getColumnIndexOrThrow("IDORIGEM")) > 0 ? "1" : "0") + "  WHERE _id = " + cursor.getString(cursor.getColumnIndexOrThrow("_id")))){

                                    }else{
                                        ERRO = true;
                                        break;
                                    };
                                }

                            }else{
                                // The server returning zero or a negative ID counts as a failure.
                                ID = 0;
                                ERRO = true;
                                break;
                            }

                        } else {
                            // Losing the connection in the middle of the loop ends the whole pass.
                            ID = 0;
                            ERRO = true;
                            break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERRO", e.toString());
                        ERRO = true;
                        break;
                    }

                }
                // break only leaves the for loop, so the cursor is closed on both failure and
                // success.
                cursor.close();

                // Skipping the later stages means APONTAMENTO rows are sent only after every
                // pending shift has received its server ID.
                if (ERRO){
                    break; }

                //ATIVIDADES

                cursor = crud.execSQL("SELECT * FROM APONTAMENTO WHERE (VERSAO = 0 OR VERSAO IS NULL) AND TIPO = 'A' ORDER BY _id");
                // After each 'A' row succeeds, 'O' rows whose _IDORIGEM is this row's _id get
                // IDORIGEM set to its server ID, so the operations stage sends them with it.
                for (int p=0 ; p < cursor.getCount(); p++){
                    ID = 0;
                    cursor.moveToPosition(p);
                    try {

                        if (netWorkdisponibilidade(getBaseContext())) {

                            // Activities and operations both use the "ATIVIDADE" field layout and
                            // the GravaApontamento method.
                            JSONObject ret = new JSONObject(ChamadaWs("GravaApontamento/" + Uri.encode(getLink(cursor,"ATIVIDADE"))));
                            ID = ret.getJSONArray("result").getInt(0);

                            if(ID > 0){
                                if (crud.ExecutarSQL("UPDATE APONTAMENTO SET ID = " + String.valueOf(ID) + ", VERSAO = 1  WHERE _id = " + cursor.getString(cursor.getColumnIndexOrThrow("_id")))){
                                    crud.ExecutarSQL("UPDATE APONTAMENTO SET IDORIGEM = " + String.valueOf(ID) + " WHERE TIPO = 'O' AND  _IDORIGEM = " + cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                                }else{
                                    ERRO = true;
                                    break;
                                };
                            }else{
                                ID = 0;
                                ERRO = true;
                                break;
                            }

                        } else {
                            ID = 0;
                            ERRO = true;
                            break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERRO", e.toString());
                        ERRO = true;
                        break;
                    }

                }
                cursor.close();

                if (ERRO){
                    break; }

                //OPERACOES

                cursor = crud.execSQL("SELECT * FROM APONTAMENTO WHERE (VERSAO = 0 OR VERSAO IS NULL) AND TIPO = 'O' ORDER BY _id");
                // Operations are the last stage, so no dependent rows are updated after a success.
                for (int p=0 ; p < cursor.getCount(); p++){
                    cursor.moveToPosition(p);
                    try {

                        if (netWorkdisponibilidade(getBaseContext())) {

                            JSONObject ret = new JSONObject(ChamadaWs("GravaApontamento/" + Uri.encode(getLink(cursor,"ATIVIDADE"))));
                            ID = ret.getJSONArray("result").getInt(0);

                            if(ID > 0){
                                if (crud.ExecutarSQL("UPDATE APONTAMENTO SET ID = " + String.valueOf(ID) + ", VERSAO = 1  WHERE _id = " + cursor.getString(cursor.getColumnIndexOrThrow("_id")))){
                                }else{
                                    ERRO = true;
                                    break;
                                };
                            }else{
                                ID = 0;
                                ERRO = true;
                                break;
                            }

                        } else {
                            ID = 0;
                            ERRO = true;
                            break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("ERRO", e.toString());
                        ERRO = true;
                        break;
                    }

                }
                cursor.close();



                if (ERRO){
                    break; }

                // Reached only when all three stages succeed; setting ERRO ends the while loop.
                ERRO = true;

            }

        }//run

        /**
         * Written by the HTTP thread in ChamadaWs and read after join, which makes the thread's
         * writes visible to the caller.
         */
        String retorno;
        Cursor cursor;
        OkHttpClient clientHttp;
        Request requestHttp;
        Response response;
        WebService webService;
        ControleTabela crud;
        JSONObject json;
        /**
         * Starts false for each instance; once set, it stops the current stage and the rest of
         * run().
         */
        boolean ERRO = false;
        int ID = 0;
        String URLINTERNA = WebService.URL;
        /**
         * Pattern of the dates sent to the server; DTsqlite below is the pattern of the dates
         * stored locally.
         */
        String DTandroid = "dd-MM-yyyy HH:mm:ss";
        String DTsqlite = "yyyy-MM-dd HH:mm:ss";

        /**
         * Creates the table helper used for every query, update and log insert in this class.
         */
        public Sincronizacao(Context context){

            this.context = context;
            webService = new WebService(this.context);
            crud = new ControleTabela(this.context);

        }

        /**
         * Blocks the caller: the HTTP GET runs on a separate thread and join waits for it. The
         * result is the response body, or "Erro de Conexao" when offline or on any IOException,
         * and every result is logged with insertLog.
         */
        public String ChamadaWs(final String Metodo) {
            if(netWorkdisponibilidade(getBaseContext())){

                Thread threadx = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        retorno = "";
                        // A new client is built for each call, with 30-second connect, write and
                        // read timeouts.
                        clientHttp = new OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .build();
                        // Metodo is appended to WebService.URL, for example "GravaTurno/" followed
                        // by the row's JSON text, percent-encoded.
                        requestHttp = new Request.Builder().url(URLINTERNA + Metodo).build();


                        Log.e("URL", requestHttp.url().toString());

                        retorno = "";
                        response = null;

                        try {
                            response = clientHttp.newCall(requestHttp).execute();
                            // execute() does not throw on an HTTP error status, so the body of an
                            // error response is returned as-is and fails later if it is not the
                            // expected JSON.
                            retorno = response.body().string();
                        } catch (SocketTimeoutException e1) {
                            Log.e("ERRO", e1.toString());
                            Log.e("ERRO", Metodo);
                            retorno = "Erro de Conexao";
                        } catch (IOException error) {
                            Log.e("ERRO", error.toString());
                            Log.e("ERRO", Metodo);
                            retorno = "Erro de Conexao";
                        }
                    }
                });
                threadx.start();
                try {
                    // aguarda a thread terminar
                    threadx.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else{

                // With no network, no request is made and the same error text is returned as for a
                // failed request.
                retorno = "Erro de Conexao";
            }
            Log.e("URL RETORNO", retorno);
            crud.insertLog("L","RETORNO DO LINK",retorno);
            return retorno;
        }



        /**
         * Builds a JSON object from every column of the current row, using the column names as
         * keys; null values become "", and each "/" or "\" becomes "|", so "a/b\c" is sent as
         * "a|b|c".
         */
        public String getLink(Cursor cu) {


            json = new JSONObject();
            for (int i = 0; i < cu.getColumnCount(); i++) {
                try {

                    if (cu.getString(i)!= null) {

                        json.put(cu.getColumnName(i), cu.getString(i).replaceAll("/", "|").replace("\\", "|"));

                    } else {
                        json.put(cu.getColumnName(i), "");
                    }

                } catch (JSONException e) {
                    // A JSONException stops adding columns, and the columns added so far are still
                    // returned.
                    e.printStackTrace();
                    Log.e("CAMPO", e.toString());
                    break;
                }

                Log.e("CAMPO", cu.getColumnName(i) + " : " + json.toString());
            }
            return json.toString();
        }


        /**
         * Builds the fixed field set that the server expects for T ("ATIVIDADE" or "TURNO"); any
         * other T gives "{}". Text columns are prefixed with "", so a null value is sent as the
         * text "null".
         */
        public String getLink(Cursor cu, String T) {


            json = new JSONObject();

            try {
                if (T.equals("ATIVIDADE")){
                    json.put("_id", cu.getInt(cu.getColumnIndexOrThrow("_id")));
                    json.put("ID", cu.getInt(cu.getColumnIndexOrThrow("ID")));
                    json.put("ID_APONTA_ORIGEM", cu.getInt(cu.getColumnIndexOrThrow("IDORIGEM")));
                    json.put("_IDORIGEM", cu.getInt(cu.getColumnIndexOrThrow("_IDORIGEM")));
                    json.put("ID_FUNCIONARIO", cu.getInt(cu.getColumnIndexOrThrow("IDFUNCIONARIO")));
                    json.put("ID_EQUIPAMENTO", cu.getInt(cu.getColumnIndexOrThrow("IDEQUIPAMENTO")));
                    json.put("ID_MOTIVO", cu.getInt(cu.getColumnIndexOrThrow("IDMOTIVO")));
                    json.put("ID_ATIVIDADE", cu.getInt(cu.getColumnIndexOrThrow("IDMOTIVO")));
                    json.put("ID_APONTURNO", cu.getInt(cu.getColumnIndexOrThrow("IDAPONTURNO")));
                    // Because of the "" prefix, a null date becomes "null", fails to parse in
                    // converterData and is sent unchanged.
                    json.put("DATAHORAINI", converterData("" + cu.getString(cu.getColumnIndexOrThrow("DATAHORAINICIAL"))));
                    json.put("LOCAL_INI", "" + cu.getString(cu.getColumnIndexOrThrow("LOCALINICIAL")));
                    json.put("HOR_INI", cu.getInt(cu.getColumnIndexOrThrow("HORIMETROINICIAL")));
                    json.put("DATAHORAFIN", converterData("" + cu.getString(cu.getColumnIndexOrThrow("DATAHORAFINAL"))));
                    json.put("LOCAL_FIN", "" + cu.getString(cu.getColumnIndexOrThrow("LOCALFINAL")));
                    json.put("HOR_FIN", cu.getInt(cu.getColumnIndexOrThrow("HORIMETROFINAL")));
                    json.put("TIPO", "" + cu.getString(cu.getColumnIndexOrThrow("TIPO")));
                    json.put("INICIADA", "" + cu.getString(cu.getColumnIndexOrThrow("INICIADA")));
                    json.put("CTE_TICKET", cu.getInt(cu.getColumnIndexOrThrow("CTE_TICKET")));
                    json.put("CTE_PESO", cu.getFloat(cu.getColumnIndexOrThrow("CTE_PESO")));
                    json.put("CTE_NOTA", cu.getInt(cu.getColumnIndexOrThrow("CTE_NOTA")));
                    json.put("ABASTECIMENTO", cu.getInt(cu.getColumnIndexOrThrow("ABASTECIMENTO")));
                    json.put("ID_LOCAL_CAR", cu.getInt(cu.getColumnIndexOrThrow("IDCARGA")));
                    json.put("ID_LOCAL_DES", cu.getInt(cu.getColumnIndexOrThrow("IDDESCARGA")));
                    json.put("COMENTARIO", "" + cu.getString(cu.getColumnIndexOrThrow("COMENTARIO")));
                    json.put("VERSAO", "" + cu.getString(cu.getColumnIndexOrThrow("VERSAO")));
                }else if (T.equals("TURNO")){
                    json.put("_id", cu.getInt(cu.getColumnIndexOrThrow("_id")));
                    json.put("ID", cu.getInt(cu.getColumnIndexOrThrow("ID")));
                    json.put("_IDORIGEM", cu.getInt(cu.getColumnIndexOrThrow("_IDORIGEM")));
                    json.put("ID_APONTTURNO_INI", cu.getInt(cu.getColumnIndexOrThrow("IDORIGEM")));
                    json.put("ID_FUNCIONARIO", cu.getInt(cu.getColumnIndexOrThrow("IDFUNCIONARIO")));
                    json.put("ID_TURNO", cu.getInt(cu.getColumnIndexOrThrow("IDTURNO")));
                    json.put("ID_EQUIPAMENTO", cu.getInt(cu.getColumnIndexOrThrow("IDEQUIPAMENTO")));
                    json.put("DATAHORA", converterData("" + cu.getString(cu.getColumnIndexOrThrow("DATAHORA"))));
                    json.put("LOCALIZACAO", "" + cu.getString(cu.getColumnIndexOrThrow("LOCAL")));
                    json.put("HORIMETRO", cu.getInt(cu.getColumnIndexOrThrow("HORIMETRO")));
                    json.put("TIPO", "" + cu.getString(cu.getColumnIndexOrThrow("TIPO")));
                    json.put("VERSAO", "" + cu.getString(cu.getColumnIndexOrThrow("VERSAO")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                json = new JSONObject();
            }

            // Logs every payload before it is sent, even an empty one.
            crud.insertLog("L","LINK SINCRONIZACAO",json.toString());

            Log.e("URL", " json: " + json.toString());
            return json.toString();

        }

        /**
         * Converts a stored yyyy-MM-dd HH:mm:ss date into dd-MM-yyyy HH:mm:ss; input that cannot
         * be parsed is returned unchanged. The formatters are created per call and never shared
         * between threads.
         */
        public String converterData(String data) {
            String ret = "";
            SimpleDateFormat formatador = new SimpleDateFormat(DTsqlite, new Locale("pt", "BR"));
            Date dt = new Date();
            try {
                dt = formatador.parse(data);
            } catch (ParseException e) {

                return data;
            }
            SimpleDateFormat formataData2 = new SimpleDateFormat(DTandroid, new Locale("pt", "BR"));

            ret = formataData2.format(dt);

            return ret;

        }


    }


}
