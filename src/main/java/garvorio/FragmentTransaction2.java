package garvorio;

import android.support.v4.app.Fragment;

public abstract class FragmentTransaction2 {
    public abstract FragmentTransaction2 hide(Fragment fragment);

    public abstract FragmentTransaction2 show(Fragment fragment);

    public abstract FragmentTransaction2 add(int contentId, Fragment fragment, String string);

    public abstract int commit();
}
