// Stand-in for the icepick runtime (not served in this API): a custom (de)serializer of one field.
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
  void put(String key, T value, Bundle bundle);

  T get(String key, Bundle bundle);
}
