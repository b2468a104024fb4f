package gr;

import android.app.Application;
import android.content.res.Resources;

/**
 * The application; keeps its Resources for classes that have no Context, such as CircleList and
 * ReceiptBonus.
 */
public class App extends Application {
    private static Resources resources;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so their static
        // reads find this set.
        resources = getResources();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Resources getResourcesStatic() {
        return resources;
    }
}
