/*
 * Capacitor activity that registers two plugins and runs XoriguerObliga.comprova. It also hands
 * widget actions and Strava authorization redirects to XoriguerEsport.accio, both from the
 * launching intent and from intents delivered while it is already open.
 */
package cat.xoriguer.esport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor needs plugins registered before super.onCreate starts the bridge.
        registerPlugin(XoriguerActualitza.class);
        registerPlugin(XoriguerEsport.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "esport");
        llegeixAccio(getIntent());   // pot arribar amb el giny
    }

    @Override
    protected void onNewIntent(Intent intent) {  // l'activitat ja estava oberta
        super.onNewIntent(intent);
        llegeixAccio(intent);
    }

    /** Accions del giny ("accio") i retorn de l'autorització de Strava. */
    private void llegeixAccio(Intent intent) {
        String accio = intent == null ? null : intent.getStringExtra("accio");
        if (accio != null && !accio.isEmpty()) {
            XoriguerEsport.accio(accio);
            // The extra is removed so the same intent does not trigger the action twice.
            intent.removeExtra("accio");   // un sol cop
        }
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && "cat.xoriguer.esport".equals(uri.getScheme())) {
            String code = uri.getQueryParameter("code");       // èxit del permís
            // A redirect with "?code=abc" gives "strava:abc". Without code or error, the result is
            // "strava-error:null".
            XoriguerEsport.accio(code != null
                    ? "strava:" + code : "strava-error:" + uri.getQueryParameter("error"));
            // The data is cleared so the redirect is handled only once.
            intent.setData(null);
        }
    }
}
