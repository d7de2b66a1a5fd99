/*
 * Replacement for the CardStack library (com.mutualmobile.android:cardstack, not served):
 * hands CardStackLayout its cards and the offsets that place them, in pixels.
 */
package com.mutualmobile.cardstack;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class CardStackAdapter {
    CardStackLayout layout;

    public CardStackAdapter(Context context) {
    }

    public abstract View createView(int position, ViewGroup parent);

    public abstract int getCount();

    /**
     * The move of card currentCardPosition when card selectedCardPosition is selected, run for
     * every card: the selected one goes to the top, the others to the bottom pile in their order,
     * drawn over the selected one.
     */
    protected Animator getAnimatorForView(View view, int currentCardPosition, int selectedCardPosition) {
        boolean selected = currentCardPosition == selectedCardPosition;
        view.setTranslationZ(selected ? 0 : 1);
        float y = getScrollOffset() + (selected ? getCardOriginalY(0)
                : getCardFinalY(currentCardPosition < selectedCardPosition ? currentCardPosition + 1 : currentCardPosition));
        return ObjectAnimator.ofFloat(view, View.Y, view.getY(), y);
    }

    /** The gap between the cards of the bottom pile. */
    protected float getCardGapBottom() {
        return layout.getCardGapBottom();
    }

    /** How far the stack is scrolled; it does not scroll, so 0. */
    protected int getScrollOffset() {
        return layout.getScrollY();
    }

    /**
     * Slot position of the bottom pile, of getCount() slots, the last showing getCardGapBottom()
     * of its card.
     */
    protected float getCardFinalY(int position) {
        return layout.getHeight() - layout.getPaddingBottom() - (getCount() - position) * getCardGapBottom();
    }

    /** Card position's place at rest: the top padding and position times the card gap. */
    protected float getCardOriginalY(int position) {
        return layout.getPaddingTop() + position * layout.getCardGap();
    }
}
