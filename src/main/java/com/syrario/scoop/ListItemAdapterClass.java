/*
 * ArrayAdapter that draws each ListItem into the listview layout and reuses recycled rows through
 * a ViewHolder stored in the view's tag. getView sizes a square thumbnail from the shorter screen
 * side, fills the text fields, then shows the thumbnail from ImageCache. On a cache miss it shows
 * a progress bar and starts DownloadThumbnailAsyncTask. Its callback caches the bitmap and changes
 * the row only if the row still waits for that same thumbnail URL.
 */
package com.syrario.scoop;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Image list adapter class.
 */
public class ListItemAdapterClass extends ArrayAdapter<ListItem> { 

	public NotifyNoImageCache delegate = null;

	private LayoutInflater mInflater;

	/**
	 * Taken once in the constructor; getView asks it for the width and height on every call.
	 */
	Display display;
	DisplayMetrics mmetrics;
	WindowManager wm;
	
	Context mContext;

	public interface NotifyNoImageCache{
		void onNoImageCache(ListItem item);
	}

	/**
	 * Holds the child views found once when a row is inflated, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ProgressBar waitBar;
		ImageView imageView;
		TextView titleView;
		TextView urlView;
		TextView refererUrlView;
		TextView fileFormatView;
		TextView heightView;
		TextView widthView;
	}

	public ListItemAdapterClass(Context context, int rid, List<ListItem> list) {
		super(context, rid, list);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		mmetrics = new DisplayMetrics();
		display.getMetrics(mmetrics);
	}

	@Override
	public View getView(int position, View contentview, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder in its tag, set when it was first inflated.
		if (contentview == null) {
			contentview = mInflater.inflate(R.layout.listview, null);

			holder = new ViewHolder();
			holder.waitBar  = (ProgressBar) contentview.findViewById(R.id.WaitBar);
			holder.imageView  = (ImageView) contentview.findViewById(R.id.Thumbnail_image);
			holder.titleView  = (TextView) contentview.findViewById(R.id.Title);
			holder.urlView = (TextView) contentview.findViewById(R.id.Url);
			holder.refererUrlView = (TextView) contentview.findViewById(R.id.RefererUrl);
			holder.fileFormatView = (TextView) contentview.findViewById(R.id.FileFormat);
			holder.widthView = (TextView) contentview.findViewById(R.id.Width);
			holder.heightView = (TextView) contentview.findViewById(R.id.Height);
			contentview.setTag(holder);
		}
		else {
			holder = (ViewHolder)contentview.getTag();
		}

		// A final copy lets the download callback below reach the row's views after getView
		// returns.
		final ViewHolder tmpHolder = holder;

		final ListItem item = getItem(position);
		
		
		
		
		// The cast needs the image view's parent in the row layout to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.imageView.getLayoutParams();
		// The side is the shorter screen dimension times 0.382 × 0.618 × 1.618, about 0.382 of it;
		// for example, 720 pixels gives (int) 275.0 = 275 for both width and height.
		if( display.getWidth() <= display.getHeight() )
		{
			lp.width = (int) (display.getWidth() * 0.382 * 0.618 * 1.618);
			lp.height = (int) (display.getWidth() * 0.382 * 0.618 * 1.618);
		}
		else
		{
			lp.width = (int) (display.getHeight() * 0.382 * 0.618 * 1.618);
			lp.height = (int) (display.getHeight() * 0.382 * 0.618 * 1.618);
		}
		holder.imageView.setLayoutParams(lp);
		// The image view is tagged with the thumbnail its row waits for, so a download that ends
		// after the row was recycled for another item leaves the row alone.
		holder.imageView.setTag(item.Thumbnail_Url);

		holder.titleView.setText(item.Title);
		holder.urlView.setText(item.Url);
		holder.refererUrlView.setText(item.RefererUrl);
		holder.fileFormatView.setText(item.FileFormat);
		holder.widthView.setText(item.Width);
		holder.heightView.setText(item.Height);
		
		/*** Asynchronous conversion Image ***/
		item.Thumbnail_image = ImageCache.getImage(item.Thumbnail_Url);
		// The item's bitmap is reloaded from the cache on every bind, so it becomes null again
		// whenever the cache no longer holds it.
		if (item.Thumbnail_image != null) {
			holder.imageView.setImageBitmap(item.Thumbnail_image);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.waitBar.setVisibility(View.GONE);
		}
		else{
			/*
			 * Post back Set Thumbnail with internet caching. 
			 * Set image cache and set image to image view.
			 */
			holder.imageView.setVisibility(View.GONE);
			holder.waitBar.setVisibility(View.VISIBLE);
			
			// Only an empty URL skips the download, and then the progress bar stays visible.
			if( !"".equals(item.Thumbnail_Url) )
			{
				DownloadThumbnailAsyncTask thumbnailGetAsync = 
				new DownloadThumbnailAsyncTask(
						new DownloadThumbnailAsyncTask.DownloadTumbnailAsyncResponse()
						{
							@Override
							public void DownloadTumbnailProcessFinish(ListItem thumbItem)
							{
								// Set Thumbnail image of the Item data.
								if( thumbItem.Thumbnail_image != null )
								{
									ImageCache.setImage(thumbItem.Thumbnail_Url, thumbItem.Thumbnail_image);
									
									// The row is shown only while it still waits for this
									// thumbnail; a row recycled for another item keeps that item's.
									// getView has already filled its texts.
									if( thumbItem.Thumbnail_Url.equals(tmpHolder.imageView.getTag()))
									{
										item.Thumbnail_image = thumbItem.Thumbnail_image;
										tmpHolder.imageView.setVisibility(View.VISIBLE);
										tmpHolder.waitBar.setVisibility(View.GONE);
									}
								}
								else if( thumbItem.Thumbnail_Url.equals(tmpHolder.imageView.getTag()))
								{
									// A failed download on a row still waiting for it hides the
									// progress bar while the image stays hidden, so the row shows
									// neither.
									tmpHolder.waitBar.setVisibility(View.GONE);
								}
							}
						}
						, holder.imageView);
				// The task also gets the row's image view, and it reports back through the
				// anonymous callback, which keeps a reference to this item and tmpHolder.
				thumbnailGetAsync.execute(item.Thumbnail_Url);
			}
		}
		return contentview;
	}

}
