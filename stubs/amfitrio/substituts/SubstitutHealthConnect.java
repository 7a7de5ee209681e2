// Substitut de Health Connect, el servei del telèfon (no és Health Connect): una ombra de
// Robolectric que guarda els registres que rep. engega() fa que getSystemService en doni un.
package substituts;

import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.Record;
import android.os.Binder;
import android.os.IInterface;
import android.os.OutcomeReceiver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class SubstitutHealthConnect {
    /** Els registres desats, en l'ordre en què han arribat. */
    public static final List<Record> desats = new ArrayList<>();

    /** Posa el servei "healthconnect" al gestor de serveis, abans que l'app el demani. */
    public static void engega() {
        desats.clear();
        Binder b = new Binder();
        IInterface s = (IInterface) Proxy.newProxyInstance(IHealthConnectService.class.getClassLoader(),
            new Class<?>[]{IHealthConnectService.class}, (o, m, a) -> "asBinder".equals(m.getName()) ? b : null);
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, s);
    }

    /** Treu el servei: el telèfon torna a no tenir Health Connect. */
    public static void atura() { Gestor.treu("healthconnect"); }

    private static class Gestor extends ShadowServiceManager {
        static void treu(String nom) { binderServices.remove(nom); }
    }

    @Implementation
    protected void insertRecords(List<Record> recs, Executor ex,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> r) {
        List<Record> copia = new ArrayList<>(recs);
        desats.addAll(copia);
        ex.execute(() -> r.onResult(new InsertRecordsResponse(copia)));
    }
}
