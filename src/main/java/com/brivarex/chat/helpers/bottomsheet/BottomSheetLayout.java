/*
 * Showing a sheet adds two children over the content: a full-size dim view, and the sheet pinned
 * to the bottom. After layout, a posted task moves the sheet below the edge and animates
 * translationY up to peeked or expanded, chosen by whether the sheet is at least as tall as this
 * layout. State changes go through setState, which notifies state listeners only on a real change.
 * removeSheet is the single way back to HIDDEN. It tells the per-sheet dismiss listeners once and
 * clears them, then tells the listener set with setListener.
 */
package com.brivarex.chat.helpers.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A FrameLayout whose children are the screen's content; a sheet view shown with
 * showWithSheetView slides up from the bottom over a dimmed content. A sheet taller than this
 * layout first shows peeked (half of this layout high) and expands with expandSheet; one whose
 * content fits opens expanded, and peeking it (collapsing it) dismisses it. Tapping the dimmed
 * content dismisses a sheet (or, with peekOnDismiss, takes an expanded sheet back to peeked first).
 */
public class BottomSheetLayout extends FrameLayout {

    /**
     * PREPARING lasts from adding the sheet until the posted task runs after layout.
     */
    public enum State {
        HIDDEN,
        PREPARING,
        PEEKED,
        EXPANDED
    }

    /**
     * Told each time the sheet's state changes.
     */
    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 300;
    private static final int DIM_COLOR = Color.argb(120, 0, 0, 0);

    /**
     * Copy-on-write sets let a listener add listeners while being notified without a
     * ConcurrentModificationException, and adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<BottomSheetListener> dismissListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    private BottomSheetListener listener;
    private View sheetView;
    private View dimView;
    private State state = State.HIDDEN;
    private boolean peekOnDismiss = false;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /**
     * Shows sheetView, replacing a sheet already shown. onDismissed, when given, is told once when
     * this sheet is dismissed.
     */
    public void showWithSheetView(final View sheetView, BottomSheetListener onDismissed) {
        // Replacing a shown sheet runs the full removal, so the old sheet's dismiss listeners and
        // the setListener listener are told before the new sheet is set up.
        if (state != State.HIDDEN) {
            removeSheet();
        }
        setState(State.PREPARING);
        // Added only after removeSheet, so the old sheet's removal does not fire or clear the new
        // sheet's listener.
        if (onDismissed != null) {
            dismissListeners.add(onDismissed);
        }
        this.sheetView = sheetView;

        dimView = new View(getContext());
        dimView.setBackgroundColor(DIM_COLOR);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With peekOnDismiss, a tap on the dim while a tall sheet is expanded only steps
                // it back to peeked; a second tap dismisses it.
                if (peekOnDismiss && state == State.EXPANDED && canPeek()) {
                    peekSheet();
                } else {
                    dismissSheet();
                }
            }
        });
        // The dim view is added before the sheet, so the sheet draws above it and receives touches
        // first.
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        // Width is always full. A fixed or WRAP_CONTENT height is kept, but MATCH_PARENT becomes
        // WRAP_CONTENT, so asking for full height alone does not fill the layout.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                given != null && given.height != ViewGroup.LayoutParams.MATCH_PARENT
                        ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        // A view can have one parent only, and addView throws for a view that still has one, so
        // the sheet is detached from any former parent.
        if (sheetView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheetView.getParent()).removeView(sheetView);
        }
        addView(sheetView, params);
        // The sheet is clickable so taps on it do not reach the dimmed content below.
        sheetView.setClickable(true);

        // Posted so the sheet has been measured first. Before layout getHeight is 0, which would
        // give both the start offset and canPeek wrong values.
        post(new Runnable() {
            @Override
            public void run() {
                // A later showWithSheetView or a dismissal before this task ran means this sheet
                // is no longer current, so it is left alone.
                if (BottomSheetLayout.this.sheetView != sheetView) {
                    return;
                }
                // Starts fully below the bottom edge, so the animation slides it in.
                sheetView.setTranslationY(sheetView.getHeight());
                if (canPeek()) {
                    peekSheet();
                } else {
                    expandSheet();
                }
            }
        });
    }

    /** Same as showWithSheetView(sheetView). */
    public void addSheet(View sheetView) {
        showWithSheetView(sheetView);
    }

    /** Same as showWithSheetView(sheetView). */
    public void showSheet(View sheetView) {
        showWithSheetView(sheetView);
    }

    private float peekHeight() {
        // Half of this layout's height: a 1000 px layout peeks 500 px of the sheet.
        return getHeight() / 2f;
    }

    private boolean canPeek() {
        // True only for a sheet at least as tall as this layout, and never before a sheet is set.
        return sheetView != null && sheetView.getHeight() >= getHeight();
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        // Translation 0 is the sheet's laid-out, bottom-aligned place.
        sheetView.animate().translationY(0).setDuration(ANIMATION_DURATION).start();
        setState(State.EXPANDED);
    }

    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        if (!canPeek()) {
            dismissSheet();
            return;
        }
        // Layout 1000 px and sheet 1200 px: the sheet's top sits at -200, and translationY 700
        // moves it to 500, leaving its top 500 px showing.
        sheetView.animate().translationY(Math.max(0f, sheetView.getHeight() - peekHeight()))
                .setDuration(ANIMATION_DURATION).start();
        setState(State.PEEKED);
    }

    /**
     * Removes the sheet and tells the dismiss listeners: the one given with the sheet, and the one
     * set with setListener.
     */
    public void dismissSheet() {
        // When already hidden nothing is removed and no listener is told, so a repeated call
        // notifies no one twice.
        if (state == State.HIDDEN) {
            return;
        }
        removeSheet();
    }

    /** Same as dismissSheet(). */
    public void close() {
        dismissSheet();
    }

    private void removeSheet() {
        if (sheetView != null) {
            // Stops any slide still running on the view being removed.
            sheetView.animate().cancel();
            removeView(sheetView);
        }
        if (dimView != null) {
            removeView(dimView);
        }
        sheetView = null;
        dimView = null;
        // HIDDEN is set before any listener runs, so a listener that checks isSheetShowing sees
        // false.
        setState(State.HIDDEN);
        for (BottomSheetListener onDismissed : dismissListeners) {
            onDismissed.onDismissed(this);
        }
        dismissListeners.clear();
        if (listener != null) {
            listener.onDismissed(this);
        }
    }

    private void setState(State state) {
        // Setting the same state again sends nothing.
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (OnSheetStateChangeListener stateListener : stateListeners) {
            stateListener.onSheetStateChanged(state);
        }
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener onSheetStateChangeListener) {
        stateListeners.add(onSheetStateChangeListener);
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public State getState() {
        return state;
    }

    /**
     * The listener told of every dismissal; it replaces the one set before.
     */
    public void setListener(BottomSheetListener listener) {
        this.listener = listener;
    }

    public void addOnSheetDismissedListener(BottomSheetListener onDismissed) {
        dismissListeners.add(onDismissed);
    }

    public void setPeekOnDismiss(boolean peekOnDismiss) {
        this.peekOnDismiss = peekOnDismiss;
    }

    public boolean getPeekOnDismiss() {
        return peekOnDismiss;
    }
}
