// Stand-in for the icepick runtime (not served in this API): the base of the generated
// $$Icepick classes and the helper they read and write the Bundle through.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Map;

public class Injector {

  public static class Object<T> extends Injector {
    public void restore(T target, Bundle state) {
    }

    public void save(T target, Bundle state) {
    }
  }

  public static class Helper {
    private final String prefix;

    /**
     * This stub ignores the bundlers map, unlike icepick's Helper, which keeps it for fields that
     * have a custom Bundler.
     */
    public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
      this.prefix = prefix;
    }

    public boolean getBoolean(Bundle state, String key) {
      return state.getBoolean(prefix + key);
    }

    public void putBoolean(Bundle state, String key, boolean value) {
      state.putBoolean(prefix + key, value);
    }

    public int getInt(Bundle state, String key) {
      return state.getInt(prefix + key);
    }

    public void putInt(Bundle state, String key, int value) {
      state.putInt(prefix + key, value);
    }

    public String getString(Bundle state, String key) {
      return state.getString(prefix + key);
    }

    public void putString(Bundle state, String key, String value) {
      state.putString(prefix + key, value);
    }

    public Parcelable getParcelable(Bundle state, String key) {
      return state.getParcelable(prefix + key);
    }

    public void putParcelable(Bundle state, String key, Parcelable value) {
      state.putParcelable(prefix + key, value);
    }
  }
}
