/*
 * show records the layout id and adds the fragment without a container, tagged with that id. Once
 * the activity is created, the fragment finds the BottomSheetLayout with that id, looking in the
 * parent fragment's view first and then the activity. It hands its own view over as the sheet and
 * registers itself as a dismiss listener. When the sheet goes away, onDismissed removes the
 * fragment, guarded by dismissed so that happens once. The id is saved in the instance state so a
 * recreated fragment finds its layout again.
 */
package com.brivarex.chat.helpers.bottomsheet.commons;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout;
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener;

/**
 * A fragment whose view is shown as the sheet of a BottomSheetLayout: show(manager, id) adds the
 * fragment and shows its view in the layout with that id; dismissing the sheet removes the
 * fragment.
 */
public class BaseBottomSheet extends Fragment implements BottomSheetListener {

    private static final String STATE_LAYOUT_ID = "bottomsheet:layoutId";

    @IdRes
    private int bottomSheetLayoutId = View.NO_ID;
    private BottomSheetLayout bottomSheetLayout;
    /**
     * Starts true, so onDismissed does nothing for a fragment that was never shown. show and a
     * restore set it to false.
     */
    private boolean dismissed = true;

    public int show(FragmentManager manager, @IdRes int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        dismissed = false;
        // Returns the commit's back stack id. Without addToBackStack, commit returns a negative
        // number.
        return manager.beginTransaction()
                .add(this, String.valueOf(bottomSheetLayoutId))
                .commit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bottomSheetLayoutId = savedInstanceState.getInt(STATE_LAYOUT_ID, View.NO_ID);
            // A restored fragment is live again, so its later dismissal must still remove it.
            dismissed = false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bottomSheetLayout = findBottomSheetLayout();
        View view = getView();
        if (bottomSheetLayout != null && view != null) {
            // Passing this makes the fragment one of the layout's once-only dismiss listeners for
            // this sheet.
            bottomSheetLayout.showWithSheetView(view, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LAYOUT_ID, bottomSheetLayoutId);
    }

    public void dismissSheet() {
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
        } else {
            // With no layout, or no sheet showing, the fragment is still removed by calling
            // onDismissed directly, which may then receive null.
            onDismissed(bottomSheetLayout);
        }
    }

    public void dismiss() {
        dismissSheet();
    }

    @Override
    public void onDismissed(BottomSheetLayout layout) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        // Drops the layout so the removed fragment no longer holds it.
        bottomSheetLayout = null;
        FragmentManager manager = getFragmentManager();
        if (manager != null && isAdded()) {
            // Allows state loss, because a dismissal can come after the activity saved its state,
            // where commit would throw.
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Nullable
    private BottomSheetLayout findBottomSheetLayout() {
        Fragment parent = getParentFragment();
        if (parent != null && parent.getView() != null) {
            // The parent fragment's view is searched first, so a layout there wins over one with
            // the same id in the activity.
            View found = parent.getView().findViewById(bottomSheetLayoutId);
            if (found instanceof BottomSheetLayout) {
                return (BottomSheetLayout) found;
            }
        }
        if (getActivity() != null) {
            View found = getActivity().findViewById(bottomSheetLayoutId);
            if (found instanceof BottomSheetLayout) {
                return (BottomSheetLayout) found;
            }
        }
        return null;
    }
}
