// Stand-in for the edge-panel host's panel manager: it keeps the panel ids of each provider and
// the views that each panel shows, which the host's side reads back with getCocktail.
package com.samsung.android.sdk.look.cocktailbar;

import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class SlookCocktailManager {

    private static SlookCocktailManager instance;

    private final Map<ComponentName, int[]> cocktailIds = new HashMap<>();
    private final Map<Integer, RemoteViews> cocktails = new HashMap<>();

    public static synchronized SlookCocktailManager getInstance(Context context) {
        if (instance == null) {
            instance = new SlookCocktailManager();
        }
        return instance;
    }

    void setCocktailIds(ComponentName provider, int[] ids) {
        cocktailIds.put(provider, ids);
    }

    public int[] getCocktailIds(ComponentName provider) {
        int[] ids = cocktailIds.get(provider);
        return ids == null ? new int[0] : ids;
    }

    public void updateCocktail(int cocktailId, RemoteViews remoteViews) {
        cocktails.put(cocktailId, remoteViews);
    }

    public RemoteViews getCocktail(int cocktailId) {
        return cocktails.get(cocktailId);
    }
}
