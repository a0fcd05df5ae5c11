package br.com.mitator.tema5;

import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TelaPrincipalTest extends Apoio {

    @Test
    public void sincronizaTabelasEAbreLogin() {
        TelaPrincipal tela = Robolectric.buildActivity(TelaPrincipal.class).setup().get();
        permitirLocalizacao(tela);

        assertEquals(3, crud.CarregarListaEquipamento(null).getCount());
        assertEquals(3, crud.CarregarListaFuncionario(null).getCount());
        Cursor versao = crud.CarregarListaVersao("MITATOR_LOCAL");
        assertEquals(1, versao.getInt(versao.getColumnIndexOrThrow("VER")));
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        assertEquals(TelaLogin.class.getName(), proxima.getComponent().getClassName());
    }
}
