/*
 * Shows a list of ThemeItem entries, each with its image, name and a selection checkbox. Glide
 * loads the image, with a placeholder shown until it arrives. Disabled items are drawn at half
 * opacity and their checkbox cannot be used. Tapping the checkbox passes the item and its bound
 * position to the ThemeClickListener.
 */
package com.midavia.weatherapps.features.shuffleFragment.adapter;

import shuffle.ThemeClickListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.midavia.weatherapps.R;
import com.midavia.weatherapps.ThemeItem;

import java.util.List;

public class ShuffleDataAdapter extends RecyclerView.Adapter {

    /**
     * A raw List; every element is cast to ThemeItem when bound.
     */
    private final List items;
    private final Context context;
    private final ThemeClickListener listener;

    // Constructor for the adapter
    public ShuffleDataAdapter(Context context, List<ThemeItem> items, ThemeClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Load the item layout and return a new ViewHolder
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTheme((ViewHolder) holder, position);
    }

    public void bindTheme(ViewHolder holder, int position) {
        // Throws if an element is not a ThemeItem.
        final ThemeItem item = (ThemeItem) items.get(position);
        holder.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.theme_iv)
        ImageView themeImageView;
        @BindView(R.id.name_tv)
        TextView themeNameTv;
        @BindView(R.id.sel_iv)
        ImageView selImageView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
        public void bind(final ThemeItem item, final int position) {
            Glide.with(context)
                    .load(item.getImage())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .thumbnail(Glide.with(context)
                            .load(R.drawable.placeholder_shuffle))
                    .placeholder(R.drawable.placeholder_shuffle)
                    .into(themeImageView);

            themeNameTv.setText(item.getName());
            // An enabled item is shown at full opacity (1f) and a disabled one at 0.5f, the same
            // for the name, the checkbox and the image.
            themeNameTv.setAlpha(item.isEnabled() ? 1f : 0.5f);
            selImageView.setAlpha(item.isEnabled() ? 1f : 0.5f);
            themeImageView.setAlpha(item.isEnabled() ? 1f : 0.5f);
            // The checked or blank box drawable comes from isSelected and is set as the
            // background, not as the image source.
            selImageView.setBackgroundResource(item.isSelected() ? R.drawable.ic_check_box_grey_200_24dp : R.drawable.ic_check_box_outline_blank_grey_200_24dp);
            selImageView.setEnabled(item.isEnabled());
            // Only the checkbox gets a listener, not the whole row. The position is captured when
            // the row is bound, not when it is tapped.
            selImageView.setOnClickListener(view -> {
                listener.onThemeClick(item, position);
            });
        }
    }
}
