// Substitut de la xarxa mòbil del telèfon (no envia res): una ombra de Robolectric de SmsManager
// que talla el text en parts de 160 i guarda cada SMS enviat, {número, text}.
package substituts;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsEnviats extends ShadowSmsManager {
    public static final List<String[]> enviats = new ArrayList<>();

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 160) parts.add(text.substring(i, Math.min(text.length(), i + 160)));
        return parts;
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String desti, String sc, ArrayList<String> parts,
            ArrayList<PendingIntent> enviat, ArrayList<PendingIntent> lliurat) {
        synchronized (enviats) { enviats.add(new String[]{desti, String.join("", parts)}); }
        super.sendMultipartTextMessage(desti, sc, parts, enviat, lliurat);
    }
}
