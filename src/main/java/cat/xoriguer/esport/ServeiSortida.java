/*
 * Records a workout session as a foreground service that keeps running with the screen off. A
 * one-second tick on the main looper adds moving time, heart rate, wheel revolutions and sensor
 * samples to Registre, and it also drives auto-pause, the interval guide, SMS sharing, the safety
 * alarm, barometer averaging, spoken summaries and notification refreshes. Each GPS fix is
 * filtered into distance and track points and, when a route is loaded, matched against the route
 * to get progress, the off-route state and turn prompts. Static helpers reach the running instance
 * through viu and post their work to its handler. Shared Registre state is changed inside
 * synchronized (Registre.class) blocks in the tick and in the location callback.
 */
package cat.xoriguer.esport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Servei en primer pla per gravar la sortida amb la pantalla apagada.
// Rep posicions GPS i els valors que publica Sensors (FC, roda, cadència,
// potència), construeix la traça i la desa al Registre. També porta la guia
// d'entrenament, el seguiment de ruta, els avisos de veu i l'alarma de seguretat.
public class ServeiSortida extends Service implements LocationListener, SensorEventListener {

    /**
     * Channel ids for the ongoing recording notification and the high-importance alarm
     * notification; canal() creates both on API 26 and later.
     */
    static final String CANAL = "sortida";
    static final String CANAL_ALARMA = "alarma";
    /**
     * NOTI is the foreground notification, which actualitzaNoti re-posts in place; NOTI_ALARMA is
     * posted by engegaAlarma and cancelled on its own.
     */
    static final int NOTI = 7301;
    static final int NOTI_ALARMA = 7302;
    /**
     * Main-looper handler that runs the tick, the sensor callbacks and the jobs posted by the
     * static helpers, so that work shares one thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    private PowerManager.WakeLock wl;
    private LocationManager lm;
    private TextToSpeech tts;
    /**
     * Filled from Registre.conf in onStartCommand; canal() runs in onCreate before that, so at
     * that point it sees this empty object and uses the default channel names.
     */
    private JSONObject conf = new JSONObject();
    /**
     * Wall time of the previous tick; the tick uses it to measure how much moving time to add.
     */
    private long darrerTic;
    /**
     * Wheel revolution total seen on the previous tick; -1 means none yet, so the first tick adds
     * zero instead of the whole counter.
     */
    private long revsAnt = -1;
    /**
     * Displayed speed in m/s, smoothed from GPS when no sensor speed exists; -1 until the first
     * value. The guide's speed targets also read it.
     */
    private double velEma = -1;
    private long foraObjDes = 0;       // des de quan el valor és fora del marge
    /**
     * Time of the last intensity-target warning; it keeps warnings at least 30 s apart.
     */
    private long darrerAvisObj = 0;
    private int estatObj = 0;          // -1 sota, 0 dins, 1 sobre
    /**
     * Ring buffer of the last three power readings, written at index potN % 3; potN counts every
     * reading stored.
     */
    private final int[] potUlt = new int[3];
    private int potN = 0;
    private JSONArray passos;          // l'entrenament, si en portava
    private double[][] ruta;           // [i] = {lat, lon}
    private double[] rutaD;            // metres acumulats fins al punt i
    /**
     * A value of -1 makes aRuta search the whole route instead of a window around this segment.
     */
    private int rutaI = -1;            // últim segment conegut
    private int nFora = 0, nDins = 0;  // posicions seguides fora/dins (anti soroll)
    /**
     * fora is the off-route state after hysteresis; arribat makes the arrival prompt fire only
     * once per loaded route.
     */
    private boolean fora = false, arribat = false;
    /**
     * Route length in metres, taken from the last entry of rutaD.
     */
    private double rutaTotal;
    /**
     * foraM is the distance from the latest fix to the nearest route segment (-1 before any
     * match); progM is the distance along the route of that projection.
     */
    private double foraM = -1, progM = 0;
    private double[] girP;             // distància de cada gir sobre la ruta
    /**
     * Turn codes parallel to girP; the spoken name is looked up in the configuration's girsNoms.
     */
    private String[] girC;
    /**
     * Index of the next turn not yet passed; girAvis and girAra record whether its early and its
     * "now" prompt have been spoken.
     */
    private int girI = 0;
    private boolean girAvis = false, girAra = false;
    private String segTel = "";        // telèfons separats per , o ;
    private int segCada = 0;           // minuts entre posicions (0 = només inici/fi)
    /**
     * segDarrer is when the last sharing SMS was sent; segIniciat turns true once the start SMS
     * has gone out.
     */
    private long segDarrer = 0;
    private boolean segIniciat = false;
    /**
     * Reference speed in metres per second, so that tempsRef gives d / refPas * 1000 ms; 0 means
     * no such reference.
     */
    private double refPas = 0;
    /**
     * Reference elapsed times in ms, one entry for each 50 m of distance.
     */
    private double[] refT;
    private String telefons = "";      // l'alarma (independent del compartir)
    /**
     * Minutes of staying inside a 30 m circle before the stillness alarm starts; set to 0 when no
     * alarm numbers are configured.
     */
    private int minutsQuiet = 0;
    private boolean caigudes = false;
    /**
     * Set once the alarm SMS has been attempted; after that the stillness alarm no longer starts.
     */
    private boolean enviat = false;
    private SensorManager sm;
    /**
     * Copy of the fix that started the current stillness window; ancoraT is when it was taken.
     */
    private double[] ancora;
    private long ancoraT = 0;
    /**
     * Next distance at which a spoken summary is due; it is kept at a whole multiple of the
     * interval.
     */
    private double properAvis = 0;
    private double distAvis = 0;        // distància i temps en moviment al darrer avís
    private long movAvis = 0;
    private String motiuAlarma = "";    // "quiet" o "caiguda"
    private boolean quietOk = true;
    /**
     * Time of a high-g reading that is waiting for its 30 s check, or 0; quietOk stays true while
     * the readings after it stay near 1 g.
     */
    private long impacteT = 0;
    private long darrerVibAlarma = 0;
    /**
     * Running sum and count of pressure readings for the current 5 s bucket; darrerBar is when the
     * last bucket was written.
     */
    private double sumPressio = 0;
    private int nPressio = 0;
    private long darrerBar = 0;
    private long alarmaFi = 0;          // instant de l'enviament (0 = sense alarma activa)
    private Vibrator vib;
    /**
     * Set by the TTS init callback once a language is accepted; until then parla drops its text.
     */
    private boolean ttsOk;
    /**
     * Tick counter: every 10th tick writes a summary line and every 3rd tick refreshes the
     * notification.
     */
    private int tics = 0;

    // instància viva del servei (null si no corre)
    static volatile ServeiSortida viu;

    // --- servei ---
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Publishes the instance first, so the static helpers can reach it as soon as it exists.
     */
    @Override
    public void onCreate() { super.onCreate(); viu = this; canal(); }

    /**
     * Handles three kinds of start: the alarm's "be" action, a restart by the system with a null
     * intent, and a normal start. A repeated start is tolerated because engega guards each
     * resource with a null check and only reschedules the tick.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        boolean reprenent = false;
        // The "be" action comes from the alarm notification's button. It only cancels the alarm
        // and returns before the configuration is read or the service goes to the foreground.
        if (i != null && "be".equals(i.getAction())) { esticBe(); return START_STICKY; }
        if (i == null) {
            // Reiniciat pel sistema (START_STICKY): cal reprendre el registre;
            // si no n'hi ha cap per reprendre, el servei s'atura.
            if (!Registre.carrega(this)) { stopSelf(); return START_NOT_STICKY; }
            Registre.obre(this);
            reprenent = true;
        }
        // An unreadable configuration becomes an empty object, so every opt* call falls back to
        // its default.
        try { conf = new JSONObject(Registre.conf); } catch (Exception e) { conf = new JSONObject(); }
        // Called again now that conf is loaded, so the channel names from the configuration
        // replace the defaults set in onCreate.
        canal();
        // If going to the foreground throws, the service stops itself instead of running without a
        // foreground notification.
        try { enPrimerPla(); } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        if (reprenent) {
            // segment nou: la represa no genera salt
            synchronized (Registre.class) {
                // nouSegment makes the next accepted fix start a new segment, so the distance
                // covered while the process was gone is not added.
                Registre.estat = "grava"; Registre.nouSegment = true;
                Registre.canviEstat("repren", System.currentTimeMillis());
            }
        }
        engega();
        return START_STICKY;
    }

    /**
     * Notification channels exist only from API 26, so older versions skip this and the channel
     * ids are used only by the builders.
     */
    private void canal() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel c = new NotificationChannel(CANAL, conf.optString("canal", "Sortida en curs"),
                NotificationManager.IMPORTANCE_LOW);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
            // el d'alarma, amb importància alta i vibració
            NotificationChannel ca = new NotificationChannel(CANAL_ALARMA,
                conf.optString("canalAlarma", "Avís de seguretat"), NotificationManager.IMPORTANCE_HIGH);
            ca.enableVibration(true);
            nm.createNotificationChannel(ca);
        }
    }

    private boolean te(String p) {
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 29 and later the foreground type combines location and connected-device according to
     * the granted permissions; if neither applies, the location type is still passed. For example,
     * with only BLUETOOTH_CONNECT on API 31 the type is connected-device alone.
     */
    private void enPrimerPla() {
        Notification n = notificacio();
        if (Build.VERSION.SDK_INT >= 29) {
            // tipus de servei en primer pla segons els permisos concedits
            int tipus = 0;
            if (te(android.Manifest.permission.ACCESS_FINE_LOCATION)
                || te(android.Manifest.permission.ACCESS_COARSE_LOCATION))
                tipus |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            if (Build.VERSION.SDK_INT >= 31 && te(android.Manifest.permission.BLUETOOTH_CONNECT))
                tipus |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            startForeground(NOTI, n, tipus != 0 ? tipus : ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTI, n);
        }
    }

    // --- registre de posicions ---
    private void engega() {
        // Acquired once with no timeout and held until onDestroy releases it.
        if (wl == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xoriguer:sortida");
            wl.acquire(); // que el processador no s'adormi amb la pantalla apagada
        }
        // GPS is requested only when the session uses it: a 1 s minimum interval and 0 m minimum
        // distance, so each fix is delivered, with callbacks on the main looper like the tick.
        if (lm == null && Registre.ambGps) {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper());
            } catch (Exception e) { /* sense permís: es continua sense GPS */ }
        }
        // The wheel circumference in metres goes to Sensors on every call; distAra uses the same
        // key and the same 2.105 default.
        Sensors.de(this).circ = conf.optDouble("circ", 2.105);
        // Must come before the sensor block, because preparaGuia sets caigudes, which decides
        // whether the accelerometer is registered.
        preparaGuia();
        if (sm == null) {
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sm != null) {
                // The barometer is on by default; its readings are averaged in onSensorChanged and
                // written in 5 s buckets by the tick.
                if (conf.optBoolean("baro", true)) {
                    Sensor s = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL, h);
                }
                if (caigudes) {
                    Sensor a = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    // Game rate gives the accelerometer enough samples to catch short impacts for
                    // fall detection.
                    if (a != null) sm.registerListener(this, a, SensorManager.SENSOR_DELAY_GAME, h);
                }
            }
        }
        if (tts == null) {
            // TTS starts asynchronously; the callback tries the configured language first (Catalan
            // by default).
            tts = new TextToSpeech(getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    int r = tts.setLanguage(Locale.forLanguageTag(conf.optString("idioma", "ca")));
                    ttsOk = r >= 0;
                    // If the configured language is not supported or its data is missing, the
                    // device's default locale is tried.
                    if (!ttsOk) ttsOk = tts.setLanguage(Locale.getDefault()) >= 0;
                }
            });
        }
        // Summary interval in metres: veuCada units times factor metres per unit. A non-positive
        // result falls back to 1000.
        double cada = conf.optDouble("veuCada", 1.0) * conf.optDouble("factor", 1000.0);
        if (cada <= 0) cada = 1000;
        synchronized (Registre.class) {
            // Next mark above the current distance. For example, with cada 1000 and 2350 m
            // covered: floor(2.35) + 1 = 3, so properAvis is 3000.
            properAvis = cada * (Math.floor(distAra() / cada) + 1);
            // Baseline for the pace and speed that textAvis computes over the stretch since the
            // last summary.
            distAvis = distAra(); movAvis = Registre.moviment;
        }
        darrerTic = System.currentTimeMillis();
        // Removing first means repeated engega calls never leave two tick loops running.
        h.removeCallbacks(tic);
        h.postDelayed(tic, 1000);
    }

    // Roda gairebé quieta (menys de 0,5 m/s) mentre un GPS recent i precís diu
    // que es va a més d'1 m/s: el valor de la roda es descarta (-1) i mana el GPS.
    private double rodaOGps(long ara, double vSen) {
        // True for vSen in [0, 0.5) and also for NaN, since both comparisons fail for NaN; a
        // negative value (no sensor) is returned as it is.
        if (!(vSen < 0) && !(vSen >= 0.5)) {
            double[] d = Registre.darrer;
            // darrer holds {time, lat, lon, altitude, accuracy, speed} as built in
            // onLocationChanged; the wheel is overruled only by a fix younger than 5 s, faster
            // than 1 m/s and accurate to 25 m.
            if (d != null && ara - d[0] < 5000 && d[5] > 1.0 && d[4] <= 25) return -1;
        }
        return vSen;
    }

    // PAUSA AUTOMÀTICA (opcional): per sota del llindar de velocitat durant
    // 6 s seguits es pausa, i es reprèn per sobre del llindar × 1,25.
    private void autopausa(long ara) {
        // velocitat dels sensors o, si no n'hi ha, la del GPS
        double vG = rodaOGps(ara, Sensors.de(this).vel());
        // When auto-pause is off, or there is no speed source at all (no GPS and no sensor speed),
        // any auto-pause still in force is lifted and a resume is logged, so the recording cannot
        // stay paused.
        if (!conf.optBoolean("autopausa", false) || (!Registre.ambGps && vG < 0)) {
            if (Registre.autoPausat) { Registre.autoPausat = false;
                Registre.canviEstat("repren", ara); }
            return;
        }
        // Default threshold 0.8 m/s: the recording pauses below 0.8 after 6 s and resumes only
        // above 0.8 × 1.25 = 1.0 m/s, so speeds close to the threshold do not toggle it.
        double llindar = conf.optDouble("llindar", 0.8);
        double[] d = Registre.darrer;
        // !(vG >= 0) catches both -1 and NaN.
        if (!(vG >= 0)) {
            // sense sensors, la velocitat del GPS val fins a 8 s
            if (d == null || ara - d[0] > 8000) { quietDes = 0; return; }
            vG = d[5];
            // The fix carries -1 when its speed is unknown; then no decision is made on this tick.
            if (vG < 0) return;
        }
        if (!Registre.autoPausat) {
            if (vG < llindar) {
                // quietDes of 0 means no slow run is being timed, so the first slow tick only
                // stamps its start.
                if (quietDes == 0) quietDes = ara;
                else if (ara - quietDes >= 6000) {
                    Registre.autoPausat = true;
                    // el temps quiet no compta
                    Registre.moviment = Math.max(0, Registre.moviment - (ara - quietDes));
                    Registre.canviEstat("auto", quietDes);
                    String t = conf.optString("txtAutoPausa", "");
                    // Posted to the handler so the speech runs after the tick releases the
                    // Registre lock.
                    if (conf.optBoolean("veu", false) && !t.isEmpty()) h.post(() -> parla(t));
                }
            } else quietDes = 0;
        } else if (vG > llindar * 1.25) {
            Registre.autoPausat = false; quietDes = 0;
            Registre.canviEstat("repren", ara);
            String t = conf.optString("txtRepren", "");
            if (conf.optBoolean("veu", false) && !t.isEmpty()) h.post(() -> parla(t));
        }
    }

    /**
     * Start of the current slow run, or 0; the tick resets it whenever the session is not
     * recording.
     */
    private long quietDes = 0;

    private final Runnable tic = new Runnable() {
        @Override public void run() {
            long ara = System.currentTimeMillis();
            // The step is capped at 5 s, so a late tick adds at most 5 s of moving time; a 40 s
            // gap adds 5000 ms.
            long dt = Math.min(ara - darrerTic, 5000); // tolera pauses del sistema
            darrerTic = ara;
            String av = null;
            synchronized (Registre.class) {
                boolean gravava = "grava".equals(Registre.estat);
                // Moving time grows only while recording and not auto-paused.
                if (gravava && !Registre.autoPausat) Registre.moviment += dt;

                Sensors s = Sensors.de(ServeiSortida.this);
                int bpm = s.bpm();
                if (gravava && bpm > 0) Registre.afegeixFc(ara, bpm);

                // velocitat de la roda, si no la contradiu el GPS
                double vBe = rodaOGps(ara, s.vel());
                int cad = s.cad(), pot = s.pot();
                long revs = s.revsTotal;
                // Revolutions since the previous tick; 0 on the first tick because revsAnt starts
                // at -1.
                long dRev = (revsAnt < 0) ? 0 : revs - revsAnt;
                revsAnt = revs;
                // Only 1 to 999 revolutions per tick are counted; a drop of the counter or a
                // bigger jump is ignored, though revsAnt still moves to the new total.
                if (gravava && !Registre.autoPausat && dRev > 0 && dRev < 1000) Registre.revsRoda += dRev;
                // A sample is stored when at least one of speed, cadence or power is present
                // (non-negative).
                if (gravava && !Registre.autoPausat && (vBe >= 0 || cad >= 0 || pot >= 0))
                    Registre.afegeixSen(ara, vBe, cad, pot);

                // pausa automàtica
                if (gravava) autopausa(ara); else quietDes = 0;

                // velocitat mostrada: la dels sensors; si no n'hi ha, la del GPS
                // suavitzada, la darrera fins a 8 s, i després quiet
                double vM = vBe;
                // With no sensor speed, a fix younger than 5 s feeds the average 0.8 old + 0.2 new
                // (old 5, GPS 6 gives 5.2); a fix 5 to 8 s old keeps the previous value; anything
                // older, or no fix, shows 0.
                double[] d = Registre.darrer;
                if (!(vM >= 0)) {
                    if (d != null && ara - d[0] < 5000 && d[5] >= 0)
                        vM = velEma < 0 ? d[5] : 0.8 * velEma + 0.2 * d[5];
                    else if (d != null && !(ara - d[0] > 8000)) vM = velEma;
                    else vM = 0;
                }
                velEma = vM;
                // Power is buffered even while paused, so the guide's three-reading mean is
                // current when it resumes.
                if (pot >= 0) { potUlt[potN % 3] = pot; potN++; }
                // The guide runs only while moving time is counting; safety runs whenever
                // recording, even if auto-paused, and sharing runs in every state.
                if (gravava && !Registre.autoPausat) guia(ara, bpm, pot);
                if (gravava) seguretat(ara);
                seguiment(ara);
                // pressió mitjana per franges de 5 s
                if (gravava && nPressio > 0 && ara - darrerBar >= 5000) {
                    // The bucket mean is stored; for example, a sum of 3030 over 3 readings stores
                    // 1010.
                    Registre.afegeixBar(ara, sumPressio / nPressio);
                    sumPressio = 0; nPressio = 0; darrerBar = ara;
                }

                // avís de veu cada X unitats de distància
                if (gravava && conf.optBoolean("veu", false)
                    && distAra() >= properAvis) {
                    // The text is built inside the lock and spoken afterwards, outside it.
                    av = textAvis(bpm);
                    double cada = conf.optDouble("veuCada", 1.0) * conf.optDouble("factor", 1000.0);
                    if (cada <= 0) cada = 1000;
                    while (properAvis <= distAra()) properAvis += cada;
                    distAvis = distAra(); movAvis = Registre.moviment;
                }

                // cada 10 tics, resum de moviment i distància al registre
                if (++tics % 10 == 0) {
                    // The summary line holds moving ms, distance rounded to 0.1 m (1234.567
                    // becomes 1234.6) and counted revolutions.
                    Registre.escriu("M|" + Registre.moviment + "|" + Math.round(Registre.distancia * 10.0) / 10.0
                        + "|" + Registre.revsRoda);
                    Registre.buida();
                }
            }
            if (av != null) parla(av);
            // The notification is rebuilt every third tick, outside the lock, since notificacio
            // takes the lock itself.
            if (tics % 3 == 0) actualitzaNoti();
            // The loop reschedules itself; it ends only when onDestroy clears the handler or
            // engega removes it before posting again.
            h.postDelayed(this, 1000);
        }
    };

    // --- medicions ---
    @Override
    public void onLocationChanged(Location l) {
        long ara = System.currentTimeMillis();
        // hora del GPS, si és coherent amb la del sistema
        long tPos = Math.abs(l.getTime() - ara) < 15000 ? l.getTime() : ara;
        // L'altitud es guarda sobre el nivell del mar quan el sistema la dona
        double alt = l.hasAltitude() ? l.getAltitude() : Double.NaN;
        // The altitude is NaN when the fix has none.
        if (Build.VERSION.SDK_INT >= 34 && l.hasMslAltitude()) alt = l.getMslAltitudeMeters();
        // A missing accuracy becomes 99 m, above the 40 m cut, so such fixes update darrer but are
        // never counted.
        double acc = l.hasAccuracy() ? l.getAccuracy() : 99;
        // -1 marks an unknown speed; the fallback below may replace it.
        double vGps = l.hasSpeed() ? l.getSpeed() : -1;

        synchronized (Registre.class) {
            // u is the last counted point, used for the minimum-move and distance checks; darrer,
            // by contrast, changes on every fix.
            double[] u = Registre.darrerComptat;
            // velocitat estimada entre posicions si el GPS no en dona
            if (vGps < 0 && Registre.darrer != null) {
                double dt = (tPos - Registre.darrer[0]) / 1000.0;
                // A speed is derived only for gaps of 0.5 to 10 s; for example, 20 m in 4 s gives
                // 5 m/s.
                if (dt > 0.5 && dt < 10)
                    vGps = dist(Registre.darrer[1], Registre.darrer[2], l.getLatitude(), l.getLongitude()) / dt;
            }
            // darrer is updated for every fix, even when paused or inaccurate, so safety, sharing
            // links and the speed fallbacks see the latest position.
            Registre.darrer = new double[] { tPos, l.getLatitude(), l.getLongitude(), alt, acc, vGps };

            if (!"grava".equals(Registre.estat) || Registre.autoPausat) return;
            if (acc > 40) return; // mala qualitat: no suma ni trenca segment

            // un desplaçament menor que l'error del GPS no compta, llevat que
            // hagin passat 15 s
            if (!Registre.nouSegment && u != null && dist(u[1], u[2], l.getLatitude(), l.getLongitude())
                    < Math.max(2.5, acc * 0.35) && tPos - u[0] < 15000) return;

            // The first point after a start or resume, or with no earlier point, opens a segment,
            // and no distance is added for it.
            boolean seg = Registre.nouSegment || u == null;
            double d = (u == null) ? 0 : dist(u[1], u[2], l.getLatitude(), l.getLongitude());
            if (!seg) {
                double dts = (tPos - u[0]) / 1000.0;
                // Jumps faster than 100 m/s are dropped: 600 m in 5 s is 120 m/s. When dts is not
                // positive the check is skipped and the distance is added.
                if (dts > 0 && d / dts > 100) return; // supera els ~360 km/h: error
                Registre.distancia += d;
            }
            Registre.afegeixPunt(new double[] {
                tPos, l.getLatitude(), l.getLongitude(), alt, acc, vGps, seg ? 1 : 0
            });
            // Points at the array just stored as the last entry of Registre.punts.
            Registre.darrerComptat = Registre.punts.get(Registre.punts.size() - 1);
            Registre.nouSegment = false;
        }
        // Reached only for fixes stored as points, because each filter above returns from the
        // method; the route work runs outside the lock.
        if (ruta != null && acc <= 40) seguixRuta(l.getLatitude(), l.getLongitude(), acc);
    }

    /**
     * Haversine distance in metres on a sphere with the mean Earth radius; Math.min keeps asin's
     * argument at most 1 despite rounding.
     */
    static double dist(double la1, double lo1, double la2, double lo2) {
        double r = 6371008.8, f1 = Math.toRadians(la1), f2 = Math.toRadians(la2),
               df = f2 - f1, dl = Math.toRadians(lo2 - lo1);
        double a = Math.sin(df / 2) * Math.sin(df / 2)
                 + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return r * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    @Override public void onProviderEnabled(String s) {}
    @Override public void onProviderDisabled(String s) {}
    @Override public void onStatusChanged(String s, int i, Bundle b) {}

    @Override
    public void onDestroy() {
        // Clears the tick and every job posted by the static helpers before the resources they use
        // are released.
        h.removeCallbacksAndMessages(null);
        if (lm != null) { try { lm.removeUpdates(this); } catch (Exception e) {} }
        lm = null;
        if (tts != null) { try { tts.shutdown(); } catch (Exception e) {} tts = null; }
        if (sm != null) { try { sm.unregisterListener(this); } catch (Exception e) {} }
        sm = null;
        cancelaNotiAlarma();
        // Sensors.erg gets -1, the same value seguentPas sends after the last step.
        Sensors.de(this).erg(-1);
        if (wl != null && wl.isHeld()) wl.release();
        wl = null;
        Registre.buida();
        // viu is cleared only after teardown, so helpers can still post while it runs; once
        // cleared, they do nothing.
        viu = null;
        super.onDestroy();
    }

    // --- guia, ruta, seguiment i seguretat ---
    private void preparaGuia() {
        // An empty steps array is treated the same as no guide.
        JSONObject g = conf.optJSONObject("guia");
        passos = (g != null) ? g.optJSONArray("passos") : null;
        if (passos != null && passos.length() == 0) passos = null;
        // ruta: primer la posada en marxa, si no la de la configuració
        // (només aquesta porta girs)
        JSONArray pts = null;
        String rr = Registre.rutaNova;
        if (rr != null) { try { pts = new JSONArray(rr); } catch (Exception e) { pts = null; } }
        // nova records that the route came from Registre.rutaNova; in that case the
        // configuration's turns are not loaded.
        boolean nova = pts != null;
        if (pts == null) {
            JSONObject r = conf.optJSONObject("ruta");
            if (r != null) pts = r.optJSONArray("pts");
        }
        carregaRuta(pts);
        // Turns are loaded after carregaRuta because carregaRuta clears girP and girC.
        if (!nova) {
            JSONObject r = conf.optJSONObject("ruta");
            if (r != null) carregaGirs(r.optJSONArray("girs"));
        }
        // seguiment: SMS en marxa (i posicions pel camí).
        // Independent de l'alarma -que envia només si et caus o et quedes quiet.
        JSONObject seg = conf.optJSONObject("seguiment");
        // An empty list of numbers turns sharing off; segCada 0 sends only the start and end
        // messages.
        segTel = (seg != null) ? seg.optString("telefons", "").trim() : "";
        segCada = (seg != null) ? seg.optInt("cada", 0) : 0;
        // referència: velocitat constant (pas) o temps cada 50 m (t)
        JSONObject ref = conf.optJSONObject("ref");
        // Both references are reset first, so a configuration without ref removes an earlier one.
        refPas = 0; refT = null;
        if (ref != null) {
            refPas = ref.optDouble("pas", 0);
            JSONArray rt = ref.optJSONArray("t");
            // At least two times are needed to interpolate between 50 m marks.
            if (rt != null && rt.length() > 1) {
                refT = new double[rt.length()];
                for (int k = 0; k < rt.length(); k++) refT[k] = rt.optDouble(k);
            }
        }
        JSONObject seguretat = conf.optJSONObject("seguretat");
        telefons = (seguretat != null) ? seguretat.optString("telefons", "").trim() : "";
        minutsQuiet = (seguretat != null) ? seguretat.optInt("minuts", 0) : 0;
        // Fall detection, like the stillness alarm, needs at least one alarm number.
        caigudes = seguretat != null && seguretat.optBoolean("caigudes", false) && !telefons.isEmpty();
        if (telefons.isEmpty()) minutsQuiet = 0;
    }

    /**
     * Each entry is [distance along the route in metres, turn code]; entries that are not arrays
     * are skipped.
     */
    private void carregaGirs(JSONArray gs) {
        girP = null; girC = null; girI = 0; girAvis = false; girAra = false;
        if (gs == null || gs.length() == 0) return;
        girP = new double[gs.length()]; girC = new String[gs.length()];
        for (int k = 0; k < gs.length(); k++) {
            JSONArray g = gs.optJSONArray(k);
            if (g == null) continue;
            girP[k] = g.optDouble(0); girC[k] = g.optString(1, "");
        }
    }

    /**
     * Resets all route and turn state, then builds cumulative distances: points A, B, C with AB
     * 100 m and BC 50 m give rutaD {0, 100, 150} and rutaTotal 150. Fewer than two points, or any
     * entry that is not an array, leaves no route.
     */
    private void carregaRuta(JSONArray pts) {
        ruta = null; rutaD = null; rutaTotal = 0; rutaI = -1;
        fora = false; arribat = false; nFora = 0; nDins = 0; foraM = -1; progM = 0;
        girP = null; girC = null; girI = 0;
        if (pts == null || pts.length() < 2) return;
        ruta = new double[pts.length()][2]; rutaD = new double[pts.length()];
        for (int i = 0; i < pts.length(); i++) {
            JSONArray p = pts.optJSONArray(i);
            if (p == null) { ruta = null; rutaD = null; return; }
            ruta[i][0] = p.optDouble(0); ruta[i][1] = p.optDouble(1);
            if (i > 0) rutaD[i] = rutaD[i - 1] + dist(ruta[i - 1][0], ruta[i - 1][1],
                                                     ruta[i][0], ruta[i][1]);
        }
        rutaTotal = rutaD[rutaD.length - 1];
    }

    // des de la UI: ruta nova. Si el servei ja està viu, se li passa directament.
    static void posaRuta(String js) {
        // The route is handed to Registre first, so a service that starts later finds it in
        // Registre.rutaNova.
        Registre.posaRuta(js);
        ServeiSortida v = viu;
        if (v == null) return;
        v.h.post(() -> {
            try { v.carregaRuta(new JSONArray(js)); } catch (Exception e) { v.carregaRuta(null); }
            // tts is still null only if engega has not run yet, so this starts the tick and the
            // listeners.
            if (v.tts == null) v.engega(); // servei encara sense engegar
        });
    }

    // segment més proper: finestra al voltant de l'últim conegut, o tota la
    // ruta si tot és cert
    private double[] aRuta(double lat, double lon, boolean tot) {
        // The window runs from 150 segments behind the last known one to 300 ahead; a full search
        // covers every segment.
        int lo = 0, hi = ruta.length - 1;
        if (!tot && rutaI >= 0) { lo = Math.max(0, rutaI - 150); hi = Math.min(hi, rutaI + 300); }
        // Flat approximation: about 110540 m per degree of latitude and 111320 × cos(lat) m per
        // degree of longitude, close enough over short segments.
        double mLat = 110540, mLon = Math.cos(Math.toRadians(lat)) * 111320;
        double dMillor = Double.MAX_VALUE, prog = 0; int millor = -1;
        // The loop stops before hi because each segment also uses point i + 1.
        for (int i = lo; i < hi; i++) {
            double px = (lon - ruta[i][1]) * mLon, py = (lat - ruta[i][0]) * mLat,
                   dx = (ruta[i + 1][1] - ruta[i][1]) * mLon, dy = (ruta[i + 1][0] - ruta[i][0]) * mLat,
                   l2 = dx * dx + dy * dy, t = 0;
            // t is the projection onto the segment, clamped to [0, 1]. Example: a segment 100 m
            // due east and a point 30 m east and 10 m north give t 0.3, distance 10 m and progress
            // rutaD[i] + 30.
            if (l2 > 0) t = Math.max(0, Math.min(1, (px * dx + py * dy) / l2));
            double ex = px - t * dx, ey = py - t * dy, d = Math.sqrt(ex * ex + ey * ey);
            if (d < dMillor) { dMillor = d; millor = i;
                prog = rutaD[i] + t * (rutaD[i + 1] - rutaD[i]); }
        }
        // Returns {distance to the route in m, segment index, distance along the route in m}.
        return new double[] { dMillor, millor, prog };
    }

    private void seguixRuta(double lat, double lon, double acc) {
        if (!"grava".equals(Registre.estat)) return; // en pausa no hi ha ruta
        double[] r = aRuta(lat, lon, false);
        // lluny del tram esperat: es busca a tota la ruta
        if (r[0] > 60 && rutaI >= 0) {
            double[] t = aRuta(lat, lon, true);
            if (t[0] < r[0]) r = t;
        }
        foraM = r[0];
        // A fix 80 m or more away moves neither the segment nor the progress, so a stray fix
        // cannot jump ahead on the route.
        if (foraM < 80) { rutaI = (int) r[1]; progM = r[2]; } // només si és plausible
        // The margin is 1.5 × accuracy, clamped to 40–80 m: accuracy 20 gives 40, accuracy 40
        // gives 60.
        double marge = Math.min(80, Math.max(40, 1.5 * acc));
        // histèresi + recompte 2-4: un GPS amb soroll a ciutat no ha de fer
        // saltar els avisos
        if (foraM > marge) { nFora++; nDins = 0;
            if (!fora && nFora >= 4) { fora = true;
                parla(conf.optString("txtFora", ""));
                vibra(new long[] { 0, 400, 200, 400, 200, 400 });
                actualitzaNoti(); } }
        else if (foraM < 25) { nDins++; nFora = 0;
            if (fora && nDins >= 2) { fora = false;
                parla(conf.optString("txtTorna", ""));
                vibra(new long[] { 0, 150 });
                actualitzaNoti(); } }
        // fora de ruta no s'avisen girs
        if (!fora) girs();
        // Arrival needs progress within 40 m of the end, the fix within 40 m of the last point,
        // and more than 60% of the route done, so a route ending near its start is not marked
        // arrived at the start.
        if (!arribat && progM > rutaTotal - 40
            && dist(lat, lon, ruta[ruta.length - 1][0], ruta[ruta.length - 1][1]) < 40
            && progM > rutaTotal * 0.6) {
            arribat = true; parla(conf.optString("txtArribat", ""));
            vibra(new long[] { 0, 300, 150, 300 });
        }
    }

    // proximitat a un gir del camí: avís previ (entre 60 i 220 m) i "ara"
    private void girs() {
        if (girP == null) return;
        // Turns passed by more than 15 m are skipped, and the prompt flags are reset for the next
        // one.
        while (girI < girP.length && progM > girP[girI] + 15) {
            girI++; girAvis = false; girAra = false;
        }
        if (girI >= girP.length) return;
        double d = girP[girI] - progM;
        JSONObject gn = conf.optJSONObject("girsNoms");
        String nom = (gn != null) ? gn.optString(girC[girI], "") : "";
        if (nom.isEmpty()) return; // gir sense nom útil: mut
        // The early prompt is said once, 60 to 220 m before the turn; 143 m rounds to 150 and 70 m
        // rounds to 50.
        if (!girAvis && d <= 220 && d > 60) {
            girAvis = true;
            // distància arrodonida a 50 m
            long arrodonida = Math.max(50, Math.round(d / 50) * 50);
            parla(conf.optString("txtGir", "{d} {g}").replace("{d}", String.valueOf(arrodonida)).replace("{g}", nom));
        }
        // The "now" prompt fires within 35 m, including after the turn until it is skipped at 15 m
        // past; setting girAvis stops a late early prompt.
        if (!girAra && d <= 35) {
            girAra = true; girAvis = true;
            parla(conf.optString("txtGirAra", "{g}").replace("{g}", nom));
            vibra(new long[] { 0, 120, 80, 120 });
        }
    }

    // temps (ms) de la referència a la distància donada; -1 si no n'hi ha
    private double tempsRef(double d) {
        // A constant reference speed takes priority over the time table.
        if (refPas > 0) return d / refPas * 1000.0;
        if (refT == null) return -1;
        int i = (int) Math.floor(d / 50.0);
        if (i + 1 >= refT.length) return -1;
        // Linear interpolation between marks: refT {0, 12000, 25000} and d 75 m give i 1 and 12000
        // + 0.5 × 13000 = 18500 ms; past the last pair the result is -1.
        return refT[i] + (d - i * 50) / 50.0 * (refT[i + 1] - refT[i]);
    }

    // --- guia d'entrenament: passos consecutius amb objectius ---
    private void anunciaPas(int idx) {
        JSONObject p = passos.optJSONObject(idx);
        if (p == null) return;
        String txt = p.optString("txt", "");
        if (!txt.isEmpty()) parla(txt);
        vibra(new long[] { 0, 250, 120, 250, 120, 500 });
        // Target state is cleared for the new step; stamping darrerAvisObj now delays its first
        // warning by at least 30 s.
        estatObj = 0; foraObjDes = 0; darrerAvisObj = System.currentTimeMillis();
        if (p.has("erg")) Sensors.de(this).erg(p.optInt("erg", -1));
        actualitzaNoti();
    }

    private void guia(long ara, int bpm, int pot) {
        if (passos == null) return;
        int n = passos.length();
        // With no step started, step 0 begins, is announced, and the tick ends there.
        if (Registre.pas < 0) { Registre.canviPas(0, ara, distAra()); anunciaPas(0); return; }
        if (Registre.pas >= n) return;
        JSONObject p = passos.optJSONObject(Registre.pas);
        if (p == null) return;
        String tipus = p.optString("tipus", "obert");
        double val = p.optDouble("valor", 0);
        // A "temps" value is in ms of moving time and a "dist" value is in metres of distAra since
        // the step began; any other type advances only through pasSeguent.
        boolean avanza = ("temps".equals(tipus) && Registre.moviment - Registre.pasMov0 >= val)
                      || ("dist".equals(tipus) && distAra() - Registre.pasDist0 >= val);
        // a uns 3 s del final d'un pas de temps, tres vibracions curtes
        if ("temps".equals(tipus)) {
            // enc is the ms left in the step; the 2.5–3.5 s window is 1 s wide, so with one-second
            // ticks the pattern usually plays once.
            long enc = (long) val - (Registre.moviment - Registre.pasMov0);
            if (enc <= 3500 && enc > 2500)
                vibra(new long[] { 0, 80, 900, 80, 900, 80 });
        }
        if (avanza) { seguentPas(ara); return; }
        // objectiu d'intensitat: avisa si fa 12 s que és fora de marge, com a
        // molt un cop cada 30 s. Els primers 15 s del pas no compten.
        JSONObject ob = p.optJSONObject("obj");
        // A step without a target, or in its first 15 s of moving time, resets the target state.
        if (ob == null || Registre.moviment - Registre.pasMov0 < 15000) {
            estatObj = 0; return;
        }
        String k = ob.optString("k", "");
        double v = Double.NaN, mn = ob.optDouble("min", Double.NaN), mx = ob.optDouble("max", Double.NaN);
        // The value compared is bpm for fc, the mean of up to three buffered powers for pot (only
        // while power is present), and velEma in m/s for any other key.
        if ("fc".equals(k)) v = bpm > 0 ? bpm : Double.NaN;
        else if ("pot".equals(k)) {
            int m = Math.min(3, potN); double s = 0;
            for (int i = 0; i < m; i++) s += potUlt[i];
            v = (m > 0 && pot >= 0) ? s / m : Double.NaN;
        } else v = velEma;
        // Speeds under 0.3 m/s count as stopped, so speed and pace targets stay quiet.
        if (Double.isNaN(v) || (("ritme".equals(k) || "vel".equals(k)) && v < 0.3)) { estatObj = 0; return; }
        int nou = 0;
        // The minimum is checked first: with min 140, max 160 and 165 bpm, the state is 1 (above).
        if (!Double.isNaN(mn) && v < mn) nou = -1;
        else if (!Double.isNaN(mx) && v > mx) nou = 1;
        // The out-of-range timer restarts whenever the classification changes, including back to
        // 0.
        if (nou != estatObj) { estatObj = nou; foraObjDes = ara; }
        // Example: out of range since t0, a warning comes at t0 + 12 s if the last one was at
        // least 30 s earlier, and then at most every 30 s.
        if (nou != 0 && ara - foraObjDes >= 12000 && ara - darrerAvisObj >= 30000) {
            darrerAvisObj = ara;
            String clau = "fc".equals(k) ? (nou < 0 ? "txtFcBaixa" : "txtFcAlta")
                        : "pot".equals(k) ? (nou < 0 ? "txtPotBaixa" : "txtPotAlta")
                        : (nou < 0 ? "txtMesRapid" : "txtMesLent"); // ritme / velocitat
            parla(conf.optString(clau, ""));
            vibra(new long[] { 0, 120, 100, 120 });
        }
    }

    // passa al pas següent; després de l'últim, avís de fi
    void seguentPas(long ara) {
        // Advancing from the last step records index n and speaks the end text instead of
        // announcing a step; nothing happens past that.
        if (passos == null) return;
        int n = passos.length(), seg = Registre.pas + 1;
        if (seg > n) return;
        Registre.canviPas(seg, ara, distAra());
        if (seg < n) anunciaPas(seg);
        else {
            parla(conf.optString("txtFi", ""));
            vibra(new long[] { 0, 500, 200, 500 });
            Sensors.de(this).erg(-1); actualitzaNoti();
        }
    }

    static boolean teGuia() {
        ServeiSortida v = viu;
        // True only while a step is in progress, not before the first step or after the last.
        return v != null && v.passos != null && Registre.pas >= 0 && Registre.pas < v.passos.length();
    }
    static void pasSeguent() {
        ServeiSortida v = viu;
        if (v == null) return;
        // Posted to the handler and run under the Registre lock, like a guide step change from the
        // tick.
        v.h.post(() -> { synchronized (Registre.class) {
            v.seguentPas(System.currentTimeMillis()); } });
    }

    void infoGuia(JSObject o) {
        o.put("objEstat", estatObj);
        // velEma is clamped at 0 and rounded to two decimals; route and turn keys are added only
        // when those exist.
        o.put("velEma", Math.round(Math.max(0, velEma) * 100.0) / 100.0);
        if (ruta != null) {
            o.put("fora", fora); o.put("foraM", Math.round(foraM));
            o.put("progM", Math.round(progM)); o.put("rutaTotal", Math.round(rutaTotal));
            o.put("arribat", arribat);
        }
        if (girP != null && girI < girP.length) {
            o.put("gir", girC[girI]); o.put("girD", Math.round(girP[girI] - progM));
        }
        // Seconds left in the alarm countdown, or -1 when no alarm is active.
        o.put("alarma", alarmaFi > 0 ? Math.max(0, (alarmaFi - System.currentTimeMillis()) / 1000) : -1);
        o.put("motiuAlarma", motiuAlarma); // "quiet" o "caiguda"
        o.put("enviat", enviat);
    }

    // --- seguiment: enllaç al darrer punt i SMS de compartir ---
    private String enllac() {
        double[] d = Registre.darrer;
        // Empty with no fix; otherwise a space-prefixed map link with latitude and longitude to
        // five decimals, using Locale.US so the decimal separator is a dot.
        return (d == null) ? "" : " https://maps.google.com/?q="
            + String.format(Locale.US, "%.5f,%.5f", d[1], d[2]);
    }

    private void seguiment(long ara) {
        if (segTel.isEmpty()) return;
        JSONObject seg = conf.optJSONObject("seguiment");
        if (seg == null) return;
        if (!segIniciat) {
            // espera el primer punt o 2 minuts; sense GPS, comença de seguida
            if (Registre.darrer != null || ara - Registre.inici >= 120000 || !Registre.ambGps) {
                segIniciat = true; segDarrer = ara;
                new Thread(() -> enviaSms(this, segTel, seg.optString("txtInici", "") + enllac())).start();
            }
        } else if (segCada > 0 && ara - segDarrer >= segCada * 60000L && "grava".equals(Registre.estat)) {
            segDarrer = ara;
            new Thread(() -> enviaSms(this, segTel, seg.optString("txtPos", "") + enllac())).start();
        }
    }

    // SMS de final de sortida
    static void fiSeguiment() {
        ServeiSortida v = viu;
        // The end message is sent only if the start one went out, and only when "fi" is not false.
        if (v == null || v.segTel.isEmpty() || !v.segIniciat) return;
        JSONObject seg = v.conf.optJSONObject("seguiment");
        if (seg == null || !seg.optBoolean("fi", true)) return;
        // Text, numbers and context are captured before the thread starts.
        String txt = seg.optString("txtFi", "") + v.enllac(), tels = v.segTel;
        android.content.Context c = v.getApplicationContext();
        new Thread(() -> enviaSms(c, tels, txt)).start();
    }

    private void seguretat(long ara) {
        if (telefons.isEmpty()) return;
        double[] d = Registre.darrer;
        // During a countdown only the countdown runs: vibration every 5 s, cancellation, then
        // sending.
        if (alarmaFi > 0) {
            // compte enrere: vibració periòdica; si et mous, es cancel·la; en
            // acabar, s'envia l'SMS
            if (ara - darrerVibAlarma > 5000) {
                darrerVibAlarma = ara;
                vibra(new long[] { 0, 700, 300, 700 });
            }
            // Only the stillness alarm is cancelled by moving more than 40 m from the anchor; a
            // fall alarm runs to the end unless cancelled by the user.
            if ("quiet".equals(motiuAlarma) && d != null && ancora != null
                && dist(d[1], d[2], ancora[1], ancora[2]) > 40) { esticBe(); return; }
            // alarmaFi is cleared before sending, so the message goes out once.
            if (ara >= alarmaFi) { alarmaFi = 0; enviaSms(); }
            return;
        }
        // The stillness check needs GPS and a fix younger than 30 s. The anchor moves whenever the
        // fix leaves a 30 m circle, so time counts from the last move; minutsQuiet 10 means 600000
        // ms.
        if (minutsQuiet > 0 && Registre.ambGps && d != null && ara - d[0] < 30000) {
            if (ancora != null && !(dist(d[1], d[2], ancora[1], ancora[2]) > 30)) {
                // massa estona dins del mateix radi: alarma de quiet
                if (ara - ancoraT > minutsQuiet * 60000L && !enviat) engegaAlarma("quiet");
            } else {
                ancora = d.clone(); ancoraT = ara;
            }
        }
        // Thirty seconds after an impact, the fall alarm starts if the accelerometer stayed near 1
        // g after the first 3 s and the anchor was not moved more than 2 s after the impact.
        if (impacteT > 0 && ara - impacteT > 30000) {
            boolean c = quietOk && ancoraT <= impacteT + 2000;
            impacteT = 0;
            if (c) { engegaAlarma("caiguda"); }
        }
    }

    private void engegaAlarma(String motiu) {
        motiuAlarma = motiu;
        JSONObject seguretat = conf.optJSONObject("seguretat");
        // The countdown is "compte" seconds from the configuration, 60 by default.
        alarmaFi = System.currentTimeMillis() + 1000L * (seguretat != null ? seguretat.optInt("compte", 60) : 60);
        parla(conf.optString("caiguda".equals(motiu) ? "txtAlarmaCaiguda" : "txtAlarma", ""));
        vibra(new long[] { 0, 800, 300, 800, 300, 800 });
        try {
            // The button sends the "be" action back into onStartCommand; request codes 2 and 3
            // differ from the main notification's 0, so these PendingIntents do not replace it.
            PendingIntent bc = PendingIntent.getService(this, 2,
                new Intent(this, ServeiSortida.class).setAction("be"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent a = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pa = (a == null) ? null
                : PendingIntent.getActivity(this, 3, a,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL_ALARMA)
                .setSmallIcon(R.drawable.ic_stat_esport)
                .setContentTitle(conf.optString("titolAlarma", "Estàs bé?"))
                .setContentText(conf.optString("textAlarma", ""))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setColor(0xFFE5533D).setAutoCancel(true)
                .addAction(0, conf.optString("txtEsticBe", "Estic bé"), bc);
            if (pa != null) b.setContentIntent(pa);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTI_ALARMA, b.build());
        } catch (Exception e) {}
    }

    private void cancelaNotiAlarma() {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTI_ALARMA); }
        catch (Exception e) {}
    }

    void esticBe() {
        boolean era = alarmaFi > 0;
        alarmaFi = 0; impacteT = 0; motiuAlarma = "";
        // The anchor becomes a copy of the latest fix, or null with no fix, so the next fix starts
        // a new window; enviat is left as it is.
        ancora = (Registre.darrer != null) ? Registre.darrer.clone() : null;
        ancoraT = System.currentTimeMillis(); // el temps quiet torna a començar
        cancelaNotiAlarma();
        // The cancellation is spoken only if a countdown was running.
        if (era) parla(conf.optString("txtCancelat", ""));
    }

    static void be() {
        ServeiSortida v = viu;
        // Posted so the alarm state changes on the looper thread.
        if (v != null) v.h.post(v::esticBe);
    }

    private void enviaSms() {
        double[] d = Registre.darrer;
        JSONObject s = conf.optJSONObject("seguretat");
        String missatge = (s != null) ? s.optString("missatge", "") : "";
        if (d != null)
            missatge += " https://maps.google.com/?q="
                + String.format(Locale.US, "%.5f,%.5f", d[1], d[2]);
        // Sent synchronously on the calling thread, which from seguretat is the looper thread.
        boolean ok = enviaSms(this, telefons, missatge);
        // Set whether or not a message went out; the spoken result depends on ok.
        enviat = true; // l'alarma de quiet no es torna a engegar
        cancelaNotiAlarma();
        parla(conf.optString(ok ? "txtEnviat" : "txtNoEnviat", ""));
    }

    // envia a cada telèfon (separats per , o ;); cert si n'ha enviat algun
    static boolean enviaSms(android.content.Context c, String tels, String missatge) {
        // Without the SMS permission nothing is sent and the result is false.
        if (ContextCompat.checkSelfPermission(c, android.Manifest.permission.SEND_SMS)
            != PackageManager.PERMISSION_GRANTED) return false;
        boolean algun = false;
        try {
            SmsManager sm = (Build.VERSION.SDK_INT >= 31) ? c.getSystemService(SmsManager.class)
                                                          : SmsManager.getDefault();
            // divideix en parts si és llarg
            ArrayList<String> parts = sm.divideMessage(missatge);
            // Numbers are split on commas or semicolons and trimmed; empty items from extra
            // separators are skipped. An exception stops the remaining numbers and keeps the
            // current result.
            for (String t : tels.split("[,;]")) {
                t = t.trim();
                if (t.isEmpty()) continue;
                sm.sendMultipartTextMessage(t, null, parts, null, null);
                algun = true;
            }
        } catch (Exception e) {}
        return algun;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        int t = e.sensor.getType();
        if (t == Sensor.TYPE_PRESSURE) {
            // Only pressures between 300 and 1100 hPa are kept.
            if (e.values[0] > 300 && e.values[0] < 1100) { sumPressio += e.values[0]; nPressio++; }
            return;
        }
        if (t != Sensor.TYPE_ACCELEROMETER) return;
        // Acceleration magnitude in g: a device at rest reads about (0, 0, 9.81), which gives 1.0.
        double g = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
                 / 9.81;
        long ara = System.currentTimeMillis();
        // Above 4.5 g a fall watch starts, but only while recording, with no pending impact and no
        // running alarm.
        if (g > 4.5 && impacteT == 0 && alarmaFi == 0 && "grava".equals(Registre.estat)) {
            impacteT = ara; quietOk = true; // possible caiguda: es vigila si després queda quiet
        } else if (impacteT > 0 && ara - impacteT > 3000 && Math.abs(g - 1.0) > 0.35)
            quietOk = false;
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {}

    private void vibra(long[] patro) {
        try {
            // The vibrator is obtained on first use and kept.
            if (vib == null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                    vib = vm.getDefaultVibrator();
                } else vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            if (vib == null || !vib.hasVibrator()) return;
            // The pattern alternates off and on durations in ms, starting with a 0 ms delay; -1
            // means no repeat.
            if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(patro, -1));
            else vib.vibrate(patro, -1);
        } catch (Exception e) {}
    }

    /**
     * Once any wheel revolution is counted, GPS distance is no longer used: 1000 revolutions ×
     * 2.105 m = 2105 m.
     */
    private double distAra() {
        double circ = conf.optDouble("circ", 2.105);
        // amb voltes de roda, voltes × circumferència; si no, la distància del GPS
        return (Registre.revsRoda > 0) ? Registre.revsRoda * circ : Registre.distancia;
    }

    /**
     * Forms are "singular|plural": plural(2, "hora|hores") gives "2 hores"; with no plural form,
     * the first form is used.
     */
    private String plural(long n, String formes) {
        String[] f = formes.split("\\|");
        return n + " " + (n != 1 && f.length >= 2 ? f[1] : f[0]);
    }

    // durada dita en paraules: hores i minuts, o minuts i segons
    private String tempsDit(long ms) {
        // Rounded to whole seconds. 3725000 ms gives "1 hora 2 minuts" (seconds are left out once
        // there are hours), 95000 ms gives "1 minut 35 segons", and 0 gives "0 segons".
        long total = Math.round(ms / 1000.0);
        long hores = total / 3600, minuts = total % 3600 / 60, segons = total % 60;
        StringBuilder b = new StringBuilder();
        if (hores > 0) b.append(plural(hores, conf.optString("pH", "hora|hores"))).append(' ');
        if (minuts > 0 || hores > 0) b.append(plural(minuts, conf.optString("pM", "minut|minuts")));
        if (hores == 0) {
            if (b.length() > 0) b.append(' ');
            b.append(plural(segons, conf.optString("pS", "segon|segons")));
        }
        return b.toString().trim();
    }

    // Text de l'avís periòdic: distància, temps, ritme i velocitat del tram, i
    // si n'hi ha, FC, distància que falta i diferència amb la referència.
    private String textAvis(int bpm) {
        double factor = conf.optDouble("factor", 1000.0);
        // Distance in units, rounded to 0.1: 2350 m with factor 1000 gives "2,4" with the default
        // separator, and 3000 m gives "3".
        double km = Math.round(distAra() / factor * 10.0) / 10.0;
        String kmTxt = (km == Math.floor(km)) ? String.valueOf((long) km)
            : String.format(Locale.US, "%.1f", km).replace(".", conf.optString("decimal", ","));
        double dd = (distAra() - distAvis) / factor;
        long dm = Registre.moviment - movAvis;
        // Time per unit over the stretch since the last summary, said only when more than 0.05
        // units were covered: 1000 m in 300000 ms gives "5 minuts 0 segons".
        String dintre = dd > 0.05 ? tempsDit(Math.round(dm / dd)) : "";
        // m/s × 3.6 gives km/h, and × 1000/factor rescales to units per hour: 1000 m in 300 s
        // gives 12,0.
        double vel = dm > 0 ? ((distAra() - distAvis) / (dm / 1000.0)) * 3.6 * (1000.0 / factor) : 0;
        String velTxt = String.format(Locale.US, "%.1f", vel).replace(".", conf.optString("decimal", ","));
        String txt = conf.optString("plantilla", "{d}. {t}. {r}.")
            .replace("{d}", kmTxt).replace("{t}", tempsDit(Registre.moviment))
            .replace("{r}", dintre).replace("{v}", velTxt);
        if (bpm > 0) txt += " " + conf.optString("plantillaFc", "{fc}").replace("{fc}", String.valueOf(bpm));
        // amb ruta carregada, quanta en falta
        if (ruta != null && !arribat && progM > 0) {
            double falta = Math.max(0, rutaTotal - progM) / factor;
            txt += " " + conf.optString("txtFalta", "{d}")
                .replace("{d}", String.format(Locale.US, "%.1f", falta).replace(".", conf.optString("decimal", ",")));
        }
        // amb referència, el temps per davant o pel darrere
        double ref = tempsRef(distAra());
        if (ref > 0) {
            // A positive difference means the reference needs more time than the moving time so
            // far, so the rider is ahead; differences under 1 s are not spoken.
            long dif = Math.round(ref - Registre.moviment);
            if (Math.abs(dif) >= 1000) txt += " " + conf.optString(dif > 0 ? "txtDavant" : "txtDarrere", "{t}")
                .replace("{t}", tempsDit(Math.abs(dif)));
        }
        return txt;
    }

    // el text s'afegeix a la cua del TTS
    void parla(String t) {
        // Texts are queued behind the ones already playing; each gets its own utterance id from
        // nanoTime.
        if (tts != null && ttsOk)
            tts.speak(t, TextToSpeech.QUEUE_ADD, null, "x" + System.nanoTime());
    }

    private static String rellotge(long ms) {
        // 3725000 ms shows as "1:02:05" and 95000 ms as "1:35".
        long s = ms / 1000;
        return (s >= 3600) ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
                           : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private Notification notificacio() {
        String titol, cos;
        synchronized (Registre.class) {
            // The title shows paused both when the session is paused and when it is auto-paused.
            titol = "grava".equals(Registre.estat) && !Registre.autoPausat
                ? conf.optString("titol", "Gravant") : conf.optString("titolPausa", "En pausa");
            String d = String.format(Locale.US, "%.2f", distAra() / conf.optDouble("factor", 1000.0))
                .replace(".", conf.optString("decimal", ","));
            // Distance is shown only when GPS or wheel data exists, with two decimals in the
            // configured unit.
            cos = "⏱ " + rellotge(Registre.moviment)
                + ((Registre.ambGps || Registre.revsRoda > 0) ? "  ·  " + d + " " + conf.optString("unitat", "km") : "");
            Sensors s = Sensors.de(this);
            int hr = s.bpm();
            if (hr > 0) cos += "  ·  ❤ " + hr;
            if (s.pot() >= 0) cos += "  ·  ⚡ " + s.pot() + " W";
            // objectiu vigent del pas i, si s'ha sortit de la ruta, un avís petit
            if (passos != null && Registre.pas >= 0 && Registre.pas < passos.length()) {
                JSONObject p = passos.optJSONObject(Registre.pas);
                if (p != null) cos += "\n" + p.optString("curt", "");
            }
            if (fora) cos += "\n⚠ " + conf.optString("txtForaCurt", "Fora de la ruta");
        }
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = (i == null) ? null :
            PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing, silent and alert-once, so the refresh every three seconds makes no sound or
        // buzz.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_stat_esport)
            .setContentTitle(titol).setContentText(cos)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(cos))
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setColor(0xFFF2650F)
            .setPriority(NotificationCompat.PRIORITY_LOW);
        // On API 31 and later the foreground notification is shown at once, without the system's
        // usual delay.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    private void actualitzaNoti() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Re-posting with NOTI replaces the foreground notification in place; failures are
            // ignored.
            nm.notify(NOTI, notificacio());
        } catch (Exception e) {}
    }

    // refresca la notificació des de fora del servei
    static void refresca() {
        ServeiSortida v = viu;
        if (v != null) v.h.post(v::actualitzaNoti);
    }

    // fa dir un text al TTS del servei
    static void diu(String t) {
        ServeiSortida v = viu;
        // Null or empty texts are ignored; others are queued on the looper thread.
        if (v != null && t != null && !t.isEmpty()) v.h.post(() -> v.parla(t));
    }

    static void atura(android.content.Context c) {
        ServeiSortida v = viu;
        // With a live instance the service drops its notification and stops itself; otherwise the
        // stop goes through the context.
        if (v != null) {
            v.stopForeground(STOP_FOREGROUND_REMOVE);
            v.stopSelf();
            return;
        }
        c.stopService(new Intent(c, ServeiSortida.class));
    }
}
