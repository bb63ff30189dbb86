/*
 * Binds one playlist item to a row view and tracks whether that row is open. setContentView fills
 * in the texts, then sets the image. It uses a decoded image from memory if one is found.
 * Otherwise it shows a placeholder and either fetches now, when the pane knows the image size, or
 * waits for the first pre-draw to measure it. Tapping the row or its collapse button asks the pane
 * to toggle. The pane then calls setOpen, which recolours the background, swaps the button icon,
 * resizes the image and moves the shared buttons.
 */
package com.bralevio.rc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ImageViewNoRequestLayout;
import com.bralevio.rc.core.utils.Utils;

public class PlaylistPaneItem {
    private PlaylistItem item;
    private PlaylistPane pane;
    /**
     * Becomes true once a real bitmap is set; the pane uses it to find rows that still need
     * fetching after measurement.
     */
    private boolean hasOwnImage;
    private boolean open;
    /**
     * Guards the pre-draw listener so the size is reported once; the listener stays registered and
     * returns true so drawing continues.
     */
    private boolean gettingImage;
    private boolean highlight;
    private ImageView image;
    private ImageButton collapseButton;
    private RelativeLayout layout;
    
    public PlaylistPaneItem(PlaylistPane pane, PlaylistItem item, boolean highlight){
        this.pane=pane;
        this.item=item;
        this.highlight=highlight;
    }

    public RelativeLayout getLayout() {
        return layout;
    }


    public PlaylistItem getItem() {
        return item;
    }

    public boolean doesHaveOwnImage() {
        return hasOwnImage;
    }

   public void setContentView(View res, final PlaylistPane pane) {
        layout=(RelativeLayout)res;
        image=(ImageView)res.findViewById(R.id.playlist_item_image);
        TextView title=(TextView)res.findViewById(R.id.playlist_item_title);
        TextView description=(TextView)res.findViewById(R.id.playlist_item_description);
        title.setText(item.getTitle());
        description.setText(item.getSubtitle());
        final PlaylistPaneItem thisP=this;
        // Memory lookup key built from the item's type, aux ID and the frame drawable's key.
        String imageName=ImagesHandler.getItemImageName(item.getType(), item.getAuxID(), BitmapFetcher.getImageKeyFromFrame(R.drawable.playlist_image_frame));
        ItemImage itemImage=DatabaseHandler.getImagesHandler().getItemImageFromMemory(imageName);
        if(itemImage!=null)
            this.setImage(BitmapFetcher.decodeFrom(itemImage.getBytes(), null));
       else{
            hasOwnImage=false;
            image.setImageResource(R.drawable.playlist_image_missing);
            if(pane.getOriginalPaneItemImageSize()==0){
                 // the image size is only known once the view is measured
                 ViewTreeObserver vto = image.getViewTreeObserver();
                 gettingImage = true;
                 vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                       public boolean onPreDraw() {
                            if(gettingImage) {
                                gettingImage=false;
                                pane.setIfNeededOriginalPaneItemImageSize(image);
                            };
                            return true;
                       }
                 });
            }
           else pane.fetchImage(this, PlaylistPaneItem.getTargetImageSize(layout.getResources(),pane.getOriginalPaneItemImageSize(), true));
       }
        collapseButton=(ImageButton)res.findViewById(R.id.playlist_item_collapse_button);
        collapseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                pane.onPlaylistItemOpenChange(thisP);       
            }  
        });
        layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Row taps go through the collapse button so both share one toggle path.
                collapseButton.performClick();       
            }
      });
        // Applies the stored state to the new view; open starts false, which also detaches the
        // buttons if this layout held them.
        setOpen(open);
    }

    /**
     * Needs setContentView first, since it uses the layout, collapse button and image.
     */
    public void setOpen(boolean val) {
        open=val;
        updateBG();
        collapseButton.setImageResource(open ? R.drawable.playlist_button_close : R.drawable.playlist_button_open);
        this.updateImageSize();
        updateButtons(val);
    }

    void updateButtons(boolean val) {
        if(!val) pane.removeButtonsFromOpen(this);
        else pane.addButtonsTo(this);   
    }
    
    /**
     * Nothing changes until the pane knows the measured size; width and height are kept equal.
     */
    private void updateImageSize(){
        if(pane.getOriginalPaneItemImageSize()!=0) {
            RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)image.getLayoutParams();
            lp.width=lp.height=getTargetImageSize(layout.getResources(), pane.getOriginalPaneItemImageSize(), open);
            image.requestLayout();
        }
    }

    /**
     * Scale is in percent: closed uses 100, open uses the resource value. For example, 80*150/100
     * = 120, and integer division truncates 81*150/100 to 121.
     */
    public static int getTargetImageSize(Resources res, int originalImageSize, boolean open){
        return originalImageSize*(open ? res.getInteger(R.integer.playlist_item_image_large_scale) : 100)/100;
    }

    public int getImageSize(){
        return image.getWidth();
    }
    
    /**
     * Open takes priority over highlight; rows that are neither are black. Both colours pass
     * through the theme hue change.
     */
    private void updateBG(){
        if(open){
            int col=NobexRadioApplication.getInstance().getResources().getColor(R.color.playlist_selected);
            layout.setBackgroundColor(Utils.changeHueToTheme(col));
        }
       else
            if(highlight){
                int col=NobexRadioApplication.getInstance().getResources().getColor(R.color.playlist_highlight);
                layout.setBackgroundColor(Utils.changeHueToTheme(col));
            }
           else layout.setBackgroundColor(Color.BLACK);
    }

    public void setImage(Bitmap bitmap) {
        // A null bitmap is ignored and leaves hasOwnImage unchanged.
        if(bitmap!=null){
            if(image instanceof ImageViewNoRequestLayout) ((ImageViewNoRequestLayout)image).setImageBitmapNoRequestLayout(bitmap);
            else image.setImageBitmap(bitmap);
            hasOwnImage=true;
        }
    }


}
