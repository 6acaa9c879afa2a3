/*
 * Robolectric tests exercise the first tab of MainActivity, a grid of image folders backed by the
 * vault database and the FakeMediaStore provider. FakeMediaStore.install creates the vault
 * directory where hidden images are written. openTab builds the activity and keeps the tab's grid
 * for the cell helper. Seeded rows appear after the test calls the fragment's onResume and drains
 * the looper. The tests cover listing, creating, refusing a duplicate name, renaming, opening,
 * deleting, and starting a move with no target chosen.
 */
package app.files.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixlevik.clockplus.FakeMediaStore;
import com.ixlevik.clockplus.R;
import com.ixlevik.clockplus.activities.MainActivity;
import com.ixlevik.clockplus.plus.images.ImagesHiddenActivity;
import com.ixlevik.clockplus.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HiddenFoldersFragmentTest {

    private GridView grid;

    private String cell(int position, int id) {
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void name(String name) {
        // The latest dialog is the name dialog just opened by the fab or by a rename entry.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFolderName)).setText(name);
        dialog.findViewById(R.id.layCreate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment openTab() {
        // Set here because the class has no @Before, so every test goes through openTab first.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first attached fragment is the images tab.
        Fragment tab = main.getSupportFragmentManager().getFragments().get(0);
        grid = tab.requireView().findViewById(R.id.gridView1);
        return tab;
    }

    @Test
    public void foldersAreListedCreatedRenamedDeletedAndOpened() throws Exception {
        // install also empties the fake store's lists, so nothing carries over from another test.
        File vault = new File(FakeMediaStore.install(), ".clockplus/.clockplus_DoNotDelete/.file");
        Fragment tab = openTab();
        MainActivity main = (MainActivity) tab.requireActivity();
        // The default folder shows with a count of 0; name and count are joined so one assertion
        // checks both.
        assertEquals(main.getString(R.string.strMyImages) + " 0", cell(0, R.id.textViewFolderName) + " " + cell(0, R.id.textViewFolderItemCount));

        tab.requireView().findViewById(R.id.fab).performClick();
        name("Trips");
        tab.requireView().findViewById(R.id.fab).performClick();
        // The second "Trips" is refused, leaving the default folder plus one.
        name("Trips");
        assertEquals(main.getString(R.string.strFolderNameAlreadyExists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getAdapter().getCount());

        DatabaseHelper db = new DatabaseHelper(main);
        // Writes a 10-byte file into the vault and lists it in the fake store.
        File image = FakeMediaStore.media(vault, "a.jpg", 10);
        db.addHiddenFile("/old/a.jpg", image.getPath(), "Trips", "Images", 0);
        // Calling onResume directly reloads the grid so the new file is counted.
        tab.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trips 1", cell(1, R.id.textViewFolderName) + " " + cell(1, R.id.textViewFolderItemCount));

        grid.getChildAt(1).findViewById(R.id.imageViewMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layRename).performClick();
        name("Travel");
        assertEquals("Travel 1", cell(1, R.id.textViewFolderName) + " " + cell(1, R.id.textViewFolderItemCount));
        // Renaming moved the image row to "Travel" as well.
        assertEquals(1, db.getHiddenFiles("Travel", "Images").getCount());

        grid.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagesHiddenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Travel", open.getStringExtra("FOLDER_NAME"));

        grid.getChildAt(1).findViewById(R.id.imageViewMenu).performClick();
        // The first dialog is the row menu; confirming delete opens an AlertDialog on top of it.
        ShadowDialog.getLatestDialog().findViewById(R.id.layDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(image.exists());
        assertEquals(0, db.getHiddenFiles("Travel", "Images").getCount());
        // Only the default image folder remains, and its file on disk is gone.
        assertEquals(1, db.getImageFolders().getCount());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aMoveDialogOpensWithNoTargetChosen() throws Exception {
        File vault = new File(FakeMediaStore.install(), ".clockplus/.clockplus_DoNotDelete/.file");
        Fragment tab = openTab();
        tab.requireView().findViewById(R.id.fab).performClick();
        name("Trips");
        DatabaseHelper db = new DatabaseHelper(tab.requireContext());
        // The file goes to the default folder under its localized name, so the default folder has
        // something to move.
        db.addHiddenFile("/old/a.jpg", FakeMediaStore.media(vault, "a.jpg", 10).getPath(), tab.getString(R.string.strMyImages), "Images", 0);
        tab.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).findViewById(R.id.imageViewMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layMove).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.layMove).performClick();
        grid.getChildAt(1).findViewById(R.id.imageViewMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layRename).performClick();
        name("Travel");

        grid.getChildAt(1).findViewById(R.id.imageViewMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layMove).performClick();
        // In the new move dialog nothing is picked, so the move is refused and the file stays in
        // "Travel".
        ShadowDialog.getLatestDialog().findViewById(R.id.layMove).performClick();
        assertEquals(tab.getString(R.string.strPleaseSelectAFolderFirst), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getHiddenFiles("Travel", "Images").getCount());
    }
}
