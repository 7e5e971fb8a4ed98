/*
 * Lists every scenario in Settings.SCENARIOS, one row each, showing its title, level name and
 * background. A scenario without a saved login token gets a start button that opens the start
 * dialog, marked red when the level is locked; one with a token gets a continue button that saves
 * the token and restarts the main game activity.
 */
package de.elvevio.android.kickitout;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.elvevio.android.kickitout.model.Scenario;
import de.elvevio.android.tools.DialogTools;
import de.elvevio.android.tools.GUITools;

public class StartersAdapter extends RecyclerView.Adapter<StartersAdapter.StarterViewHolder> {
    private final BaseKickitoutActivity activity;

    public StartersAdapter(BaseKickitoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Settings.SCENARIOS.length;
    }

    @Override
    public void onBindViewHolder(StarterViewHolder holder, int position) {
        final Scenario scenario = Settings.SCENARIOS[position];
        holder.title.setText(scenario.getStrResId());
        // Level names are indexed by scenario level, so each level needs an entry in this array.
        String[] levels = activity.getResources().getStringArray(R.array.scenario_levels);

        holder.level.setText(levels[scenario.getLevel()]);
        holder.background.setBackgroundResource(scenario.getBgResId());
        final String token = activity.getTokenForScenario(scenario.getId());
        // Rows are recycled, so the default colour is restored first; otherwise red from a locked
        // row would carry over.
        holder.button.setTextColor(holder.defaultButtonColors);
        if(token==null) {
            holder.button.setText(R.string.start);
            // The scenario travels in the tag, so onStartScenarioClicked needs no position lookup.
            holder.button.setTag(scenario);
            // A locked level stays clickable; the dialog receives the playable flag instead.
            if(!levelIsPlayable(scenario.getLevel()))
                holder.button.setTextColor(activity.getResources().getColor(R.color.kio_red));
            holder.button.setOnClickListener(view -> onStartScenarioClicked(view));
        } else {
            holder.button.setText(R.string.continueGame);
            holder.button.setOnClickListener(view -> {
                // Continuing swaps the stored token for this scenario's one and replaces this
                // screen with a newly started KickitoutActivity.
                activity.clearInternalTeamData();
                LoginTokenProvider.saveLoginToken(token);
                Intent intent = new Intent(activity, KickitoutActivity.class);
                activity.startActivity(intent);
                activity.finish();
            });
        }
    }

    /**
     * Levels 0 and 1 are always open, higher levels need a solved scenario one level lower, and
     * level 5 and above are never playable; e.g. level 3 opens after a level 2 scenario is solved.
     */
    private boolean levelIsPlayable(int level) {
        return (level <= 1 || activity.hasSolvedScenarioWithLevel(level-1))
                && level < 5;
    }

    private void onStartScenarioClicked(View view) {
        Scenario scenario = (Scenario) view.getTag();
        DialogTools.showStartScenarioDialog(activity, scenario, levelIsPlayable(scenario.getLevel()), false);
    }

    @Override
    public StarterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(activity).inflate(R.layout.include_starter, viewGroup, false);
        GUITools.setTypefaceByTag(v);
        return new StarterViewHolder(v);
    }

    public class StarterViewHolder extends RecyclerView.ViewHolder {
        private final View background;
        private final TextView title;
        private final TextView level;
        private final Button button;
        /**
         * Captured once from the inflated button so that onBindViewHolder can undo the red text
         * colour.
         */
        private final ColorStateList defaultButtonColors;

        public StarterViewHolder(View v) {
            super(v);
            this.background = v;
            this.title = (TextView) v.findViewById(R.id.title);
            this.level = (TextView) v.findViewById(R.id.level);
            this.button = (Button) v.findViewById(R.id.start);
            this.defaultButtonColors = this.button.getTextColors();
        }
    }
}
