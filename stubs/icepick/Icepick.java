// Stand-in for the icepick runtime (not served in this API): finds the generated
// <Class>$$Icepick injector of a target (or of its nearest superclass) and runs it.
package icepick;

import android.os.Bundle;

public class Icepick {

  @SuppressWarnings("unchecked")
  private static <T> Injector.Object<T> injector(T target) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        return (Injector.Object<T>) Class.forName(c.getName() + "$$Icepick").newInstance();
      } catch (ClassNotFoundException e) {
        // try the superclass
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return new Injector.Object<T>();
  }

  public static <T> void saveInstanceState(T target, Bundle state) {
    injector(target).save(target, state);
  }

  public static <T> void restoreInstanceState(T target, Bundle state) {
    injector(target).restore(target, state);
  }
}
