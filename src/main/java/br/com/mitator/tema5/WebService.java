/*
 * Keeps local lookup tables in step with an HTTP service that answers in JSON, and asks that
 * service whether records may be deleted. Each method builds a GET request from URL plus an
 * endpoint, runs it on a new thread, joins that thread, and then parses the text left in body. The
 * reply always carries a "result" array whose first element is a boolean, a version number, or a
 * nested array of row objects. ConsultaVersao compares the server's version through ControleTabela
 * and, when needed, calls Carregar, which dispatches by table name to a loader that clears the
 * local table and inserts the fresh rows. The fields response, body and json are shared by every
 * method, so two calls running at once on one instance would overwrite each other's reply.
 */
package br.com.mitator.tema5;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
    // A propriedade tserv.url aponta o app para outro servidor (o substituto em stubs/ nesta maquina)
    public static String URL = System.getProperty("tserv.url", "http://203.0.113.10:2117/mitator/TServ/");
    /**
     * Written by the worker thread and read only after join, which makes the worker's writes
     * visible to the calling thread.
     */
    Response response;
    /**
     * Reset to the empty string before each request. If the request fails, it stays empty, and
     * parsing an empty string throws JSONException, which routes the call to its failure branch.
     */
    String body = "";
    /**
     * Local storage helper; every read and write of local tables and of the VERSAO table goes
     * through it.
     */
    ControleTabela crud;
    /**
     * Holds the last parsed reply; each method nulls it and then rebuilds it.
     */
    JSONObject json = null;

    public WebService(Context context) {
        crud = new ControleTabela(context);
    }

    /**
     * Returns the boolean in result[0], for example true for {"result":[true]}; a network error, a
     * malformed reply or an interruption all give false.
     */
    public boolean TesteConexao() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "TesteConexao/")
                .build();

        boolean retorno = false;
        body = "";
        response = null;
        // The URL is logged at error level, which keeps it visible under restrictive log filters.
        Log.e("URL", request.url().toString());
        // The request runs on a separate thread; the caller waits for it to finish
        Thread t = new Thread(new Runnable() {
            // execute() blocks this worker thread until the server answers; string() reads the
            // whole reply into memory.
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The worker keeps network I/O off the caller's thread, which Android refuses on the main
        // thread, yet join below still blocks the caller until the reply arrives.
        t.start();

        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Only this method returns early when interrupted; the others go on to parse whatever
            // body holds at that point.
            return retorno;
        }
        try {
            // string() yields text, so an empty body from a failed request passes this check and
            // fails in the parser instead, still returning false.
            if (body == null) return retorno;
            json = null;
            json = new JSONObject(body);
            retorno = json.getJSONArray("result").getBoolean(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retorno;
    }

    /**
     * Returns true when no reload is needed or when the reload succeeds. It returns false when the
     * reply cannot be parsed or when Carregar fails; in that case the new version is not recorded,
     * so a later call retries the load.
     */
    public boolean ConsultaVersao(String tab) {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "CarregaVersao/" + tab)
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();

        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Stays 0 only if parsing fails, and in that case the method has already returned false.
        int versao = 0;
        json = null;
        try {
            if (body == null) return false;

            json = new JSONObject(body);

            // Expects a reply such as {"result":[7]}, which gives versao = 7.
            versao = json.getJSONArray("result").getInt(0);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // crud.ConsultaVersao decides from the server version and table name whether a reload is
        // needed. Example: versao 7 and a true answer lead to Carregar(tab), and only if that
        // succeeds to RegistrarVersao(tab, 7).
        if (crud.ConsultaVersao(versao, tab)) {
            if (Carregar(tab)) {
                crud.RegistrarVersao(tab, versao);
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Matching is exact and case-sensitive on the prefixed names. Any other name returns false
     * with no request. The loaders themselves clear tables and reset VERSAO rows under the names
     * without the prefix.
     */
    public boolean Carregar(String tab) {
        if (tab.equals("MITATOR_EQUIPAMENTO")) {
            return CarregarEquipamento();
        } else if (tab.equals("MITATOR_MOTIVO")) {
            return CarregarMotivo();
        } else if (tab.equals("MITATOR_ATIVIDADE")) {
            return CarregarAtividade();
        } else if (tab.equals("MITATOR_TURNO")) {
            return CarregarTurno();
        } else if (tab.equals("MITATOR_LOCAL")) {
            return CarregarLocal();
        } else if (tab.equals("MITATOR_FUNCIONARIO")) {
            return CarregarFuncionario();
        } else {
            return false;
        }

    }

    /**
     * Expects {"result":[[{"iD":1,"eQUIPAMENTO":"..."}, ...]]}, where the rows sit in the array
     * nested at result[0].
     */
    public boolean CarregarEquipamento() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "CarregaEquipamento")
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // No null check is made here; an empty body from a failed request throws JSONException and
        // takes the catch path.
        try {
            json = null;
            json = new JSONObject(body);
            JSONArray a = json.getJSONArray("result").getJSONArray(0);
            // The local table is cleared only after the nested array has been found, so a reply
            // without it leaves the existing rows intact. A row that later lacks a key stops the
            // loop with only part of the table filled.
            crud.ApagaDados("EQUIPAMENTO");

            for (int i = 0; i < a.length(); i++) {
                JSONObject temp = a.getJSONObject(i);
                // iD must be numeric, since getInt throws JSONException on text that is not a
                // number.
                crud.RegistrarEquipamento(true, temp.getInt("iD"), temp.getString("eQUIPAMENTO"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("ERRO", "ERRO SINC");
            // After a failed load, the stored version for this table is set to NULL, so the local
            // copy is no longer marked as matching any server version.
            crud.ExecutarSQL("UPDATE VERSAO SET VER = NULL WHERE TAB = 'EQUIPAMENTO'");
            return false;
        }
    }

    /**
     * Same flow as CarregarEquipamento; each row must carry iD, dESCRICAO and tIPO.
     */
    public boolean CarregarAtividade() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "CarregaAtividade")
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        json = null;
        JSONArray a;
        try {
            json = new JSONObject(body);
            a = json.getJSONArray("result").getJSONArray(0);
            // Cleared only after result[0] has been read as an array; any failure after this point
            // leaves the table partly filled and its version set to NULL.
            crud.ApagaDados("ATIVIDADE");

            for (int i = 0; i < a.length(); i++) {
                JSONObject temp = a.getJSONObject(i);
                crud.RegistrarAtividade(true, temp.getInt("iD"), temp.getString("dESCRICAO"), temp.getString("tIPO"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            crud.ExecutarSQL("UPDATE VERSAO SET VER = NULL WHERE TAB = 'ATIVIDADE'");
            return false;
        }

    }

    /**
     * Same flow as the other loaders, filling MOTIVO from rows with iD, dESCRICAO and tIPO.
     */
    public boolean CarregarMotivo() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "CarregaMotivo")
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        json = null;
        JSONArray a;
        try {
            json = new JSONObject(body);
            a = json.getJSONArray("result").getJSONArray(0);
            // As in the other loaders, the clear comes after the array is located and before any
            // insert.
            crud.ApagaDados("MOTIVO");

            for (int i = 0; i < a.length(); i++) {
                JSONObject temp = a.getJSONObject(i);
                crud.RegistrarMotivo(true, temp.getInt("iD"), temp.getString("dESCRICAO"), temp.getString("tIPO"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            crud.ExecutarSQL("UPDATE VERSAO SET VER = NULL WHERE TAB = 'MOTIVO'");
            return false;
        }
    }

    /**
     * Same flow, filling LOCAL from rows with iD, dESCRICAO and sITUACAO.
     */
    public boolean CarregarLocal() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "CarregaLocal")
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        json = null;
        JSONArray a;
        try {
            json = new JSONObject(body);
            a = json.getJSONArray("result").getJSONArray(0);
            crud.ApagaDados("LOCAL");

            for (int i = 0; i < a.length(); i++) {
                JSONObject temp = a.getJSONObject(i);
                // sITUACAO is read with getString, so a numeric JSON value is stored as its text
                // form.
                crud.RegistrarLocal(true, temp.getInt("iD"), temp.getString("dESCRICAO"), temp.getString("sITUACAO"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            crud.ExecutarSQL("UPDATE VERSAO SET VER = NULL WHERE TAB = 'LOCAL'");
            return false;
        }
    }

    /**
     * Same flow, filling TURNO; hORAINI and hORAFIN are passed on as text, exactly as the server
     * sends them.
     */
    public boolean CarregarTurno() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "CarregaTurno")
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        json = null;
        JSONArray a;
        try {
            json = new JSONObject(body);
            a = json.getJSONArray("result").getJSONArray(0);
            crud.ApagaDados("TURNO");

            for (int i = 0; i < a.length(); i++) {
                JSONObject temp = a.getJSONObject(i);
                crud.RegistrarTurno(true, temp.getInt("iD"), temp.getString("dESCRICAO"), temp.getString("hORAINI"), temp.getString("hORAFIN"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            crud.ExecutarSQL("UPDATE VERSAO SET VER = NULL WHERE TAB = 'TURNO'");
            return false;
        }
    }

    /**
     * Clears GERENTE before the request is even sent, so a network or parse failure leaves the
     * table empty. The method returns nothing and does not use the VERSAO table.
     */
    public void CarregarGerente(String dia) {
        crud.ApagaDados("GERENTE");

        OkHttpClient client = new OkHttpClient();
        // dia goes into the path without URL encoding, so it must already be valid as a path
        // segment.
        final Request request = new Request.Builder()
                .url(URL + "CarregaConsultaApontamento/" + dia)
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        json = null;
        JSONArray a;
        try {
            json = new JSONObject(body);
            a = json.getJSONArray("result").getJSONArray(0);

            for (int i = 0; i < a.length(); i++) {
                JSONObject temp = a.getJSONObject(i);
                // Every field, including qTDE and pESO, is read as a string. A row with a missing
                // key stops the loop and keeps the rows inserted so far.
                crud.RegistrarGerente(temp.getString("eQUIPAMENTO"), temp.getString("aTIVIDADE"), temp.getString("qTDE"), temp.getString("pESO"), temp.getString("tIPO"), temp.getString("uM"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the other loaders; each row needs all seven keys iD, nOME, oBRA, sENHA,
     * mATRICULA, tIPO and pIS, or the load fails.
     */
    public boolean CarregarFuncionario() {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "CarregaFuncionario")
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        json = null;
        JSONArray a;
        try {
            json = new JSONObject(body);
            a = json.getJSONArray("result").getJSONArray(0);
            // Existing employee rows are removed only once the reply has parsed and its nested
            // array exists.
            crud.ApagaDados("FUNCIONARIO");

            for (int i = 0; i < a.length(); i++) {
                JSONObject temp = a.getJSONObject(i);
                crud.RegistrarFuncionario(true, temp.getInt("iD"), temp.getString("nOME"), temp.getString("oBRA"), temp.getString("sENHA"), temp.getString("mATRICULA"), temp.getString("tIPO"), temp.getString("pIS"));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            crud.ExecutarSQL("UPDATE VERSAO SET VER = NULL WHERE TAB = 'FUNCIONARIO'");
            return false;
        }
    }

    /**
     * Returns the server's boolean in result[0] for the given date, and false on any network or
     * parse failure; data is appended to the path unencoded.
     */
    public boolean podeexcluir(String data) {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(URL + "PermiteApagar/" + data)
                .build();

        Log.e("URL", request.url().toString());
        boolean retorno = false;
        body = "";
        response = null;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (body == null) return retorno;
            json = null;
            json = new JSONObject(body);
            retorno = json.getJSONArray("result").getBoolean(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retorno;
    }

    /**
     * Sends every column of the cursor's current row to the delete endpoint and returns the
     * boolean the server replies with. The cursor must be positioned on a row, and a missing
     * column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public boolean excluir(Cursor c) {
        // The pairs form a single path segment, for example "ID = 12,IDFUNCIONARIO = 3,...", and
        // Uri.encode escapes its spaces, commas and equals signs. A NULL column value is
        // concatenated as the text "null". The cursor columns _id and _IDAPONTURNO are sent under
        // the names ID and IDAPONTURNO.
        String url = URL + "ApagaApontamento/" + Uri.encode(
                "ID = " + c.getString(c.getColumnIndexOrThrow("_id")) +
                ",IDFUNCIONARIO = " + c.getString(c.getColumnIndexOrThrow("IDFUNCIONARIO")) +
                ",IDEQUIPAMENTO = " + c.getString(c.getColumnIndexOrThrow("IDEQUIPAMENTO")) +
                ",IDMOTIVO = " + c.getString(c.getColumnIndexOrThrow("IDMOTIVO")) +
                ",IDAPONTURNO = " + c.getString(c.getColumnIndexOrThrow("_IDAPONTURNO")) +
                ",LOCALINICIAL = " + c.getString(c.getColumnIndexOrThrow("LOCALINICIAL")) +
                ",DATAHORAINICIAL = " + c.getString(c.getColumnIndexOrThrow("DATAHORAINICIAL")) +
                ",HORIMETROINICIAL = " + c.getString(c.getColumnIndexOrThrow("HORIMETROINICIAL")) +
                ",LOCALFINAL = " + c.getString(c.getColumnIndexOrThrow("LOCALFINAL")) +
                ",DATAHORAFINAL = " + c.getString(c.getColumnIndexOrThrow("DATAHORAFINAL")) +
                ",HORIMETROFINAL = " + c.getString(c.getColumnIndexOrThrow("HORIMETROFINAL")) +
                ",TIPO = " + c.getString(c.getColumnIndexOrThrow("TIPO")) +
                ",CTE_TICKET = " + c.getString(c.getColumnIndexOrThrow("CTE_TICKET")) +
                ",CTE_PESO = " + c.getString(c.getColumnIndexOrThrow("CTE_PESO")) +
                ",CTE_NOTA = " + c.getString(c.getColumnIndexOrThrow("CTE_NOTA")) +
                ",IDCARGA = " + c.getString(c.getColumnIndexOrThrow("IDCARGA")) +
                ",IDDESCARGA = " + c.getString(c.getColumnIndexOrThrow("IDDESCARGA")) +
                ",COMENTARIO = " + c.getString(c.getColumnIndexOrThrow("COMENTARIO")));

        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        body = "";
        response = null;
        Log.e("URL", request.url().toString());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    response = client.newCall(request).execute();
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Starts false, so a failed request or an unparsable reply reports that the delete did not
        // succeed.
        boolean retorno = false;
        try {
            if (body == null) return retorno;
            json = null;
            json = new JSONObject(body);
            // Expects {"result":[true]} or {"result":[false]}; a non-boolean first element throws
            // JSONException and leaves false.
            retorno = json.getJSONArray("result").getBoolean(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retorno;
    }
}
