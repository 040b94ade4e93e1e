package com.midavia.weatherapps;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavia.weatherkitty.R;

import java.io.File;

/**
 * The wallpaper behind the pager. A wallpaper file is looked for in the app's files (downloaded
 * themes), then among the images shipped with the app, by name without its extension.
 */
public class WallpaperFragment extends Fragment {
	private BackgroundImageView imageView;
	String wallpaper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageView = new BackgroundImageView(getActivity());
		show(SettingsStore.getInstance(getActivity()).getLastWallpaper());
		return imageView;
	}

	public void setWallpaper(String fileName) {
		if (!fileName.equals(wallpaper)) {
			show(fileName);
		}
	}

	private void show(String fileName) {
		wallpaper = fileName;
		File file = new File(getActivity().getFilesDir(), fileName);
		Drawable image = file.exists() ? Drawable.createFromPath(file.getPath()) : null;
		if (image == null) {
			int id = getResources().getIdentifier(fileName.replaceFirst("\\.[^.]*$", ""), "drawable", getActivity().getPackageName());
			image = getResources().getDrawable(id != 0 ? id : R.drawable.image_not_found);
		}
		imageView.setImageDrawable(image);
	}
}
