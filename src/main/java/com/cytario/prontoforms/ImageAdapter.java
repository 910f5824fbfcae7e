/*
 * Base RecyclerView adapter that shows each item as a single ImageView. Images come either from a
 * file path through ThumbnailLoader, scaled to the adapter's bounds, or from raw bytes. Subclasses
 * bind items by calling loadImageFromPath or loadImageFromBytes, while this class wires click and
 * long-click listeners once per view holder. Item ids are the positions.
 */
package com.cytario.prontoforms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.PixelUtil;

/**
 * Base class for adapters that show lists of images. Provides easy way to handle loading image files at a given
 * width/height as well as handles calling item click listeners.
 */
public abstract class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    /**
     * Default thumbnail bounds, converted from dp so they scale with screen density.
     */
    public static final int DEFAULT_MAX_SCALED_WIDTH = PixelUtil.dpToPx(124);
    public static final int DEFAULT_MAX_SCALED_HEIGHT = PixelUtil.dpToPx(96);

    /**
     * Shared by all instances and shown when a path load returns null; it is sized to the default
     * bounds, not to a custom maxWidth or maxHeight.
     */
    public static final Bitmap placeholder = ImageUtil.createPlaceholderBitmap(DEFAULT_MAX_SCALED_WIDTH, DEFAULT_MAX_SCALED_HEIGHT);

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private final int maxWidth;
    private final int maxHeight;

    public ImageAdapter() {
        this(DEFAULT_MAX_SCALED_WIDTH, DEFAULT_MAX_SCALED_HEIGHT);
    }

    public ImageAdapter(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = ViewHolder.newInstance(parent);

        // Listeners are attached once at creation and read the position at click time, so they
        // stay correct after rebinding or item moves; getAdapterPosition can return NO_POSITION
        // (-1) during layout changes.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemLongClickListener != null) {
                    // The listener's return value decides whether the long click is consumed; with
                    // no listener it is not.
                    return mOnItemLongClickListener.onItemLongClick(holder.getAdapterPosition());
                }

                return false;
            }
        });

        return holder;
    }

    protected void loadImageFromPath(ViewHolder holder, String path) {
        // A null return from the loader is treated as no image, so the placeholder is shown
        // instead.
        if (ThumbnailLoader.getInstance().load(holder.imageView, path, maxWidth, maxHeight, true, null) == null) {
            holder.imageView.setImageBitmap(placeholder);
        }
    }

    protected void loadImageFromBytes(ViewHolder holder, byte[] bytes) {
        // Decodes at full size, ignoring maxWidth and maxHeight; undecodable bytes give null,
        // which clears the image.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        holder.imageView.setImageBitmap(bmp);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public final long getItemId(int position) {
        // Ids equal positions, so an item's id changes when it moves; the method is final, so
        // subclasses cannot override it.
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public static ViewHolder newInstance(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment, parent, false);
            return new ViewHolder(v);
        }

        public ViewHolder(View itemView) {
            super(itemView);

            // The root of the item_attachment layout must itself be an ImageView, or this cast
            // throws.
            imageView = (ImageView) itemView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position);
    }
}
