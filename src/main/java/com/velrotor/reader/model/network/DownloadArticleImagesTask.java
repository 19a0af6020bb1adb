package com.velrotor.reader.model.network;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.utilities.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads medium and large images for each article list, in page and priority order.
 */
public class DownloadArticleImagesTask extends AsyncTask<List<Article>, Void, Void> {
	
	private static final String TAG = DownloadArticleImagesTask.class.getSimpleName();
	 
	@Override
	protected Void doInBackground(List<Article>... params) {
		
		try {
			if (params != null && params.length > 0) {
				for (List<Article> articles : params) {
					// Sorting a copy leaves the caller's list unchanged.
					ArrayList<Article> workingList = new ArrayList<Article>(articles);
					Collections.sort(workingList, new Article.PageAndPriorityComparator());
					
					for (Article article : workingList) {
						List<Image> images = article.getImages();
						
						/*
						 * Download all article pictures.
						 */
						for (Image image : images) {
							downloadUrl(image, image.getMedium());
							downloadUrl(image, image.getLarge());
						}
					}
				}
				
				L.v(TAG, "Done downloading images for articles");
			}
		} catch (IOException e) {
			L.e(TAG, e.getMessage(), e);
		}
		
		return null;
	}

	private void downloadUrl(Image image, String url) throws IOException {
		// Null or empty URLs and files already on disk are skipped, so rerunning the task only
		// fetches what is missing.
		if (url != null && url.length() > 0 && image.doesFileExists(url) == false) {
			long bytes;
			// downloadLocalFile throws an IOException if it fails.
			bytes = image.downloadLocalFile(url);
			L.v(TAG, Application.getVR().getString(R.string.log_debug_written_bytes_to_stream, Long.valueOf(bytes)));
		}
	}

}
