/*
 * Converts a typed amount between BRL, USD and EUR using rates downloaded from Open Exchange
 * Rates. A click reads the spinner choices into currency codes, then starts a background task. The
 * task downloads the rates JSON only when respostaJSON is empty, so later clicks reuse the stored
 * text. The task then parses that text on the UI thread and shows the result with a currency
 * symbol. The stored text is cleared on every resume and on any JSON parse error, which forces a
 * fresh download on the next click.
 */
package net.obmetor.android.conversordemoedas;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Sent as the app_id query parameter of the rates request.
     */
    private static final String appId = "YOUR_APP_ID";
    private Spinner spnMoedaOrigem, spnMoedaDestino;
    private EditText edtValor;
    private TextView txtResultado;
    /**
     * An empty respostaJSON means no rates are stored yet; the background task writes it and the
     * UI thread reads and clears it.
     */
    private String moedaOrigem, moedaDestino, respostaJSON = "";
    private NumberFormat formatador;
    /**
     * Display prefixes keyed by the same codes verificaSelecao produces.
     */
    private static final Map<String, String> simbolos =
            new HashMap<String, String>() {

                private static final long serialVersionUID = 1L;

                {
                    put("BRL", "R$");
                    put("USD", "$");
                    put("EUR", "\u20ac");
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        spnMoedaOrigem = (Spinner) findViewById(R.id.spnMoedaOrigem);
        spnMoedaDestino = (Spinner) findViewById(R.id.spnMoedaDestino);
        edtValor = (EditText) findViewById(R.id.edtValor);
        txtResultado = (TextView) findViewById(R.id.txtResultado);

        // Positions follow verificaSelecao's mapping, so the default converts USD to BRL.
        spnMoedaOrigem.setSelection(1);
        spnMoedaDestino.setSelection(0);

        formatador = NumberFormat.getNumberInstance();
        // Caps output at two decimals, so 5.123 is shown as 5.12 in the device locale's format.
        formatador.setMaximumFractionDigits(2);

        verificaSelecao();
    }

    class ConsultaOpenExchangeRates extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {

            // Stored rates are reused, so no network request is made.
            if (!respostaJSON.equals("")) {
                return true;
            }

            StringBuilder strBuilder = new StringBuilder();
            String linha;

            try {

                URL url = new URL("http://openexchangerates.org/api/"
                        + "latest.json?app_id=" + appId);
                HttpURLConnection urlConnection =
                        (HttpURLConnection) url.openConnection();

                InputStream stream = new BufferedInputStream(urlConnection
                        .getInputStream());

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(stream));

                while ((linha = reader.readLine()) != null) {
                    strBuilder.append(linha);
                }

            } catch (Exception e) {
                // Any connection or read failure returns false and leaves respostaJSON empty, so
                // the next click retries the download.
                return false;
            }

            // Lines are joined without separators, which still gives valid JSON text.
            respostaJSON = strBuilder.toString();
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result) {
                Toast.makeText(MainActivity.this,
                        "Falha ao obter as cotações.", Toast.LENGTH_LONG)
                        .show();
                return;
            }

            try {

                JSONObject rates = new JSONObject(respostaJSON)
                        .getJSONObject("rates");

                double resultado,
                        valorOriginal = Double.parseDouble(edtValor.getText()
                                .toString());

                // The rates are quoted against the dollar
                if (moedaOrigem.equals("USD")) {
                    resultado = valorOriginal * rates.getDouble(moedaDestino);
                } else if (moedaDestino.equals("USD")) {
                    resultado = valorOriginal / rates.getDouble(moedaOrigem);
                } else {
                    // Converts through USD, e.g. 100 BRL with BRL=5 and EUR=0.9 gives 100/5=20
                    // USD, then 20*0.9=18 EUR.
                    resultado = valorOriginal / rates.getDouble(moedaOrigem);
                    resultado = resultado * rates.getDouble(moedaDestino);
                }

                txtResultado.setText(simbolos.get(moedaDestino) + " "
                        + formatador.format(resultado));

            } catch (JSONException e) {
                e.printStackTrace();
                // Drops the unparseable response so the next click downloads it again.
                respostaJSON = "";
            } catch (NumberFormatException e) {
                // A non-numeric amount leaves the previous result shown and keeps the stored
                // rates.
                e.printStackTrace();
            }
        }
    }

    /**
     * Positions other than 0, 1 and 2 leave the previous code in place.
     */
    private void verificaSelecao() {

        switch (spnMoedaOrigem.getSelectedItemPosition()) {
            case 0:
                moedaOrigem = "BRL";
                break;
            case 1:
                moedaOrigem = "USD";
                break;
            case 2:
                moedaOrigem = "EUR";
                break;
        }

        switch (spnMoedaDestino.getSelectedItemPosition()) {
            case 0:
                moedaDestino = "BRL";
                break;
            case 1:
                moedaDestino = "USD";
                break;
            case 2:
                moedaDestino = "EUR";
                break;
        }
    }

    public void onClick(View v) {
        if (edtValor.getText().toString().equals("")) {
            Toast.makeText(this, "Informe o valor a ser convertido.",
                    Toast.LENGTH_LONG).show();
            edtValor.requestFocus();
        } else {
            verificaSelecao();
            // doInBackground ignores its argument.
            new ConsultaOpenExchangeRates().execute("");
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtValor.getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Discards stored rates so each return to the activity fetches current ones.
        respostaJSON = "";
    }
}
