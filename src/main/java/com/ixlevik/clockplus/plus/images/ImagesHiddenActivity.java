/*
 * Shows the images hidden in one folder as a grid of square thumbnails, lets the user select some
 * of them and then unhide, delete or share them, and shows ads to users who have not bought the
 * pro version. refreshList rebuilds hiddenImages from DatabaseHelper on every resume and after
 * each action, and the adapter draws cells from that list. Taps and long presses drive
 * selectionMode, which fills selectedPaths and selectedOriginalPaths as two index-aligned lists.
 * The background tasks then read those lists, change files and database rows, reload the list and
 * call onBackPressed to leave selection mode.
 */
package com.ixlevik.clockplus.plus.images;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.BaseActivity;
import com.ixlevik.clockplus.utils.AppUtils;
import com.ixlevik.clockplus.utils.DatabaseHelper;
import app.files.model.HiddenFileItem;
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
 * The activity is its own click and long-click listener: onClick handles the three bottom-menu
 * buttons and onItemLongClick enters selection mode. The long-click listener is detached while
 * selecting and reattached by onBackPressed.
 */
public class ImagesHiddenActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {
	//View
	GridView gridView;
	LinearLayout hideLayout;
	LinearLayout deleteLayout;
	LinearLayout shareLayout;
	LinearLayout bottomMenuLayout;
	LinearLayout topLayout;
	ImageView hideIcon;
	ImageView deleteIcon;
	ImageView shareIcon;
	ImageView selectAllIcon;
	TextView selectImagesText;
	/**
	 * Theme index read from preferences; applyTheme maps 0 to 24 onto a style, and any other value
	 * leaves the default theme.
	 */
	int appNumber;
	int appColor;
	private RelativeLayout adContainer;
	RelativeLayout noPhotoLayout;
	FloatingActionButton fab;

	//Others
	DatabaseHelper dbHelper;
	MenuItem menuEdit;
	SharedPreferences prefs;
	String folderName = "";
	/**
	 * Side in pixels of each square cell; 100 applies only until refreshList computes it from the
	 * display width, and getView applies it to every cell.
	 */
	int thumbSize = 100;
	/**
	 * Decides whether a tap toggles selection or opens the single-image screen, and whether Back
	 * leaves selection or finishes the activity.
	 */
	boolean selectionMode = false;

	/**
	 * Replaced with a new list by each refreshList; a grid position is an index into it.
	 */
	ArrayList<HiddenFileItem> hiddenImages = new ArrayList<>();
	/**
	 * Hidden-copy paths of the selected images in selection order; the adapter marks a cell
	 * selected when its path is in this list.
	 */
	ArrayList<String> selectedPaths = new ArrayList<>();
	/**
	 * Original paths at the same indexes as selectedPaths; UnhideImagesTask reads index i of both
	 * lists as one pair.
	 */
	ArrayList<String> selectedOriginalPaths = new ArrayList<>();
	/**
	 * Set on the first unhide, so the interstitial listener is added and the SDK initialised at
	 * most once per activity instance.
	 */
	private boolean unityRequested = false;
	/**
	 * Set just before an interstitial is shown, so later ready callbacks do not show another one.
	 */
	private boolean interstitialShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be set before setContentView, so preferences are read and applyTheme
		// runs before the layout is inflated.
		prefs = getSharedPreferences("preferences", MODE_PRIVATE);
		appNumber = prefs.getInt("pref_selected_app_number", 0);
		appColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
		applyTheme();

		AppUtils.setupActivity(this);
		setContentView(R.layout.plus_activity_images_hidden);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		dbHelper = new DatabaseHelper(this);
		noPhotoLayout          = (RelativeLayout) findViewById(R.id.layNoPhoto);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		// The single state entry matches any view state, so the button is tinted with appColor in
		// every state.
		fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}},new int[]{appColor}));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The gallery screen receives the current folder name; after it closes, onResume
				// reloads this grid.
				Intent intent = new Intent(ImagesHiddenActivity.this, ImagesGalleryFoldersActivity.class);
				intent.putExtra("FOLDER_NAME", folderName);
				startActivity(intent);
			}
		});

		//Get Folder Name
		Bundle extras = getIntent().getExtras();
		// Without extras folderName stays empty and the title is left unchanged, and refreshList
		// still uses that empty name as the folder filter.
		if (extras != null) {
			folderName = extras.getString("FOLDER_NAME");
			setTitle(folderName);
		}

		//GridView
		gridView = (GridView) findViewById(R.id.gridView1);
		TextView textViewNoPhoto = (TextView) findViewById(R.id.textViewNoPhoto);
		ImageView imageViewNoPhoto = (ImageView) findViewById(R.id.imageViewNoPhoto);
		textViewNoPhoto.setText(getString(R.string.strNoImagesAvailable));
		imageViewNoPhoto.setBackgroundResource(R.drawable.ic_no_image);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a tap only toggles the cell; otherwise it opens the
				// single-image screen with the folder and grid position, not a path.
				if (selectionMode) {
					toggleSelection(position);
				} else {
					Intent intent = new Intent(ImagesHiddenActivity.this, ImagesHiddenSingleActivity.class);
					intent.putExtra("FOLDER_NAME", folderName);
					intent.putExtra("POSITION", position);
					startActivity(intent);
				}
			}
		});
		gridView.setOnItemLongClickListener(this);

		//Top Layout
		topLayout = (LinearLayout) findViewById(R.id.layTop);
		// Both the top bar and the bottom menu start hidden and appear only in selection mode.
		topLayout.setVisibility(View.GONE);

		//Bottom Menu
		bottomMenuLayout = (LinearLayout) findViewById(R.id.layBottomMenu);
		int bgColor = prefs.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
		bottomMenuLayout.setBackgroundColor(bgColor);
		bottomMenuLayout.setVisibility(View.GONE);

		hideLayout = (LinearLayout) findViewById(R.id.layHide);
		hideLayout.setOnClickListener(this);
		deleteLayout = (LinearLayout) findViewById(R.id.layDelete);
		deleteLayout.setOnClickListener(this);
		shareLayout = (LinearLayout) findViewById(R.id.layShare);
		shareLayout.setOnClickListener(this);

		selectImagesText = (TextView) findViewById(R.id.textViewSelectImages);
		selectAllIcon = (ImageView) findViewById(R.id.imageViewSelectAll);
		selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		hideIcon = (ImageView) findViewById(R.id.imageViewHide);
		deleteIcon = (ImageView) findViewById(R.id.imageViewDelete);
		shareIcon = (ImageView) findViewById(R.id.imageViewShare);

		hideIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		deleteIcon.setColorFilter(Color.parseColor("#FFFFFF"));
		shareIcon.setColorFilter(Color.parseColor("#FFFFFF"));

		selectAllIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If every image is already selected, the tap clears the selection; otherwise it
				// refills both lists with every image in grid order, so their indexes still match.
				// Example: with 2 of 5 selected, one tap selects all 5 and the counter reads
				// (5/5); a second tap gives (0/5).
				if (selectedPaths.size() == hiddenImages.size()) {
					selectedOriginalPaths = new ArrayList<>();
					selectedPaths = new ArrayList<>();
					selectAllIcon.setImageResource(R.drawable.ic_uncheck);

				} else if (selectedPaths.size() >= 0) {
					selectedOriginalPaths = new ArrayList<>();
					selectedPaths = new ArrayList<>();
					for (int i = 0; i < hiddenImages.size(); i++) {
						selectedPaths.add(hiddenImages.get(i).getPath());
						selectedOriginalPaths.add(hiddenImages.get(i).getOriginalPath());
					}
					selectAllIcon.setImageResource(R.drawable.ic_check);
				}

				selectImagesText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + hiddenImages.size() + ")");
				adapter.notifyDataSetChanged();
			}
		});

		// The shared bottom-menu layout is relabelled as unhide with an unlock icon, because this
		// screen only reveals images.
		TextView textViewHide = (TextView) findViewById(R.id.textViewHide);
		textViewHide.setText(getString(R.string.strUnhide));
		hideIcon.setImageResource(R.drawable.ic_unlock);

		// Ads are set up only for users without the pro purchase; BannerAdListener shows the
		// container once the banner loads and hides it on failure.
		if (!AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
			adContainer = (RelativeLayout) findViewById(R.id.mAdViewUnity);
			UnityAds.initialize(this, "UNITY_GAME_ID", null, false, true);
			BannerView.IListener bannerListener = new BannerAdListener();
			BannerView bannerView = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
			bannerView.setListener(bannerListener);
			bannerView.load();
			adContainer.addView(bannerView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		// Only the first menu item is used. It is hidden while the folder is empty, and
		// refreshList calls invalidateOptionsMenu so this runs again whenever the count changes.
		menuEdit = menu.getItem(0);
		if (hiddenImages.size() == 0) {
			menuEdit.setVisible(false);
		} else {
			menuEdit.setVisible(true);
		}

		return true;
	}

	/**
	 * Entering selection mode detaches this listener, so further long presses are ignored until
	 * onBackPressed reattaches it; the pressed cell becomes the first selection.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (selectionMode) {
			selectionMode = false;
			fab.show();
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);

		} else {
			selectionMode = true;
			fab.hide();
			bottomMenuLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			gridView.setOnItemLongClickListener(null);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
			}

			if (menuEdit != null) menuEdit.setVisible(false);
			toggleSelection(position);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();

				return true;

			// Enters selection mode the same way a long press does, but selects nothing, so the
			// counter shows the current selection size over the image count.
			case R.id.action_edit:
				if (!selectionMode) {
					selectionMode = true;
					fab.hide();
					bottomMenuLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					gridView.setOnItemLongClickListener(null);
					if (getSupportActionBar() != null) {
						getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
					}

					if (menuEdit != null) menuEdit.setVisible(false);
					selectImagesText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + hiddenImages.size() + ")");
					selectAllIcon.setImageResource(R.drawable.ic_uncheck);
				}

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reloading on every resume makes images added from the screens started here appear when the
	 * user returns; refreshList hides the empty-state view again when there are images.
	 */
	@Override
	public void onResume() {
		super.onResume();
		noPhotoLayout.setVisibility(View.VISIBLE);
		refreshList();
	}

	/**
	 * Back and the toolbar close icon both leave selection mode first: both lists are cleared, the
	 * bars hidden, the long-click listener reattached and the arrow icon restored. Back finishes
	 * the activity only outside selection mode, and the tasks call this method after their work to
	 * leave selection mode.
	 */
	@Override
	public void onBackPressed() {
		if (selectionMode) {
			selectedPaths.clear();
			selectedOriginalPaths.clear();
			adapter.notifyDataSetChanged();
			selectionMode = false;
			fab.show();
			bottomMenuLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			gridView.setOnItemLongClickListener(this);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
			}

			if (menuEdit != null) menuEdit.setVisible(true);
		} else {
			finish();
		}
	}

	/**
	 * Each check is independent, so at most one style is set; values outside 0 to 24 set none.
	 */
	private void applyTheme() {
		if (appNumber == 0) setTheme(R.style.AppThemeForAll);
		if (appNumber == 1) setTheme(R.style.AppThemeForAll1);
		if (appNumber == 2) setTheme(R.style.AppThemeForAll2);
		if (appNumber == 3) setTheme(R.style.AppThemeForAll3);
		if (appNumber == 4) setTheme(R.style.AppThemeForAll4);
		if (appNumber == 5) setTheme(R.style.AppThemeForAll5);
		if (appNumber == 6) setTheme(R.style.AppThemeForAll6);
		if (appNumber == 7) setTheme(R.style.AppThemeForAll7);
		if (appNumber == 8) setTheme(R.style.AppThemeForAll8);
		if (appNumber == 9) setTheme(R.style.AppThemeForAll9);
		if (appNumber == 10) setTheme(R.style.AppThemeForAll10);
		if (appNumber == 11) setTheme(R.style.AppThemeForAll11);
		if (appNumber == 12) setTheme(R.style.AppThemeForAll12);
		if (appNumber == 13) setTheme(R.style.AppThemeForAll13);
		if (appNumber == 14) setTheme(R.style.AppThemeForAll14);
		if (appNumber == 15) setTheme(R.style.AppThemeForAll15);
		if (appNumber == 16) setTheme(R.style.AppThemeForAll16);
		if (appNumber == 17) setTheme(R.style.AppThemeForAll17);
		if (appNumber == 18) setTheme(R.style.AppThemeForAll18);
		if (appNumber == 19) setTheme(R.style.AppThemeForAll19);
		if (appNumber == 20) setTheme(R.style.AppThemeForAll20);
		if (appNumber == 21) setTheme(R.style.AppThemeForAll21);
		if (appNumber == 22) setTheme(R.style.AppThemeForAll22);
		if (appNumber == 23) setTheme(R.style.AppThemeForAll23);
		if (appNumber == 24) setTheme(R.style.AppThemeForAll24);
	}

	/**
	 * Cells are recycled through convertView, so every badge and overlay visibility is set in both
	 * branches; a reused cell would otherwise keep the state of its previous image. getItem and
	 * getItemId return fixed values because the click handlers work from the position alone.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return hiddenImages.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint({"ViewHolder", "InflateParams"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (vi == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.plus_activity_images_hidden_list_items, parent, false);
			}

			// Forces each cell into a thumbSize square, matching the column width that refreshList
			// set on the grid.
			ViewGroup.LayoutParams layoutParams = vi.getLayoutParams();
			layoutParams.height = layoutParams.width = thumbSize;
			vi.setLayoutParams(layoutParams);

			ImageView overlayView = (ImageView) vi.findViewById(R.id.imageView2);
			ImageView imageViewSelected = (ImageView) vi.findViewById(R.id.checkBox1);
			ImageView imageViewPlay = (ImageView) vi.findViewById(R.id.imageViewPlay);
			imageViewPlay.setVisibility(View.GONE);
			ImageView imageViewCloud = (ImageView) vi.findViewById(R.id.imageViewCloud);
			// Sync state 0 hides the cloud badge; any other value shows it.
			if (hiddenImages.get(position).getSyncState() == 0) {
				imageViewCloud.setVisibility(View.GONE);
			} else {
				imageViewCloud.setVisibility(View.VISIBLE);
			}

			// Selection is matched by hidden path, so the overlay and check follow the image even
			// when the cell view is reused.
			if (selectedPaths.contains(hiddenImages.get(position).getPath())) {
				overlayView.setVisibility(View.VISIBLE);
				imageViewSelected.setVisibility(View.VISIBLE);
			} else {
				overlayView.setVisibility(View.GONE);
				imageViewSelected.setVisibility(View.GONE);
			}

			ImageView imageView = (ImageView) vi.findViewById(R.id.imageView1);
			try {
				String path = hiddenImages.get(position).getPath();
				// Picasso loads the hidden file itself, scaled to 256 by 256 and center-cropped
				// into the cell, and shows the placeholder when the load fails; the try only
				// guards building the request.
				RequestCreator creator = Picasso.get().load(new File(path));
				creator.resize(256, 256);
				creator.centerCrop();
				creator.error(R.drawable.ic_image_placeholder);
				creator.into(imageView);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return vi;
		}
	};

	/**
	 * Adds or removes the image from both lists together, keyed by its hidden path. Example:
	 * selecting positions 3 then 1 gives paths [p3, p1] and originals [o3, o1]; tapping 3 again
	 * leaves [p1] and [o1]. The select-all icon is checked only when every image is selected.
	 */
	private void toggleSelection(int position) {
		if (selectedPaths.contains(hiddenImages.get(position).getPath())) {
			selectedPaths.remove(hiddenImages.get(position).getPath());
			selectedOriginalPaths.remove(hiddenImages.get(position).getOriginalPath());
		} else {
			selectedPaths.add(hiddenImages.get(position).getPath());
			selectedOriginalPaths.add(hiddenImages.get(position).getOriginalPath());
		}

		selectImagesText.setText(getString(R.string.strSelectImages) + "(" + selectedPaths.size() + "/" + hiddenImages.size() + ")");
		if (selectedPaths.size() == hiddenImages.size()) {
			selectAllIcon.setImageResource(R.drawable.ic_check);
		} else {
			selectAllIcon.setImageResource(R.drawable.ic_uncheck);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletion starts only from the positive button; the negative button just closes the dialog.
	 */
	private void showDeleteConfirmDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.strDeleteImage));
		alert.setMessage(getString(R.string.strAreYouSureYouWantToDeleteSelectedImages));
		alert.setPositiveButton(getString(R.string.strDelete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new DeleteImagesTask().execute();
			}
		});

		alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * Deletes each selected hidden file in the background. For each file actually deleted, the
	 * grid item is removed on the UI thread and the database row deleted; a file that fails to
	 * delete keeps its row and stays in the grid.
	 */
	private class DeleteImagesTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			// Holds the outcome of the most recent delete; onPostExecute does not read it.
			boolean succeeded = false;
			for (int i = 0; i < selectedPaths.size(); i++) {
				String path = selectedPaths.get(i);
				File file = new File(path);
				succeeded = file.delete();
				if (succeeded) {
					// The grid reads hiddenImages on the UI thread, so the item is removed there.
					// The break stops iteration right after the removal, so the for-each loop
					// never continues over the changed list.
					runOnUiThread(() -> {
						for (HiddenFileItem hiddenFileItem : hiddenImages) {
							if (hiddenFileItem.getPath().equals(path)) {
								hiddenImages.remove(hiddenFileItem);
								adapter.notifyDataSetChanged();
								break;
							}
						}
					});

					// The row is removed only after the file is gone, so the database never lists
					// a path whose delete was not confirmed.
					dbHelper.deleteHiddenFile(path);
				}
			}

			return succeeded;
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// The delete button is only visible in selection mode, so the closing onBackPressed
			// leaves selection mode rather than finishing, and the reload makes the grid match the
			// database.
			AppUtils.startSync(ImagesHiddenActivity.this, false);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			refreshList();
			onBackPressed();
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user cannot change the selection while the
			// loop is still reading it.
			progressDialog = new ProgressDialog(ImagesHiddenActivity.this);
			progressDialog.setTitle(getString(R.string.strDeletingImage));
			progressDialog.setMessage(getString(R.string.strPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * An empty selection only shows a toast; no task or progress dialog starts.
	 */
	private void unhideSelected() {
		if (selectedPaths.size() == 0) {
			Toast.makeText(this, getString(R.string.strNoImagesSelected), Toast.LENGTH_SHORT).show();
		} else {
			new UnhideImagesTask().execute();
		}
	}

	/**
	 * Moves each selected image back out of hiding while a dialog shows byte and file progress.
	 * Storage type 0 renames the file to its original path; type 1 copies it out and then deletes
	 * the hidden file; other types are skipped. After each successful move the new path is scanned
	 * and the database row removed.
	 */
	private class UnhideImagesTask extends AsyncTask<String, String, Boolean> {
		DonutProgress donutProgress;
		TextView titleText, subText, numberText;
		Dialog progressDialog;
		/**
		 * totalBytes is summed in onPreExecute, copiedBytes grows as files move, and
		 * lastUpdateTime limits how often progress is published.
		 */
		long totalBytes = 0, copiedBytes = 0, lastUpdateTime = 0;

		@Override
		protected Boolean doInBackground(String ... params) {
			// selectedPaths and selectedOriginalPaths are parallel lists: index i of one is the hidden
			// copy and index i of the other is where it came from. Every add, remove and reset in
			// this class touches both so the pairs stay aligned.
			for (int i = 0; i < selectedPaths.size(); i++) {
				String path = selectedPaths.get(i);
				String newName = selectedOriginalPaths.get(i);
				String name = AppUtils.getFileName(newName);
				// The storage type of the original path picks the strategy below.
				int locationToSave = AppUtils.getStorageType(ImagesHiddenActivity.this, newName);

				// A rename copies no bytes, so progress jumps by the whole file size just before
				// the rename.
				if (locationToSave == 0) {
					File file = new File(path);
					copiedBytes += file.length();
					publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));

					File source = new File(path);
					File target = new File(newName);
					// If the rename fails, the file and its row stay, and the image is still
					// listed after the reload.
					boolean success = source.renameTo(target);
					if (success) {
						AppUtils.scanMediaFile(ImagesHiddenActivity.this, newName);
						dbHelper.deleteHiddenFile(path);
					}

				} else if (locationToSave == 1) {
					boolean success = false;
					if (prefs.getString("pref_ext_uri_tree", "").equals("")) {
						// No document tree granted: copy with plain file streams
						String internalTargetFolderName = prefs.getString("pref_int_storage_name", "") + "/" + "clockplus";
						// With no document tree granted, the target is a clockplus folder under
						// the stored internal storage name, not the original folder. Example: a
						// storage name of /storage/emulated/0 and a file a.jpg give
						// /storage/emulated/0/clockplus/a.jpg.
						newName                  = internalTargetFolderName+"/"+name;

						try (InputStream in = new FileInputStream(path);
							 OutputStream out = new FileOutputStream(newName)) {
							// Copies in 8 KiB chunks; read returns -1 at end of stream, which ends
							// the loop.
							byte[] buffer = new byte[8 * 1024];
							int read = -1;
							while((read = in.read(buffer)) > 0) {
								out.write(buffer, 0, read);
								copiedBytes += read;

								long currentTime = System.currentTimeMillis();
								// Progress is published at most about twice a second.
								// lastUpdateTime starts at 0, so the first chunk always publishes;
								// after that a chunk read 300 ms later is skipped and one read 600
								// ms later publishes.
								if (currentTime - lastUpdateTime > 500) {
									lastUpdateTime = currentTime;
									publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
								}
							}

							in.close();
							out.close();
							success = true;
						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						}
					} else {
						// The destination is the original path's parent folder; for example
						// /a/b/c.jpg gives /a/b. A new document with the file name and an empty
						// MIME type is created there.
						String outputPath = newName.substring(0, newName.lastIndexOf("/"));
						androidx.documentfile.provider.DocumentFile destinationFolder = AppUtils.getDocumentFile(outputPath, ImagesHiddenActivity.this);
						androidx.documentfile.provider.DocumentFile photoDocument = destinationFolder.createFile("", name);
						try (InputStream in = new FileInputStream(path);
							 OutputStream out = getContentResolver().openOutputStream(photoDocument.getUri())) {
							byte[] buffer = new byte[8 * 1024];
							int read = -1;
							while((read = in.read(buffer)) > 0) {
								if (out != null) out.write(buffer, 0, read);
								copiedBytes += read;

								long currentTime = System.currentTimeMillis();
								if (currentTime - lastUpdateTime > 500) {
									lastUpdateTime = currentTime;
									publishProgress(String.valueOf(i + 1), String.valueOf(totalBytes), String.valueOf(copiedBytes));
								}
							}

							in.close();
							if (out != null) out.close();
							// Without an output stream nothing was written.
							success = out != null;
						} catch (IOException e) {
							e.printStackTrace();
							success = false;
						}
					}

					// The hidden file is deleted only after a successful copy, and the scan and
					// row removal wait for that delete, so a failed copy leaves the image hidden
					// and listed.
					if (success) {
						File file = new File(path);
						boolean deleted = file.delete();
						if (deleted) {
							AppUtils.scanMediaFile(ImagesHiddenActivity.this, newName);
							dbHelper.deleteHiddenFile(path);
						}
					}
				}
			}

			return false;
		}

		/**
		 * Replaces both lists with empty ones before onBackPressed, which then has nothing left to
		 * clear but still leaves selection mode, and reloads the grid from the database.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			AppUtils.startSync(ImagesHiddenActivity.this, false);
			selectedPaths = new ArrayList<>();
			selectedOriginalPaths = new ArrayList<>();
			refreshList();
			adapter.notifyDataSetChanged();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			onBackPressed();
		}

		@Override
		protected void onProgressUpdate(String ... progress) {
			super.onProgressUpdate(progress);
			try {
				String counter = progress[0];
				String total = AppUtils.formatFileSize(Long.parseLong(progress[1]));
				String copied = AppUtils.formatFileSize(Long.parseLong(progress[2]));
				float per = (Long.parseLong(progress[2]) * 100 / Long.parseLong(progress[1]));

				donutProgress.setProgress((int) per);
				subText.setText(copied + "/" + total);
				numberText.setText(counter + "/" + selectedPaths.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so totalBytes is complete before any
			// progress is published and the counter starts at 1 of the selection size.
			progressDialog = new Dialog(ImagesHiddenActivity.this);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(R.layout.dialog_progress_dialog_custom);
			progressDialog.setCancelable(false);

			donutProgress = (DonutProgress) progressDialog.findViewById(R.id.donut_progress);
			titleText = (TextView) progressDialog.findViewById(R.id.textViewTitle);
			titleText.setText(ImagesHiddenActivity.this.getString(R.string.strDecrypting));
			subText = (TextView) progressDialog.findViewById(R.id.textViewSubText);
			numberText = (TextView) progressDialog.findViewById(R.id.textViewNumberOfFiles);

			//Calculate total
			totalBytes = 0;
			for (int i = 0; i < selectedPaths.size(); i++) {
				String path = selectedPaths.get(i);
				File file = new File(path);
				totalBytes += file.length();
			}

			donutProgress.setMax(100);
			subText.setText("0/" + AppUtils.formatFileSize(totalBytes));
			numberText.setText("1/" + selectedPaths.size());

			donutProgress.setProgress(0);
			progressDialog.show();
		}
	}

	/**
	 * Shares the hidden-copy paths, not the original locations.
	 */
	private void shareSelected() {
		AppUtils.sharePaths(this, selectedPaths);
	}

	/**
	 * Rebuilds hiddenImages from the "Images" rows for this folder, taking the new name as the
	 * hidden path and the old name as the original path, then sizes the grid and updates the empty
	 * view and menu.
	 */
	private void refreshList() {
		hiddenImages = new ArrayList<>();
		Cursor cursor = dbHelper.getHiddenFiles(folderName, "Images");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("HiddenFilesColumnID")));
				String newName = cursor.getString(cursor.getColumnIndex("HiddenFilesNewName"));
				String oldName = cursor.getString(cursor.getColumnIndex("HiddenFilesOldName"));
				int isSync = cursor.getInt(cursor.getColumnIndex("HiddenFilesIsSync"));

				// The cursor's row count, so every item in one load gets the same value.
				String count = String.valueOf(cursor.getCount());
				HiddenFileItem item = new HiddenFileItem(id, AppUtils.getFileName(newName), newName, count, oldName, isSync);
				hiddenImages.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();

		// Phones get three columns, and large or xlarge screens get five.
		int numColumns = 3;
		if (isTablet(this)) {
			numColumns = 5;
		}

		// The grid is divided into equal square cells. For example, if displaySize.x is 1080 and dpToPx(1.0F) is
		// 3, three columns give (1080 - 4 * 3) / 3 = 356.
		thumbSize = (ApplicationOwnGallery.displaySize.x - (numColumns + 1) * ApplicationOwnGallery.dpToPx(1.0F)) / numColumns;
		gridView.setColumnWidth(thumbSize);
		// The adapter is attached on the first load only; later loads just notify it, which keeps
		// the grid's current adapter.
		if (gridView.getAdapter() == null) {
			gridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		if (hiddenImages.size() == 0) {
			noPhotoLayout.setVisibility(View.VISIBLE);
		} else {
			noPhotoLayout.setVisibility(View.GONE);
		}

		// Re-runs onCreateOptionsMenu so the edit item is hidden or shown to match the new count.
		invalidateOptionsMenu();
	}

	/**
	 * Reads the size bits of screenLayout; only the large and xlarge classes count as a tablet.
	 */
	private boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		return (xlarge || large);
	}

	/**
	 * Unhide first starts the interstitial setup once for users without the pro purchase who have
	 * a network, then unhides either way; delete asks for confirmation and share runs right away.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layHide:
				if (AppUtils.isNetworkAvailable(this) && !AppUtils.getBooleanPref(this, "pref_pro_app_purchased", false)) {
					if (!unityRequested) {
						unityRequested = true;
						initUnityAds();
					}
				}
				unhideSelected();
				break;

			case R.id.layDelete:
				showDeleteConfirmDialog();
				break;

			case R.id.layShare:
				shareSelected();
				break;

			default:
				break;
		}
	}

	/**
	 * The listener is added before initialize, so the ready callback that shows the interstitial
	 * is not missed.
	 */
	private void initUnityAds() {
		UnityAds.addListener(new UnityInterstitialListener());
		UnityAds.initialize(this, "UNITY_GAME_ID", false);
	}

	/**
	 * Shows nothing unless the placement is ready; the flag is set before showing, so later ready
	 * callbacks are ignored.
	 */
	public void showInterstitialAd() {
		if (UnityAds.isReady("Interstitial_Android")) {
			interstitialShown = true;
			UnityAds.show(this, "Interstitial_Android");
		}
	}

	/**
	 * Hides the banner container when loading fails and shows it once a banner has loaded; clicks
	 * and leaving the app only need the empty handlers.
	 */
	private class BannerAdListener implements BannerView.IListener {

		@Override
		public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
			Log.d("Unity Ads", "Banner load failed Error: " + errorInfo);
			adContainer.setVisibility(View.GONE);
		}

		@Override
		public void onBannerLoaded(BannerView bannerView) {
			adContainer.setVisibility(View.VISIBLE);
			Log.d("Unity Ads", "Banner loaded");
		}

		@Override
		public void onBannerClick(BannerView bannerView) {
		}

		@Override
		public void onBannerLeftApplication(BannerView bannerView) {
		}
	}

	/**
	 * The first ready callback triggers showInterstitialAd, which checks the interstitial
	 * placement itself; the others only log.
	 */
	private class UnityInterstitialListener implements IUnityAdsListener {

		@Override
		public void onUnityAdsReady(String placementId) {
			Log.d("Unity Ads", "Interstitial ready");
			if (!interstitialShown) {
				showInterstitialAd();
			}
		}

		@Override
		public void onUnityAdsStart(String placementId) {
			Log.d("Unity Ads", "Interstitial started");
		}

		@Override
		public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
			Log.d("Unity Ads", "Interstitial finished");
		}

		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
			Log.d("Unity Ads", "Interstitial error: " + message);
		}
	}
}
