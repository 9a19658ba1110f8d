package stubs.androidx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for androidx's Fragment under the short member names that BrowserFragment calls (a
 * shrinker gave them). Each member hands on to the real androidx member; each lifecycle callback
 * calls its short name, whose own body calls the real one of androidx.
 */
public class Fragment extends androidx.fragment.app.Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    public void c(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        b(savedInstanceState);
    }

    public void b(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        a0();
    }

    public void a0() {
        super.onResume();
    }

    @Override
    public void onPause() {
        Z();
    }

    public void Z() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        V();
    }

    public void V() {
        super.onDestroy();
    }

    public FragmentActivity c() {
        return getActivity();
    }

    public Bundle h() {
        return getArguments();
    }

    public void m(Bundle args) {
        setArguments(args);
    }

    public Context j() {
        return getContext();
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public String a(int resId) {
        return getString(resId);
    }

    public CharSequence b(int resId) {
        return getText(resId);
    }
}
