package br.com.mitator.tema5;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import tserv.ServidorTServ;

import static org.robolectric.Shadows.shadowOf;

/** Shared fixture: the stand-in server from stubs/ on 127.0.0.1, and the steps a user or Android takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class Apoio {

    static final String[] TABELAS = {"MITATOR_EQUIPAMENTO", "MITATOR_MOTIVO", "MITATOR_ATIVIDADE",
            "MITATOR_TURNO", "MITATOR_LOCAL", "MITATOR_FUNCIONARIO"};

    protected ServidorTServ servidor;
    protected JSONObject semente;
    protected Application app;
    protected ControleTabela crud;

    @Before
    public void subirServidor() throws Exception {
        semente = ServidorTServ.lerSemente();
        servidor = new ServidorTServ(semente);
        WebService.URL = servidor.url();
        app = RuntimeEnvironment.getApplication();
        crud = new ControleTabela(app);
        ServicoSincronizacao.ServicoAtivo = false;
        CloseGuard.setEnabled(false); // the app leaves its cursors open: no report of each
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    /** The server restarts from this seed, without the records it had received. */
    protected void reiniciarServidor(JSONObject novaSemente) throws Exception {
        servidor.parar();
        servidor = new ServidorTServ(novaSemente);
        WebService.URL = servidor.url();
    }

    /** The master tables as TelaPrincipal loads them at start. */
    protected void carregarTabelas() {
        WebService ws = new WebService(app);
        for (String tabela : TABELAS) {
            ws.ConsultaVersao(tabela);
        }
    }

    /** Tables loaded and the employee with this _id logged in, as TelaLogin leaves them. */
    protected void entrarComo(int idFuncionario) {
        carregarTabelas();
        crud.alterarValor("USUARIO", String.valueOf(idFuncionario));
        crud.setAtivo(String.valueOf(idFuncionario));
    }

    /** A start of the app at its launcher activity. */
    protected TelaPrincipal iniciar() {
        return Robolectric.buildActivity(TelaPrincipal.class).setup().get();
    }

    /** Opens TelaAplicacao and answers its location permission as a user who allows it. */
    protected TelaAplicacao abrirAplicacao() {
        TelaAplicacao tela = Robolectric.buildActivity(TelaAplicacao.class).setup().get();
        permitirLocalizacao(tela);
        return tela;
    }

    protected void permitirLocalizacao(Activity tela) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tela.onRequestPermissionsResult(128, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        ocioso();
    }

    /** A fix delivered the way Play Services delivers one. */
    protected void localizar(TelaAplicacao tela, double lat, double lon) {
        Location local = new Location("fused");
        local.setLatitude(lat);
        local.setLongitude(lon);
        tela.onLocationChanged(local);
        ocioso();
    }

    /** A trip (TIPO A) or occurrence (O) stored as TelaAplicacao stores it; finished when asked. */
    protected String registrar(String tipo, int idMotivo, int idEquipamento, boolean finalizado, String... campos) {
        ContentValues valores = new ContentValues();
        valores.put("IDFUNCIONARIO", 1);
        valores.put("IDEQUIPAMENTO", idEquipamento);
        valores.put("IDMOTIVO", idMotivo);
        valores.put("_IDAPONTURNO", valor("SELECT MAX(_id) FROM APONTURNO"));
        valores.put("TIPO", tipo);
        valores.put("INICIADA", "S");
        valores.put("VERSAO", "0");
        for (int i = 0; i < campos.length; i += 2) {
            valores.put(campos[i], campos[i + 1]);
        }
        crud.IniciarAtividade(valores);
        String id = valor("SELECT MAX(_id) FROM APONTAMENTO");
        if (finalizado) {
            ContentValues fim = new ContentValues();
            fim.put("INICIADA", "N");
            crud.FinalizarAtividade(id, fim);
        }
        return id;
    }

    /** One pass of the sync, as ServicoSincronizacao's worker runs it. */
    protected void sincronizar() {
        ServicoSincronizacao servico = Robolectric.buildService(ServicoSincronizacao.class).create().get();
        servico.new Sincronizacao(app).run();
    }

    protected String valor(String sql) {
        Cursor cursor = crud.ExecutaSelect(sql);
        return cursor.getCount() > 0 ? cursor.getString(0) : null;
    }

    protected Fragment fragmento(TelaAplicacao tela) {
        return tela.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The pick of a dropdown row, as the popup hands it to the field's listener. */
    protected void escolher(Activity tela, int id, String texto) {
        AutoCompleteTextView campo = (AutoCompleteTextView) tela.findViewById(id);
        for (int i = 0; i < campo.getAdapter().getCount(); i++) {
            Cursor linha = (Cursor) campo.getAdapter().getItem(i);
            for (int c = 0; c < linha.getColumnCount(); c++) {
                if (texto.equals(linha.getString(c))) {
                    campo.getOnItemClickListener().onItemClick(null, null, i, i);
                    ocioso();
                    return;
                }
            }
        }
        throw new AssertionError(texto + " is not in the list");
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    protected void esperar(Callable<Boolean> condicao) throws Exception {
        for (int i = 0; i < 100 && !condicao.call(); i++) {
            Thread.sleep(100);
            ocioso();
        }
    }

    /** The short class name of the next activity started, past the permission requests. */
    protected String proxima(Activity tela) {
        Intent intent;
        do {
            intent = shadowOf(tela).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    protected void responder(int botao) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        ocioso();
    }

    /** A button that stores a record, then the fix that lets TelaAplicacao store it. */
    protected void gravar(TelaAplicacao tela, int botao) {
        clicar(tela, botao);
        localizar(tela, -23.5, -46.6);
    }

    protected void ocioso() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void clicar(Activity tela, int id) {
        tela.findViewById(id).performClick();
        ocioso();
    }

    protected void digitar(Activity tela, int id, String texto) {
        ((TextView) tela.findViewById(id)).setText(texto);
    }

    protected String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
