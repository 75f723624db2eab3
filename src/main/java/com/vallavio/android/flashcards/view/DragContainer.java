package com.vallavio.android.flashcards.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

/**
 * Container of draggable pieces. It starts the drag of a child and, while the drag moves, dims the
 * sibling of the dragged view under the finger as the drop target.
 */
public class DragContainer extends FrameLayout {

    private static final float TARGET_ALPHA = 0.5f;

    private View target;

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The local state is the dragged view; onDrag listeners read it back from the event.
     */
    public void startDragChild(View child, ClipData data, Object localState, int flags) {
        // Restores any target left dimmed by an earlier drag, so it is not stuck at half opacity.
        cleanTarget();
        ViewCompat.startDragAndDrop(child, data, new View.DragShadowBuilder(child), localState, flags);
    }

    public void cleanTarget() {
        if (target != null) {
            target.setAlpha(1f);
            target = null;
        }
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        // super runs first, so the children see the event in their own coordinates. The target
        // lookup below uses this container's coordinates.
        boolean result = super.dispatchDragEvent(event);
        // The event is in this container's coordinates again once super has returned.
        if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION && event.getLocalState() instanceof View) {
            View newTarget = findTarget((View) event.getLocalState(), (int) event.getX(), (int) event.getY());
            // Alpha changes only when the target changes. The old target goes back to full opacity
            // before the new one is dimmed.
            if (newTarget != target) {
                cleanTarget();
                target = newTarget;
                if (target != null) target.setAlpha(TARGET_ALPHA);
            }
        }
        return result;
    }

    /**
     * The topmost sibling of the dragged view that contains the point, or null.
     */
    private View findTarget(View dragged, int x, int y) {
        // A dragged view without a ViewGroup parent has no siblings, so there is no target.
        if (!(dragged.getParent() instanceof ViewGroup)) return null;
        ViewGroup parent = (ViewGroup) dragged.getParent();
        Rect rect = new Rect();
        // Walks from the last child to the first, so where siblings overlap the one drawn on top
        // wins.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child == dragged) continue;
            rect.set(0, 0, child.getWidth(), child.getHeight());
            // Maps the child's bounds into this container's coordinates, where x and y are. The
            // parent may sit deeper than this container.
            offsetDescendantRectToMyCoords(child, rect);
            if (rect.contains(x, y)) return child;
        }
        return null;
    }
}
