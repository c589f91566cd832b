/*
 * Single-method callback interface that receives one Uri argument.
 */
package ru.almetor.patrondb;

import android.net.Uri;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
