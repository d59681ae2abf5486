/*
 * Shows the files this app holds persisted read/write URI grants for, and lets a long press
 * release all of them. onResume reads the system's persisted grants into grantedUris and
 * permitCount. When the adapter has no rows or AppSettings.pendingUpdate is set, it also starts
 * LoadPermitsTask, which queries CelebrateDatabase off the main thread and hands the rows to
 * showPermitItems. The adapter greys out each row whose URI is missing from grantedUris, so the
 * grants must be refreshed before rows are bound for the colours to be current. The header action
 * button and a first-run flag switch between the list, an explanation panel and a release button.
 */
package com.belrafen.celebrate;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.celebrate.model.EventSummary;
import com.belrafen.celebrate.model.UriViewHolder;
import com.belrafen.celebrate.utils.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityUriPermits extends ThemedActivity {

    /**
     * Gives the anonymous listeners and the adapter a reference to the activity, because inside
     * those listeners "this" is the listener itself.
     */
    ActivityUriPermits activity = this;
    private ScrollView scrollView;
    private TextView uriCountText;
    private RecyclerView recyclerView;
    PermitAdapter adapter;
    private View loadingBackground;
    private View releasePermitsButton;
    private View explanationContainer;
    private View seePermitsView;
    ImageView actionIcon;

    /**
     * Both are passed as they stand to each LoadPermitsTask as the database filter.
     */
    String filterKey = "";
    String filterValue = "";
    /**
     * Holds the string form of each URI the system still holds a persisted grant for.
     * refreshGrantedUris rebuilds it, the release handler walks it, and onBindViewHolder checks
     * each row against it.
     */
    Set<String> grantedUris = new HashSet<>();
    /**
     * Size of the persisted grant list at the last refresh. It feeds the count text and decides
     * whether an empty database result shows the release button or the explanation.
     */
    int permitCount;
    /**
     * Read plus write, set once in onCreate and passed to every releasePersistableUriPermission
     * call.
     */
    int permissionFlags;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared header layout holds a stub that is swapped for this screen's body. The stub
        // must be inflated before setupViews looks up the body views, or those lookups find
        // nothing.
        setContentView(R.layout.activity_with_header);
        ViewStub bodyStub = findViewById(R.id.body_stub);
        bodyStub.setLayoutResource(R.layout.activity_body_uri_permits);
        bodyStub.inflate();

        permissionFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        setupViews();
    }

    @Override
    protected void onResume() { // executed also upon return from background :-)
        // Passing 0, 0 turns off the transition animation on every resume, including a return from
        // the background.
        overridePendingTransition(0, 0);
        super.onResume();

        // super.onResume above sets resumable to false when the theme changed and the activity is
        // being recreated. Skipping the work then avoids refreshing a screen that is about to be
        // rebuilt.
        if(resumable) {
            refreshGrantedUris();
            updateCountText();
            // On the first resume after onCreate the adapter has no items yet, so the list always
            // loads once. Later resumes refresh only the grant count unless
            // AppSettings.pendingUpdate asks for a reload.
            if (AppSettings.pendingUpdate || adapter.isEmpty()) {
                reloadPermits();
            }
        }
    }

    private void setupViews(){
        TextView headerTitle = findViewById(R.id.header_title);
        if(headerTitle != null){
            headerTitle.setText(R.string.file_permissions_title);
        }

        // toggles between the permit list and the explanation
        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the explanation is showing and there are rows, a tap returns to the list.
                // In every other case, including an empty list, the tap shows the explanation.
                if(explanationContainer.getVisibility()==View.VISIBLE && !adapter.isEmpty()){
                    recyclerView.setVisibility(View.VISIBLE);
                    releasePermitsButton.setVisibility(View.GONE);
                    explanationContainer.setVisibility(View.GONE);
                } else {
                    explanationContainer.setVisibility(View.VISIBLE);
                    // The link to the list is offered only when there are rows to show.
                    if(adapter.isEmpty()){ seePermitsView.setVisibility(View.GONE);}
                    else { seePermitsView.setVisibility(View.VISIBLE);}
                    recyclerView.setVisibility(View.GONE);
                    releasePermitsButton.setVisibility(View.GONE);
                    // The scroll to the top is posted 100 ms later so it runs after the layout
                    // pass caused by the visibility changes.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() { scrollView.scrollTo(0, 0); }
                    }, 100);
                }
            }
        });
        actionIcon = findViewById(R.id.action_icon);
        actionIcon.setVisibility(View.VISIBLE);
        actionIcon.setImageResource(R.drawable.ic_howto);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onBackPressed(); }
        });

        scrollView = findViewById(R.id.scroll);
        uriCountText = findViewById(R.id.uri_count);
        recyclerView = findViewById(R.id.uri_list);
        adapter = new PermitAdapter(activity);
        recyclerView.setAdapter(adapter);
        loadingBackground = findViewById(R.id.loading_background);
        releasePermitsButton = findViewById(R.id.release_permits);
        explanationContainer = findViewById(R.id.explanation_container);
        seePermitsView = findViewById(R.id.see_permits);
        // The loading background stays visible and the other panels stay hidden until
        // showPermitItems receives the first query result.
        loadingBackground.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        releasePermitsButton.setVisibility(View.GONE);
        explanationContainer.setVisibility(View.GONE);

        // a long press releases all persisted URI permissions
        View.OnLongClickListener releaseClicker = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                // Each URI is released with both read and write flags, matching the flags in
                // permissionFlags.
                for(String uriString : grantedUris){
                    getContentResolver().releasePersistableUriPermission(Uri.parse(uriString), permissionFlags);
                }
                // The count is read back from the system rather than set to zero, so the text
                // shows whatever grants remain after the release.
                refreshGrantedUris();
                updateCountText();
                final CelebrateDatabase db = CelebrateDatabase.getInstance(activity);
                // Clears the stored URI records as well, so the reload below finds no rows for the
                // released files.
                db.clearUriPermissions(activity, false);
                // Reloads the now empty list.
                reloadPermits();

                return true;
            }
        };

        // The count text and the release button share one handler, so a long press on either
        // releases everything.
        uriCountText.setOnLongClickListener(releaseClicker);
        releasePermitsButton.setOnLongClickListener(releaseClicker);

        seePermitsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setVisibility(View.VISIBLE);
                releasePermitsButton.setVisibility(View.GONE);
                explanationContainer.setVisibility(View.GONE);
            }
        });
    }

    private void refreshGrantedUris(){
        // Replaces the set rather than adding to it, so a grant released since the last call stops
        // counting.
        List<UriPermission> uriPermissions = getContentResolver().getPersistedUriPermissions();
        permitCount = uriPermissions.size();
        grantedUris.clear();
        for (UriPermission p : uriPermissions){
            grantedUris.add(p.getUri().toString());
        }
    }

    private void reloadPermits(){
        // The flag is cleared before the task starts. If the flag is set again while the task is
        // loading, the next resume loads once more.
        AppSettings.pendingUpdate = false;
        LoadPermitsTask loadTask = new LoadPermitsTask(this, filterKey, filterValue);
        loadTask.execute();
    }

    private static class LoadPermitsTask extends AsyncTask<Void, Void, List<EventSummary>> {

        /**
         * Held weakly so a running query does not keep a closed activity alive.
         */
        private final WeakReference<ActivityUriPermits> activityRef;
        String filterKey;
        String filterValue;

        LoadPermitsTask(ActivityUriPermits activity, String filterKey, String filterValue) {
            this.activityRef = new WeakReference<>(activity);
            this.filterKey = filterKey;
            this.filterValue = filterValue;
        }

        @Override
        protected List<EventSummary> doInBackground(Void...voids){

            List<EventSummary> eventSummaries = new ArrayList<>();
            ActivityUriPermits myActivity = activityRef.get();
            // When the activity is gone or finishing, the task returns an empty list without
            // touching the database, and onPostExecute checks again before touching views.
            if(myActivity==null || myActivity.isFinishing()){return eventSummaries;}

            final CelebrateDatabase db = CelebrateDatabase.getInstance(myActivity);
            eventSummaries = db.getUriEventSummaries(filterKey, filterValue);

            return eventSummaries;
        }

        @Override
        protected void onPostExecute(List<EventSummary> eventSummaries){
            super.onPostExecute(eventSummaries);
            final ActivityUriPermits myActivity = activityRef.get();
            if(myActivity==null || myActivity.isFinishing()){return;}

            // Runs on the main thread, so showPermitItems can change views directly.
            myActivity.showPermitItems(eventSummaries);
        }
    }

    private void updateCountText(){
        // Fills the count into the uri_permits_granted format string, for example 3 grants gives
        // that string with 3.
        uriCountText.setText(getString(R.string.uri_permits_granted, permitCount));
    }

    private void showPermitItems(List<EventSummary> eventSummaries){
        loadingBackground.setVisibility(View.GONE);
        // An empty result empties the adapter too, so no released rows stay behind.
        adapter.setItems(eventSummaries);

        // There are three cases. With no rows but 3 system grants, only the release button shows,
        // so grants without database records can still be dropped. With no rows and no grants, the
        // explanation shows. With any rows, the list shows.
        if(eventSummaries.isEmpty()){
            recyclerView.setVisibility(View.GONE);
            if(permitCount>0){
                releasePermitsButton.setVisibility(View.VISIBLE);
                explanationContainer.setVisibility(View.GONE);
            } else {
                explanationContainer.setVisibility(View.VISIBLE);
                seePermitsView.setVisibility(View.GONE);
                releasePermitsButton.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() { scrollView.scrollTo(0, 0); }
                }, 100);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            releasePermitsButton.setVisibility(View.GONE);
        }

        // While AppSettings.firstFilePermitsExplanation is set, the explanation overrides
        // whichever panel the branch above chose. The explanation still offers the list link when
        // rows exist.
        if(AppSettings.firstFilePermitsExplanation){
            explanationContainer.setVisibility(View.VISIBLE);
            if(eventSummaries.isEmpty()){ seePermitsView.setVisibility(View.GONE);}
            else { seePermitsView.setVisibility(View.VISIBLE);}
            recyclerView.setVisibility(View.GONE);
            releasePermitsButton.setVisibility(View.GONE);
            AppSettings.setBooleanPreference(activity, 10, false);
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { scrollView.scrollTo(0, 0); }
            }, 100);
        }
    }

    /**
     * An inner class rather than a static one, so binding can read the activity's grantedUris and
     * start activities from it.
     */
    private class PermitAdapter extends RecyclerView.Adapter<UriViewHolder> {

        /**
         * Stays null until the first query result arrives. isEmpty and getItemCount treat null as
         * no rows.
         */
        List<EventSummary> items = null;
        int colorDarkGray, colorNormal, colorHint;

        /**
         * The three text colours are resolved once here instead of on every bind.
         */
        PermitAdapter(Context context){
            colorDarkGray = ContextCompat.getColor(context, R.color.textDarkGray);
            colorNormal = ContextCompat.getColor(context, R.color.textNormal);
            colorHint = ContextCompat.getColor(context, R.color.textHint);
        }

        /**
         * Stores the given list without copying it. notifyDataSetChanged rebinds every row, which
         * also recomputes the grey state from grantedUris.
         */
        void setItems(List<EventSummary> items){
            this.items = items;
            notifyDataSetChanged();
        }

        public boolean isEmpty(){
            return (items==null || items.isEmpty());
        }

        @Override
        public int getItemCount(){
            return (items!=null ? items.size() : 0);
        }

        @Override
        public UriViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View layoutView = layoutInflater.inflate(R.layout.cell_uri_permit, parent, false);
            return new UriViewHolder(layoutView);
        }

        @Override
        public void onBindViewHolder(final UriViewHolder holder, final int position){
            // position always comes from getItemCount, so items is not null here.
            final EventSummary summary = items.get(position);
            holder.uriIcon.setImageResource(summary.getIconRes());
            holder.noteTitle.setText(summary.getLabel());
            holder.fileName.setText(summary.getFileName());

            // entries whose URI is no longer granted are shown greyed out
            if (grantedUris.contains(summary.getUriString())) {
                holder.noteTitle.setTextColor(colorDarkGray);
                holder.fileName.setTextColor(colorNormal);
            } else {
                holder.noteTitle.setTextColor(colorHint);
                holder.fileName.setTextColor(colorHint);
            }

            holder.preview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view){

                    // Only rows of type TYPE_EVENT open the editor. A tap on any other row type
                    // does nothing.
                    if(summary.getTableId()==EventSummary.TYPE_EVENT) {
                        Intent intent = new Intent(getBaseContext(), ActivityEditEvent.class);
                        intent.putExtra("eventId", (int) summary.getNoteId());
                        // REORDER_TO_FRONT brings an existing editor instance already in the task
                        // forward instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        startActivityForResult(intent, 0);
                    }
                }
            });
        }
    }

}
