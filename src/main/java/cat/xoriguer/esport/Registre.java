package cat.xoriguer.esport;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Un esport en curs i el seu historial.
 *
 * Cada esdeveniment s'escriu a l'arxiu *actual.txt*, d'on es pot
 * recarregar l'estat. Una única instància estàtica.
 */
public class Registre {

    /**
     * All state is static, and every method that touches it is synchronized on the class. The file
     * holds one event per line as "tag|field|...".
     */
    static String estat = "atur";
    static boolean autoPausat = false;
    static String esport = "";
    static String conf = "{}";   // opcions del client
    static boolean ambGps = true;
    static long inici = 0;
    static long moviment = 0;
    static double distancia = 0;
    static double[] darrer = null;      // darrer punt rebut

    // historial que el client demana per a pintar
    static final ArrayList<double[]> punts = new ArrayList<double[]>();   // {t, lat, lon, alt, acc, vel, ...}
    static final ArrayList<long[]> fc = new ArrayList<long[]>();          // {t, valor}
    static final ArrayList<long[]> pauses = new ArrayList<long[]>();      // {inici, fi} (fi=0 si encara dura)
    static final ArrayList<Long> voltes = new ArrayList<Long>();          // instants de cada volta
    static final ArrayList<double[]> sen = new ArrayList<double[]>();     // {t, kmh, rpm, w}; -1 si no n'hi ha
    static long revsRoda = 0;                                             // revolucions de roda

    // {t, valor baromètric}
    static final ArrayList<double[]> bar = new ArrayList<double[]>();
    static int pas = -1;                                              // pas actual
    static long pasMov0 = 0;                                          // moviment en arrencar el pas
    static double pasDist0 = 0;                                       // distància en arrencar el pas
    static String rutaNova = null;                                    // JSON (array) d'una ruta nova

    static boolean nouSegment = true;

    // darrerComptat: l'últim punt ja comptat
    static double[] darrerComptat = null;

    private static BufferedWriter out = null;

    static File fitxer(Context ctx) {
        return new File(ctx.getFilesDir(), "actual.txt");
    }

    /** Comença un esport nou (arxiu *actual.txt* de zero). */
    static synchronized void reinicia(Context ctx, String esp, String config, boolean gps) {
        tanca();
        estat = "grava";
        autoPausat = false;
        esport = esp;
        conf = config;
        ambGps = gps;
        inici = System.currentTimeMillis();
        moviment = 0;
        distancia = 0;
        nouSegment = true;
        darrer = null;
        darrerComptat = null;
        punts.clear();
        fc.clear();
        pauses.clear();
        voltes.clear();
        sen.clear();
        revsRoda = 0;
        bar.clear();
        pas = -1;
        pasMov0 = 0;
        pasDist0 = 0;
        rutaNova = null;
        try {
            out = new BufferedWriter(new FileWriter(fitxer(ctx), false));
            // Newlines become spaces because carrega reads one record per line. Opening with false
            // truncates the previous file.
            out.write("H|" + esp + "|" + inici + "|" + config.replace('\n', ' ') + "\n");
            out.flush();
        } catch (Exception e) {
            out = null;
        }
    }

    /** Reobre l'arxiu per continuar escrivint (després de carregar). */
    static synchronized void obre(Context ctx) {
        if (out != null) return;
        try {
            // Append mode keeps what carrega just read; it does nothing while a writer is already
            // open.
            out = new BufferedWriter(new FileWriter(fitxer(ctx), true));
        } catch (Exception e) {
            out = null;
        }
    }

    /**
     * With no open file the line is dropped, while the in-memory lists still get it.
     */
    static synchronized void escriu(String linia) {
        if (out == null) return;
        try {
            out.write(linia);
            out.write('\n');
        } catch (Exception e) { /* s'ignora */ }
    }

    static synchronized void buida() {
        if (out == null) return;
        try { out.flush(); } catch (Exception e) {}
    }

    static synchronized void tanca() {
        if (out == null) return;
        try { out.flush(); out.close(); } catch (Exception e) {}
        out = null;
    }

    /** Afegeix un punt i el grava. */
    static synchronized void afegeixPunt(double[] p) {
        punts.add(p);
        // Line P|t|lat|lon|alt|acc|vel|p6. Alt gets one decimal, or -9999 when NaN; acc is a whole
        // number; vel gets two decimals, or -1 when negative. E.g. alt 123.46 → 123.5, vel 3.457 →
        // 3.46. The point kept in memory keeps full precision.
        StringBuilder m = new StringBuilder("P|").append((long)p[0]).append("|").append(p[1])
                .append("|").append(p[2]).append("|")
                .append(Double.isNaN(p[3]) ? -9999 : Math.round(p[3] * 10) / 10.0).append("|")
                .append(Math.round(p[4])).append("|")
                .append(p[5] < 0 ? -1 : Math.round(p[5] * 100) / 100.0).append("|")
                .append((int)p[6]);
        escriu(m.toString());
    }

    /** Afegeix una freqüència cardíaca (instantània). */
    static synchronized void afegeixFc(long t, int v) {
        fc.add(new long[] { t, v });
        escriu("F|" + t + "|" + v);
    }

    /** Afegeix una lectura de sensor: velocitat i dos valors enters. */
    static synchronized void afegeixSen(long t, double kmh, int rpm, int w) {
        // Any negative speed becomes -1; otherwise two decimals, e.g. 12.347 → 12.35. The list and
        // the file get the same value.
        kmh = kmh < 0 ? -1 : (Math.round(kmh * 100) / 100.0);
        sen.add(new double[] { t, kmh, rpm, w });
        escriu("B|" + t + "|" + kmh + "|" + rpm + "|" + w);
    }

    /** Canvia l'estat i obre o tanca la pausa corresponent. */
    static synchronized void canviEstat(String nou, long t) {
        // State changes and laps are flushed at once so a reload keeps them; data lines reach disk
        // only on the next flush.
        escriu("S|" + nou + "|" + t);
        // "pausa" and "auto" each open a pause with end 0. "repren" closes the last one only if it
        // is still open, so a repeated "repren" does nothing. Other states are only logged.
        if ("pausa".equals(nou) || "auto".equals(nou)) {
            pauses.add(new long[] { t, 0 });
        } else if ("repren".equals(nou)) {
            if (!pauses.isEmpty() && pauses.get(pauses.size() - 1)[1] == 0)
                pauses.get(pauses.size() - 1)[1] = t;
        }
        buida();
    }

    /** Una volta. */
    static synchronized void volta(long t) {
        voltes.add(t);
        escriu("V|" + t);
        buida();
    }

    /** Afegeix un valor baromètric. */
    static synchronized void afegeixBar(long t, double v) {
        v = Math.round(v * 100) / 100.0;
        bar.add(new double[] { t, v });
        escriu("A|" + t + "|" + v);
    }

    /** Comença un pas nou (l'anterior compta com a volta). */
    static synchronized void canviPas(int n, long t, double dist0) {
        // The first step (pas -1) adds no lap. Later ones also write a V line so that carrega
        // restores the lap.
        if (pas >= 0) { voltes.add(t); escriu("V|" + t); }
        pas = n;
        pasMov0 = moviment;
        pasDist0 = dist0;
        // Line I|t|n|moviment|dist0 with dist0 to one decimal, e.g. 1234.56 → 1234.6; carrega
        // ignores t.
        escriu("I|" + t + "|" + n + "|" + moviment + "|"
                + (Math.round(dist0 * 10) / 10.0));
        buida();
    }

    /** Desa el JSON d'una ruta nova, per reobrir-la si cal. */
    static synchronized void posaRuta(String ruta) {
        rutaNova = ruta;
        // carrega takes everything after "R|" as is, so a "|" inside the JSON survives; newlines
        // are flattened to keep one line.
        escriu("R|" + ruta.replace('\n', ' '));
        buida();
    }

    /** Allibera el registre i esborra el seu arxiu. */
    static synchronized void allibera(Context ctx) {
        tanca();
        estat = "atur";
        punts.clear();
        fc.clear();
        pauses.clear();
        voltes.clear();
        sen.clear();
        revsRoda = 0;
        darrer = null;
        darrerComptat = null;
        bar.clear();
        pas = -1;
        rutaNova = null;
        fitxer(ctx).delete();
    }

    /**
     * Carrega l'estat des de l'arxiu. Retorna true si s'ha pogut restaurar;
     * l'estat queda en pausa.
     */
    static synchronized boolean carrega(Context ctx) {
        File f = fitxer(ctx);
        if (!f.exists()) return false;

        // tanca l'escriptura actual i buida l'estat
        tanca();
        punts.clear();
        fc.clear();
        pauses.clear();
        voltes.clear();
        sen.clear();
        revsRoda = 0;
        bar.clear();
        pas = -1;
        pasMov0 = 0;
        pasDist0 = 0;
        rutaNova = null;
        estat = "pausa";
        autoPausat = false;
        moviment = 0;
        distancia = 0;
        // Left at 0 so a file without a valid H line is detected after reading.
        inici = 0;
        nouSegment = true;

        long ultimT = 0;
        //bloc try-with-resources: crear un flux, utilitzar-lo i tancar-lo automàticament al final.
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String linia;
            //mentres encara quedin línies a llegir...
            while ((linia = r.readLine()) != null){
                //dividim la línia en trossos usant el caràcter "|" com a ganivet
                String[] c = linia.split("\\|", -1);   // manté els camps buits
                // A malformed line is skipped on its own; the lines around it still load.
                try {
                    switch (c[0]) {
                        case "H":   // capçalera
                            esport = c[1];
                            inici = Long.parseLong(c[2]);
                            conf = c.length > 3 ? linia.split("\\|", 4)[3] : "{}";
                            // A missing "ambGps" key or unparsable config gives true.
                            try { ambGps = new JSONObject(conf).optBoolean("ambGps", true); }
                            catch (Exception x) { ambGps = true; }
                            break;
                        case "V":   // volta
                            voltes.add(Long.parseLong(c[1]));
                            break;
                        case "I":   // pas
                            pas = Integer.parseInt(c[2]);
                            pasMov0 = Long.parseLong(c[3]);
                            pasDist0 = Double.parseDouble(c[4]);
                            break;
                        case "R":   // ruta nova
                            rutaNova = linia.substring(2);
                            break;
                        // Each M line overwrites the totals, so the last one wins; the revolutions
                        // field is optional.
                        case "M":   // progrés
                            moviment = Long.parseLong(c[1]);
                            distancia = Double.parseDouble(c[2]);
                            if (c.length > 3) revsRoda = Long.parseLong(c[3]);
                            break;
                        case "A":   // valor baromètric
                            bar.add(new double[] { Long.parseLong(c[1]), Double.parseDouble(c[2]) });
                            break;
                        case "F":   // dada de la FC
                            fc.add(new long[] { Long.parseLong(c[1]), Long.parseLong(c[2]) });
                            // Timestamped lines (F, B, P, S) move ultimT, which closes a pause
                            // left open.
                            ultimT = Long.parseLong(c[1]);
                            break;
                        case "B":   // lectura de sensor
                            sen.add(new double[] { Long.parseLong(c[1]), Double.parseDouble(c[2]),
                                    Double.parseDouble(c[3]), Double.parseDouble(c[4]) });
                            ultimT = Long.parseLong(c[1]);
                            break;
                        case "P":   // punt GPS
                            double[] p = { Long.parseLong(c[1]), Double.parseDouble(c[2]),
                                    Double.parseDouble(c[3]), Double.parseDouble(c[4]),
                                    Double.parseDouble(c[5]), Double.parseDouble(c[6]),
                                    Double.parseDouble(c[7]) };
                            // -9999 indica altitud absent
                            if (p[3] <= -9999) p[3] = Double.NaN;
                            punts.add(p);
                            ultimT = (long) p[0];
                            break;
                        case "S":   // canvi d'estat
                            ultimT = Math.max(ultimT, Long.parseLong(c[2]));
                            if ("pausa".equals(c[1]) || "auto".equals(c[1])) {
                                pauses.add(new long[] { Long.parseLong(c[2]), 0 });
                            } else if ("repren".equals(c[1])) {
                                if (!pauses.isEmpty() && pauses.get(pauses.size() - 1)[1] == 0)
                                    pauses.get(pauses.size() - 1)[1] = Long.parseLong(c[2]);
                            }
                            break;
                    }
                } catch (Exception e) { /* línia malmesa: s'ignora */ }
            }
        } catch (Exception e) {
            return false;
        }
        if (inici == 0) return false;   // arxiu buit o sense capçalera

        // el darrer punt carregat ja està comptat
        if (!punts.isEmpty()) darrerComptat = punts.get(punts.size() - 1);

        // una pausa encara oberta es tanca al darrer esdeveniment del registre
        if (!pauses.isEmpty() && pauses.get(pauses.size() - 1)[1] == 0 && ultimT > 0)
            pauses.get(pauses.size() - 1)[1] = ultimT;
        return true;   // es restaura en pausa
    }

    // ======================================================================

    static double round(double v, double d) { return Math.round(v * d) / d; }

    /** Un punt com a array compacte. */
    static JSONArray punt(double[] p) throws Exception {
        JSONArray a = new JSONArray();
        a.put((long) p[0]);
        a.put(p[1]);
        a.put(p[2]);
        // Missing altitude and negative speed become JSON null instead of -9999 and -1.
        a.put(Double.isNaN(p[3]) ? JSONObject.NULL : round(p[3], 10));
        a.put(round(p[4], 1));
        a.put(p[5] < 0 ? JSONObject.NULL : round(p[5], 100));
        a.put((int) p[6]);
        return a;
    }

    /**
     * L'estat del registre en JSON; les llistes només des dels índexs donats.
     */
    static synchronized JSObject estat(int desdePunts, int desdeFc) {
        // Omitted start indices are 0, which sends the whole list.
        return estat(desdePunts, desdeFc, 0, 0);
    }

    static synchronized JSObject estat(int desdePunts, int desdeFc, int desdeSen) {
        return estat(desdePunts, desdeFc, desdeSen, 0);
    }

    static synchronized JSObject estat(int desdePunts, int desdeFc, int desdeSen, int desdeBar) {
        JSObject o = new JSObject();
        o.put("estat", estat);
        o.put("autoPausat", autoPausat);
        o.put("esport", esport);
        o.put("inici", inici);
        o.put("moviment", moviment);
        o.put("distancia", distancia);
        o.put("ambGps", ambGps);
        o.put("nPunts", punts.size());
        o.put("nFc", fc.size());
        o.put("nSen", sen.size());
        o.put("revsRoda", revsRoda);
        o.put("nBar", bar.size());
        o.put("pas", pas);
        o.put("pasMov0", pasMov0);
        o.put("pasDist0", pasDist0);
        // informació de guia del servei actiu, si n'hi ha
        ServeiSortida s = ServeiSortida.viu;
        // Read once into a local so the null check and the call use the same instance.
        if (s != null) s.infoGuia(o);

        // Fields put before a JSON failure stay in the result. An invalid rutaNova leaves out
        // pauses, voltes, darrer and conf.
        try {
            JSArray pt = new JSArray();   // només els nous (poden ser molts)
            // A negative start clamps to 0; a start at or past the size sends an empty list.
            // Passing the previous nPunts returns only new points.
            for (int i = Math.max(0, desdePunts); i < punts.size(); i++)
                pt.put(punt(punts.get(i)));
            o.put("punts", pt);

            JSArray jfc = new JSArray();  // només les noves
            for (int i = Math.max(0, desdeFc); i < fc.size(); i++) {
                JSONArray par = new JSONArray();
                par.put(fc.get(i)[0]);
                par.put(fc.get(i)[1]);
                jfc.put(par);
            }
            o.put("fc", jfc);

            JSArray se = new JSArray();   // només els nous
            for (int i = Math.max(0, desdeSen); i < sen.size(); i++) {
                double[] s1 = sen.get(i);
                JSONArray frag = new JSONArray();
                frag.put((long) s1[0]);
                // Negative values become null; rpm and w are sent as integers.
                frag.put(s1[1] < 0 ? JSONObject.NULL : s1[1]);
                frag.put(s1[2] < 0 ? JSONObject.NULL : (int) s1[2]);
                frag.put(s1[3] < 0 ? JSONObject.NULL : (int) s1[3]);
                se.put(frag);
            }
            o.put("sen", se);

            JSArray bb = new JSArray();   // només les noves
            for (int i = Math.max(0, desdeBar); i < bar.size(); i++) {
                JSONArray par = new JSONArray();
                par.put((long) bar.get(i)[0]);
                par.put(bar.get(i)[1]);
                bb.put(par);
            }
            o.put("bar", bb);

            if (rutaNova != null) o.put("rutaNova", new JSONArray(rutaNova));

            // Pauses and laps are always sent whole, whatever the start indices.
            JSArray ps = new JSArray();
            for (long[] p : pauses) {
                JSONArray par = new JSONArray();
                par.put(p[0]);
                par.put(p[1]);
                ps.put(par);
            }
            o.put("pauses", ps);

            JSArray vs = new JSArray();
            for (long t : voltes) vs.put(t);
            o.put("voltes", vs);

            if (darrer != null) {
                JSObject d = new JSObject();
                d.put("t", (long) darrer[0]);
                d.put("lat", darrer[1]);
                d.put("lon", darrer[2]);
                d.put("acc", round(darrer[4], 1));
                if (darrer[5] >= 0) d.put("vel", round(darrer[5], 100));
                if (!Double.isNaN(darrer[3])) d.put("alt", round(darrer[3], 10));
                o.put("darrer", d);
            }
            o.put("conf", new JSObject(conf));
        } catch (Exception e) { /* JSON invàlid: estat parcial */ }
        return o;
    }

}
