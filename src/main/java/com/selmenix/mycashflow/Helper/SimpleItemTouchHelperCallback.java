/*
 * Connects ItemTouchHelper gestures on a RecyclerView to an ItemTouchHelperAdapter and to view
 * holders that implement ItemTouchHelperViewHolder. During a drag the helper calls
 * onSelectedChanged, then onMove for each step, then clearView. desde and hasta carry the start
 * position and the latest target across those calls, so one drag ends in a single onDrop.
 */
package com.selmenix.mycashflow.Helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Arrastrar con toque largo hacia arriba o abajo mueve el item (onItemMove); al soltarlo se avisa
 * onDrop; deslizarlo al costado llama onItemDismiss.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * -1 means no drag is in progress. It is set when a drag starts and reset after onDrop.
     */
    private int desde = -1;
    private int hasta = -1;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Only the latest target is kept. A drag from 1 that passes 2, 3 and 4 ends in onDrop(1,
        // 4).
        hasta = target.getAdapterPosition();
        mAdapter.onItemMove(source.getAdapterPosition(), hasta);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            desde = viewHolder.getAdapterPosition();
            // hasta starts equal to desde, so a drag released without moving reports onDrop(p, p).
            hasta = desde;
        }
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
        // clearView also runs after a swipe, but desde is set only for drags, so a swipe sends no
        // onDrop.
        if (desde != -1) {
            mAdapter.onDrop(desde, hasta);
            desde = -1;
        }
    }
}
