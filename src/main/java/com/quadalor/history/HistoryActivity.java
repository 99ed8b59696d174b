/*
 * Shows the stored history as a list under a toolbar whose menu is handled by ExportResultHandler,
 * with a search field and a frosted header that blurs the rows scrolling beneath it. Loading runs
 * off the UI thread: reloadHistory queues a MainThreadTask carrying the current searchQuery on a
 * single-thread executor, and both onCreate and onResume call it. onDestroy drops any pending
 * search post and stops the executor before the activity goes away.
 */
package com.quadalor.history;

import app.listeners.ClickHandler;
import app.listeners.ExportResultHandler;
import app.listeners.HistoryAdapter;
import app.listeners.HistoryRepository;
import app.listeners.MainThreadTask;
import app.listeners.ScrollStateListener;
import app.listeners.TextChangeWatcher;
import app.listeners.ToastTask;

import app.language.AppUtils;

import com.google.android.material.color.MaterialColors;

import androidx.core.graphics.ColorUtils;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.quadalor.R;
import com.quadalor.ui.FrostedBlurView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Passed as the int argument of the MainThreadTask that reloadHistory queues.
     */
    public static final int NO_SELECTION = 0;

    public HistoryRepository repository;
    public HistoryAdapter adapter;
    public View emptyView;
    /**
     * Null until a search is typed; reloadHistory reads it on each load.
     */
    public String searchQuery = null;
    public int scrollPosition;
    /** The export format id picked in the format list (0 until one is picked). */
    public int exportFormat;

    /**
     * A single worker thread runs the queued loads one at a time, in the order reloadHistory
     * submits them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * onDestroy removes any pending post of this task from mainHandler, so it cannot run after the
     * activity is destroyed.
     */
    public final ToastTask searchRunnable = new ToastTask(this, 1);
    /**
     * Registered as a field initialiser so it exists before the activity reaches STARTED, which
     * AndroidX requires for result launchers.
     */
    public final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ExportResultHandler(this));

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        AppUtils.applyTheme(this);
        AppUtils.applyEdgeToEdge(this);
        setContentView(R.layout.activity_history);
        AppUtils.applySystemInsets(this);

        repository = HistoryRepository.getInstance(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new ClickHandler(0, this));
        toolbar.inflateMenu(R.menu.menu_history);
        toolbar.setOnMenuItemClickListener(new ExportResultHandler(this));

        emptyView = findViewById(R.id.emptyView);

        RecyclerView recycler = findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        adapter = new HistoryAdapter(this);
        recycler.setAdapter(adapter);

        // Translucent "frosted" header that blurs the list scrolling beneath it.
        FrostedBlurView blur = findViewById(R.id.searchBlurView);
        blur.recyclerView = recycler;
        blur.dirty = true;
        blur.invalidate();
        // Alpha 238 of 255 makes the overlay about 93% opaque; Color.GRAY is used only when the
        // theme attribute cannot be resolved.
        int swatchCap = ColorUtils.setAlphaComponent(MaterialColors.getColor(this, R.attr.md_surfaceContainerHigh, Color.GRAY), 238);
        int frostTint = MaterialColors.getColor(this, R.attr.md_background, Color.GRAY);
        blur.overlayColor = swatchCap;
        blur.tintColor = frostTint;
        blur.invalidate();
        // View.post runs this on the UI thread after onCreate returns, once the view is attached.
        blur.post(new MainThreadTask(recycler, 1, blur));
        // Each scroll of the list is reported to the blur view through this listener.
        recycler.addOnScrollListener(new ScrollStateListener(0, blur));

        EditText search = findViewById(R.id.searchField);
        search.addTextChangedListener(new TextChangeWatcher(this, 0));

        reloadHistory();
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser titled with the share string, so the user picks
     * the target app on every share.
     */
    public static void shareText(HistoryActivity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);

        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_history_action)));
    }

    @Override public final void onDestroy() {
        // The pending search post is removed and the running load interrupted before
        // super.onDestroy, so neither touches a destroyed activity.
        mainHandler.removeCallbacks(searchRunnable);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override public final void onResume() {
        super.onResume();
        reloadHistory();
    }

    public final void reloadHistory() {
        // The query is read here on the UI thread and handed to the task, so a later edit to
        // searchQuery does not change a load that is already queued.
        String current = searchQuery;
        executor.execute(new MainThreadTask(this, NO_SELECTION, current));
    }

}
