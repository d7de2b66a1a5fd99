/*
 * Replacement for the CardStack library (com.mutualmobile.android:cardstack, not served):
 * hands CardStackLayout its cards and the offsets that place them. Offsets are in pixels, those
 * of b(int) and c(int) counted from b().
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
     * The move of card i when card selected is selected, run for every card: the selected one
     * goes to the top, the others to the bottom pile in their order, drawn over the selected one.
     */
    protected Animator a(View view, int i, int selected) {
        view.setTranslationZ(i == selected ? 0 : 1);
        float y = i == selected ? b() : b() + b(i < selected ? i + 1 : i);
        return ObjectAnimator.ofFloat(view, View.Y, view.getY(), y);
    }

    /** The gap between the cards of a pile: cardGapBottom. */
    protected int a() {
        return layout.getCardGapBottom();
    }

    /** Where the stack starts: the top padding. */
    protected int b() {
        return layout.getPaddingTop();
    }

    /** Slot i of the bottom pile, of getCount() slots, the last showing a() of its card. */
    protected int b(int i) {
        return layout.getHeight() - layout.getPaddingTop() - layout.getPaddingBottom()
                - (getCount() - i) * a();
    }

    /** Card i's place at rest: i times the card gap. */
    protected int c(int i) {
        return i * layout.getCardGap();
    }
}
