/*
 * Shows one row per weather category and prunes the saved theme's image lists before any row is
 * shown. The constructor parses the stored theme JSON, stores its id in Globals, then calls
 * checkImages, which drops image ids that have no data or no thumbnail file from both the
 * in-memory list and ThemeStore and passes the allImages flag to the callback. Each row shows the
 * category's icon, title and image count, and has its own four-column thumbnail grid. Its add
 * button records the category in Globals before asking MainActivity to open the image picker.
 */
package com.midavia.weatherapps.features.buildOwnFragment.adapters;

import util.ThemeStore;
import util.FileHelper;

import buildtheme.ImagesCallback;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.midavia.weatherapps.R;
import com.midavia.weatherapps.features.buildOwnFragment.BuildYourOwnFragment;
import com.midavia.weatherapps.features.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.Globals;

public class WeatherListCustomAdapter extends RecyclerView.Adapter {
    private String[] categories;
    private int[] iconIds;
    private Context context;
    public ThumbnailImageCustomAdapter thumbnailAdapter;
    /**
     * images maps an image id, written as a string, to that image's data; imageMap maps each
     * category name to an array of integer image ids.
     */
    JSONObject images, imageMap;
    /**
     * A single list instance shared by the thumbnail adapters of every row.
     */
    private List thumbnails = new ArrayList();
    boolean allImages = false;
    ImagesCallback callback;

    public WeatherListCustomAdapter(Context context, ImagesCallback callback) {
        this.context = context;
        this.callback = callback;
        this.categories = context.getResources().getStringArray(R.array.categories);
        // Icons are looked up by row position, so the categories array must not have more than
        // these six entries.
        this.iconIds = new int[]{R.drawable.category_icon_sun_9, R.drawable.category_icon_wintercloud_2, R.drawable.category_icon_moon_4, R.drawable.category_icon_overcast_3, R.drawable.category_icon_spring, R.drawable.category_icon_nightcloud_2};
        String theme = ThemeStore.getThemeJson(this.context);
        // If the theme JSON fails to parse, images and imageMap stay null. Each category lookup in
        // checkImages then throws, the exception is caught, and the callback still receives false.
        try {
            JSONObject root = new JSONObject(theme);
            JSONObject my_theme = root.getJSONObject("my_theme");

            images = my_theme.getJSONObject("Images");
            imageMap = my_theme.getJSONObject("Image Map");
            Globals.themeId = my_theme.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run after the JSON is read, because it needs imageMap and images.
        checkImages();
    }

    // Flags allImages when any category has no images and reports the result to the callback
    private void checkImages(){
        for(int i = 0; i < categories.length; i++){
            String category = categories[i];
            try {
                JSONArray categoryArray = imageMap.getJSONArray(category);
                if(categoryArray.length() > 0){
                    removeMissingThumbs(categoryArray, images, category);
                } else {
                    allImages = true;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        Log.e("isallimages", allImages+"");
        // Called synchronously, while the constructor is still running.
        callback.onImagesChecked(allImages);
    }

    // Drops entries whose image data or thumbnail file is missing
    private void removeMissingThumbs(JSONArray imageListArray, JSONObject images, final String category){
        // After an element is removed, the ids after it shift down one place. Decrementing i makes
        // the loop check the id that moved into the freed slot.
        for(int i = 0; i < imageListArray.length(); i++){
            try {
                int imageId = imageListArray.getInt(i);
                try {
                    if(images.has(String.valueOf(imageId))){
                        final JSONObject imageData = images.getJSONObject(String.valueOf(imageId));
                        String fileName = "thumb_"+imageData.getString(Globals.imageFileKey);
                        if(!(new File(FileHelper.getFolder(Globals.imagesFolder), fileName).exists())){
                            // For example, with ids [5, 7, 9] and no thumbnail file for 7 at i =
                            // 1, index 1 is removed from the store and from the array. i drops to
                            // 0, the loop raises it back to 1, and 9 is checked next.
                            ThemeStore.removeImage(context, category, i);
                            imageListArray.remove(i);
                            i--;
                        }
                    }
                    else{
                        ThemeStore.removeImage(context, category, i);
                        imageListArray.remove(i);
                        i--;
                        // Only the branch for missing image data notifies the adapter; removing a
                        // missing thumbnail file does not.
                        notifyDataSetChanged();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return categories.length;
    }

    public void bindCategory(ViewHolder holder, int position) {
        if(categories != null && position >= 0 && position < categories.length) {
            holder.bind(categories[position]);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.weather_sub_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((ViewHolder) holder, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Giving every position its own view type keeps rows from sharing recycled holders.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title_tv)
        TextView mTitleTextView;
        @BindView(R.id.count_tv)
        TextView mCountTextView;
        @BindView(R.id.condition_icon)
        ImageView mConditionIcon;
        @BindView(R.id.photos_rv)
        RecyclerView mRecyclerViewPhotos;
        @BindView(R.id.add_photo_btn)
        ImageView mAddImageView;
        @BindView(R.id.detail_list)
        GridView thumbsGridView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.add_photo_btn)
        void addPicture() {
            MainActivity activity = (MainActivity) context;
            // Globals.selectedCategory is set before the picker opens. The context must be a
            // MainActivity, or the cast above throws.
            Globals.selectedCategory = categories[getPosition()];
            activity.openImagePicker();
        }

        public void bind(String name) {
            mTitleTextView.setText(name + " ");
            // The count starts at "0" and stays there if the category lookup below throws.
            mCountTextView.setText(context.getString(R.string.msg_images_selected, "0"));
            mConditionIcon.setImageDrawable(context.getResources().getDrawable(iconIds[getPosition()]));

            try {
                JSONArray categoryArray = imageMap.getJSONArray(name);
                mCountTextView.setText(context.getString(R.string.msg_images_selected, categoryArray.length()+""));
                mRecyclerViewPhotos.setLayoutManager(new GridLayoutManager(context, 4));
                // The field is overwritten on every bind, so it always points at the adapter of
                // the row bound last.
                thumbnailAdapter = new ThumbnailImageCustomAdapter(context, categoryArray, images, name, thumbnails, callback);
                mRecyclerViewPhotos.setAdapter(thumbnailAdapter);
            } catch (Exception e){
                e.printStackTrace();
            }

            // Both branches set alpha and clickability, so a rebound row reflects the current
            // static flag.
            if(BuildYourOwnFragment.addImageDisabled){
                mAddImageView.setClickable(false);
                mAddImageView.setAlpha(0.4f);
            }else {
                mAddImageView.setAlpha(1f);
                mAddImageView.setClickable(true);
            }
        }
    }

}
