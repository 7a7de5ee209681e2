package cat.xoriguer.esport;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Actualització obligatòria: en arrencar es pregunta a Google Play si hi ha una versió nova i,
 * si n'hi ha i es pot fer immediata, se'n obre el flux sobre l'activitat (no es pot fer servir
 * l'app fins que s'actualitza). Sense botiga, la comprovació acaba en silenci.
 */
public class XoriguerObliga {

    static void comprova(Activity act, String app) {
        AppUpdateManager m = AppUpdateManagerFactory.create(act);
        m.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                m.startUpdateFlow(info, act, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
        }).addOnFailureListener(e -> Log.i("XoriguerObliga", app + ": sense botiga (" + e.getMessage() + ")"));
    }
}
