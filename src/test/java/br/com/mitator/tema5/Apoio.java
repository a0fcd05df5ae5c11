package br.com.mitator.tema5;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    }

    @After
    public void pararServidor() {
        servidor.parar();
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

    protected void ocioso() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void clicar(View tela, int id) {
        tela.findViewById(id).performClick();
        ocioso();
    }

    protected void digitar(View tela, int id, String texto) {
        ((TextView) tela.findViewById(id)).setText(texto);
    }

    protected String texto(View tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
