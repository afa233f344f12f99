// Stand-in for com.gu:option's UnitFunction (not served), as the dirchooser library's
// DirectoryChooserFragment implements it.
package com.gu.option;

public interface UnitFunction<T> {
  void apply(T value);
}
