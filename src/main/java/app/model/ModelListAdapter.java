/*
 * Feeds a RecyclerView from one flat list that mixes section headers, a single placeholder marker
 * and model entries, and maps each kind to its own view type, layout and holder. Model rows derive
 * a state from the download manager (selected, installed, downloading or not installed), and that
 * state drives the colors, the status chip, the progress area and which action buttons show.
 * progressMap supplies byte counts for downloading rows. The two group builders append a header
 * plus its matching models to items.
 */
package app.model;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.quadalor.R;
import com.quadalor.models.ModelCatalogActivity;

import app.listeners.ClickHandler;
import speech.recorder.AudioFactory;
import theme.ModelBadges;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.color.MaterialColors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Model-catalog adapter - 3 view types:
 *  <br>  Type 0 - section header
 *  <br>  Type 1 - model item
 *  <br>  Type 2 - placeholder card
 */
public final class ModelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the view types returned by getItemViewType. onCreateViewHolder maps them to their
     * own layouts, and binding tells the rows apart by holder class.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MODEL = 1;
    private static final int TYPE_PLACEHOLDER = 2;

    public final ModelCatalogActivity activity;
    /**
     * Holds SectionHeader objects, the placeholder marker and ModelInfo entries. Any other object
     * is treated as a model and cast to ModelInfo.
     */
    public final ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Keyed by model name. Each array holds bytes done, total bytes and speed, and is read when a
     * downloading row is bound.
     */
    public final HashMap<String, long[]> progressMap = new HashMap<String, long[]>();

    public ModelListAdapter(ModelCatalogActivity activity) {
        this.activity = activity;
    }

    /** Item count. */
    @Override
    public final int getItemCount() {
        return items.size();
    }

    /** Stable item id. */
    @Override
    public final long getItemId(int position) {
        Object item = items.get(position);
        // Header ids hash the title with an "h:" prefix, while model ids hash the bare name, so a
        // header and a model with the same text hash different strings. The placeholder is matched
        // by identity and gets one fixed id.
        if (item instanceof SectionHeader) {
            return ("h:" + ((SectionHeader) item).title).hashCode();
        }
        if (item == ModelCatalogActivity.PLACEHOLDER) {
            return 2124091368;
        }
        return ((ModelInfo) item).name.hashCode();
    }

    /** View type of the item. */
    @Override
    public final int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof SectionHeader){
            return TYPE_HEADER;
        }
        if (item == ModelCatalogActivity.PLACEHOLDER){
            return TYPE_PLACEHOLDER;
        }
        return TYPE_MODEL;
    }

    /** Creates the holder for a view type. */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new ModelItemHolder(inflater.inflate(R.layout.item_model_header, parent, false));
            case TYPE_PLACEHOLDER:
                return new CardItemHolder(inflater.inflate(R.layout.item_model_placeholder, parent, false));
            default:
                return new ModelViewHolder(inflater.inflate(R.layout.item_model, parent, false));
        }
    }

    /** Binds a row. */
    @Override
    @SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:LambdaBodyLength", "checkstyle:AnonInnerLength"
            , "checkstyle:NestedIfDepth"})
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        // Header and placeholder rows need only text or card styling, so they return early. Every
        // other holder is a model row.
        if (holder instanceof ModelItemHolder) {
            SectionHeader header = (SectionHeader) item;
            ((ModelItemHolder) holder).titleView.setText(header.title);
            ((ModelItemHolder) holder).subtitleView.setText(header.subtitle);
            return;
        }

        if (holder instanceof CardItemHolder) {
            CardItemHolder cardHolder = (CardItemHolder) holder;
            // The placeholder card takes the theme's surface container color and a dim stroke,
            // with a fallback color if the stroke attribute is missing.
            int colorSurfaceContainer = ModelCatalogActivity.resolveColor(activity,
                    com.google.android.material.R.attr.colorSurfaceContainer);
            cardHolder.cardView.setCardBackgroundColor(colorSurfaceContainer);
            cardHolder.cardView.setStrokeColor(MaterialColors.getColor(activity,
                    com.google.android.material.R.attr.colorSurfaceDim, 0xFF888888));
            cardHolder.cardView.setOnClickListener(new ClickHandler(2, this));
            return;
        }

        ModelViewHolder modelHolder = (ModelViewHolder) holder;
        ModelInfo info = (ModelInfo) item;
        ModelDownloadManager downloadManager = activity.downloadManager;

        final int STATE_NOT_INSTALLED = 1;
        final int STATE_DOWNLOADING = 2;
        final int STATE_INSTALLED = 3;
        final int STATE_SELECTED = 4;

        // Installed is checked first, so an installed model never shows as downloading even if the
        // registry still lists it. An installed model is selected when its name equals the stored
        // selectedModelId preference.
        int rowState;
        if (downloadManager.isInstalled(info)) {
            String selectedModelId = AudioFactory.getPreferences(downloadManager.context)
                    .getString("selectedModelId", null);
            rowState = info.name.equals(selectedModelId) ? STATE_SELECTED : STATE_INSTALLED;
        } else {
            boolean isDownloading = downloadManager.registry.entries.containsKey(info.name);
            rowState = isDownloading ? STATE_DOWNLOADING : STATE_NOT_INSTALLED;
        }
        final boolean isDownloading = (rowState == STATE_DOWNLOADING);
        final boolean isInstalled = (rowState == STATE_INSTALLED);
        final boolean isSelected = (rowState == STATE_SELECTED);

        // Visuals: name, subtitle, selected highlight, chip
        TextView nameView = modelHolder.nameView;
        nameView.setText(info.resolveTitle(nameView.getContext()));
        String languages;
        if (info.englishOnly) {
            languages = activity.getString(2131886137);
        } else {
            Resources resources = activity.getResources();
            languages = resources.getQuantityString(2131820544, info.languageCount, info.languageCount);
        }
        String size = Formatter.formatShortFileSize(activity, info.sizeBytes);
        // A speed tier of 1 or lower, exactly 2, and anything above 2 each pick a different label.
        int tierText = info.speedTier <= 1 ? 2131886167 : info.speedTier == 2 ? 2131886168 : 2131886169;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The details line reads languages, size, speed label and then badges, joined by middle
        // dots, with the recommended label last.
        builder.append(languages).append(" \u00b7 ").append(size).append(" \u00b7 ")
                .append(activity.getString(tierText)).append(" \u00b7 ");
        int primaryColor = activity.primaryColor;
        int secondaryTextColor = MaterialColors.getColor(activity, 2130969209, 0xFF888888);
        ModelBadges.appendBadges(activity, builder, info.tags, primaryColor, secondaryTextColor);
        if (info.recommended) {
            builder.append(" \u00b7 ").append(activity.getString(2131886149));
        }
        TextView detailsView = modelHolder.detailsView;
        detailsView.setText(builder);

        modelHolder.backgroundView.setBackgroundResource(2131230853);
        // A selected card keeps the RGB of containerColor but forces the alpha to 0xd8, which is
        // 216 of 255 or about 85% opaque. Other cards use the theme's surface container.
        int cardColor = isSelected
                ? (activity.containerColor & 0xffffff | 0xd8000000)
                : MaterialColors.getColor(activity, com.google.android.material.R.attr.colorSurfaceContainer, 0xFF888888);
        modelHolder.cardView.setCardBackgroundColor(cardColor);
        // Contrast is measured against the fully opaque card color, since calculateContrast
        // rejects a translucent background.
        int opaqueCardColor = ColorUtils.setAlphaComponent(cardColor, 255);
        // Dark text on the selected card when it contrasts better than the theme's text color.
        boolean useDarkText = isSelected && ColorUtils.calculateContrast(0xFF14100C, opaqueCardColor)
                > ColorUtils.calculateContrast(MaterialColors.getColor(activity, 2130969207, 0xFF888888), opaqueCardColor);
        nameView.setTextColor(useDarkText ? 0xFF14100C : MaterialColors.getColor(activity, 2130969207, 0xFF888888));
        // The details text uses the same RGB as the dark name color at alpha 0xB8, about 72%
        // opaque.
        detailsView.setTextColor(useDarkText ? 0xB814100C : MaterialColors.getColor(activity, 2130969209, 0xFF888888));
        // The stroke is one density-independent pixel rounded to whole pixels, so at density 2.75
        // it is 3 px.
        modelHolder.cardView.setStrokeWidth(Math.round(activity.getResources().getDisplayMetrics().density));
        // The selected stroke is the primary color at alpha 0x8a, about 54% opaque.
        modelHolder.cardView.setStrokeColor(isSelected
                ? activity.primaryColor & 0xffffff | 0x8a000000
                : MaterialColors.getColor(activity, com.google.android.material.R.attr.colorSurfaceDim, 0xFF888888));
        modelHolder.cardView.setOutlineSpotShadowColor(isSelected
                ? activity.primaryColor
                : MaterialColors.getColor(activity, 2130969221, 0xFF888888));
        modelHolder.statusChip.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        if (isSelected) {
            modelHolder.statusChip.setText(2131886129);
            // The chip background is containerColor forced fully opaque, unlike the translucent
            // card behind it.
            modelHolder.statusChip.setChipBackgroundColor(
                    ColorStateList.valueOf(activity.containerColor & 0xffffff | 0xff000000));
            modelHolder.statusChip.setTextColor(useDarkText ? 0xFF14100C : activity.primaryColor);
        }

        modelHolder.progressContainer.setVisibility(isDownloading ? View.VISIBLE : View.GONE);

        // A downloading row hides all three action buttons and offers only cancel.
        if (isDownloading) {
            modelHolder.selectButton.setVisibility(View.GONE);
            modelHolder.downloadButton.setVisibility(View.GONE);
            modelHolder.removeButton.setVisibility(View.GONE);
            LinearProgressIndicator progBar = modelHolder.progressBar;
            TextView progText = modelHolder.progressText;
            View cancelBtn = modelHolder.cancelButton;
            long[] prog = progressMap.get(info.name);
            // With no record, or with a total of zero, the bar turns indeterminate, which also
            // avoids dividing by zero.
            if (prog != null && prog[1] > 0){ // prog = { bytesDone, totalBytes, speedBytesPerSec }
                progBar.setIndeterminate(false);
                // Multiplying in long before dividing keeps large sizes exact. 50 MB of 200 MB
                // gives 25, and the result truncates, so 199 of 200 bytes shows 99.
                progBar.setProgress((int) ((prog[0] * 100L) / prog[1]));
                // Bytes convert to MiB by multiplying by 1/1048576, so 52,428,800 bytes show as
                // 50.0. The speed is scaled the same way.
                final float megabytesPerByte = 1f / (1024 * 1024);
                progText.setText(activity.getString(R.string.model_dl_progress_fmt
                        , prog[0] * megabytesPerByte, prog[1] * megabytesPerByte
                        , prog[2] * megabytesPerByte));
            } else {
                progBar.setIndeterminate(true);
                progText.setText(R.string.model_dl_progress_indeterminate);
            }
            // Cancel takes action kind 0, and the download, select and remove buttons below use
            // kinds 1, 2 and 3.
            cancelBtn.setOnClickListener(new ModelActionListener(this, info, 0));
        } else {
            // Download shows only for a model that is not installed, and select shows only for an
            // installed model that is not selected.
            modelHolder.downloadButton.setVisibility(rowState == STATE_NOT_INSTALLED ? View.VISIBLE : View.GONE);
            modelHolder.downloadButton.setImageTintList(ColorStateList.valueOf(activity.primaryColor));
            modelHolder.selectButton.setVisibility(rowState == STATE_INSTALLED ? View.VISIBLE : View.GONE);

            // The installed count is taken only for the selected model, so that model can be
            // removed only when another model is also installed.
            boolean isMultiInstalled = false;
            if (isSelected) {
                int installedCount = 0;
                for (ModelInfo other : ModelRegistry.models) {
                    if (activity.downloadManager.isInstalled(other)) {
                        installedCount++;
                    }
                }
                isMultiInstalled = installedCount > 1;
            }
            // true while a download is paused midway and can be resumed.
            boolean isResumable = false;
            // A model that is not installed counts as resumable when any of its files has a
            // non-empty file named fileName plus .part in the models directory. A null directory
            // skips the check.
            if (rowState == STATE_NOT_INSTALLED && downloadManager.modelsDir() != null) {
                for (ModelFile modelFile : info.files) {
                    File partFile = new File(downloadManager.modelsDir(), modelFile.fileName.concat(".part"));
                    if (partFile.isFile() && partFile.length() > 0L) {
                        isResumable = true;
                        break;
                    }
                }
            }
            // Remove shows for an installed model, for a selected model when another model is also
            // installed, or for a resumable partial download.
            modelHolder.removeButton.setVisibility(isInstalled || isMultiInstalled || isResumable
                    ? View.VISIBLE : View.GONE);

            modelHolder.downloadButton.setOnClickListener(new ModelActionListener(this, info, 1));
            modelHolder.selectButton.setOnClickListener(new ModelActionListener(this, info, 2));
            modelHolder.removeButton.setOnClickListener(new ModelActionListener(this, info, 3));
        }
    }

    // Adds a section header followed by the models of the given type.
    @SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:LocalVariableName"})
    public final void addTypeGroup(List<ModelInfo> sourceModels, int type, String title, String subtitle) {
        // Keeps the source order and matches models whose channels field equals type exactly.
        ArrayList<ModelInfo> typeModels = new ArrayList<ModelInfo>();
        for (ModelInfo m : sourceModels) {
            if (m.channels == type) {
                typeModels.add(m);
            }
        }
        // An empty group adds nothing, so no header is left without models beneath it.
        if (typeModels.isEmpty()){
            return;
        }
        // The header and models are appended after the existing items, so groups appear in the
        // order these methods are called.
        items.add(new SectionHeader(title, subtitle));
        items.addAll(typeModels);
    }

    // Adds a section header followed by the type-3 models whose id contains the filter.
    @SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:LocalVariableName"})
    public final void addNamedGroup(List<ModelInfo> sourceModels, String filter,
                                       String title, String subtitle) {
        ArrayList<ModelInfo> typeModels = new ArrayList<ModelInfo>();
        int CHANNEL_MONO = 3;
        for (ModelInfo m : sourceModels) {
            // Only models with channels equal to 3 whose name contains filter are kept.
            if ((m.channels == CHANNEL_MONO) && m.name.contains(filter)) {
                typeModels.add(m);
            }
        }
        if (typeModels.isEmpty()){
            return;
        }
        items.add(new SectionHeader(title, subtitle));
        items.addAll(typeModels);
    }
}
