// Stand-in for the edge-panel host's provider base class, which the phone's edge-panel host
// delivers its broadcasts through. The action and extra names are this stand-in's own.
package com.samsung.android.sdk.look.cocktailbar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class SlookCocktailProvider extends BroadcastReceiver {

    public static final String ACTION_UPDATE = "com.samsung.android.sdk.look.cocktailbar.action.UPDATE";
    public static final String ACTION_VISIBILITY_CHANGED = "com.samsung.android.sdk.look.cocktailbar.action.VISIBILITY_CHANGED";
    public static final String EXTRA_COCKTAIL_IDS = "cocktailIds";
    public static final String EXTRA_COCKTAIL_ID = "cocktailId";
    public static final String EXTRA_VISIBILITY = "visibility";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_UPDATE.equals(intent.getAction())) {
            int[] cocktailIds = intent.getIntArrayExtra(EXTRA_COCKTAIL_IDS);
            SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(context);
            // The stub stores the ids from the last update broadcast for getCocktailIds, while the
            // real host keeps this list itself.
            cocktailManager.setCocktailIds(new ComponentName(context, getClass()), cocktailIds);
            onUpdate(context, cocktailManager, cocktailIds);
        } else if (ACTION_VISIBILITY_CHANGED.equals(intent.getAction())) {
            onVisibilityChanged(context, intent.getIntExtra(EXTRA_COCKTAIL_ID, 0), intent.getIntExtra(EXTRA_VISIBILITY, 0));
        }
    }

    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
    }

    public void onVisibilityChanged(Context context, int cocktailId, int visibility) {
    }
}
