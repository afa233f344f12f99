// Stand-in for the Google Maps renderer's MapFragment (Google Play services draws the real map):
// a plain fragment with an empty view whose getMap() hands out one GoogleMap. It draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
  private final GoogleMap map = new GoogleMap();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return new View(inflater.getContext());
  }

  public final GoogleMap getMap() {
    return map;
  }
}
