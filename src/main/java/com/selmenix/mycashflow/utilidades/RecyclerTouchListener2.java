/*
 * A GestureDetector classifies each touch and reports taps and long presses with the adapter
 * position of the child under the finger. onInterceptTouchEvent sends onClick itself, while the
 * detector sends onLongClick. Interception always returns false, so touches still reach the list
 * for scrolling and dragging.
 */
package com.selmenix.mycashflow.utilidades;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selmenix.mycashflow.Helper.ItemTouchHelperAdapter;

//Avisa un toque y un toque largo sobre un item del RecyclerView, con su posicion.
public class RecyclerTouchListener2 implements RecyclerView.OnItemTouchListener {

    /**
     * Adds nothing to ItemTouchHelperAdapter.ClickListener. It only gives that type a name inside
     * this class.
     */
    public interface ClickListener extends ItemTouchHelperAdapter.ClickListener {
    }

    private GestureDetector gestureDetector;
    private ClickListener clickListener;

    public RecyclerTouchListener2(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true when a tap's finger
                // lifts, which is the signal for onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The child is looked up at the press point. getChildAdapterPosition gives -1
                // (NO_POSITION) for a child being removed.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Events reach the detector only when a child is under them, so touches on empty space are
        // never classified.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
