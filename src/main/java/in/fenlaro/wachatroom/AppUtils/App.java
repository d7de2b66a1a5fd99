/*
 * Application subclass that prepares Pref when the process starts, so SharedP's switch getters
 * work.
 */
package in.fenlaro.wachatroom.AppUtils;

import android.app.Application;

import com.tramsun.libs.prefcompat.Pref;

/** Sets up, once before the first screen, the Context that Pref keeps its settings with. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Pref.init(this);
    }
}
