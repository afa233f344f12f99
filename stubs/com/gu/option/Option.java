// Stand-in for com.gu:option's Option (not served): the members the dirchooser library's
// DirectoryChooserFragment calls.
package com.gu.option;

public class Option<T> {
  private final T value;

  private Option(T value) {
    this.value = value;
  }

  public static <T> Option<T> option(T value) {
    return new Option<T>(value);
  }

  public static <T> Option<T> some(T value) {
    return new Option<T>(value);
  }

  public static <T> Option<T> none() {
    return new Option<T>(null);
  }

  public T get() {
    return value;
  }

  public void foreach(UnitFunction<T> function) {
    if (value != null) {
      function.apply(value);
    }
  }
}
