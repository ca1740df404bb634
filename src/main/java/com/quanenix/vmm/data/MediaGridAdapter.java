/*
 * Turns a list of VMMMedia items into grid cells, each with an 80x80 center-cropped thumbnail, an
 * optional video overlay, and play and delete buttons. Local items load the file at media_url.
 * Server items load the URL that Utilities.getImageUrlFromAWSURL builds from thumb_url. The
 * buttons pass the cell's position to ImageViewActivity.playMedia or deleteMedia, so the context
 * must be that activity. The list is kept by reference, so changes to it show up on the next
 * redraw.
 */
package com.quanenix.vmm.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.quanenix.vmm.R;
import com.quanenix.vmm.models.VMMMedia;
import com.quanenix.vmm.views.ImageViewActivity;

import java.io.File;
import java.util.ArrayList;

public class MediaGridAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<VMMMedia> mediaList;

    public MediaGridAdapter(Context c, ArrayList<VMMMedia> _mediaList) {
        mContext = c;
        mediaList = _mediaList;
    }

    public int getCount() {
        return mediaList.size();
    }

    public Object getItem(int position) {
        return mediaList.get(position);
    }

    /**
     * Returns the media's own id field rather than the position.
     */
    public long getItemId(int position) {
        return mediaList.get(position).id;
    }

    // builds the grid cell (thumbnail, play and delete buttons) for each media item
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // inflate the cell only when there is no recycled one
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridcell_medias, parent, false);
        }
        
        ImageView img_AysncImage = (ImageView)convertView.findViewById(R.id.img_AysncImage);
        ImageView img_VideoPlayOverlay = (ImageView)convertView.findViewById(R.id.img_VideoPlayOverlay);
        Button btn_Play = (Button) convertView.findViewById(R.id.btn_Play);
        ImageButton btn_Delete = (ImageButton) convertView.findViewById(R.id.btn_Delete);

        // Items whose source_type is neither local nor server leave the image and overlay exactly
        // as the recycled cell had them.
        if ("local".equalsIgnoreCase(mediaList.get(position).source_type)) {
            // A recycled cell may still show a server video's overlay.
            img_VideoPlayOverlay.setVisibility(View.GONE);
            File mediaFile = new File(mediaList.get(position).media_url);
            Picasso.with(mContext)
                    .load(mediaFile)
                    .resize(80, 80)
                    .centerCrop()
                    .into(img_AysncImage);
        } else if ("server".equalsIgnoreCase(mediaList.get(position).source_type)) {
            // An exception while building the URL or starting the load is only printed, and the
            // overlay is still set below.
            try{
                Picasso.with(mContext)
                        .load(Utilities.getImageUrlFromAWSURL(mediaList.get(position).thumb_url))
                        .resize(80, 80)
                        .centerCrop()
                        .into(img_AysncImage);
            } catch(Exception e){
                e.printStackTrace();
            }
            // Only server videos show the overlay.
            if("video".equalsIgnoreCase(mediaList.get(position).media_type)) {
                img_VideoPlayOverlay.setVisibility(View.VISIBLE);
            }else {
                img_VideoPlayOverlay.setVisibility(View.GONE);
            }
        }
        
        // Listeners are set again on every call, replacing those from the cell's earlier use, so a
        // recycled cell reports its current position.
        btn_Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageViewActivity)mContext).playMedia(position);
            }
        });
        
        btn_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageViewActivity)mContext).deleteMedia(position);
            }
        });
        
        return convertView;
    }
}
