/*
 * Home-screen widget that shows three saved texts from the "giny" preferences file and sends its
 * taps into MainActivity. Both onUpdate and desa build the view through vista, so every placed
 * widget shows the same saved state. desa writes all four keys before it pushes the new view to
 * each widget of this provider. Until desa first runs, the widget shows the title default and
 * "COMENÇA".
 */
package cat.xoriguer.esport;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/** Giny de l'esport en curs. Per defecte mostra "Comença". */
public class GinyEsport extends AppWidgetProvider {

    /**
     * vista and desa must use this same file name, or the widget would never see saved text.
     */
    static final String PREFS = "giny";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, vista(ctx));
    }

    /** Construeix la vista amb l'estat guardat, i enganxa el toc → obre l'app. */
    static RemoteViews vista(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.giny);
        v.setTextViewText(R.id.giny_linia1, p.getString("linia1", "Xoriguer Esport"));
        v.setTextViewText(R.id.giny_linia2, p.getString("linia2", ""));
        // Icon and label are joined with two spaces, so with no saved icon the label starts with
        // two spaces.
        v.setTextViewText(R.id.giny_boto,
                p.getString("icona", "") + "  " + p.getString("boto", "COMENÇA"));
        Intent botoIntent = new Intent(ctx, MainActivity.class)
                .putExtra("accio", "comenca")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 11 and 12 keep the two PendingIntents for the same activity apart. With
        // one code, FLAG_UPDATE_CURRENT would make them one intent with shared extras.
        PendingIntent botoPending = PendingIntent.getActivity(ctx, 11, botoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.giny_boto, botoPending);
        // Carries no "accio", so tapping the text only opens the app.
        Intent oberta = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent oberPending = PendingIntent.getActivity(ctx, 12, oberta,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.giny_text, oberPending);
        return v;
    }

    /** Desa l'estat i refresca tots els ginys col·locats. */
    static void desa(Context ctx, String linia1, String linia2, String boto, String icona) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once, so the vista calls below already read
        // the new values.
        p.edit().putString("linia1", linia1).putString("linia2", linia2)
                .putString("boto", boto).putString("icona", icona).apply();
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // No placed widgets gives an empty array and no updates.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, GinyEsport.class));
        for (int id : ids) mgr.updateAppWidget(id, vista(ctx));
    }
}
