/*
 * Keeps direct BLE GATT connections to heart-rate, speed/cadence, power and FTMS trainer sensors
 * through one shared instance, and merges their readings into one set of aggregate values. Each
 * Connexio owns its BluetoothGatt and its own GattCallback. After service discovery the callback
 * turns on notifications one descriptor at a time, reads the battery level, and then passes each
 * notified value to a parser for its measurement type. The parsers write the shared volatile
 * fields, which are read through getters that check how recent each value is, and then notify the
 * single Oient listener. ERG and slope commands for the trainer go into a queue per connection and
 * are written one at a time, each write callback sending the next; a dropped link that is still
 * wanted is reopened after a delay.
 */
package cat.xoriguer.esport;

import android.bluetooth.BluetoothAdapter;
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sensors via BLE GATT directe: cardiofreqüencímetre, sensor de velocitat/cadència,
 * potència i rodet FTMS.
 */
public class Sensors {
    /**
     * Single listener held in oient. canvi is called after every state change, battery reading and
     * parsed measurement, from the GATT callbacks as well as from connect and disconnect.
     */
    public interface Oient { void canvi(); }

    /** Una connexió a un sensor amb el seu estat de reconnexió. */
    class Connexio {
        /**
         * MAC address; also the key of this connection in conns, which reintenta checks before
         * reopening.
         */
        final String adreca;
        String nom;
        BluetoothGatt gatt;
        /**
         * Cleared only by desconnecta; a disconnect callback and reintenta both do nothing once it
         * is false.
         */
        boolean volgut = true;            // l'usuari la vol connectada (es reintenta si cau)
        volatile String estat = "connectant"; // connectat | perdut | connectant
        /**
         * Set by onServicesDiscovered and not cleared on reconnect; llegeixFtms and teCscCadencia
         * use csc and pot to decide which sensor supplies speed, cadence and power.
         */
        volatile boolean fc, csc, pot;    // quin mesurament dona
        volatile int bateria = -1;        // nivell de bateria (%), -1 si no se sap
        // acumuladors de temps/gir propis de cada dispositiu (no es barregen els sensors)
        long revs = -1, canviRoda; int tRoda; int crank = -1, tCrank; long canviCrank;
        long tFtms = 0;      // darrera mostra de velocitat FTMS (temps)
        double fracRoda = 0; // fracció de gir de roda pendent de comptar
        // control del rodet (FTMS)
        volatile boolean ftms;
        BluetoothGattCharacteristic control;
        /**
         * Characteristics whose notifications are still to be enabled; seguent drains this queue
         * one entry per descriptor-write callback.
         */
        final ArrayDeque<BluetoothGattCharacteristic> perActivar = new ArrayDeque<>();
        final ArrayDeque<Object[]> ops = new ArrayDeque<>(); // [característica/descriptor, bytes]
        /**
         * ocupat is true while a GATT write or read is in flight, so posaOp only queues; teControl
         * records that the request-control and start commands are already queued for this trainer.
         */
        boolean ocupat = false, teControl = false;

        Connexio(String a, String n) { adreca = a; nom = n; }
    }

    /* UUIDs estàndard Bluetooth (SIG), en format curt de 16 bits. */
    static final UUID HR        = uuid16(0x180D), HR_MESURA = uuid16(0x2A37);
    static final UUID CSC       = uuid16(0x1816), CSC_MESURA = uuid16(0x2A5B);
    static final UUID CP        = uuid16(0x1818), CP_MESURA  = uuid16(0x2A63);
    static final UUID BAT       = uuid16(0x180F), BAT_NIVELL = uuid16(0x2A19);
    static final UUID FTMS      = uuid16(0x1826), FTMS_BICI = uuid16(0x2AD2), FTMS_CONTROL = uuid16(0x2AD9);
    static final UUID CCCD      = uuid16(0x2902); // descriptor per activar notificacions
    /**
     * Expands a 16-bit SIG number into the Bluetooth base UUID; for example 0x180D becomes
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid16(int d) { return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", d)); }

    /** Instància única. */
    private static Sensors instance;
    /**
     * Keeps the application context rather than the caller's, so the instance does not hold on to
     * an activity.
     */
    public static synchronized Sensors de(Context ctx) {
        if (instance == null) instance = new Sensors(ctx.getApplicationContext());
        return instance;
    }
    private final Context ctx;
    /**
     * Reconnect retries and retried control writes are posted here, so they run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent map because GATT callbacks iterate it (llegeixFtms, teCscCadencia) while connect
     * and disconnect change it.
     */
    final Map<String, Connexio> conns = new ConcurrentHashMap<>();

    // estat agregat (observable)
    volatile int bpm;
    /**
     * Timestamp of the last accepted sample; the quan* fields are what the getters check for
     * freshness.
     */
    volatile long quanFc;
    /**
     * vel is in metres per second; circ is the wheel circumference in metres used for CSC speed
     * and for converting FTMS distance into wheel turns.
     */
    volatile double vel, circ = 2.105;
    /**
     * Only grows: CSC adds the wheel-turn delta and FTMS adds whole turns integrated from speed.
     */
    volatile long revsTotal; // voltes de roda acumulades
    volatile int cad;
    volatile long quanVel, quanCad, quanPot;
    volatile int pot;
    volatile Oient oient;
    /**
     * Both erg() and the discovery and read callbacks read this to decide whether to resend ERG
     * once the control point is ready.
     */
    volatile int erg = -1; // watts objectiu del mode ERG, -1 si no n'hi ha

    private Sensors(Context c) { ctx = c; }

    /**
     * A sample counts only if it is under 5 s old, so a silent sensor drops out without any
     * explicit reset.
     */
    private boolean fresc(long t) { return System.currentTimeMillis() - t < 5000; }
    /**
     * Stale heart rate reads as 0, while stale speed, cadence and power read as -1.
     */
    int bpm()      { return fresc(quanFc)  ? bpm : 0; }
    double vel()   { return fresc(quanVel) ? vel : -1; }
    int cad()      { return fresc(quanCad) ? cad : -1; }
    int pot()      { return fresc(quanPot) ? pot : -1; }
    int actual()   { return bpm(); } // FC

    /**
     * Copies the volatile once so a listener cleared by another thread between the check and the
     * call is not dereferenced.
     */
    private void avisa() { Oient o = oient; if (o != null) o.canvi(); }

    /** Connecta/reconnecta un sensor per MAC. Si ja hi era, només el reobre. */
    synchronized void connecta(String mac, String nom) {
        // A connection that is wanted and still connecting or connected is left alone; a lost one,
        // or one released earlier, is reopened. A non-empty new name replaces the old one.
        Connexio c = conns.get(mac);
        if (c != null && c.volgut && !"perdut".equals(c.estat)) return; // ja hi és
        if (c == null) { c = new Connexio(mac, nom); conns.put(mac, c); }
        else { if (nom != null && !nom.isEmpty()) c.nom = nom; c.volgut = true; }
        obre(c);
    }

    private void obre(Connexio c) {
        // Closes any previous GATT first, so stale callbacks from it fail the g != c.gatt test in
        // GattCallback.
        tanca(c);
        // Resetting revs and crank to -1 makes the first CSC sample after reconnect only seed the
        // counters, so time spent disconnected is never counted as one huge delta; queued writes
        // belong to the old GATT and are dropped.
        c.estat = "connectant"; c.revs = -1; c.crank = -1; c.teControl = false; c.ops.clear(); c.ocupat = false;
        c.tFtms = 0;
        avisa();
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter ba = bm == null ? null : bm.getAdapter();
            // No adapter means it is marked lost without scheduling a retry; only an exception
            // here leads to reintenta.
            if (ba == null) { c.estat = "perdut"; avisa(); return; }
            BluetoothDevice dev = ba.getRemoteDevice(c.adreca);
            // autoConnect is false, so a failed attempt ends in a disconnect callback, which then
            // retries through reintenta.
            c.gatt = dev.connectGatt(ctx, false, new GattCallback(c), BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) { c.estat = "perdut"; avisa(); reintenta(c); }
    }

    private void tanca(Connexio c) {
        if (c.gatt != null) {
            try { c.gatt.disconnect(); } catch (Exception ignored) {}
            try { c.gatt.close(); } catch (Exception ignored) {}
            c.gatt = null;
        }
    }

    /** Oblida i desconnecta un sensor. */
    synchronized void desconnecta(String mac) {
        // Removing it from the map first makes any pending reintenta fail its identity check.
        Connexio c = conns.remove(mac);
        if (c != null) { c.volgut = false; tanca(c); }
        avisa();
    }

    /**
     * Removing entries while looping is allowed because conns is a ConcurrentHashMap.
     */
    synchronized void desconnectaTot() {
        for (String mac : conns.keySet()) desconnecta(mac);
    }

    /** Reintent amb espera (el BLE és inestable). */
    private void reintenta(Connexio c) {
        // Runs 4 s later under the instance lock, and reopens only if the connection is still
        // wanted and is still the object stored for that MAC.
        handler.postDelayed(() -> {
            synchronized (Sensors.this) { if (c.volgut && conns.get(c.adreca) == c) obre(c); }
        }, 4000);
    }

    /* Lectura little-endian de camps sense signe. */
    private static int u8(byte[] b, int i) { return b[i] & 0xff; }
    /**
     * Little-endian: bytes {0x34, 0x12} give 0x1234.
     */
    private static int u16(byte[] b, int i) { return (b[i + 1] & 0xff) << 8 | (b[i] & 0xff); }
    /**
     * Two little-endian halves, low half first; the long result keeps a full 32-bit counter
     * positive.
     */
    private static long u32(byte[] b, int i) { return (long) u16(b, i + 2) << 16 | (u16(b, i) & 0xffffL); }

    /** Mesura de freqüència cardíaca. */
    private void llegeixFc(Connexio c, byte[] v) {
        // In the heart-rate flags, bit 0 set means the value is 16-bit in bytes 1 and 2, otherwise
        // it is one byte at offset 1.
        if (v == null || v.length < 2) return;
        int b = (u8(v, 0) & 1) != 0 && v.length >= 3 ? u16(v, 1) : u8(v, 1);
        // Zero and values over 250 are dropped without touching the timestamp, so they never reach
        // the getter.
        if (b > 0 && b <= 250) {
            bpm = b;
            quanFc = System.currentTimeMillis();
            c.estat = "connectat";
            avisa();
        }
    }

    /** Voltes de roda acumulades i temps de l'últim esdeveniment (1/1024 s). */
    private void roda(Connexio c, long revs, int tRoda) {
        // Speed from two consecutive cumulative samples: turns since the last one over elapsed
        // device time in 1/1024 s.
        long ara = System.currentTimeMillis();
        if (c.revs >= 0) {
            // The 32-bit turn counter is not masked, so a counter reset gives a negative dr and
            // the sample is skipped.
            long dr = revs - c.revs;
            // The 16-bit event time wraps; masking keeps the delta right, for example (100 -
            // 65000) & 0xffff = 636.
            int dt = (tRoda - c.tRoda) & 0xffff;
            // Example: 2 turns over 2048 ticks (2 s) with circ 2.105 gives 2 * 2.105 / 2 = 2.105
            // m/s. Deltas of 200 or more are taken as glitches.
            if (dr > 0 && dr < 200 && dt > 0) {
                vel = dr * circ / (dt / 1024.0);
                revsTotal += dr;
                c.canviRoda = ara;
            } else if (dr == 0 && ara - c.canviRoda > 3000) {
                vel = 0;
            }
            // Refreshed on every sample after the first, so speed stays fresh while the sensor
            // keeps reporting, even when the value did not change.
            quanVel = ara;
        }
        c.revs = revs;
        c.tRoda = tRoda;
    }

    /** Voltes de biela acumulades i temps de l'últim esdeveniment (1/1024 s). */
    private void biela(Connexio c, int crank, int tCrank) {
        long ara = System.currentTimeMillis();
        if (c.crank >= 0) {
            // Both crank count and time are 16-bit and wrap, hence the masks.
            int dc = (crank - c.crank) & 0xffff;
            int dt = (tCrank - c.tCrank) & 0xffff;
            // Example: 1 turn over 1024 ticks (1 s) gives 60 rpm; 20 or more turns between
            // samples, or a result of 250 rpm or more, is discarded.
            if (dc > 0 && dc < 20 && dt > 0) {
                int rpm = (int) Math.round(dc * 60.0 / (dt / 1024.0));
                if (rpm < 250) {
                    cad = rpm;
                    c.canviCrank = ara;
                }
            } else if (dc == 0 && ara - c.canviCrank > 3000) {
                cad = 0;
            }
            quanCad = ara;
        }
        c.crank = crank;
        c.tCrank = tCrank;
    }

    /** Mesura de velocitat i cadència (CSC). */
    private void llegeixCsc(Connexio c, byte[] v) {
        if (v == null || v.length < 1) return;
        // Bit 0 means wheel data follows (32-bit turns and 16-bit time, 6 bytes); bit 1 means
        // crank data follows it (16-bit turns and time).
        int flags = u8(v, 0);
        int pos = 1;
        if ((flags & 1) != 0 && v.length >= 7) {
            roda(c, u32(v, 1), u16(v, 5));
            pos = 7;
        }
        if ((flags & 2) != 0 && v.length >= pos + 4) {
            biela(c, u16(v, pos), u16(v, pos + 2));
        }
        // Any well-formed packet marks the link connected, even one with neither flag set.
        c.estat = "connectat";
        avisa();
    }

    /** Mesura de potència (CP); la cadència només si cap CSC no la dona. */
    private void llegeixPot(Connexio c, byte[] v) {
        if (v == null || v.length < 4) return;
        // Power flags are 16 bits; instantaneous power is a signed 16-bit value at offset 2.
        int flags = u16(v, 0);
        short w = (short) u16(v, 2);
        if (w >= 0 && w < 3000) {
            pot = w;
            quanPot = System.currentTimeMillis();
        }
        int pos = 4;
        // Skips the optional fields that sit before crank data, to find where crank data starts: 1
        // byte pedal balance, 2 bytes accumulated torque, 6 bytes wheel data.
        if ((flags & 1) != 0) pos = 5;     // balanç de pedals
        if ((flags & 4) != 0) pos += 2;    // parell acumulat
        if ((flags & 0x10) != 0) pos += 6; // dades de roda
        // Crank data from the power meter is used only when no standalone CSC has crank readings,
        // so two sensors do not both write cadence.
        if ((flags & 0x20) != 0 && v.length >= pos + 4 && !teCscCadencia()) {
            biela(c, u16(v, pos), u16(v, pos + 2));
        }
        c.estat = "connectat";
        avisa();
    }

    /** Dades del rodet (FTMS Indoor Bike); els sensors dedicats tenen preferència. */
    private void llegeixFtms(Connexio c, byte[] v) {
        if (v == null || v.length < 2) return;
        int flags = u16(v, 0);
        long ara = System.currentTimeMillis();
        // Dedicated sensors win: any other CSC supplies speed and cadence, and any other power
        // meter supplies cadence and power, so the trainer's values are ignored for those.
        boolean altreCsc = false, altraCad = false, altraPot = false;
        for (Connexio altra : conns.values()) {
            if (altra == c) continue;
            if (altra.csc) { altreCsc = true; altraCad = true; }
            if (altra.pot) { altraCad = true; altraPot = true; }
        }
        int pos;
        // In Indoor Bike Data, bit 0 clear means instantaneous speed is present, in units of 0.01
        // km/h.
        if ((flags & 1) == 0 && v.length >= 4) {
            // Example: raw 3600 is 36.00 km/h, stored as 10 m/s.
            double kmh = u16(v, 2) / 100.0;
            if (!altreCsc) {
                vel = kmh / 3.6;
                quanVel = ara;
                if (c.tFtms > 0) {
                    // integra la distància en voltes de roda
                    double dt = Math.min(5.0, (ara - c.tFtms) / 1000.0);
                    // Example: 10 m/s for 1 s with circ 2.105 gives 4.75 turns; 4 go into
                    // revsTotal and 0.75 carries to the next packet. Circumference is floored at
                    // 0.5 m.
                    c.fracRoda += vel * dt / Math.max(0.5, circ);
                    long voltes = (long) c.fracRoda;
                    if (voltes > 0) {
                        revsTotal += voltes;
                        c.fracRoda -= voltes;
                    }
                }
                c.tFtms = ara;
            }
            pos = 4;
        } else {
            pos = 2;
        }
        // Each optional field that is present moves pos past its bytes, in the fixed order the
        // flags define.
        if ((flags & 2) != 0) pos += 2; // velocitat mitjana
        if ((flags & 4) != 0 && v.length >= pos + 2) {
            // Cadence comes in half-rpm units: raw 180 is 90 rpm.
            int rpm = u16(v, pos) / 2;
            if (!altraCad && rpm < 250) {
                cad = rpm;
                quanCad = ara;
            }
            pos += 2;
        }
        if ((flags & 8) != 0) pos += 2;    // cadència mitjana
        if ((flags & 0x10) != 0) pos += 3; // distància total
        if ((flags & 0x20) != 0) pos += 2; // resistència
        // Power is read as signed 16-bit and taken only if no other power meter is connected and
        // it lies between 0 and 2999 W.
        if ((flags & 0x40) != 0 && v.length >= pos + 2) {
            short w = (short) u16(v, pos);
            if (!altraPot && w >= 0 && w < 3000) {
                pot = w;
                quanPot = ara;
            }
        }
        c.estat = "connectat";
        avisa();
    }

    /** Fixa els watts objectiu del mode ERG (negatiu per desactivar-lo). */
    synchronized void erg(int erg) {
        // Stores the target first so the callbacks can resend it to a trainer whose control point
        // is not ready yet.
        this.erg = erg;
        for (Connexio c : conns.values()) {
            // Skips trainers without a control point or without an open GATT; once a trainer is
            // ready, the discovery and read callbacks call this again.
            if (!c.ftms || c.control == null || c.gatt == null) continue;
            if (erg < 0) {
                // Leaving ERG does not request control first; it only queues the zero-slope
                // simulation.
                posaOp(c, c.control, new byte[]{0x11, 0, 0, 0, 0, 40, 51}); // simulació a pendent 0
                continue;
            }
            // Control is requested and the trainer started once per connection; obre and discovery
            // clear teControl so this repeats after a reconnect.
            if (!c.teControl) {
                posaOp(c, c.control, new byte[]{0x00}); // demana el control
                posaOp(c, c.control, new byte[]{0x07}); // engega
                c.teControl = true;
            }
            // Clamped to 0..2000 W and written low byte first: 250 W becomes {0x05, 0xFA, 0x00}.
            int watts = Math.max(0, Math.min(2000, erg));
            posaOp(c, c.control, new byte[]{0x05, (byte) watts, (byte) (watts >> 8)});
        }
    }

    /** Pendent simulat (%), només quan no hi ha ERG. */
    synchronized void pendent(double pct) {
        // Ignored while an ERG target is set, so the slope never overrides the fixed power.
        if (erg >= 0) return;
        for (Connexio c : conns.values()) {
            if (!c.ftms || c.control == null || c.gatt == null) continue;
            if (!c.teControl) {
                posaOp(c, c.control, new byte[]{0x00});
                posaOp(c, c.control, new byte[]{0x07});
                c.teControl = true;
            }
            // Clamped to -20..25 % and scaled to hundredths: 5.3 % gives 530, sent as bytes 0x12,
            // 0x02.
            int pend = (int) Math.round(Math.max(-20.0, Math.min(25.0, pct)) * 100.0);
            // vent 0, pendent (0,01 %), rodament 0,004 i resistència de l'aire 0,51 kg/m
            posaOp(c, c.control, new byte[]{0x11, 0, 0, (byte) pend, (byte) (pend >> 8), 40, 51});
        }
    }

    /**
     * True only if a trainer with a control point is in the connected state right now.
     */
    boolean teRodet() {
        for (Connexio c : conns.values()) {
            if (c.ftms && c.control != null && "connectat".equals(c.estat)) return true;
        }
        return false;
    }

    /** Encua una escriptura GATT; s'envien d'una en una. */
    private void posaOp(Connexio c, Object desti, byte[] val) {
        // Writes are queued because Android GATT accepts one operation at a time; if a write or
        // the notification setup is in flight, this only adds to the queue.
        c.ops.add(new Object[]{desti, val});
        if (!c.ocupat) seguentOp(c);
    }

    /**
     * Each write's callback calls this again, which takes the next entry; it clears ocupat when
     * the queue is empty or the GATT is gone.
     */
    private synchronized void seguentOp(Connexio c) {
        Object[] op = c.ops.poll();
        BluetoothGatt g = c.gatt;
        if (op == null || g == null) { c.ocupat = false; return; }
        c.ocupat = true;
        boolean ok = true;
        try {
            byte[] val = (byte[]) op[1];
            Object desti = op[0];
            if (desti instanceof BluetoothGattDescriptor) {
                BluetoothGattDescriptor desc = (BluetoothGattDescriptor) desti;
                // Below API 33 the value is set on the object before the write; from 33 on it is
                // passed directly and the result is a status code.
                if (Build.VERSION.SDK_INT < 33) {
                    desc.setValue(val);
                    ok = g.writeDescriptor(desc);
                } else {
                    ok = g.writeDescriptor(desc, val) == BluetoothStatusCodes.SUCCESS;
                }
            } else if (desti instanceof BluetoothGattCharacteristic) {
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) desti;
                if (Build.VERSION.SDK_INT < 33) {
                    ch.setValue(val);
                    ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    ok = g.writeCharacteristic(ch);
                } else {
                    ok = g.writeCharacteristic(ch, val, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                            == BluetoothStatusCodes.SUCCESS;
                }
            }
        } catch (Exception e) {
            ok = false;
        }
        // A refused or failed write goes back to the head of the queue and is tried again every
        // 200 ms; ocupat stays true, so new writes only queue meanwhile.
        if (!ok) {
            c.ops.addFirst(op);   // refusada: es torna a provar la mateixa
            handler.postDelayed(() -> seguentOp(c), 200);
        }
    }

    /** Hi ha un sensor CSC (sense potència) que ja dona cadència. */
    private boolean teCscCadencia() {
        // Counts only a CSC sensor that has already sent crank data and is not also a power meter.
        for (Connexio c : conns.values()) {
            if (c.csc && c.crank >= 0 && !c.pot) return true;
        }
        return false;
    }

    /**
     * One instance per connection attempt, bound to its Connexio; every parse and queue step goes
     * through that connection.
     */
    private class GattCallback extends BluetoothGattCallback {
        final Connexio c;
        GattCallback(Connexio c) { this.c = c; }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // After obre or tanca replaced or cleared the GATT, events from the old one are
            // ignored.
            if (g != c.gatt) return; // callback d'una connexió ja tancada
            if (state == BluetoothProfile.STATE_CONNECTED) {
                c.estat = "connectat"; avisa();
                try { g.discoverServices(); } catch (Exception ignored) {}
            } else if (state == BluetoothProfile.STATE_DISCONNECTED && c.volgut) {
                c.estat = "perdut"; avisa();
                synchronized (Sensors.this) { tanca(c); }
                reintenta(c);
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Rebuilds the list on each discovery, so a reconnect enables notifications again.
            c.perActivar.clear();
            BluetoothGattService s;
            if ((s = g.getService(HR)) != null && s.getCharacteristic(HR_MESURA) != null) {
                c.fc = true; c.perActivar.add(s.getCharacteristic(HR_MESURA));
            }
            if ((s = g.getService(CSC)) != null && s.getCharacteristic(CSC_MESURA) != null) {
                c.csc = true; c.perActivar.add(s.getCharacteristic(CSC_MESURA));
            }
            if ((s = g.getService(CP)) != null && s.getCharacteristic(CP_MESURA) != null) {
                c.pot = true; c.perActivar.add(s.getCharacteristic(CP_MESURA));
            }
            // FTMS: velocitat i cadència del rodet + control d'ERG
            if ((s = g.getService(FTMS)) != null && s.getCharacteristic(FTMS_BICI) != null) {
                // The control point is also queued so its indications, the trainer's replies, are
                // enabled; teControl is cleared so control is requested again on this new link.
                c.ftms = true;
                c.perActivar.add(s.getCharacteristic(FTMS_BICI));
                c.control = s.getCharacteristic(FTMS_CONTROL);
                if (c.control != null) c.perActivar.add(c.control);
                c.teControl = false;
            }
            avisa();
            // Starts the one-at-a-time enable chain, which onDescriptorWrite continues.
            seguent(g);
        }

        /** Activa les notificacions una per una (una escriptura de descriptor alhora). */
        private void seguent(BluetoothGatt g) {
            // An empty queue means every notification is set up; the battery read, if started,
            // ends in fiLectura, which goes on from there.
            BluetoothGattCharacteristic ch = c.perActivar.poll();
            if (ch == null) {
                // totes activades: llegeix la bateria si n'hi ha
                BluetoothGattService bat = g.getService(BAT);
                BluetoothGattCharacteristic nb = bat == null ? null : bat.getCharacteristic(BAT_NIVELL);
                if (nb != null) {
                    // If the read starts, its callback carries on; if not, the code below runs
                    // now.
                    try { if (g.readCharacteristic(nb)) return; } catch (Exception ignored) {}
                }
                // Frees the queue that was held busy during setup; ERG is re-sent if active (which
                // queues control), otherwise any commands queued meanwhile are sent.
                c.ocupat = false;
                if (c.ftms && erg >= 0) erg(erg); // reprèn l'ERG un cop preparat el control
                else seguentOp(c); // desencalla la cua si hi havia ordres pendents
                return;
            }
            // Marks the connection busy so control writes queued during setup wait for the
            // descriptor writes.
            c.ocupat = true;
            try {
                g.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor desc = ch.getDescriptor(CCCD);
                // indicació si el canal només l'admet, notificació en cas contrari
                byte[] val = ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                // A characteristic without a CCCD is skipped by going straight on to the next one.
                if (desc == null) { seguent(g); return; }
                if (Build.VERSION.SDK_INT >= 33) {
                    g.writeDescriptor(desc, val);
                } else {
                    desc.setValue(val);
                    g.writeDescriptor(desc);
                }
            } catch (Exception e) { seguent(g); }
        }

        /**
         * The write status is not checked; the chain goes on whether the descriptor write
         * succeeded or not.
         */
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { seguent(g); }

        /**
         * Each completed control-point write releases the next queued one.
         */
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int s) {
            seguentOp(c);
        }

        /**
         * Sends each value to the parser for its UUID; battery and control-point replies match
         * none and are ignored.
         */
        private void dades(BluetoothGattCharacteristic ch, byte[] v) {
            UUID u = ch.getUuid();
            if (HR_MESURA.equals(u)) llegeixFc(c, v);
            else if (CSC_MESURA.equals(u)) llegeixCsc(c, v);
            else if (CP_MESURA.equals(u)) llegeixPot(c, v);
            else if (FTMS_BICI.equals(u)) llegeixFtms(c, v);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int s) {
            // On API 33 and above the value arrives through the byte-array overload below, so this
            // one returns early to avoid handling it twice.
            if (Build.VERSION.SDK_INT >= 33) return; // API >= 33 fa servir l'altra variant
            byte[] v = ch.getValue();
            if (BAT_NIVELL.equals(ch.getUuid()) && v != null && v.length > 0) {
                c.bateria = v[0] & 0xff;
                avisa();
            }
            fiLectura();
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v, int s) {
            if (BAT_NIVELL.equals(ch.getUuid()) && v != null && v.length > 0) {
                c.bateria = v[0] & 0xff;
                avisa();
            }
            fiLectura();
        }

        /**
         * Ends setup after the battery read: ERG is re-sent only if control has not yet been
         * requested, otherwise the queue is drained.
         */
        private void fiLectura() {
            c.ocupat = false;
            if (c.ftms && erg >= 0 && !c.teControl) erg(erg);
            else seguentOp(c);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // Below API 33 the value is read from the characteristic itself.
            if (Build.VERSION.SDK_INT >= 33) return; // API < 33
            dades(ch, ch.getValue());
        }

        /**
         * Used on API 33 and above, where the value is passed in rather than stored on the
         * characteristic.
         */
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] v) {
            dades(ch, v); // API >= 33
        }
    }

}
