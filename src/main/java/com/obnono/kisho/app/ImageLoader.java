package com.obnono.kisho.app;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts images from the resources into image views.
 */
final class ImageLoader {

	private ImageLoader() {
	}

	@SuppressWarnings("deprecation")
	static void loadImage(ImageView imageView, Resources resources, int drawableId) {
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
