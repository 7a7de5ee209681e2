/*
 * Tests for saving a finished outing to Health Connect through the page's salutDesa call, with the
 * SubstitutHealthConnect shadow capturing every record written. They check which records are
 * written for each set of granted permissions, how heart-rate and power samples are filtered, and
 * the error codes returned when a permission or the service itself is missing. salutObre is
 * checked to open the system permission screen.
 */
package cat.xoriguer.esport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ElevationGainedRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.PowerRecord;
import android.health.connect.datatypes.Record;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import substituts.SubstitutHealthConnect;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SubstitutHealthConnect.class)
public class SalutTest {
    /**
     * The session runs from 1000000 to 1600000 ms. The heart-rate list holds one value out of
     * range (400) and one outside the session (2000000), and the power list holds one value of
     * 3000 W; the assertions below expect all three to be dropped.
     */
    static final String SORTIDA = "{\"s\":{\"id\":\"x1\",\"inici\":1000000,\"fi\":1600000,\"esport\":\"bici\","
        + "\"distancia\":12000,\"calories\":350,\"desnivell\":240,"
        + "\"fc\":[[1000000,120],[1300000,400],[2000000,130],[1500000,140]],"
        + "\"pot\":[[1100000,0],[1200000,3000],[1300000,210]]}}";

    /**
     * engega runs before the page is built, and the grants listed here are the only permissions
     * the test has.
     */
    static Pagina amb(String... permisos) {
        SubstitutHealthConnect.engega();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
        return new Pagina();
    }

    /**
     * Stops the shadow after each test. senseServei depends on this to run with no service
     * present.
     */
    @After public void tanca() { SubstitutHealthConnect.atura(); }

    @Test public void desaLaSortidaAmbElsRegistresPermesos() {
        Pagina p = amb(SalutConnect.TOTS);
        assertTrue(p.ok("permisos", "{}").optBoolean("salut"));
        p.ok("salutDesa", SORTIDA);
        List<Record> r = SubstitutHealthConnect.desats;
        // Six records are written, in this order: session, distance, calories, elevation, heart
        // rate and power.
        assertEquals(6, r.size());
        ExerciseSessionRecord ex = (ExerciseSessionRecord) r.get(0);
        // The sport bici is mapped to exercise type 4.
        assertEquals(4, ex.getExerciseType());
        assertEquals(1000000, ex.getStartTime().toEpochMilli());
        assertEquals(1600000, ex.getEndTime().toEpochMilli());
        assertEquals(12000, ((DistanceRecord) r.get(1)).getDistance().getInMeters(), 1e-9);
        // The 350 in the outing is read as kilocalories: 350 × 1000 = 350000 calories.
        assertEquals(350000, ((ActiveCaloriesBurnedRecord) r.get(2)).getEnergy().getInCalories(), 1e-9);
        assertEquals(240, ((ElevationGainedRecord) r.get(3)).getElevation().getInMeters(), 1e-9);
        // fora del temps o del rang: fora
        List<HeartRateRecord.HeartRateSample> fc = ((HeartRateRecord) r.get(4)).getSamples();
        // Of the four heart-rate samples, the 400 bpm sample and the one at 2000000 are dropped.
        // This leaves 120 and 140 in the order they were given.
        assertEquals(2, fc.size());
        assertEquals(140, fc.get(1).getBeatsPerMinute());
        List<PowerRecord.PowerRecordSample> pot = ((PowerRecord) r.get(5)).getSamples();
        // The 3000 W sample is dropped. The 0 W sample at 1100000 stays, followed by 210.
        assertEquals(2, pot.size());
        assertEquals(210, pot.get(1).getPower().getInWatts(), 1e-9);
    }

    @Test public void sensePermisDeFcNiPotenciaNomesLaResta() {
        // With only the exercise and distance permissions, only the session and the distance are
        // written.
        Pagina p = amb(SalutConnect.P_EXERCICI, SalutConnect.P_DISTANCIA);
        p.ok("salutDesa", SORTIDA);
        assertEquals(2, SubstitutHealthConnect.desats.size());
        assertTrue(SubstitutHealthConnect.desats.get(1) instanceof DistanceRecord);
    }

    @Test public void refusaSensePermisOSenseServei() {
        Pagina p = amb(SalutConnect.P_DISTANCIA);
        // The distance permission alone is refused with sense-permis. salutObre then opens the
        // permission screen for this package.
        assertEquals("sense-permis", p.crida("salutDesa", SORTIDA).error());
        p.ok("salutObre", "{}");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", i.getAction());
        assertEquals("cat.xoriguer.esport", i.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
    }

    @Test public void senseServeiNoDisponible() {
        // Without engega no service is available, and the call fails with no-disponible.
        assertEquals("no-disponible", new Pagina().crida("salutDesa", SORTIDA).error());
    }
}
