/*
 * Shows the images of one folder as a grid of thumbnails and lets the user pick several of them to
 * hide, delete or share. Each resume runs LoadImagesTask, which reads every image path from
 * MediaStore into allImagePaths. refreshGrid then keeps the paths whose parent directory equals
 * folderPath in folderImagePaths, the list the grid adapter draws. Taps and the select-all toggle
 * edit selectedPaths while selectionMode is on, and the bottom bar hands that list to
 * DeleteImagesTask, MoveImagesTask or the share helper. Files are handled through java.io.File
 * when storageMode is 0 and through a granted document tree when it is 1; the system folder picker
 * asks for a tree when none is stored.
 */
package com.ixlevik.clockplus.plus.images;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ece.owngallery.ui.helpercomponent.ApplicationOwnGallery;

/**
 * Serves as click listener for the bottom-bar buttons and as long-click listener for the grid. The
 * long-click listener is detached while selection mode is on and reattached by onBackPressed.
 */
public class ImagesGalleryImagesActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	GridView gridView;
	MenuItem editMenuItem;
	LinearLayout deleteLayout, hideLayout, shareLayout;
	ImageView hideImageView, deleteImageView, shareImageView;
	TextView selectImagesText;
	ImageView selectAllImageView;
	SharedPreferences prefs;
	LinearLayout bottomMenuLayout;
	LinearLayout topLayout;
	/**
	 * Absolute directory whose images are shown, taken from the FOLDER_PATH extra. It is compared
	 * verbatim with each image's parent path, which never ends in a slash, so a value with a
	 * trailing slash matches no image.
	 */
	String folderPath = "";
	 String folderName = "";
	/**
	 * Paths of every image MediaStore reports. LoadImagesTask refills it, and entries are removed
	 * as files are deleted or hidden.
	 */
	ArrayList<String> allImagePaths = new ArrayList<String>();
	 /**
	  * Images of this folder only, in MediaStore order. The adapter, the click handlers and the
	  * counters all index into this list by grid position.
	  */
	 ArrayList<String> folderImagePaths = new ArrayList<String>();
	 /**
	  * Paths the user has marked. The select-all handler and the tasks replace or clear it, so
	  * code must read the field each time rather than keep a reference to the list.
	  */
	 ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * 0 means files are handled with java.io.File and 1 means through a DocumentFile tree. It is
	 * set from folderPath in onCreate and read by MoveImagesTask.
	 */
	int storageMode = 0;
	/**
	 * True while the bottom bar is shown and taps toggle selection instead of opening the image.
	 */
	boolean selectionMode = false;
	/**
	 * Width and height in pixels of each grid cell. The 100 holds only until refreshGrid computes
	 * the size from the screen width.
	 */
	int thumbnailSize = 100;
	DatabaseHelper hiddenFilesDb;
	private RelativeLayout adLayout;
	/**
	 * Keeps the interstitial from being requested more than once per activity instance.
	 */
	private boolean interstitialRequested = false;
	/**
	 * Set when the interstitial is shown, so a later ready callback does not show it again.
	 */
	private boolean interstitialShown = false;
	
	/**
	 * Read from preferences in onCreate. Values 0 to 24 pick one of the app styles; any other
	 * value keeps the theme declared for the activity.
	 */
	int themeIndex;
	/**
	 * Must run before setContentView, because a theme set after inflation does not restyle views
	 * that already exist.
	 */
	private void applyTheme() {
		if (themeIndex == 0) {
			setTheme(R.style.AppThemeForAll);
		}
		if (themeIndex == 1) {
			setTheme(R.style.AppThemeForAll1);
		}
		if (themeIndex == 2) {
			setTheme(R.style.AppThemeForAll2);
		}
		if (themeIndex == 3) {
			setTheme(R.style.AppThemeForAll3);
		}
		if (themeIndex == 4) {
			setTheme(R.style.AppThemeForAll4);
		}
		if (themeIndex == 5) {
			setTheme(R.style.AppThemeForAll5);
		}
		if (themeIndex == 6) {
			setTheme(R.style.AppThemeForAll6);
		}
		if (themeIndex == 7) {
			setTheme(R.style.AppThemeForAll7);
		}
		if (themeIndex == 8) {
			setTheme(R.style.AppThemeForAll8);
		}
		if (themeIndex == 9) {
			setTheme(R.style.AppThemeForAll9);
		}
		if (themeIndex == 10) {
			setTheme(R.style.AppThemeForAll10);
		}
		if (themeIndex == 11) {
			setTheme(R.style.AppThemeForAll11);
		}
		if (themeIndex == 12) {
			setTheme(R.style.AppThemeForAll12);
		}
		if (themeIndex == 13) {
			setTheme(R.style.AppThemeForAll13);
		}
		if (themeIndex == 14) {
			setTheme(R.style.AppThemeForAll14);
		}
		if (themeIndex == 15) {
			setTheme(R.style.AppThemeForAll15);
		}
		if (themeIndex == 16) {
			setTheme(R.style.AppThemeForAll16);
		}
		if (themeIndex == 17) {
			setTheme(R.style.AppThemeForAll17);
		}
		if (themeIndex == 18) {
			setTheme(R.style.AppThemeForAll18);
		}
		if (themeIndex == 19) {
			setTheme(R.style.AppThemeForAll19);
		}

		if (themeIndex == 20) {
			setTheme(R.style.AppThemeForAll20);
		}
		if (themeIndex == 21) {
			setTheme(R.style.AppThemeForAll21);
		}
		if (themeIndex == 22) {
			setTheme(R.style.AppThemeForAll22);
		}
		if (themeIndex == 23) {
			setTheme(R.style.AppThemeForAll23);
		}
		if (themeIndex == 24) {
			setTheme(R.style.AppThemeForAll24);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		themeIndex = prefs.getInt("pref_selected_app_number", 0);
		applyTheme();
		AppUtils.setupActivity(this);
		
		setContentView(R.layout.plus_activity_images_gallery_images);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			folderName = bundle.getString("FOLDER_NAME");
			folderPath = bundle.getString("FOLDER_PATH");
			// A null FOLDER_PATH becomes "", so the contains and substring calls below and the
			// parent-path comparison in refreshGrid work on a string.
			if(folderPath==null)
			{
				folderPath="";
			}
			// The title becomes the last path segment, so "/storage/emulated/0/DCIM" gives "DCIM".
			// A path without a slash keeps the default title.
			if(folderPath.contains("/"))
			{
				setTitle(folderPath.substring(folderPath.lastIndexOf("/")+1,folderPath.length()));
			}
		}
		hiddenFilesDb = new DatabaseHelper(this);
		// Decided once here for MoveImagesTask; DeleteImagesTask asks again in its own
		// onPreExecute.
		storageMode = AppUtils.getStorageType(this, folderPath);
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a tap toggles the image in selectedPaths and rewrites the
				// counter, for example the prefix string followed by "(2/10)". The select-all box
				// shows checked only when every image is picked.
				if (selectionMode) {
					if (selectedPaths.contains(folderImagePaths.get(position))) {
						selectedPaths.remove(folderImagePaths.get(position));
					} else {
						selectedPaths.add(folderImagePaths.get(position));
					}
					selectImagesText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/"
							+ folderImagePaths.size() + ")");
					if(selectedPaths.size()==folderImagePaths.size())
					{
						selectAllImageView.setImageResource(R.drawable.ic_check);
					}
					else
					{
						selectAllImageView.setImageResource(R.drawable.ic_uncheck);
					}
					// Redraws the grid so getView shows or hides the overlay and check mark of the
					// toggled cell.
					imageAdapter.notifyDataSetChanged();
				} else
				{
					// Outside selection mode, the whole folder list and the tapped position go to
					// the single-image screen.
					Intent in = new Intent(ImagesGalleryImagesActivity.this, ImagesGalleryImagesSingleActivity.class);
					in.putStringArrayListExtra("LIST", folderImagePaths);
					in.putExtra("POSITION", position);
					in.putExtra("FOLDER_NAME", folderName);
					startActivity(in);
				}
			}
		});
		gridView.setOnItemLongClickListener(this);
		topLayout=(LinearLayout)findViewById(R.id.layTop);
		// The top select-all bar and the bottom action bar both stay hidden until selection mode
		// starts.
		topLayout.setVisibility(View.GONE);
		bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
		// The bottom bar takes the user's chosen app color, falling back to colorPrimary.
		int appColor = prefs.getInt("pref_selected_app_color",
				ContextCompat.getColor(this, R.color.colorPrimary));
		bottomMenuLayout.setBackgroundColor(appColor);
		bottomMenuLayout.setVisibility(View.GONE);
		hideLayout = (LinearLayout) findViewById(R.id.layHide);
		hideLayout.setOnClickListener(this);
		deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
		deleteLayout.setOnClickListener(this);
		shareLayout = (LinearLayout) findViewById(R.id.layShare);
		shareLayout.setOnClickListener(this);
		selectImagesText = (TextView) findViewById(R.id.textViewSelectImages);
		selectAllImageView =(ImageView) findViewById(R.id.imageViewSelectAll);
		selectAllImageView.setImageResource(R.drawable.ic_uncheck);
		hideImageView = (ImageView) findViewById(R.id.imageViewHide);
		deleteImageView = (ImageView) findViewById(R.id.imageViewDelete);
		shareImageView = (ImageView) findViewById(R.id.imageViewShare);
		hideImageView.setColorFilter(Color.parseColor("#FFFFFF"));
		deleteImageView.setColorFilter(Color.parseColor("#FFFFFF"));
		shareImageView.setColorFilter(Color.parseColor("#FFFFFF"));
		selectAllImageView.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// Toggles between all and none. With every image already picked the selection is
				// emptied; otherwise it becomes a copy of folderImagePaths, so 3 of 10 picked
				// becomes 10 of 10.
				if(selectedPaths.size()==folderImagePaths.size())
				{
					selectedPaths=new ArrayList<String>();
					selectAllImageView.setImageResource(R.drawable.ic_uncheck);
				}
				else if(selectedPaths.size()>=0)
				{
					selectedPaths=new ArrayList<String>(folderImagePaths);
					selectAllImageView.setImageResource(R.drawable.ic_check);
				}
				selectImagesText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/"
						+ folderImagePaths.size() + ")");
				imageAdapter.notifyDataSetChanged();
				
			}
		});
		// Banner ads load only when the pro purchase flag is false. adLayout is assigned only
		// here, and BannerListener shows or hides it once the load finishes.
		if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
			adLayout = (RelativeLayout) findViewById(R.id.mAdViewUnity);

			UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", null, false, true);
			BannerListener bannerListener = new BannerListener();
			// Requests a 320 by 50 banner for the "Banner_Android" placement and attaches it to
			// adLayout before the load completes.
			BannerView bannerView = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
			bannerView.setListener(bannerListener);
			bannerView.load();
			adLayout.addView(bannerView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		// Keeps the first menu item, so selection mode can hide it and onBackPressed can show it
		// again.
		editMenuItem = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press outside selection mode picks the pressed image and enters selection mode.
		// It shows both bars and swaps the up arrow for a close icon.
		if (selectionMode) {
			selectionMode = false;
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
		} else {
			selectedPaths.add(folderImagePaths.get(position));
			imageAdapter.notifyDataSetChanged();
			selectionMode = true;
			bottomMenuLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			// Detached while selecting; onBackPressed reattaches it.
			gridView.setOnItemLongClickListener(null);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
			}
			if (editMenuItem != null) {
				editMenuItem.setVisible(false);
			}

			selectImagesText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/"
					+ folderImagePaths.size() + ")");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home acts like back, so in selection mode the close icon cancels the selection instead
		// of leaving the screen.
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.action_edit:
			// The edit action enters selection mode without adding any image, unlike a long press,
			// and resets the select-all box to unchecked.
			if (!selectionMode) {
				selectionMode = true;
				bottomMenuLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
				gridView.setOnItemLongClickListener(null);
				if (getSupportActionBar() != null) {
					getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
				}
				if (editMenuItem != null) {
					editMenuItem.setVisible(false);
				}

				selectImagesText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/"
						+ folderImagePaths.size() + ")");
				selectAllImageView.setImageResource(R.drawable.ic_uncheck);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed() {
		// Back first leaves selection mode. It clears the picks and restores the arrow icon, the
		// edit item and the long-press listener; only a second back finishes the activity.
		if (selectionMode) {
			selectedPaths.clear();
			imageAdapter.notifyDataSetChanged();
			selectionMode = false;
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			gridView.setOnItemLongClickListener(this);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			}
			if (editMenuItem != null) {
				editMenuItem.setVisible(true);
			}
		} else {
			finish();
		}
		// An empty folder finishes the activity even when back only left selection mode.
		if (folderImagePaths.size() == 0) {
			finish();
		}
	}

	/**
	 * Grid adapter over folderImagePaths. getItem and getItemId return null and 0, so the click
	 * handlers look paths up by position themselves.
	 */
	private BaseAdapter imageAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return folderImagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled cell when the grid offers one and inflates a new cell otherwise.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.plus_activity_images_hidden_list_items, parent, false);
			}

			// If any step of the binding throws, for example on a cell without layout params, the
			// outer catch returns the cell as it is.
			try {
				// Every cell is forced to a thumbnailSize square, matching the column width set in
				// refreshGrid.
				ViewGroup.LayoutParams params = convertView.getLayoutParams();
				params.width = thumbnailSize;
				params.height = thumbnailSize;
				convertView.setLayoutParams(params);
				ImageView overlayImg = (ImageView) convertView.findViewById(R.id.imageView2);
				ImageView checkImg = (ImageView) convertView.findViewById(R.id.checkBox1);
				// The overlay and check mark show only for paths in selectedPaths, so
				// notifyDataSetChanged is enough to reflect a selection change.
				if (selectedPaths.contains(folderImagePaths.get(position))) {
					overlayImg.setVisibility(View.VISIBLE);
					checkImg.setVisibility(View.VISIBLE);
				} else {
					overlayImg.setVisibility(View.GONE);
					checkImg.setVisibility(View.GONE);
				}

				final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
				try {
					String path = (folderImagePaths.get(position));
                    Picasso picasso = Picasso.get();
					RequestCreator requestCreator;
					// Picasso decodes the file at 256 by 256 with a center crop, whatever the cell
					// size, and fills the ImageView asynchronously.
					requestCreator = picasso.load(new File(path));
					requestCreator.resize(256, 256);
					requestCreator.centerCrop();
					requestCreator.into(imageView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
			}
			return convertView;
		}
	};

	/**
	 * Asynctask to delete the selected images
	 */
	private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Shown from onPreExecute until onPostExecute and not cancelable, so the user waits for
		 * the whole batch.
		 */
		ProgressDialog progressDialog;
		androidx.documentfile.provider.DocumentFile documentFile;
		/**
		 * A separate copy of the mode, read again in onPreExecute, which hides the activity field
		 * of the same name.
		 */
		int storageMode = 0;

		@Override
		protected Boolean doInBackground(String... params) {
			// Holds only the outcome of the last path tried, which is the value onPostExecute
			// receives.
			boolean fileDeleted = false;
			try {
				for (int i = 0; i < selectedPaths.size(); i++) {
					String path = selectedPaths.get(i);
					String filename = AppUtils.getFileName(path);
					// Mode 0 deletes the file directly. Mode 1 looks the name up in the folder's
					// document tree, and when no tree was found, nothing is deleted.
					if (storageMode == 0) {
						fileDeleted = new File(path).delete();
					} else if (documentFile != null) {
						fileDeleted = documentFile.findFile(filename).delete();
					}
					if (fileDeleted) {
						AppUtils.removeFromMediaStore(ImagesGalleryImagesActivity.this, path);
						allImagePaths.remove(path);
						// The grid reads folderImagePaths, so it changes on the UI thread.
						runOnUiThread(() -> folderImagePaths.remove(path));
					}
				}
			} catch (Exception e) {
			}
			return fileDeleted;
		}

		@Override
		protected void onPostExecute(Boolean deleted) {
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				// On success the selection is cleared. The activity then finishes if no image is
				// left, or leaves selection mode through onBackPressed.
				if (deleted) {
					selectedPaths.clear();
					imageAdapter.notifyDataSetChanged();
					if (folderImagePaths.size() == 0) {
						finish();
					} else {
						onBackPressed();
					}
				} else {
					Toast.makeText(ImagesGalleryImagesActivity.this, getString(R.string.strUnableToDelete),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ImagesGalleryImagesActivity.this);
			progressDialog.setTitle(getString(R.string.strDeletingImage));
			progressDialog.setMessage(getString(R.string.strPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			// The storage mode is checked again at the start of each delete.
			storageMode = AppUtils.getStorageType(ImagesGalleryImagesActivity.this, folderPath);
			// In mode 1, with no document tree and no stored tree URI, the access dialog appears
			// on SDKs above KITKAT. The task still runs, deletes nothing and ends with the
			// unable-to-delete toast.
			if (storageMode == 1) {
				documentFile = AppUtils.getDocumentFile(folderPath, ImagesGalleryImagesActivity.this);
				if (documentFile == null && prefs
						.getString("pref_ext_uri_tree", "")
						.equals("")) {

					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
						showStorageAccessDialog();
					}
				}
			}
		}
	}

	/**
	 * Asynctask to load the images of the device
	 */
	private class LoadImagesTask extends AsyncTask<String, String, String> {
		/**
		 * Not cancelable; it stays up until the scan and refreshGrid finish.
		 */
		ProgressDialog progressDialog;
		ContentResolver resolver;

		@Override
		protected String doInBackground(String... params) {
			// A fresh list on each run, so the paths always match the latest MediaStore query.
			allImagePaths=new ArrayList<String>();
			resolver = getContentResolver();
			try {
				// Find all images on the device
				String[] projection = new String[] { MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE };
				// Queries all external images with no selection or sort order. Only the DATA
				// column, the absolute file path, is used.
				Cursor mediaCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
				// A null cursor or an empty result leaves allImagePaths empty, and onPostExecute
				// then finishes the activity when the folder list comes out empty.
				if (mediaCursor != null) {
					if (mediaCursor.moveToFirst()) {
						do {
							String path = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
							allImagePaths.add(path);
						} while (mediaCursor.moveToNext());
					}
				}
				if (mediaCursor != null) {
					mediaCursor.close();
				}

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				refreshGrid();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// An empty folder closes the screen, for example after its last image was hidden
				// or deleted.
				if (folderImagePaths.size() == 0) {
					finish();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ImagesGalleryImagesActivity.this);
			progressDialog.setMessage(getString(R.string.strPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Refresh the grid of Images
	 */
	private void refreshGrid() {
		// Builds a new list, so positions taken from the old list no longer apply.
		folderImagePaths = new ArrayList<String>();
		try {
			for (int i = 0; i < allImagePaths.size(); i++) {
				// The parent path is everything before the last slash, so "/sdcard/DCIM/a.jpg"
				// gives "/sdcard/DCIM". The try wraps the whole loop, so an exception ends the
				// scan with the images matched so far.
				String parentPath = allImagePaths.get(i).substring(0, allImagePaths.get(i).lastIndexOf("/"));
				if (parentPath.equals(folderPath)) {
					folderImagePaths.add(allImagePaths.get(i));
				}
			}
		} catch (Exception e) {
		}

		int columns;
		// Large and extra-large screens get 5 columns; all others get 3.
		if (isTabletLayout(this)) {
			columns = 5;
		} else {
			columns = 3;
		}
		// Screen width minus one dp of spacing beside each column, split evenly. With a 1080 px
		// width, 3 columns and dpToPx(1) returning 3, the cell is (1080 - 4 * 3) / 3 = 356 px.
		thumbnailSize = (ApplicationOwnGallery.displaySize.x - ((columns + 1) * ApplicationOwnGallery.dpToPx(1))) / columns;
		gridView.setColumnWidth(thumbnailSize);
		// The adapter is attached on the first refresh only; later refreshes just notify it.
		if (gridView.getAdapter() == null) {
			gridView.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Large and extra large screens get more grid columns
	 */
	private boolean isTabletLayout(Context context) {
		// Masks the size bits out of screenLayout and compares them with the large and xlarge
		// constants; normal and small screens give false.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the grid is rebuilt from MediaStore each time the screen comes
		// back to the foreground.
		new LoadImagesTask().execute();
	}

	/**
	 * Confirmation dialog to delete the selected images
	 */
	private void showDeleteConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.strDeleteImage));
		builder.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedImages));
		// Only the positive button starts deletion; the negative one just closes the dialog.
		builder.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The task reads selectedPaths when it runs, so it deletes the selection current
				// at that moment.
				new DeleteImagesTask().execute();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Do nothing
			}
		});
		builder.show();
	}

	/**
	 * Delete the selected files from EXTERNAL Storage
	 */
	private boolean deleteSelectedDocuments() {
		boolean fileDeleted = false;
		try {
			// Resolves the folder through the stored tree. When this returns null, nothing is
			// deleted and the method returns false.
			androidx.documentfile.provider.DocumentFile documentFile = AppUtils.getDocumentFile(folderPath, this);
			if (documentFile != null) {
				boolean lastDeleted = false;
				// Each picked file is looked up by name in the folder's document tree. A name not
				// found there counts as a failure for that path.
				for (int i = 0; i < selectedPaths.size(); i++) {
					String sourcePath = selectedPaths.get(i);
					String filename = AppUtils.getNewFileName(sourcePath);
					String destPath = prefs.getString("pref_ext_storage_path", "") + "/"
							+ filename;
					androidx.documentfile.provider.DocumentFile sourceDoc = documentFile.findFile(AppUtils.getFileName(sourcePath));
					if (sourceDoc != null) {
						lastDeleted = sourceDoc.delete();
						AppUtils.removeFromMediaStore(ImagesGalleryImagesActivity.this, sourcePath);
						allImagePaths.remove(sourcePath);
					} else {
						lastDeleted = false;
					}
				}
				// Leaves selection mode and clears selectedPaths once the loop has handled every
				// path.
				onBackPressed();
				// Returns the outcome of the last path only.
				fileDeleted = lastDeleted;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileDeleted;
	}

	@SuppressLint("InlinedApi")
	public void showStorageAccessDialog() {
		// A full-screen explanation dialog whose continue button opens the system folder picker.
		// Request code 42 ties the answer to onActivityResult.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_tutorial_for_write_access);
		if (dialog.getWindow() != null) {
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(dialog.getWindow().getAttributes());
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(layoutParams);
		}
		int appColor = prefs.getInt("pref_selected_app_color",
				ContextCompat.getColor(this, R.color.colorPrimary));
		((TextView) dialog.findViewById(R.id.textViewContinue)).setTextColor(appColor);
		((LinearLayout) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				// Asks for read, write, persistable and prefix grants on the chosen tree, so the
				// grant can be kept with takePersistableUriPermission.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				startActivityForResult(i, 42);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only answers to the folder-picker request 42 that come back with RESULT_OK are handled.
		if ((resultCode == RESULT_OK) && (requestCode == 42)) {
			Uri treeUri = data.getData();
			int takeFlags = data.getFlags();
			// Keeps just the read and write bits of the returned flags, the only ones
			// takePersistableUriPermission accepts.
			takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
			}
			androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromTreeUri(this, treeUri);
			// The tree is accepted only when it has a child named "Android". Otherwise the URI is
			// not stored, and a toast reports the wrong choice.
			androidx.documentfile.provider.DocumentFile androidFile = documentFile.findFile("Android");
			if (androidFile != null) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("pref_ext_uri_tree", treeUri.toString());
				ed.apply();
				// With the tree saved, the current selection is deleted right away through
				// deleteSelectedDocuments.
				deleteSelectedDocuments();

			} else {
				Toast.makeText(ImagesGalleryImagesActivity.this, getString(R.string.strInvalidDirectoryChosen),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layHide:
			// Hiding also asks for one interstitial when a network is available and the pro
			// purchase flag is false. The hide itself runs either way.
			if (AppUtils.isNetworkAvailable(this)
					&& !AppUtils.getBooleanPref(this, "pref_pro_app_purchased",
					false)) {
				if(!interstitialRequested) {
					interstitialRequested = true;
					initUnityAds();
				}
			}

			hideSelected();

			break;
		case R.id.layDelete:
			showDeleteConfirm();
			break;
		case R.id.layShare:
			shareSelected();
			break;
		}
	}

	/**
	 * Hide Selected Files
	 */
	private void hideSelected() {
		// An empty selection only shows a toast.
		if (selectedPaths.size() == 0) {
			Toast.makeText(ImagesGalleryImagesActivity.this, getString(R.string.strNoImagesSelected), Toast.LENGTH_SHORT).show();
			
		} else {
			new MoveImagesTask().execute();
		}
	}


	/**
	 * Asynctask to Hide Selected Images
	 */
	private class MoveImagesTask extends AsyncTask<String, String, Boolean> {
		/**
		 * A custom dialog with a donut gauge, a byte counter and a file counter, all filled by
		 * onProgressUpdate.
		 */
		Dialog progressDialog;
		DonutProgress donutProgress;
		TextView titleText;
		TextView subText;
		TextView numberText;
		/**
		 * Sum of the sizes of all picked files, measured in onPreExecute before copying starts.
		 */
		long totalBytes = 0;
		/**
		 * Bytes handled so far and the time of the last progress update, which throttles updates
		 * in mode 1.
		 */
		long copiedBytes = 0, lastUpdateTime = 0;
		/**
		 * Document tree of the folder. onPreExecute fetches it only when a tree URI is stored and
		 * the SDK is above KITKAT, and mode 1 uses it to delete originals.
		 */
		androidx.documentfile.provider.DocumentFile documentFile = null;

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				for (int i = 0; i < selectedPaths.size(); i++) {
					String sourcePath = selectedPaths.get(i);
					String filename = AppUtils.getNewFileName(sourcePath);
					if (storageMode == 0) {
						// In mode 0 each file's whole size is counted before its rename, so
						// progress moves one file at a time.
						copiedBytes = copiedBytes + (new File(sourcePath).length());
						publishProgress("" + (i + 1), "" + totalBytes, "" + copiedBytes);
						// Hidden destination under the external storage root, named by
						// AppUtils.getNewFileName from the source path.
						String destPath = Environment.getExternalStorageDirectory()
								+ "/.clockplus/.clockplus_DoNotDelete/.file" + "/" + filename;
						// In mode 0, the file is moved by rename into the hidden folder. It is
						// recorded and dropped from the grid only if the rename succeeds.
						if (new File(sourcePath).renameTo(new File(destPath))) {
							AppUtils.removeFromMediaStore(ImagesGalleryImagesActivity.this, sourcePath);
							hiddenFilesDb.addHiddenFile(sourcePath, destPath,folderName, "Images",
									0);
							allImagePaths.remove(sourcePath);
						}
					} else if (storageMode == 1) {
						// In mode 1 the file is copied into the folder from pref_ext_storage_path,
						// and the original is then removed through the document tree.
						String destPath = prefs.getString("pref_ext_storage_path", "") + "/"
								+ filename;
						try (InputStream inputStream = new FileInputStream(sourcePath);
							 OutputStream outputStream = new FileOutputStream(destPath)) {
							byte[] buffer = new byte[1024];
							int bytesRead;
							while ((bytesRead = inputStream.read(buffer)) > 0) {
								outputStream.write(buffer, 0, bytesRead);
								copiedBytes = copiedBytes + bytesRead;
								long time = System.currentTimeMillis();
								// Progress is published at most once every 500 ms during a copy,
								// so a large file does not flood the UI thread.
								if (time - lastUpdateTime > 500) {
									lastUpdateTime = time;
									publishProgress("" + (i + 1), "" + totalBytes, "" + copiedBytes);
								}
							}
							inputStream.close();
							outputStream.close();
							// The hidden-file record is written only after the copy loop has
							// finished without an IOException.
							hiddenFilesDb.addHiddenFile(sourcePath, destPath,folderName, "Images",
									0);
						} catch (IOException e) {
							e.printStackTrace();
							// Without a whole copy the original is kept.
							continue;
						}
						// The original is removed from MediaStore and allImagePaths only if its
						// delete through the tree succeeds.
						if (documentFile != null) {
							androidx.documentfile.provider.DocumentFile sourceDoc = documentFile.findFile(AppUtils.getFileName(sourcePath));
							boolean fileDeleted = sourceDoc != null && sourceDoc.delete();
							if (fileDeleted) {
								AppUtils.removeFromMediaStore(ImagesGalleryImagesActivity.this, sourcePath);
								allImagePaths.remove(sourcePath);
							}
						}
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean deleted) {
			try {
				AppUtils.startSync(ImagesGalleryImagesActivity.this, false);
				// In mode 1, with no tree and no stored URI on an SDK above KITKAT, the access
				// dialog is shown instead of a refresh. Every other case clears the selection,
				// rebuilds the grid, and then either finishes or leaves selection mode.
				if (storageMode == 1) {
					if(documentFile==null && prefs
							.getString("pref_ext_uri_tree", "")
							.equals("") && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
					{
						showStorageAccessDialog();
					}
					else {
						selectedPaths = new ArrayList<String>();
						refreshGrid();
						imageAdapter.notifyDataSetChanged();
						if (folderImagePaths.size() == 0) {
							finish();
						} else {
							onBackPressed();
						}
					}
				}
				else {
					selectedPaths = new ArrayList<String>();
					refreshGrid();
					imageAdapter.notifyDataSetChanged();
					if (folderImagePaths.size() == 0) {
						finish();
					} else {
						onBackPressed();
					}
				}
				// The progress dialog is dismissed last, after the selection and the grid are
				// updated.
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

			} catch (Exception e) {
			}
		}

		@Override
		protected void onProgressUpdate(String... p) {
			try {
				String filesCopied = p[0];
				String totalBytes = AppUtils.formatFileSize(Long.parseLong(p[1]));
				String copiedBytes = AppUtils.formatFileSize(Long.parseLong(p[2]));
				// Percent from copied and total bytes, using long division before the float cast.
				// For example, 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
				float prog = ((Long.parseLong(p[2]) * 100) / Long.parseLong(p[1]));
				donutProgress.setProgress((int) prog);
				subText.setText(copiedBytes + "/" + totalBytes);
				// The file counter shows the number of the file being handled over the number
				// picked, for example "2/5".
				numberText.setText(filesCopied + "/" + selectedPaths.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new Dialog(ImagesGalleryImagesActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
			titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
			subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
			numberText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);
			totalBytes = 0;
			// Totals the sizes of all picked files up front so the gauge has a denominator. A file
			// that does not exist adds 0 bytes, since File.length returns 0 for it.
			for (int i = 0; i < selectedPaths.size(); i++) {
				File sourceFile = new File(selectedPaths.get(i));
				totalBytes = totalBytes + sourceFile.length();
			}
			donutProgress.setMax(100);
			subText.setText("0/" + AppUtils.formatFileSize(totalBytes));
			numberText.setText("1/" + selectedPaths.size());
			donutProgress.setProgress(0);
			progressDialog.show();
			if (storageMode == 1
					&& !prefs.getString("pref_ext_uri_tree", "")
							.equals("")) {
				if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					documentFile = AppUtils.getDocumentFile(folderPath, ImagesGalleryImagesActivity.this);
				}
			}
		}
	}

	/**
	 * Share Selected Files
	 */
	private void shareSelected() {
		// Hands the selection to AppUtils.sharePaths; selection mode stays on afterwards.
		AppUtils.sharePaths(this, selectedPaths);
	}


	/**
	 * Initialize Unity Ads
	 */
	private void initUnityAds() {
		// Registers AdsListener before initializing, so the ready callback can show the
		// interstitial as soon as it loads.
		UnityAds.addListener(new AdsListener());
		UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false);
	}

	public void showInterstitial() {
		// Shows the "Interstitial_Android" placement only when it is ready. Otherwise nothing
		// happens, and a later ready callback may try again.
		if (UnityAds.isReady("Interstitial_Android")) {
			interstitialShown = true;
			UnityAds.show(ImagesGalleryImagesActivity.this, "Interstitial_Android");
		}
	}

	private class AdsListener implements IUnityAdsListener {

		@Override
		public void onUnityAdsReady(String s) {
			Log.d("Unity Ads", "Interstitial ready");
			// Shows the interstitial on the first ready callback only, guarded by
			// interstitialShown.
			if(!interstitialShown) {
				showInterstitial();
			}
		}

		@Override
		public void onUnityAdsStart(String s) {
			Log.d("Unity Ads", "Interstitial started");
		}

		@Override
		public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
			Log.d("Unity Ads", "Interstitial finished");
		}

		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
			Log.d("Unity Ads", "Interstitial error: " + s);
		}
	}

	private class BannerListener implements BannerView.IListener {

		@Override
		public void onBannerLoaded(BannerView bannerAdView) {
			// Called when the banner is loaded.
			adLayout.setVisibility(View.VISIBLE);
			Log.d("Unity Ads", "Banner loaded");
		}

		@Override
		public void onBannerClick(BannerView bannerAdView) {
			// Called when the banner is clicked.
		}

		@Override
		public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
			// Called when the banner fails to load.
			Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
			// Hides the ad area when the banner fails, so it takes no space in the layout.
			adLayout.setVisibility(View.GONE);
		}

		@Override
		public void onBannerLeftApplication(BannerView bannerView) {
			// Called when the banner link is about to launch an external application.
		}
	}
}
