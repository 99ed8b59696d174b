/*
 * Drives the history screen as a user would, over entries saved through HistoryRepository, and
 * checks its list, search, copy, share, delete, clear-all and export. Helpers find views by their
 * shown text or content description, open long-press menus through the window list, run toolbar
 * menu items, and read the latest dialog and the chooser the activity started. Steps that load,
 * search or write end with AppHost.idle or waitFor, which run the main looper while background
 * threads go on in real time. The assertions that follow depend on those waits being long enough.
 */
package com.quadalor.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quadalor.R;
import com.quadalor.host.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.listeners.HistoryRepository;

/** The history screen as a user works it, over dictations saved by the app's history writer. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {

    /** Saves dictations as the dictation screens do, oldest first, and waits until they are stored. */
    private static void dictate(String... texts) throws InterruptedException {
        // One latch for the whole batch, counted down only by the last add's callback. The screen
        // lists later entries above earlier ones, so the last text given becomes the top row.
        CountDownLatch stored = new CountDownLatch(1);
        HistoryRepository store = HistoryRepository.getInstance(AppHost.app());
        for (int i = 0; i < texts.length; i++) {
            store.add(texts[i], "en", "tflite-base-topworld", 1500, i == texts.length - 1 ? stored::countDown : null);
        }
        assertTrue(stored.await(5, TimeUnit.SECONDS));
    }

    private static HistoryActivity open() {
        HistoryActivity activity = AppHost.launch(HistoryActivity.class, null);
        // 300 ms of looper and real time, so the rows loaded from the store are bound before the
        // caller reads them.
        AppHost.waitFor(300);
        return activity;
    }

    /** The texts of the rows on screen, top first. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> texts = new ArrayList<>();
        // Only the children laid out at the moment are read, so rows beyond the visible area of a
        // long list are missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.historyText)).getText().toString());
        }
        return texts;
    }

    private static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // If no row has the text, indexOf gives -1 and getChildAt returns null, so the caller
        // fails on a null view.
        return list.getChildAt(rows(activity).indexOf(text));
    }

    /** The view under root that shows text (or has it as its description). */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // For TextViews, findViewsWithText matches text that contains the string, ignoring case.
        // The first view in tree order is taken.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void tap(Activity activity, String text) {
        // If nothing matches, find returns null and this fails with a NullPointerException, not a
        // readable message.
        find(activity.getWindow().getDecorView(), text).performClick();
        AppHost.idle();
    }

    /** Long-presses the row, then picks the item of the menu that pops up. */
    private static void longPressAndChoose(Activity activity, String rowText, String item) {
        row(activity, rowText).performLongClick();
        AppHost.idle();
        // The popup menu opens in its own window. The last entry of WindowManagerGlobal's mViews
        // list, the newest root view added, is searched for its ListView.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = listIn(windows.get(windows.size() - 1));
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Titles must match exactly, and every matching item is clicked, not only the first.
            if (((MenuItem) adapter.getItem(i)).getTitle().toString().equals(item)) {
                menu.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // 300 ms lets the chosen action's work, such as a delete, reach the list.
        AppHost.waitFor(300);
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView met, or null if the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void menu(HistoryActivity activity, int itemId) {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle();
    }

    private static AlertDialog dialog() {
        // Whichever dialog was shown last, so each call returns the one the latest step opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The chooser's inner intent of the last activity started. */
    private static Intent shared(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's record, so each started
        // activity is seen only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void browseSearchWithPauseAndEmptyView() throws Exception {
        dictate("apple pie recipe", "grape juice", "banana bread");
        HistoryActivity activity = open();
        assertEquals(List.of("banana bread", "grape juice", "apple pie recipe"), rows(activity));
        View empty = activity.findViewById(R.id.emptyView);
        assertEquals(View.GONE, empty.getVisibility());

        EditText search = activity.findViewById(R.id.searchField);
        search.setText("ap");
        AppHost.waitFor(150);
        search.setText("app");
        AppHost.waitFor(150);
        // Typing went on within 250 ms of each key, so no search has run yet ("ap" would keep two rows).
        assertEquals(3, rows(activity).size());
        // Worked timing: 400 ms more makes 550 ms since the last change, past the 250 ms pause.
        // The search for "app" then runs and leaves one row.
        AppHost.waitFor(400);
        assertEquals(List.of("apple pie recipe"), rows(activity));

        search.setText("cherry");
        AppHost.waitFor(500);
        // A query that matches nothing leaves no rows, and the empty view becomes visible.
        assertEquals(List.of(), rows(activity));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void copyShareAndDeleteOneEntry() throws Exception {
        dictate("apple pie recipe", "grape juice");
        HistoryActivity activity = open();

        // This uses the copy button inside the row, not the long-press menu.
        row(activity, "grape juice").findViewById(R.id.historyCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("grape juice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        // Share goes through a chooser that wraps an ACTION_SEND carrying the row's text.
        longPressAndChoose(activity, "apple pie recipe", "Share");
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("apple pie recipe", send.getStringExtra(Intent.EXTRA_TEXT));

        longPressAndChoose(activity, "apple pie recipe", "Delete");
        assertEquals(List.of("grape juice"), rows(activity));
        // The delete reaches the store as well, leaving one saved entry.
        assertEquals(1, HistoryRepository.getInstance(activity).search(null).size());
    }

    @Test
    public void accessibilityActionsCopyAndDeleteARow() throws Exception {
        dictate("apple pie recipe", "grape juice");
        HistoryActivity activity = open();
        // The action is found by its label on the row's accessibility node, as a screen reader
        // offers it.
        assertTrue(performAction(row(activity, "grape juice"), "Copy"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("grape juice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(performAction(row(activity, "grape juice"), "Delete"));
        // The wait before reading rows gives the delete time to reach the list.
        AppHost.waitFor(300);
        assertEquals(List.of("apple pie recipe"), rows(activity));
        assertEquals(1, HistoryRepository.getInstance(activity).search("").size());
    }

    /** Runs the row's accessibility action with the given label, as a screen reader does. */
    private static boolean performAction(View row, String label) {
        android.view.accessibility.AccessibilityNodeInfo node = row.createAccessibilityNodeInfo();
        for (android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction action : node.getActionList()) {
            // String.valueOf turns a missing label into "null", so comparing it cannot throw.
            if (label.contentEquals(String.valueOf(action.getLabel()))) {
                return row.performAccessibilityAction(action.getId(), null);
            }
        }
        // Reached only when the row offers no action with that label.
        throw new AssertionError("no action " + label);
    }

    @Test
    public void clearAllOnlyAfterConfirming() throws Exception {
        dictate("apple pie recipe", "grape juice");
        HistoryActivity activity = open();

        menu(activity, R.id.menu_clear);
        assertEquals("Clear the history?", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancelling the confirmation leaves both rows; only the positive button clears them.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(300);
        assertEquals(2, rows(activity).size());

        menu(activity, R.id.menu_clear);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(300);
        // Confirming empties both the list and the store and shows the empty view.
        assertEquals(List.of(), rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertTrue(HistoryRepository.getInstance(activity).search(null).isEmpty());
    }

    /** Picks the format, answers the document picker with a file and waits for the writer; returns the file's text. */
    private static String export(HistoryActivity activity, int formatIndex, File file) throws Exception {
        tap(activity, "Export");
        // formatIndex picks the dialog's list item. Index 0, 1 and 2 must give the txt, md and
        // json names checked below.
        dialog().getListView().performItemClick(null, formatIndex, formatIndex);
        AppHost.idle();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested name is a prefix, then -history-, then a four-digit year, month and day,
        // then the chosen format's extension. For index 1 that is a name like
        // prefix-history-YYYY-MM-DD.md.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches(".*-history-\\d{4}-\\d\\d-\\d\\d\\."
                + new String[]{"txt", "md", "json"}[formatIndex]));
        // The picker answers with a file URI. 500 ms lets the writer finish before the file is
        // read back as UTF-8.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.waitFor(500);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void exportsTheSearchedEntriesAsTxtMdAndJsonThenSharesTheFile() throws Exception {
        dictate("apple pie recipe", "grape juice", "apple cider");
        HistoryActivity activity = open();
        ((EditText) activity.findViewById(R.id.searchField)).setText("apple");
        AppHost.waitFor(500);

        File txt = new File(activity.getCacheDir(), "history.txt");
        String text = export(activity, 0, txt);
        // Text format: a header line with the count and the filter, then for each entry an
        // indented model · language line, the text and a blank line. Entries run newest first, so
        // "apple cider" comes before "apple pie recipe".
        assertTrue(text, text.contains("\n2 entries, filtered by: apple\n"));
        assertTrue(text, text.contains("  tflite-base-topworld · en\napple cider\n\n"));
        assertFalse(text.contains("grape"));
        assertTrue(text.indexOf("apple cider") < text.indexOf("apple pie recipe"));

        // The snackbar's action shares the written file.
        assertNotNull(find(activity.getWindow().getDecorView(), "History exported"));
        // The snackbar's Share sends the exported file's URI as text/plain and grants the receiver
        // read access.
        tap(activity, "Share");
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(txt), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String md = export(activity, 1, new File(activity.getCacheDir(), "history.md"));
        // The markdown form puts the header and the model · language line in italics, with a blank
        // line before each text.
        assertTrue(md, md.contains("\n*2 entries, filtered by: apple*\n"));
        assertTrue(md, md.contains("*tflite-base-topworld · en*\n\napple pie recipe\n"));

        JSONObject json = new JSONObject(export(activity, 2, new File(activity.getCacheDir(), "history.json")));
        // The JSON holds count and filter at the top and the entries newest first. Each entry
        // keeps the durationMs that dictate saved, 1500.
        assertEquals(2, json.getInt("count"));
        assertEquals("apple", json.getString("filter"));
        assertEquals("apple cider", json.getJSONArray("entries").getJSONObject(0).getString("text"));
        assertEquals(1500, json.getJSONArray("entries").getJSONObject(1).getLong("durationMs"));
    }

    @Test
    public void aFailedOrCancelledExportTellsOrWritesNothing() throws Exception {
        dictate("apple pie recipe");
        HistoryActivity activity = open();
        tap(activity, "Export");
        dialog().getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data, so nothing is written and no toast or snackbar
        // appears.
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        AppHost.waitFor(300);
        assertNull(ShadowToast.getLatestToast());
        assertNull(find(activity.getWindow().getDecorView(), "History exported"));

        // A destination that cannot be written (a folder that does not exist) ends in a message.
        File missing = new File(activity.getCacheDir(), "no-such-folder/history.txt");
        tap(activity, "Export");
        dialog().getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        create = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        AppHost.waitFor(300);
        // A failed write shows only the error toast; the success snackbar never appears.
        assertEquals("The history could not be exported", ShadowToast.getTextOfLatestToast());
        assertNull(find(activity.getWindow().getDecorView(), "History exported"));
    }

    @Test
    public void backClosesTheScreen() {
        HistoryActivity activity = open();
        // The view labelled Back, found by its text or description, must finish the activity.
        tap(activity, "Back");
        assertTrue(activity.isFinishing());
    }
}
