/*
 * Lists Astro reward programs, showing each one's name, its progress as current over target, and
 * an apply button that is visible only for valid rewards. Rewards arrive through setPrograms and
 * are bound once both the list and the view exist, as in the item list. Pressing apply passes that
 * row's reward to the fragment's listener, which getListener casts to this class's EventListener.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;
import java.util.Locale;

public class AstroRewardsFragment extends ICFragment {
    /**
     * Whatever is passed to setListener must implement this interface, because getListener casts
     * to it.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAstroRewardSelected(GetAstroRewardsTask.AstroReward reward);
    }

    private ListView mListView;
    private List<GetAstroRewardsTask.AstroReward> mRewards;

    /**
     * May be called before the view exists; binding then waits for onViewCreated.
     */
    public void setPrograms(List<GetAstroRewardsTask.AstroReward> rewards) {
        mRewards = rewards;
        bindData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindData();
    }

    /**
     * mListView is set only in onCreateView, so the getView check keeps this from running too
     * early.
     */
    private void bindData() {
        if (mRewards != null && getView() != null) {
            mListView.setAdapter(new AstroRewardsAdapter(mRewards));
        }
    }

    /**
     * The cast fails if the listener that was set is not an AstroRewardsFragment.EventListener.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * Non-static so that row click handlers can reach the fragment's getListener.
     */
    private class AstroRewardsAdapter extends BaseAdapter {

        private final List<GetAstroRewardsTask.AstroReward> mRewards;

        public AstroRewardsAdapter(List<GetAstroRewardsTask.AstroReward> rewards) {
            this.mRewards = rewards;
        }

        @Override
        public int getCount() {
            return mRewards.size();
        }

        @Override
        public GetAstroRewardsTask.AstroReward getItem(int position) {
            return mRewards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            final GetAstroRewardsTask.AstroReward item = getItem(position);

            viewHolder.nameView.setText(item.programName);
            // Example: currentQuantity 3 and targetQuantity 10 show as "3/10"; both fields must be
            // integer types for %d.
            viewHolder.quantityView.setText(String.format(Locale.getDefault(), "%d/%d",
                    item.currentQuantity, item.targetQuantity));
            // INVISIBLE keeps the button's space, so rows stay aligned whether or not a reward can
            // be applied.
            viewHolder.applyButton.setVisibility(item.isValid ? View.VISIBLE : View.INVISIBLE);
            // A new listener is attached on every bind because a recycled row may now show a
            // different reward; the final item is captured for the click.
            viewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null check lets the list work without a host listener; the tap is then
                    // ignored.
                    if (getListener() != null) {
                        getListener().onAstroRewardSelected(item);
                    }
                }
            });

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_astro_reward, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView)itemView.findViewById(R.id.name_text_view);
            holder.quantityView = (TextView)itemView.findViewById(R.id.quantity_text_view);
            holder.applyButton = (TextView)itemView.findViewById(R.id.applyButton);

            itemView.setTag(holder);

            return itemView;
        }

        protected class ViewHolder {
            public TextView nameView;
            public TextView quantityView;
            public TextView applyButton;
        }
    }
}
