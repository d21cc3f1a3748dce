package com.norrizo.client.widgets;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.vallerix.logger.OrLogger;
import com.norrizo.client.Globals;
import com.norrizo.client.R;

/**
 * Base of the screens that slide in place of each other in one container: forward slides the next
 * screen in, back slides the previous one in from the other side.
 */
public class BaseSlideAnimatedFragment extends Fragment {

    /** The screen that back returns to; with none, back closes the activity. */
    protected Class<?> backFragmentClass;

    /** Set by the host when the screen should run its entry animation. */
    public boolean isAnimated;

    /** The container this screen was shown in, kept for a forward after it was replaced. */
    private int shownInContainerId;

    @Override
    public void onStart() {
        super.onStart();
        shownInContainerId = getId();
    }

    public void setBackFragmentClass(Class<?> backFragmentClass) {
        this.backFragmentClass = backFragmentClass;
    }

    protected void forwardToFragment(Fragment next) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            forwardToFragment(next, activity.getSupportFragmentManager());
    }

    /**
     * May be called from any thread, and with the manager given, also after this screen has been
     * replaced.
     */
    protected void forwardToFragment(Fragment next, FragmentManager fragmentManager) {
        replaceWith(next, fragmentManager, R.animator.forward_in, R.animator.forward_out);
    }

    public void backToFragment(Fragment previous) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            replaceWith(previous, activity.getSupportFragmentManager(), R.animator.back_in, R.animator.back_out);
    }

    public void performBack() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if (backFragmentClass == null) {
            activity.finish();
            return;
        }
        try {
            backToFragment((Fragment) backFragmentClass.newInstance());
        } catch (Exception e) {
            OrLogger.exception(e);
        }
    }

    public void showProgress() {
        Globals.showProgress(getActivity());
    }

    public void hideProgress() {
        Globals.hideProgress();
    }

    private void replaceWith(final Fragment fragment, final FragmentManager fragmentManager, final int enter, final int exit) {
        final int containerId = getId() != 0 ? getId() : shownInContainerId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragmentManager.isDestroyed())
                    return;
                fragmentManager.beginTransaction()
                        .setCustomAnimations(enter, exit)
                        .replace(containerId, fragment)
                        .commitAllowingStateLoss();
            }
        });
    }
}
