/*
 * Each test gets a fresh rates server on a free port and a started activity, and the server is
 * stopped after the test. The tests check the opening screen, conversions with the served rates,
 * the empty-value path and behaviour when the server is down. All of them go through
 * Inicio.converte, so every result arrives as toast or result text.
 */
package net.obmetor.android.conversordemoedas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String FALHA = "Falha ao obter as cotações.";
    private HttpServer servidor;
    private ActivityController<MainActivity> controlador;
    private MainActivity atividade;

    @Before
    public void inicia() throws Exception {
        servidor = Inicio.iniciaServidor(0);
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        atividade = controlador.get();
    }

    @After
    public void para() {
        servidor.stop(0);
    }

    private String texto(int id) {
        return ((TextView) atividade.findViewById(id)).getText().toString();
    }

    @Test
    public void abreDeUsdParaBrlComOAnuncio() {
        assertEquals("Conversor de Moedas", atividade.getSupportActionBar().getTitle());
        for (int id : new int[] {R.id.spnMoedaOrigem, R.id.spnMoedaDestino}) {
            Spinner spinner = (Spinner) atividade.findViewById(id);
            assertEquals(3, spinner.getCount());
            assertEquals(id == R.id.spnMoedaOrigem ? "USD" : "BRL", spinner.getSelectedItem());
            assertEquals("BRL USD EUR", spinner.getItemAtPosition(0) + " "
                    + spinner.getItemAtPosition(1) + " " + spinner.getItemAtPosition(2));
        }
        assertEquals("", texto(R.id.edtValor) + texto(R.id.txtResultado));
        assertEquals("Converter", texto(R.id.btnConverter));
        View adView = atividade.findViewById(R.id.adView);
        // The banner's loadAd stores the request as its tag, so an AdRequest tag proves an ad load
        // was requested.
        assertTrue(adView.isShown() && adView.getTag() instanceof AdRequest);
    }

    @Test
    public void converteComAsCotacoesDoServidorEEscondeOTeclado() throws Exception {
        InputMethodManager imm = atividade.getSystemService(InputMethodManager.class);
        imm.showSoftInput(atividade.findViewById(R.id.edtValor), 0);
        // 100 USD giving R$ 500 implies 5 BRL per dollar.
        assertEquals("R$ 500", Inicio.converte(atividade, "100", "USD", "BRL"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // 90 EUR giving $ 100 implies 0.9 EUR per dollar.
        assertEquals("$ 100", Inicio.converte(atividade, "90", "EUR", "USD"));
        // 100 BRL is 100 / 5 = 20 dollars, which times 0.9 gives € 18.
        assertEquals("\u20ac 18", Inicio.converte(atividade, "100", "BRL", "EUR"));
        // A lone dot shows no toast and leaves € 18 in place, so converte returns the old text
        // after its full timeout.
        assertEquals("\u20ac 18", Inicio.converte(atividade, ".", "BRL", "EUR"));
    }

    @Test
    public void pedeOValorQuandoVazioSemBaixarNada() throws Exception {
        // Any AsyncTask submitted from here fails the test, which proves the empty value starts no
        // download.
        ShadowPausedAsyncTask.overrideExecutor(tarefa -> fail("downloaded the rates"));
        // Focus goes elsewhere first, so the later check shows the app itself moved focus back to
        // the value field.
        atividade.findViewById(R.id.btnConverter).requestFocus();
        assertEquals("Informe o valor a ser convertido.",
                Inicio.converte(atividade, "", "USD", "BRL"));
        assertTrue(atividade.findViewById(R.id.edtValor).hasFocus());
    }

    @Test
    public void avisaQuandoAsCotacoesFaltamEReusaAsBaixadasAteARetomada() throws Exception {
        int porta = servidor.getAddress().getPort();
        servidor.stop(0);
        // With the server stopped, the first fetch fails, shows the failure toast and leaves the
        // result empty.
        assertEquals(FALHA, Inicio.converte(atividade, "100", "USD", "BRL"));
        assertEquals("", texto(R.id.txtResultado));
        // The server restarts on the same port and the proxy properties are set again.
        servidor = Inicio.iniciaServidor(porta);
        assertEquals("R$ 500", Inicio.converte(atividade, "100", "USD", "BRL"));
        servidor.stop(0);
        // This still works with the server down, so the rates fetched in the previous step were
        // kept. 50 × 5 gives R$ 250.
        assertEquals("R$ 250", Inicio.converte(atividade, "50", "USD", "BRL"));
        // After a pause and resume the next conversion fetches again and fails.
        controlador.pause().resume();
        assertEquals(FALHA, Inicio.converte(atividade, "10", "USD", "BRL"));
        // The failure leaves the previous result on screen.
        assertEquals("R$ 250", texto(R.id.txtResultado));
    }
}
