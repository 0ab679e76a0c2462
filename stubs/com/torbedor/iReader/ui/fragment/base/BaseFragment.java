// Stand-in for the host's base fragment of its web page: a Fragment whose result goes to its Activity.
package com.torbedor.iReader.ui.fragment.base;

import android.app.Fragment;
import android.content.Intent;

public class BaseFragment extends Fragment {

    public void setResult(int resultCode, Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }
}
