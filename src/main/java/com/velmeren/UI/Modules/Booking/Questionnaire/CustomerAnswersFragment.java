/*
 * Shows questionnaire questions with their answers as a read-only list. The list handed to
 * setCustomerAnswers is read by the inner adapter on every count, item and id request, so it has
 * to be set before the view is created. Rows are inflated once and reused through a ViewHolder
 * kept in each row's tag.
 */
package com.velmeren.UI.Modules.Booking.Questionnaire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class CustomerAnswersFragment extends ICFragment {
    /**
     * Held by reference and read live by the adapter; a null list fails on the first getCount.
     */
    private List<DBQuestionnaireAnswer.CustomerAnswer> mCustomerAnswers;

    public void setCustomerAnswers(List<DBQuestionnaireAnswer.CustomerAnswer> customerAnswers) {
        mCustomerAnswers = customerAnswers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // No choice mode and a disabled list, so rows cannot be selected or tapped; the list only
        // displays.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setEnabled(false);

        listView.setAdapter(new CustomerAnswersAdapter());

        return view;
    }

    private class CustomerAnswersAdapter extends BaseAdapter {
        public CustomerAnswersAdapter() {
            super();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return mCustomerAnswers.size();
        }

        @Override
        public DBQuestionnaireAnswer.CustomerAnswer getItem(int position) {
            return mCustomerAnswers.get(position);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A new row is inflated only when no recycled view is offered; recycled rows already
            // carry their holder in the tag.
            if (convertView == null) {
                convertView = inflateViews(viewGroup);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            DBQuestionnaireAnswer.CustomerAnswer customerAnswer = getItem(position);

            holder.itemQuestion.setText(customerAnswer.question);
            holder.itemAnswer.setText(customerAnswer.answer);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_customer_answer, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.itemQuestion = (TextView) itemView.findViewById(R.id.itemQuestion);
            holder.itemAnswer = (TextView) itemView.findViewById(R.id.itemAnswer);
            // Storing the holder as the tag lets getView fill a recycled row without looking up
            // its text views again.
            itemView.setTag(holder);

            return itemView;
        }

        protected class ViewHolder {
            public TextView itemQuestion, itemAnswer;
        }
    }
}
