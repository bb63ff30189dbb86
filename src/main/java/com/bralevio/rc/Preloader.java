/*
 * Shows and hides a loading indicator made of a shading view group and a sprite animation, either
 * of which may be null. The constructor gives the animation eight frames at 12 frames per second
 * and starts hidden.
 */
package com.bralevio.rc;

import android.view.View;
import android.view.ViewGroup;

import com.bralevio.rc.utils.SpritesAnimator;

public class Preloader {
    private ViewGroup _shader;
    private SpritesAnimator _anim;

     public static final int[] ANIM_FRAMES = {
            R.drawable.pane_preloader_0001,
            R.drawable.pane_preloader_0002,
            R.drawable.pane_preloader_0003,
            R.drawable.pane_preloader_0004,
            R.drawable.pane_preloader_0005,
            R.drawable.pane_preloader_0006,
            R.drawable.pane_preloader_0007,
            R.drawable.pane_preloader_0008};
    public static final int ANIM_FPS = 12;

    public Preloader(ViewGroup shader, SpritesAnimator anim) {
        _shader = shader;
        _anim = anim;
        
        if( _anim != null )
        {
            // Setup errors are swallowed, so the preloader still works with whatever part was set
            // up.
            try {
                _anim.setBitmaps(ANIM_FRAMES);
                _anim.setFrameRate(ANIM_FPS);
            } catch( Exception e ){}
        }
        
        // Starts hidden until show() is called.
        hide();
    }
    
    public void show() {
        if( _anim != null )
        {
            _anim.setVisibility(View.VISIBLE);
            try {
                _anim.play();
            } catch( Exception e ){}
        }
        
        if( _shader != null )
            _shader.setVisibility(View.VISIBLE);
    }
    
    public void hide() {
        if( _anim != null )
        {
            _anim.stop();
            _anim.setVisibility(View.GONE);
        }
        
        if( _shader != null )
            _shader.setVisibility(View.GONE);
    }
    
    /**
     * Counts as visible when either part is visible.
     */
    public boolean isVisible() {
        return ( _shader != null && _shader.getVisibility() == View.VISIBLE ) || 
               ( _anim != null &&  _anim.getVisibility() == View.VISIBLE );
    }
    
    public void setVisible(boolean value) {
        if( value ) show();
        else hide();
    }
}
