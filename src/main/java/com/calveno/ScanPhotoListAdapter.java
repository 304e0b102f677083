/*
 * Supplies a RecyclerView with photo thumbnails, each paired with an integer picture id. Binding
 * puts the bitmap into the row and stores its id on the holder. A tap on a row reports that id and
 * the adapter position to the listener set through setClickListener, if one is set.
 */
package com.calveno;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class ScanPhotoListAdapter extends RecyclerView.Adapter<ScanPhotoListAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so its changes show up here without being copied.
     */
    private List<Pair<Integer, Bitmap>> mPhotos;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    ScanPhotoListAdapter(Context context, List<Pair<Integer, Bitmap>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mPhotos = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.photo_list_layout, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views as they are scrolled onto the screen
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Bitmap bitmap = mPhotos.get(position).getRight();
        holder.imageView.setImageBitmap(bitmap);
        // The id is set on every bind because holders are reused for different positions.
        holder.setId(mPhotos.get(position).getLeft());
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }

    /**
     * Returns only the bitmap of the pair, not its id.
     */
    public Bitmap getItem(int position) {
        return mPhotos.get(position).getRight();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        int pictureId;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
        }

        void setId(int id) {
            pictureId = id;
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) while an update is pending; it
                // is passed on unchanged.
                int pos = this.getAdapterPosition();
                mClickListener.onItemClick(pictureId, pos);
            }
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(int pictureId, int pos);
    }
}
