/*
 * Stand-in for the company's REST server (TServ), which can't be had here: a small HTTP server on
 * 127.0.0.1 only, for runs and tests on this machine. Its master data comes from a seed file
 * (stubs/tserv/semente.json); the shifts, trips, occurrences and log rows it receives live in
 * memory while it runs, and every answer is computed from them. It answers only the calls the
 * app makes (../shared/SERVIDOR.md). Start it alone with:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=tserv.ServidorTServ
 */
package tserv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServidorTServ {

    public static final String SEMENTE = "stubs/tserv/semente.json";
    private static final String RAIZ = "/mitator/TServ/";

    private final JSONObject semente;
    private final HttpServer servidor;
    private final List<JSONObject> turnos = new ArrayList<>();
    private final List<JSONObject> apontamentos = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private int proximoId = 1;

    public ServidorTServ(JSONObject semente) throws IOException {
        this.semente = semente;
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext(RAIZ, this::atender);
        servidor.start();
    }

    public static JSONObject lerSemente() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(SEMENTE)), StandardCharsets.UTF_8));
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + RAIZ;
    }

    public void parar() {
        servidor.stop(0);
    }

    /** The trips and occurrences received so far, as stored. */
    public synchronized List<JSONObject> apontamentos() {
        return new ArrayList<>(apontamentos);
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String resto = troca.getRequestURI().getPath().substring(RAIZ.length());
        int barra = resto.indexOf('/');
        String metodo = barra < 0 ? resto : resto.substring(0, barra);
        String argumento = barra < 0 ? "" : resto.substring(barra + 1);
        Object resposta;
        try {
            resposta = responder(metodo, argumento);
        } catch (JSONException | RuntimeException e) {
            resposta = false;
        }
        byte[] corpo = resposta == null ? new byte[0]
                : ("{\"result\":" + new JSONArray().put(resposta) + "}").getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(resposta == null ? 404 : 200, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    /** The first element of the "result" array, or null for a call the server doesn't have. */
    private Object responder(String metodo, String argumento) throws JSONException {
        switch (metodo) {
            case "TesteConexao":
                return true;
            case "CarregaVersao":
                return semente.getJSONObject(argumento.replaceFirst("^MITATOR_", "")).getInt("versao");
            case "CarregaEquipamento":
            case "CarregaMotivo":
            case "CarregaAtividade":
            case "CarregaTurno":
            case "CarregaLocal":
            case "CarregaFuncionario":
                JSONArray linhas = new JSONArray();
                JSONArray tabela = linhas(metodo.substring("Carrega".length()).toUpperCase(Locale.ROOT));
                for (int i = 0; i < tabela.length(); i++) {
                    JSONObject linha = new JSONObject(tabela.getJSONObject(i).toString());
                    linha.remove("uM");
                    linhas.put(linha);
                }
                return linhas;
            case "GravaTurno":
                return gravar(turnos, new JSONObject(argumento));
            case "GravaApontamento":
                return gravar(apontamentos, new JSONObject(argumento));
            case "GravaLogEq":
                logs.add(new JSONObject(argumento));
                return "OK";
            case "PermiteApagar":
                return argumento.equals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()));
            case "ApagaApontamento":
                return apagar(argumento);
            case "CarregaConsultaApontamento":
                return consultar(argumento);
            default:
                return null;
        }
    }

    private JSONArray linhas(String tabela) throws JSONException {
        return semente.getJSONObject(tabela).getJSONArray("linhas");
    }

    /** "ID" above 0 replaces the stored row with that ID; otherwise the row is stored under a new ID. */
    private Object gravar(List<JSONObject> registros, JSONObject registro) throws JSONException {
        int id = registro.optInt("ID");
        if (id > 0) {
            for (int i = 0; i < registros.size(); i++) {
                if (registros.get(i).getInt("ID") == id) {
                    registros.set(i, registro);
                    return id;
                }
            }
            return false;
        }
        registro.put("ID", proximoId);
        registros.add(registro);
        return proximoId++;
    }

    /** "ID = n,IDFUNCIONARIO = n,IDEQUIPAMENTO = n,...": deletes what that device row sent. */
    private Object apagar(String argumento) {
        Map<String, String> campos = new LinkedHashMap<>();
        for (String par : argumento.split(",")) {
            int igual = par.indexOf(" = ");
            if (igual > 0) {
                campos.putIfAbsent(par.substring(0, igual).trim(), par.substring(igual + 3).trim());
            }
        }
        int id = Integer.parseInt(campos.get("ID"));
        int equipamento = Integer.parseInt(campos.get("IDEQUIPAMENTO"));
        Iterator<JSONObject> it = apontamentos.iterator();
        while (it.hasNext()) {
            JSONObject registro = it.next();
            if (registro.optInt("_id") == id && registro.optInt("ID_EQUIPAMENTO") == equipamento) {
                it.remove();
            }
        }
        return true;
    }

    /** The day's totals, one row per equipment and activity (trips) or motivo (occurrences). */
    private Object consultar(String dia) throws JSONException {
        if (!dia.matches("\\d{2}-\\d{2}-\\d{4}")) {
            return false;
        }
        Map<String, JSONObject> totais = new LinkedHashMap<>();
        for (JSONObject registro : apontamentos) {
            if (!registro.optString("DATAHORAINI").startsWith(dia)) {
                continue;
            }
            String tipo = registro.optString("TIPO");
            JSONObject item = procurar(tipo.equals("A") ? "ATIVIDADE" : "MOTIVO",
                    registro.optInt(tipo.equals("A") ? "ID_ATIVIDADE" : "ID_MOTIVO"));
            JSONObject equipamento = procurar("EQUIPAMENTO", registro.optInt("ID_EQUIPAMENTO"));
            if (item == null || equipamento == null) {
                continue;
            }
            String chave = equipamento.getString("eQUIPAMENTO") + "\n" + item.getString("dESCRICAO") + "\n" + tipo;
            JSONObject total = totais.get(chave);
            if (total == null) {
                total = new JSONObject().put("eQUIPAMENTO", equipamento.getString("eQUIPAMENTO"))
                        .put("aTIVIDADE", item.getString("dESCRICAO")).put("qTDE", 0).put("pESO", 0.0)
                        .put("tIPO", tipo).put("uM", item.optString("uM"));
                totais.put(chave, total);
            }
            total.put("qTDE", total.getInt("qTDE") + 1);
            if (tipo.equals("A")) {
                total.put("pESO", total.getDouble("pESO") + registro.optDouble("CTE_PESO", 0));
            }
        }
        return new JSONArray(totais.values());
    }

    private JSONObject procurar(String tabela, int id) throws JSONException {
        JSONArray linhas = linhas(tabela);
        for (int i = 0; i < linhas.length(); i++) {
            if (linhas.getJSONObject(i).getInt("iD") == id) {
                return linhas.getJSONObject(i);
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        ServidorTServ servidor = new ServidorTServ(lerSemente());
        System.out.println("TServ stand-in at " + servidor.url());
    }
}
