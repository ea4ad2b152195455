/*
 * A card view moved by two rebound springs, one per axis, that shows drag feedback by fading two
 * child views. Each spring update moves the card to the spring's value and reports the new
 * position to the CardSlidePanel given through setParentView, so that must be set before any
 * spring moves. inflateCard must run before setDragAlpha or fadeOut, since both use the views it
 * looks up.
 */
package com.zendatec.sweetalk.views.slidecardview;

import com.zendatec.sweetalk.activity.APP;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;


import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class CardItemView extends FrameLayout{

    private Spring xSpring, ySpring;
    private CardSlidePanel parentPanel;
    private View noView, highView;
    private AnimatorSet animatorSet= null;
    private int cardWidth;
    public CardItemView(Context context) {
        this(context, null);
    }

    public CardItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSprings();
        // The screen width is the scale for drag feedback in setDragAlpha.
        cardWidth = APP.getInstance().getScreenWidth();
    }

    private void initSprings(){
        // Both springs share this bounciness 5, speed 20 configuration, so the card moves the same
        // way on each axis.
        SpringConfig config = SpringConfig.fromBouncinessAndSpeed(5, 20);
        BaseSpringSystem springSystem = SpringSystem.create();

        xSpring = springSystem.createSpring().setSpringConfig(config);
        ySpring = springSystem.createSpring().setSpringConfig(config);
        xSpring.addListener(new SimpleSpringListener(){
            @Override
            public void onSpringUpdate(Spring spring) {
                // The spring value is truncated to whole pixels before the card is moved.
                int xPosition = (int)spring.getCurrentValue();

                setScreenX(xPosition);
                parentPanel.onCardPositionChanged(CardItemView.this);
            }
        });
        ySpring.addListener(new SimpleSpringListener(){
            @Override
            public void onSpringUpdate(Spring spring) {
                int yPosition = (int)spring.getCurrentValue();

                setScreenY(yPosition);
                parentPanel.onCardPositionChanged(CardItemView.this);
            }
        });
    }

    private void setSpringValues(int xPos, int yPos){
        xSpring.setCurrentValue(xPos);
        ySpring.setCurrentValue(yPos);
    }

    public void springTo(int xPos, int yPos){
        // Starting both springs from the current layout position makes motion begin where the card
        // is, not where a spring last stopped.
        setSpringValues(getLeft(), getTop());
        xSpring.setEndValue(xPos);
        ySpring.setEndValue(yPos);
    }

    public void inflateCard(int layoutResId, int highId, int noId){
        // Inflated without a parent, so addView below supplies the layout: full width, height
        // wrapping the content.
        View contentView = LayoutInflater.from(getContext()).inflate(layoutResId, null);

        noView = contentView.findViewById(noId);
        highView = contentView.findViewById(highId);

        addView(contentView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setScreenX(int xPos){
        // Shifts by the difference from the current left edge: left 100 and xPos 160 give an
        // offset of 60.
        offsetLeftAndRight(xPos - getLeft());
    }

    public void setScreenY(int yPos){
        offsetTopAndBottom(yPos - getTop());
    }

    public void setParentView(CardSlidePanel parentPanel){
        this.parentPanel = parentPanel;
    }

    public void setSpringsAtRest(){
        // Halts both springs where they are, so no further updates move the card.
        xSpring.setAtRest();
        ySpring.setAtRest();
    }

    public void fadeOut(){
        if(null == animatorSet || !animatorSet.isRunning()){
            animatorSet = new AnimatorSet();
        }
        // A call made while a fade is running is ignored; otherwise a fresh set is used.
        if(animatorSet.isRunning()) return;
        ObjectAnimator highAnimator = ObjectAnimator.ofFloat(highView, "alpha", highView.getAlpha(), 0f);
        ObjectAnimator noAnimator = ObjectAnimator.ofFloat(noView, "alpha", noView.getAlpha(), 0f);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.playTogether(noAnimator, highAnimator);
        animatorSet.setDuration(200);
        animatorSet.start();
    }

    public void setDragAlpha(int dragDistance){
        // A quarter of the card width gives full opacity: with width 1080 the scale is 270, so a
        // drag of -135 sets the no view to 0.5 and a drag of 540 is capped at 1.
        float disScale = (Math.abs((float) dragDistance/(cardWidth/4)));
        float alpha = disScale > 1 ? 1 : disScale;
        if(dragDistance < 0){
            noView.setAlpha(alpha);
            highView.setAlpha(0f);
        }
        else if(dragDistance > 0){
            noView.setAlpha(0f);
            highView.setAlpha(alpha);
        }else{
            // A drag of exactly zero fades both views out instead of setting them directly.
            fadeOut();
        }
    }

}
