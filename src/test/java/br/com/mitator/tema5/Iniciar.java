/*
 * Runs the app's start under Robolectric and prints what each screen shows instead of asserting.
 * It sets tserv.url before TelaPrincipal is built and prints every visible text field. If a dialog
 * is showing, only its title and message are printed. Otherwise it grants location as a user would
 * and builds whichever activity was started next. If that screen has a BConfig button, it opens
 * the dialog and lists the equipment names in its spinner.
 */
package br.com.mitator.tema5;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tserv.ServidorTServ;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the app under Robolectric as Android would and prints each screen it
 * reaches. It starts the stand-in server from stubs/ and points the tserv.url setting at it; with
 * -Dsem.servidor=true it starts none, so nothing listens at the URL.
 *   mvn -B test -Dtest=Iniciar            mvn -B test -Dtest=Iniciar -Dsem.servidor=true
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        CloseGuard.setEnabled(false); // the app leaves its cursors open: no report of each
        // Boolean.getBoolean is true only when the system property sem.servidor is set to "true"
        // in any case, so without -D a server is started.
        if (!Boolean.getBoolean("sem.servidor")) {
            System.setProperty("tserv.url", new ServidorTServ(ServidorTServ.lerSemente()).url());
        }
        // Prints null when no server was started and tserv.url was not given.
        System.out.println("== Servidor: " + System.getProperty("tserv.url"));
        Activity tela = Robolectric.buildActivity(TelaPrincipal.class).setup().get();
        mostrar(tela);
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog open at start ends the run, with only its text printed.
        if (alerta != null && alerta.isShowing()) {
            ShadowAlertDialog sombra = shadowOf(alerta);
            System.out.println("   Dialogo: " + sombra.getTitle() + " | " + sombra.getMessage());
            return;
        }
        // o usuario permite a localizacao
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grant result 0 is PERMISSION_GRANTED, passed with the same request code Apoio uses.
        tela.onRequestPermissionsResult(128, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        Intent proxima = shadowOf(tela).getNextStartedActivity();
        if (proxima == null) {
            return;
        }
        // Builds the activity class named by the started intent and hands it that intent.
        // asSubclass fails on a class that is not an Activity.
        Activity seguinte = Robolectric.buildActivity(Class.forName(proxima.getComponent().getClassName())
                .asSubclass(Activity.class), proxima).setup().get();
        mostrar(seguinte);
        View config = seguinte.findViewById(R.id.BConfig);
        // findViewById gives null on screens without BConfig, so the configuration dialog is read
        // only where that button exists.
        if (config != null) {
            config.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialogo = ShadowDialog.getLatestDialog();
            Spinner equipamentos = (Spinner) dialogo.findViewById(R.id.SEquipamento);
            System.out.println("   Dialogo Configuração, equipamentos:");
            for (int i = 0; i < equipamentos.getCount(); i++) {
                // Spinner items are cursor rows; getColumnIndexOrThrow throws if the row has no
                // EQUIPAMENTO column.
                Cursor linha = (Cursor) equipamentos.getItemAtPosition(i);
                System.out.println("     " + linha.getString(linha.getColumnIndexOrThrow("EQUIPAMENTO")));
            }
        }
    }

    private static void mostrar(Activity tela) {
        System.out.println("== Tela: " + tela.getClass().getSimpleName());
        mostrar(tela.getWindow().getDecorView());
    }

    private static void mostrar(View view) {
        // Buttons and edit fields are TextView subclasses, so they print too; views without an id
        // or not shown are skipped, and a hint, when set, follows in parentheses.
        if (view instanceof TextView && view.getId() != View.NO_ID && view.isShown()) {
            TextView campo = (TextView) view;
            System.out.println("   " + view.getResources().getResourceEntryName(view.getId()) + ": \"" + campo.getText()
                    + "\"" + (campo.getHint() != null ? " (" + campo.getHint() + ")" : ""));
        } else if (view instanceof ViewGroup) {
            // Every group is walked whatever its own visibility, because isShown on each leaf
            // already accounts for hidden ancestors.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                mostrar(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
