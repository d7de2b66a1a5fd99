/*
 * Replacement for the CardStack library (com.mutualmobile.android:cardstack, not served): lays
 * the adapter's cards one over another, each a card gap lower; a tapped card opens at the top
 * and the others move as the adapter's getAnimatorForView says, until restoreCards.
 */
package com.mutualmobile.cardstack;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class CardStackLayout extends FrameLayout {
    private CardStackAdapter adapter;
    private boolean showInitAnimation;
    private boolean parallaxEnabled;
    private int parallaxScale;
    private int cardGap;
    private int cardGapBottom;
    private int selected = -1;
    private boolean placed;
    private float downY;

    /**
     * Only the plain FrameLayout attributes are read here, so the card gaps, parallax and the
     * start animation stay at 0 or off until their setters are called, unlike the CardStack
     * library, which reads these settings from the layout's XML attributes.
     */
    public CardStackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(CardStackAdapter adapter) {
        this.adapter = adapter;
        adapter.layout = this;
        removeAllViews();
        selected = -1;
        placed = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View card = adapter.createView(i, this);
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCardSelected()) {
                        restoreCards();
                    } else {
                        selectCard(position);
                    }
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null || placed) {
            return;
        }
        placed = true;
        List<Animator> moves = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            float rest = adapter.getCardOriginalY(i);
            if (showInitAnimation) {
                card.setY(rest + getHeight());
                Animator slideIn = ObjectAnimator.ofFloat(card, View.Y, rest + getHeight(), rest);
                slideIn.setStartDelay(i * 60L);
                moves.add(slideIn);
            } else {
                card.setY(rest);
            }
        }
        play(moves);
    }

    private void selectCard(int position) {
        selected = position;
        List<Animator> moves = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            moves.add(adapter.getAnimatorForView(getChildAt(i), i, position));
        }
        play(moves);
    }

    public void restoreCards() {
        selected = -1;
        List<Animator> moves = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            card.setTranslationZ(0);
            moves.add(ObjectAnimator.ofFloat(card, View.Y, card.getY(), adapter.getCardOriginalY(i)));
        }
        play(moves);
    }

    private void play(List<Animator> moves) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(moves);
        set.start();
    }

    /** With parallax on, a drag over the resting stack moves each card by up to i times the scale. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (parallaxEnabled && adapter != null && !isCardSelected()) {
            int action = event.getActionMasked();
            float shift = action == MotionEvent.ACTION_MOVE && getHeight() > 0
                    ? Math.max(-1f, Math.min(1f, (event.getY() - downY) / getHeight())) * parallaxScale : 0;
            if (action == MotionEvent.ACTION_DOWN) {
                downY = event.getY();
            }
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setY(adapter.getCardOriginalY(i) + i * shift);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isCardSelected() {
        return selected != -1;
    }

    public void setShowInitAnimation(boolean showInitAnimation) {
        this.showInitAnimation = showInitAnimation;
    }

    public void setParallaxEnabled(boolean parallaxEnabled) {
        this.parallaxEnabled = parallaxEnabled;
    }

    public void setParallaxScale(int parallaxScale) {
        this.parallaxScale = parallaxScale;
    }

    public void setCardGap(int cardGap) {
        this.cardGap = cardGap;
    }

    public void setCardGapBottom(int cardGapBottom) {
        this.cardGapBottom = cardGapBottom;
    }

    int getCardGap() {
        return cardGap;
    }

    int getCardGapBottom() {
        return cardGapBottom;
    }
}
