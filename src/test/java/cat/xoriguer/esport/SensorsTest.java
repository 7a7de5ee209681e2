/*
 * Tests for Bluetooth sensor handling. A simulated peripheral is connected through the page's
 * connectaSensor call, and measurement bytes are fed straight into the app's own GATT callback.
 * The tests check notification set-up, the reading of heart rate, wheel and crank data, power,
 * trainer data and battery. They also check the order and retry of writes to a trainer's control
 * point, and which readings are rejected or left to dedicated sensors.
 */
package cat.xoriguer.esport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    Pagina p;

    /**
     * Both Bluetooth permissions are granted before the page is built, so each test starts with a
     * fresh page that is allowed to connect and scan.
     */
    @Before public void obre() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        p = new Pagina();
    }

    /** Connecta un sensor simulat que ofereix els serveis donats {servei, mesura}; torna el seu GATT. */
    static BluetoothGatt connecta(Pagina p, String adr, UUID[]... serveis) {
        p.ok("connectaSensor", "{\"adreca\":\"" + adr + "\",\"nom\":\"S\"}");
        BluetoothDevice d = ((BluetoothManager) p.act.getSystemService(Context.BLUETOOTH_SERVICE))
            .getAdapter().getRemoteDevice(adr);
        // The app opens the GATT connection itself, and the test finds that connection as the last
        // one recorded on the remote device.
        List<BluetoothGatt> gs = shadowOf(d).getBluetoothGatts();
        BluetoothGatt g = gs.get(gs.size() - 1);
        // Each array is {service, characteristic...}. Every characteristic gets notify and write.
        // The battery level also allows reads and holds 87. Each characteristic carries a CCCD so
        // that the app can enable notifications.
        for (UUID[] s : serveis) {
            BluetoothGattService sv = new BluetoothGattService(s[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < s.length; i++) {
                boolean bat = Sensors.BAT_NIVELL.equals(s[i]);   // la bateria, al 87 %, respon a la lectura
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(s[i], BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | (bat ? BluetoothGattCharacteristic.PROPERTY_READ : 0), 0);
                if (bat) ch.setValue(new byte[]{87});
                ch.addDescriptor(new BluetoothGattDescriptor(Sensors.CCCD, 0));
                sv.addCharacteristic(ch);
            }
            shadowOf(g).addDiscoverableService(sv);
        }
        // Reporting the connection and draining the looper lets the app discover the services and
        // subscribe before the helper returns.
        shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Pagina.idle();
        return g;
    }

    /**
     * The ints are narrowed to bytes so that values such as 0xfe can be passed. The call goes to
     * the app's own callback, just as a notification would.
     */
    static void envia(BluetoothGatt g, UUID servei, UUID mesura, int... bytes) {
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
        ShadowBluetoothGatt sg = shadowOf(g);
        sg.getGattCallback().onCharacteristicChanged(g, g.getService(servei).getCharacteristic(mesura), v);
    }

    @Test public void connectaActivaNotificacionsILlegeixLesMesures() {
        List<JSObject> ev = p.escolta("sensors");
        BluetoothGatt g = connecta(p, "00:11:22:33:44:01",
            new UUID[]{Sensors.HR, Sensors.HR_MESURA}, new UUID[]{Sensors.CSC, Sensors.CSC_MESURA},
            new UUID[]{Sensors.CP, Sensors.CP_MESURA}, new UUID[]{Sensors.BAT, Sensors.BAT_NIVELL});
        // s'activen les tres, una per una, amb l'escriptura del descriptor
        for (UUID[] s : new UUID[][]{{Sensors.HR, Sensors.HR_MESURA}, {Sensors.CSC, Sensors.CSC_MESURA},
                {Sensors.CP, Sensors.CP_MESURA}})
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, g.getService(s[0])
                .getCharacteristic(s[1]).getDescriptor(Sensors.CCCD).getValue());
        // Flags 0 means a one-byte value, giving 142 bpm. By this point the battery read has
        // returned 87.
        envia(g, Sensors.HR, Sensors.HR_MESURA, 0, 142);
        assertArrayEquals(new byte[]{87}, shadowOf(g).getLatestReadBytes());   // l'app ha llegit la bateria
        // roda: 10 voltes en 1024/1024 s; biela: 2 voltes en 1 s
        envia(g, Sensors.CSC, Sensors.CSC_MESURA, 3, 100, 0, 0, 0, 0, 0, 50, 0, 0, 0);
        envia(g, Sensors.CSC, Sensors.CSC_MESURA, 3, 110, 0, 0, 0, 0, 4, 52, 0, 0, 4);
        // Power is the little-endian value after two flag bytes: 250 W.
        envia(g, Sensors.CP, Sensors.CP_MESURA, 0, 0, 250, 0);
        JSObject s = p.ok("sensors", "{}");
        assertEquals(142, s.optInt("bpm"));
        assertEquals(21.05, s.optDouble("vel"), 1e-9);
        assertEquals(120, s.optInt("cad"));
        assertEquals(250, s.optInt("pot"));
        // The sensor's entry carries its state, its battery level and the kinds of data it
        // provides, in service order.
        JSObject c = (JSObject) s.optJSONArray("llista").opt(0);
        assertEquals("connectat", c.optString("estat"));
        assertEquals(87, c.optInt("bateria"));
        assertEquals("[\"fc\",\"csc\",\"pot\"]", c.optJSONArray("tipus").toString());
        assertFalse(ev.isEmpty());
        assertEquals(142, ev.get(ev.size() - 1).optInt("bpm"));
    }

    @Test public void ergIPendentEscriuenAlPuntDeControlEnOrdre() {
        BluetoothGatt g = connecta(p, "00:11:22:33:44:02",
            new UUID[]{Sensors.FTMS, Sensors.FTMS_BICI, Sensors.FTMS_CONTROL});
        // el rodet respon cada escriptura; es guarda l'ordre en què arriben
        BluetoothGattCallback app = shadowOf(g).getGattCallback();
        List<String> escrit = new ArrayList<>();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic ch, int st) {
                escrit.add(hex(shadowOf(g).getLatestWrittenBytes()));
                app.onCharacteristicWrite(gt, ch, st);
            }
        });
        // les dades del rodet: velocitat 30 km/h, cadència 90, potència 200 W
        app.onCharacteristicChanged(g, g.getService(Sensors.FTMS).getCharacteristic(Sensors.FTMS_BICI),
            new byte[]{0x44, 0, (byte) 0xb8, 0x0b, (byte) 180, 0, (byte) 200, 0});
        // The trainer data fed above has flags 0x44, a speed field of 3000 read as 30 km/h, a
        // cadence field of 180 read as 90, and power of 200 W.
        JSObject s = p.ok("erg", "{\"w\":260}");
        assertTrue(s.optBoolean("rodet"));
        assertEquals(260, s.optInt("erg"));
        // Speed is reported in m/s, hence 30 / 3.6.
        assertEquals(30.0 / 3.6, s.optDouble("vel"), 0.01);
        assertEquals(90, s.optInt("cad"));
        assertEquals(200, s.optInt("pot"));
        // Calling erg with no w leaves ERG mode for a simulation at slope 0 while keeping control
        // of the trainer.
        p.ok("erg", "{}");   // sense ERG: simulació a pendent 0, el control es manté
        p.ok("pendentRodet", "{\"g\":-2.5}");
        // el rodet, ocupat, refusa una escriptura: es torna a provar la mateixa
        shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        p.ok("pendentRodet", "{\"g\":1}");
        shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The writes reach the trainer one at a time, in the order the calls were made, and none
        // is lost to the busy refusal.
        assertEquals(List.of("00", "07", "050401", "11000000002833", "11000006ff2833", "11000064002833"), escrit);
    }

    @Test public void reglesDeLectura() {
        BluetoothGatt g = connecta(p, "00:11:22:33:44:03",
            new UUID[]{Sensors.HR, Sensors.HR_MESURA}, new UUID[]{Sensors.CSC, Sensors.CSC_MESURA},
            new UUID[]{Sensors.CP, Sensors.CP_MESURA});
        // The second device is a trainer without a control point.
        BluetoothGatt r = connecta(p, "00:11:22:33:44:04", new UUID[]{Sensors.FTMS, Sensors.FTMS_BICI});
        // FC en 16 bits (bit 0); fora de rang (> 250) no compta
        envia(g, Sensors.HR, Sensors.HR_MESURA, 1, 150, 0);
        envia(g, Sensors.HR, Sensors.HR_MESURA, 1, 0x2c, 1);
        // el temps de la roda dona la volta als 16 bits: 0xfe00 -> 0x0200 és 1 s
        envia(g, Sensors.CSC, Sensors.CSC_MESURA, 1, 0, 0, 0, 0, 0, 0xfe);
        envia(g, Sensors.CSC, Sensors.CSC_MESURA, 1, 5, 0, 0, 0, 0, 0x02);
        // potència negativa o de 3000 W o més: es descarta
        envia(g, Sensors.CP, Sensors.CP_MESURA, 0, 0, 180, 0);
        envia(g, Sensors.CP, Sensors.CP_MESURA, 0, 0, 0xb8, 0x0b);
        envia(g, Sensors.CP, Sensors.CP_MESURA, 0, 0, 0xff, 0xff);
        // el rodet no mana sobre els sensors dedicats (velocitat, cadència i potència)
        envia(r, Sensors.FTMS, Sensors.FTMS_BICI, 0x44, 0, 0xb8, 0x0b, 180, 0, 200, 0);
        JSObject s = p.ok("sensors", "{}");
        assertEquals(150, s.optInt("bpm"));
        assertEquals(5 * 2.105, s.optDouble("vel"), 0.01);
        assertFalse(s.has("cad"));
        assertEquals(180, s.optInt("pot"));
        assertFalse(s.optBoolean("rodet"));   // sense punt de control no és un rodet
    }

    /**
     * Writes two lower-case hex digits per byte. A negative byte prints as its unsigned value, so
     * -1 becomes ff.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
