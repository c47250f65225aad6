// Stand-in for the TuSdk image SDK's TuFragment: the base of its screens.
package org.lasque.tusdk.impl.activity;

import android.support.v4.app.Fragment;

public class TuFragment extends Fragment {
}
