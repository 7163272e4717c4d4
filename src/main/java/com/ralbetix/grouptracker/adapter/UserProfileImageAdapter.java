/*
 * Shows a list of avatar names as a RecyclerView of 72dp avatar images and reports which name the
 * user taps. The constructor copies the names. onBindViewHolder turns each name into a drawable
 * through ImageHelper and wires a click handler. The optional listener set through
 * setOnItemSelectedListener receives the tapped name.
 */
package com.ralbetix.grouptracker.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.collect.Lists;
import com.ralbetix.grouptracker.R;
import com.ralbetix.grouptracker.helpers.ImageHelper;

import java.util.Collection;
import java.util.List;

public class UserProfileImageAdapter extends RecyclerView.Adapter<UserProfileImageAdapter.ImageViewHolder> {

    @NonNull
    private final List<String> iImages;

    @Nullable
    private OnItemSelectedListener iOnItemSelectedListener;

    public UserProfileImageAdapter(@NonNull final Collection<String> images) {
        // The names are copied into a new list, so later changes to the caller's collection do not
        // change what the adapter shows or its item count.
        iImages = Lists.newArrayList(images);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new ImageViewHolder(inflater.inflate(R.layout.user_icon_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, final int position) {
        final String imageName = iImages.get(position);

        // A name with no entry in ImageHelper's 72dp map makes this throw IllegalArgumentException
        // while the row is bound.
        holder.iImage.setImageResource(ImageHelper.getAvatarImageResourceId(imageName, ImageHelper.ImageSize.Dp72));
        // The click handler is attached only if a listener is set when the row is bound; rows
        // bound before that get no handler until they are bound again.
        if (iOnItemSelectedListener != null) {
            holder.iImage.setOnClickListener(view -> {
                // The listener may have been cleared since the row was bound.
                if (iOnItemSelectedListener != null) {
                    iOnItemSelectedListener.onItemSelected(imageName);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return iImages.size();
    }

    public void setOnItemSelectedListener(@Nullable OnItemSelectedListener pOnItemSelectedListener) {
        iOnItemSelectedListener = pOnItemSelectedListener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(@NonNull String imageName);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image)
        ImageView iImage;

        ImageViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
