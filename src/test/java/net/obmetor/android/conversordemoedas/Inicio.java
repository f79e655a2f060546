/*
 * Drives MainActivity under Robolectric against a local HTTP server serving the rates in
 * stubs/latest.json. The server is reached through JVM-wide proxy properties, so iniciaServidor
 * must run before the activity asks for rates. converte fills the form, clicks Converter and polls
 * until a toast or a new result appears; MainActivityTest reuses both helpers.
 */
package net.obmetor.android.conversordemoedas;

import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openexchangerates.ServidorCotacoes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start: converts -Dvalor from -Dorigem to -Ddestino and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void inicia() throws Exception {
        HttpServer servidor = iniciaServidor(0);
        System.out.println(converte(Robolectric.setupActivity(MainActivity.class),
                System.getProperty("valor", ""), System.getProperty("origem", "USD"),
                System.getProperty("destino", "BRL")));
        servidor.stop(0);
    }

    /** Starts the rates stand-in as the proxy of the app's requests. */
    static HttpServer iniciaServidor(int porta) throws IOException {
        HttpServer servidor = ServidorCotacoes.inicia(porta, "stubs/latest.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back because port 0 lets the system choose a free one.
        System.setProperty("http.proxyPort", "" + servidor.getAddress().getPort());
        return servidor;
    }

    /** Presses Converter; returns the toast shown, else the result once it changes. */
    static String converte(MainActivity atividade, String valor, String origem, String destino)
            throws InterruptedException {
        List<String> moedas = Arrays.asList(atividade.getResources().getStringArray(R.array.moedas));
        ((Spinner) atividade.findViewById(R.id.spnMoedaOrigem)).setSelection(moedas.indexOf(origem));
        ((Spinner) atividade.findViewById(R.id.spnMoedaDestino)).setSelection(moedas.indexOf(destino));
        ((TextView) atividade.findViewById(R.id.edtValor)).setText(valor);
        TextView txtResultado = (TextView) atividade.findViewById(R.id.txtResultado);
        String anterior = "" + txtResultado.getText();
        // These snapshots are taken before the click so the loop can tell a fresh outcome from
        // what an earlier call left behind.
        int toasts = ShadowToast.shownToastCount();
        atividade.findViewById(R.id.btnConverter).performClick();
        // The loop waits at most 1000 rounds of 10 ms, about 10 seconds, running queued
        // main-thread work each round. If nothing changes, the old text is returned, so a repeat
        // that shows the same result only returns after the full wait.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == toasts
                && anterior.equals("" + txtResultado.getText()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast()
                : "" + txtResultado.getText();
    }
}
