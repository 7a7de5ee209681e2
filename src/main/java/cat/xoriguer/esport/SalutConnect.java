/*
 * Writes one finished outing, given as a JSON object, to Android Health Connect as an exercise
 * session plus optional distance, active calories, elevation gain, heart-rate and power records.
 * The outer static methods check the API level and permissions; desa hands off to the nested Api34
 * class only on SDK 34 or later, so the Health Connect types are touched only there. Api34.desa
 * builds every record over the same start and end instants and zone offset, and inserts them all
 * in one batch. The caller learns the outcome through the Fet callback, and the insert outcome is
 * posted to the main looper.
 */
package cat.xoriguer.esport;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ElevationGainedRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.PowerRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.health.connect.datatypes.units.Power;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integració amb Health Connect (API 34+): desa una sortida com a exercici, amb la distància,
 * les calories, el desnivell, la freqüència cardíaca i la potència per a les quals hi hagi permís.
 */
public class SalutConnect {
    /**
     * Health Connect write permission names; each optional record in Api34.desa is added only when
     * its matching permission is granted.
     */
    static final String P_CALORIES = "android.permission.health.WRITE_ACTIVE_CALORIES_BURNED";
    static final String P_DESNIVELL = "android.permission.health.WRITE_ELEVATION_GAINED";
    static final String P_DISTANCIA = "android.permission.health.WRITE_DISTANCE";
    static final String P_EXERCICI = "android.permission.health.WRITE_EXERCISE";
    static final String P_FC = "android.permission.health.WRITE_HEART_RATE";
    static final String P_POTENCIA = "android.permission.health.WRITE_POWER";

    /** Permisos d'escriptura que serveixen per desar una sortida. */
    static final String[] TOTS = {
            P_EXERCICI, P_DISTANCIA, P_CALORIES,
            P_FC, P_DESNIVELL, P_POTENCIA
    };

    /** ¿L'aplicació de Health Connect hi és en aquest mòbil? */
    static boolean disponible(Context ctx) {
        // The version check comes first so the HealthConnectManager class is not referenced on
        // older releases; any Throwable from the lookup reports the service as unavailable instead
        // of propagating.
        if (Build.VERSION.SDK_INT < 34) return false;
        try {
            return ctx.getSystemService(android.health.connect.HealthConnectManager.class) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** ¿Hi ha com a mínim el permís d'escriure l'exercici? */
    static boolean tePermisos(Context ctx) {
        // Only the exercise permission is checked because the session record is always included in
        // a save; the other record types are optional and are checked one by one with te while
        // building.
        return ContextCompat.checkSelfPermission(ctx, P_EXERCICI)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Generic single-permission check, used before each optional record is added.
     */
    static boolean te(Context ctx, String p) {
        return ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED;
    }

    /** Desa una sortida (en JSON) a Health Connect, amb les sèries de freqüència cardíaca i potència. */
    static void desa(Context ctx, JSONObject s, Fet retorn) {
        // Below API 34 the callback gets false with the code "versio" and Api34 is never loaded.
        if (Build.VERSION.SDK_INT < 34) {
            retorn.fet(false, "versio");
            return;
        }
        // Any Throwable raised synchronously while building or submitting the records becomes a
        // failure callback carrying its message, which can be null.
        try {
            Api34.desa(ctx, s, retorn);
        } catch (Throwable t) {
            retorn.fet(false, t.getMessage());
        }
    }

    /**
     * On success, exit is true and missatge is null. On failure, it is a short code such as
     * "versio" or an exception message.
     */
    interface Fet { void fet(boolean exit, String missatge); }

    /** Codi que fa servir les classes d'API 34+ (només es crida en dispositius 34+). */
    @TargetApi(34)
    static class Api34 {

        /** Codi de tipus d'exercici d'Health Connect segons l'esport nostre. */
        static int tipus(String esport) {
            // Several sport codes share one session type; unknown codes, including the empty
            // string used when "esport" is missing, fall to OTHER_WORKOUT.
            switch (esport) {
                case "cinta": return ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING_TREADMILL;
                case "correr": case "trail": return ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING;
                case "senderisme": return ExerciseSessionType.EXERCISE_SESSION_TYPE_HIKING;
                case "caminar": return ExerciseSessionType.EXERCISE_SESSION_TYPE_WALKING;
                case "btt": case "bici": case "ebike": return ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING;
                case "interior": return ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING_STATIONARY;
                case "esqui": case "esquifons": return ExerciseSessionType.EXERCISE_SESSION_TYPE_SKIING;
                case "natacio": return ExerciseSessionType.EXERCISE_SESSION_TYPE_SWIMMING_OPEN_WATER;
                case "caiac": return ExerciseSessionType.EXERCISE_SESSION_TYPE_PADDLING;
                case "patins": return ExerciseSessionType.EXERCISE_SESSION_TYPE_SKATING;
                case "gimnas": return ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING;
                default: return ExerciseSessionType.EXERCISE_SESSION_TYPE_OTHER_WORKOUT;
            }
        }

        /**
         * Each record of one outing receives the base id plus its own suffix ("-d", "-c", "-e",
         * "-f", "-p"), so their client record ids differ from the session's and from each other.
         */
        static android.health.connect.datatypes.Metadata meta(String id) {
            return new android.health.connect.datatypes.Metadata.Builder()
                    .setClientRecordId(id).build();
        }

        static void desa(Context ctx, JSONObject s, Fet retorn) {
            android.health.connect.HealthConnectManager hc = ctx.getSystemService(
                    android.health.connect.HealthConnectManager.class);
            // A missing manager is reported as "no-disponible" before any record is built.
            if (hc == null) { retorn.fet(false, "no-disponible"); return; }
            // Without an "id", the base becomes "s" followed by the start millis, for example
            // inici 5000 gives "s5000".
            String base = s.optString("id", "s" + s.optLong("inici"));
            java.time.Instant t0 = java.time.Instant.ofEpochMilli(s.optLong("inici"));
            // The end is forced at least one second after the start so the interval is never empty
            // or reversed: inici 5000 with fi missing (0) gives t1 at 6000 ms.
            java.time.Instant t1 = java.time.Instant.ofEpochMilli(Math.max(s.optLong("fi"),
                    s.optLong("inici") + 1000L));
            // The offset is taken at the start instant and reused for start and end of every
            // record, so an offset change during the outing is not reflected.
            java.time.ZoneOffset zo = java.time.ZoneId.systemDefault().getRules().getOffset(t0);
            List<android.health.connect.datatypes.Record> recs = new ArrayList<>();

            // La sessió d'exercici.
            ExerciseSessionRecord.Builder ex = new ExerciseSessionRecord.Builder(
                            meta(base), t0, t1, tipus(s.optString("esport", "")))
                    .setStartZoneOffset(zo).setEndZoneOffset(zo);
            // Title and notes are set only when present and non-empty.
            if (!s.optString("titol", "").isEmpty()) ex.setTitle(s.optString("titol"));
            if (!s.optString("notes", "").isEmpty()) ex.setNotes(s.optString("notes"));
            // The session record is added unconditionally; only the records below are filtered by
            // value and permission.
            recs.add(ex.build());

            // Distance is read as metres; zero, negative or missing values add no record.
            double dist = s.optDouble("distancia", 0);
            if (dist > 0 && te(ctx, P_DISTANCIA))
                recs.add(new DistanceRecord.Builder(meta(base + "-d"), t0, t1,
                        Length.fromMeters(dist)).setStartZoneOffset(zo).setEndZoneOffset(zo).build());
            // The "calories" value is treated as kilocalories, while Energy.fromCalories expects
            // calories, hence the factor: 450 kcal becomes 450000.
            double kcal = s.optDouble("calories", 0);
            if (kcal > 0 && te(ctx, P_CALORIES))
                recs.add(new ActiveCaloriesBurnedRecord.Builder(meta(base + "-c"), t0, t1,
                        Energy.fromCalories(kcal * 1000.0))
                        .setStartZoneOffset(zo).setEndZoneOffset(zo).build());
            // Elevation gain in metres, skipped when not positive.
            double asc = s.optDouble("desnivell", 0);
            if (asc > 0 && te(ctx, P_DESNIVELL))
                recs.add(new ElevationGainedRecord.Builder(meta(base + "-e"), t0, t1,
                        Length.fromMeters(asc)).setStartZoneOffset(zo).setEndZoneOffset(zo).build());

            // "fc" is expected as an array of [millis, bpm] pairs; entries that are not arrays are
            // skipped.
            JSONArray fc = s.optJSONArray("fc");
            if (fc != null && fc.length() > 0 && te(ctx, P_FC)) {
                List<HeartRateRecord.HeartRateSample> mostres = new ArrayList<>();
                for (int i = 0; i < fc.length(); i++) {
                    JSONArray p = fc.optJSONArray(i);
                    if (p == null) continue;
                    long tt = p.optLong(0);
                    int bpm = p.optInt(1);
                    // Samples must fall within the start and the possibly extended end, with bpm
                    // from 1 to 299: [inici + 60000, 0] and [inici - 1, 120] are both dropped.
                    if (tt < s.optLong("inici") || tt > t1.toEpochMilli() || bpm <= 0 || bpm >= 300) continue;
                    mostres.add(new HeartRateRecord.HeartRateSample(bpm, java.time.Instant.ofEpochMilli(tt)));
                }
                // If every sample was filtered out, no heart-rate record is written.
                if (!mostres.isEmpty())
                    recs.add(new HeartRateRecord.Builder(meta(base + "-f"), t0, t1, mostres)
                            .setStartZoneOffset(zo).setEndZoneOffset(zo).build());
            }
            // "pot" holds [millis, watts] pairs, filtered the same way as heart rate.
            JSONArray pot = s.optJSONArray("pot");
            if (pot != null && pot.length() > 0 && te(ctx, P_POTENCIA)) {
                List<PowerRecord.PowerRecordSample> mostres = new ArrayList<>();
                for (int i = 0; i < pot.length(); i++) {
                    JSONArray p = pot.optJSONArray(i);
                    if (p == null) continue;
                    long tt = p.optLong(0);
                    int w = p.optInt(1);
                    // Unlike heart rate, zero watts is accepted; the range is 0 to 2999.
                    if (tt < s.optLong("inici") || tt > t1.toEpochMilli() || w < 0 || w >= 3000) continue;
                    mostres.add(new PowerRecord.PowerRecordSample(Power.fromWatts(w),
                            java.time.Instant.ofEpochMilli(tt)));
                }
                if (!mostres.isEmpty())
                    recs.add(new PowerRecord.Builder(meta(base + "-p"), t0, t1, mostres)
                            .setStartZoneOffset(zo).setEndZoneOffset(zo).build());
            }

            // Passing handler::post as the executor makes the insert outcome callback run on the
            // main thread.
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            // All records go in one insert call, so the callback fires once for the whole batch.
            hc.insertRecords(recs, handler::post,
                    new android.os.OutcomeReceiver<android.health.connect.InsertRecordsResponse,
                            android.health.connect.HealthConnectException>() {
                        // Success is reported with a null message, as Fet documents.
                        @Override public void onResult(
                                android.health.connect.InsertRecordsResponse r) { retorn.fet(true, null); }

                        @Override public void onError(
                                android.health.connect.HealthConnectException e) {
                            // The Health Connect error message is passed through unchanged as the
                            // failure text.
                            retorn.fet(false, e.getMessage());
                        }
                    });
        }
    }
}
